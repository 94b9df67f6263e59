/*
 * One answer of GET /api/m/etat: the PC's name, its sequence number, the exchanges newer than the
 * asked one, and the PC's battery (-1 when unknown), mains power and network.
 */
package dev.galrevan.connect

data class EtatPc(
    val nomPc: String,
    val seq: Int,
    val elements: List<Echange>,
    val gen: Int,
    val batterie: Int,
    val secteur: Boolean,
    val reseau: String,
)
