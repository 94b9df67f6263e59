/*
 * Deletes one exchange, or the whole history, on the PC, then applies the same deletion to the
 * activity's local echanges and redraws.
 */
package dev.galrevan.connect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class MainActivityEffacerHistorique11(
    private val activity: MainActivity,
    private val echange: Echange?,
    private val pc: Pc
) {
    suspend operator fun invoke() {
        // Any exception from the IO call counts as a failure, and the local list is then left
        // unchanged.
        val ok = kotlin.runCatching {
            withContext(
                Dispatchers.IO
            ) { MainActivityEffacerHistorique11R11(pc, echange).invoke() }
        }.isSuccess
        if (!ok) activity.toast("Le PC ne répond pas")
        else {
            // A null echange clears every local entry, matching the null id sent to the PC;
            // otherwise only the entry keyed by its id is removed.
            if (echange == null) activity.echanges.clear()
            else activity.echanges.remove(echange.id)
            activity.afficherListes()
            activity.afficherHisto(false)
            activity.toast(if (echange == null) "Historique effacé" else"Retiré")
        }
    }
}
