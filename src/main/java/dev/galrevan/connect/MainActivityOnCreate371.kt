/*
 * Refreshes the PC state by calling activity.actualiser every two seconds until the coroutine is
 * cancelled.
 */
package dev.galrevan.connect

import kotlinx.coroutines.delay

private class MainActivityOnCreate371(
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        while (true) {
            activity.actualiser(); delay(2000)
        }
    }
}
