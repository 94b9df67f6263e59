/*
 * Each list emitted by Transferts.liste is passed unchanged to activity.afficherTransferts.
 */
package dev.galrevan.connect

import kotlinx.coroutines.flow.FlowCollector

/** Redessine le panneau des transferts à chaque changement de la liste. */
private class MainActivityOnCreate3811(
    private val activity: MainActivity
) : FlowCollector<List<Transfert>> {
    override suspend fun emit(list: List<Transfert>) = activity.afficherTransferts(list)
}
