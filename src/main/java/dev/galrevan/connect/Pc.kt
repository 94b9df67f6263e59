/*
 * Groups the two strings base and cle into one immutable, comparable value.
 */
package dev.galrevan.connect

data class Pc(val base: String, val cle: String)
