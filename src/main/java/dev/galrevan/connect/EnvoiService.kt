/*
 * Sends files and texts to the PC from a foreground service, so that a share goes on after
 * PartageActivity has closed. Files go one after the other, each as a Transferts entry whose
 * progress, end or error the transfers tab shows; a text that fails is reported by a toast.
 */
package dev.galrevan.connect

import android.app.Service
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.IOException
import java.util.concurrent.Executors

class EnvoiService : Service() {
    companion object {
        /** Envoie les fichiers [uris] au PC, l'un après l'autre. */
        fun envoyer(ctx: Context, uris: List<Uri>) {
            val intent = Intent(ctx, EnvoiService::class.java)
                .putParcelableArrayListExtra("uris", ArrayList(uris))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The read grant that came with a share follows the Uris to the service.
            intent.clipData = ClipData.newRawUri("", uris.first()).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            ContextCompat.startForegroundService(ctx, intent)
        }

        /** Envoie un texte au PC. */
        fun texte(ctx: Context, texte: String) {
            ContextCompat.startForegroundService(ctx,
                Intent(ctx, EnvoiService::class.java).putExtra("texte", texte))
        }
    }

    private val file = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        premierPlan(2, "Envoi au PC…", ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        val uris = intent?.let {
            IntentCompat.getParcelableArrayListExtra(it, "uris", Uri::class.java)
        }.orEmpty()
        val texte = intent?.getStringExtra("texte")
        file.execute {
            uris.forEach { fichier(it) }
            if (texte != null) texte(texte)
            main.post { stopSelf(startId) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        file.shutdown()
        super.onDestroy()
    }

    private fun fichier(uri: Uri) {
        var nom = uri.lastPathSegment ?: "fichier"
        var taille = -1L
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { nom = it }
                    if (!c.isNull(1)) taille = c.getLong(1)
                }
            }
        }
        val cle = Transferts.nouveau(nom, true, taille)
        try {
            val pc = Jumelage.lire(this) ?: throw IOException("Relie d'abord ton téléphone au PC")
            Api(pc).envoyer(contentResolver, uri, nom, taille) { fait ->
                Transferts.maj(cle) { it.copy(fait = fait) }
            }
            Transferts.maj(cle) { it.copy(fini = true, uri = uri) }
        } catch (e: Exception) {
            Transferts.maj(cle) { it.copy(fini = true, erreur = e.message ?: "Envoi impossible") }
        }
    }

    private fun texte(texte: String) {
        try {
            val pc = Jumelage.lire(this) ?: throw IOException("Relie d'abord ton téléphone au PC")
            Api(pc).texte(texte)
        } catch (e: Exception) {
            main.post {
                Toast.makeText(this, "Texte non envoyé : ${e.message ?: "erreur"}",
                    Toast.LENGTH_LONG).show()
            }
        }
    }
}
