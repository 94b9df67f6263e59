package dev.galrevan.connect

import android.net.Uri

/**
 * Un transfert de fichier, vers le PC ou depuis le PC.
 */
data class Transfert(
    val cle: Long,
    val nom: String,
    val versPc: Boolean,
    val fait: Long = 0,
    val total: Long = -1,   // -1 : taille inconnue
    val fini: Boolean = false,
    val erreur: String? = null,
    /** Uri du fichier, si connue. */
    val uri: Uri? = null
)
