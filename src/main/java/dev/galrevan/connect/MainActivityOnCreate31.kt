/*
 * The emitted Int is ignored; each emission only calls Apparence.appliquer on the activity.
 */
package dev.galrevan.connect

import kotlinx.coroutines.flow.FlowCollector

private class MainActivityOnCreate31(
    private val activity: MainActivity
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Réapplique l'apparence à chaque changement.
        Apparence.appliquer(activity)
    }
}
