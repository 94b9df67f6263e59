/*
 * Handles shares from other apps. When pairing data exists, shared streams (one or several) go to
 * EnvoiService as files; otherwise shared text is sent as text. The activity then finishes
 * immediately and shows only a toast.
 */
package dev.galrevan.connect

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat

/**
 * Reçoit les partages d'autres applis (bouton « Partager » → « SMS Tribu »).
 * Envoie le fichier/image/texte au PC puis se ferme aussitôt.
 */
class PartageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without pairing data nothing can be sent, so the user is sent to MainActivity; the
        // return is needed because finish() does not stop onCreate.
        if (Jumelage.lire(this) == null) {
            Toast.makeText(this, "Relie d'abord ton téléphone au PC",
                Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java))
            finish(); return
        }
        // ACTION_SEND_MULTIPLE carries a list of streams and ACTION_SEND at most one; any other
        // action yields no files.
        val uris: List<Uri> = when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(
                    intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            Intent.ACTION_SEND ->
                listOfNotNull(IntentCompat.getParcelableExtra(
                    intent, Intent.EXTRA_STREAM, Uri::class.java))
            else -> emptyList()
        }
        val texte = intent.getStringExtra(Intent.EXTRA_TEXT)
        // Files take priority: when a share carries both streams and text, only the files are sent
        // and the text is dropped.
        when {
            uris.isNotEmpty() -> {
                EnvoiService.envoyer(this, uris)
                // Three URIs, for example, show "Envoi de 3 fichiers au PC…".
                val n = uris.size
                Toast.makeText(this,
                    if (n == 1) "Envoi au PC…" else "Envoi de $n fichiers au PC…",
                    Toast.LENGTH_SHORT).show()
            }
            !texte.isNullOrBlank() -> {
                EnvoiService.texte(this, texte)
                Toast.makeText(this, "Texte envoyé au PC", Toast.LENGTH_SHORT).show()
            }
            else -> Toast.makeText(this, "Rien à envoyer", Toast.LENGTH_SHORT).show()
        }
        // Every branch ends here, so the activity never stays on screen, while the toasts still
        // appear after it closes.
        finish()
    }
}
