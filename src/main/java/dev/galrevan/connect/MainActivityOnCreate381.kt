/*
 * Collects Transferts.liste, sending every emitted list to MainActivityOnCreate3811.
 */
package dev.galrevan.connect

private class MainActivityOnCreate381(private val activity: MainActivity) {
    suspend operator fun invoke() = Transferts.liste.collect(MainActivityOnCreate3811(activity))
}
