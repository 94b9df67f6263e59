/*
 * Sets a chosen image as the background: stores it off the main thread, shows the outcome,
 * refreshes the activity's background, then asks the running LiaisonService to send it.
 */
package dev.galrevan.connect

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class MainActivityChoixFond11(
    private val activity: MainActivity,
    private val uri: Uri
) {
    suspend operator fun invoke() {
        val ok = withContext(Dispatchers.IO) { MainActivityChoixFond11Ok1(activity, uri).invoke() }
        activity.toast(if (ok) "Image envoyée au PC" else "Image illisible")
        // majFond and envoyerFond run even when ok is false.
        activity.majFond()
        // Skipped when no LiaisonService instance exists.
        LiaisonService.instance?.envoyerFond()
    }
}
