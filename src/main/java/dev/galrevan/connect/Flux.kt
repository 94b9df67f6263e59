/*
 * The modules streamed to the PC: which ones run now (actifs, watched by the screen's cards), and
 * starting or stopping one by its name.
 */
package dev.galrevan.connect

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object Flux {
    private val etat = MutableStateFlow<Set<String>>(emptySet())
    val actifs: StateFlow<Set<String>> = etat

    /** Le service de chaque module, par nom. */
    val services = mapOf(
        "micro" to MicroService::class.java,
        "ecran" to EcranService::class.java,
        "camera" to CameraService::class.java,
    )

    /** Démarre le module [nom] ; [extras] porte ce qu'il lui faut (accord de capture d'écran). */
    fun demarrer(ctx: Context, nom: String, extras: Intent? = null) {
        val intent = Intent(ctx, services.getValue(nom))
        extras?.let { intent.putExtras(it) }
        ContextCompat.startForegroundService(ctx, intent)
    }

    fun arreter(ctx: Context, nom: String) {
        ctx.stopService(Intent(ctx, services.getValue(nom)))
    }

    internal fun marquer(nom: String, actif: Boolean) =
        etat.update { if (actif) it + nom else it - nom }
}
