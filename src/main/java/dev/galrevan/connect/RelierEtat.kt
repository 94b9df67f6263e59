/*
 * Asks an Api built for this Pc for its state, passing Int.MAX_VALUE.
 */
package dev.galrevan.connect

suspend fun Pc.relierEtat() = Api(this).etat(Int.MAX_VALUE)
