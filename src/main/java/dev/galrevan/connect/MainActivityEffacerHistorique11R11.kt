/*
 * Asks the PC to delete an exchange by id, passing a null id when echange is null.
 */
package dev.galrevan.connect

private class MainActivityEffacerHistorique11R11(
    private val pc: Pc,
    private val echange: Echange?
) {
    suspend operator fun invoke() {
        Api(pc).effacer(echange?.id)
    }
}
