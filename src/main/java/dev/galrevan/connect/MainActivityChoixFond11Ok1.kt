/*
 * Hands the chosen image Uri to Telephone.choisirFond and returns its success flag.
 */
package dev.galrevan.connect

import android.net.Uri

/** Passe l'image choisie [uri] comme fond ; false si elle est illisible. */
private class MainActivityChoixFond11Ok1(
    private val activity: MainActivity,
    private val uri: Uri
) {
    /**
     * MainActivityChoixFond11 calls this inside withContext(Dispatchers.IO).
     */
    suspend operator fun invoke(): Boolean = Telephone.choisirFond(activity, uri)
}
