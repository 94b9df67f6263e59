/*
 * Collects Flux.actifs with MainActivityOnCreate3911, so every emitted set redraws the modules.
 */
package dev.galrevan.connect

private class MainActivityOnCreate391(
    private val activity: MainActivity
) {
    suspend operator fun invoke() = Flux.actifs.collect(MainActivityOnCreate3911(activity))
}
