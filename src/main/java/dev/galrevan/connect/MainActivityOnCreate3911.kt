/*
 * Each Set<String> emitted by the collected flow is passed unchanged to activity.afficherModules.
 */
package dev.galrevan.connect

import kotlinx.coroutines.flow.FlowCollector

/** Redessine les modules du PC à chaque changement. */
private class MainActivityOnCreate3911(private val activity: MainActivity) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) = activity.afficherModules(value)
}
