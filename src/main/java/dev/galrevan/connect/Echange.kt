/*
 * One exchange of the history kept by the PC: a text or a file, sent by the phone to the PC or
 * received from it, read from the JSON that the PC gives for it.
 */
package dev.galrevan.connect

import org.json.JSONObject

/** Un échange : texte ou fichier, envoyé au PC ou reçu du PC. */
data class Echange(
    val id: Int,
    val fichier: Boolean,
    /** Vrai si le PC l'a envoyé au téléphone. */
    val recu: Boolean,
    val nom: String,
    val texte: String,
    val taille: Long,
    /** Millisecondes depuis 1970. */
    val date: Long,
) {
    companion object {
        fun lire(o: JSONObject) = Echange(
            id = o.getInt("id"),
            fichier = o.optString("type") == "fichier",
            recu = o.optString("sens") == "tel",
            nom = o.optString("nom"),
            texte = o.optString("texte"),
            taille = o.optLong("taille", -1),
            date = o.optLong("date"),
        )
    }
}
