/*
 * Locks this Pc by calling verrouiller on an Api built for it.
 */
package dev.galrevan.connect

suspend fun Pc.verrouiller() { Api(this).verrouiller() }
