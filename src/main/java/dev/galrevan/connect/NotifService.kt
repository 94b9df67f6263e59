/*
 * Mirrors the phone's notifications to the PC through LiaisonService. Each posted notification is
 * turned into a JSON description by decrire and sent with type "notif", and each removal sends
 * only its key as "notifRetiree". The static instance is set only while Android keeps the listener
 * connected, so other components reach liste, action and effacer through it. Connecting also
 * starts media control and asks LiaisonService to reannounce and resend the list; disconnecting
 * stops media control and reannounces.
 */
package dev.galrevan.connect

import android.app.Notification
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Base64

import androidx.core.app.NotificationManagerCompat

import java.io.ByteArrayOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Relais des notifications vers le PC.
 *
 * Nécessite l'accès aux notifications (réglages Android). Les notifications
 * de SMS Tribu sont ignorées.
 */
class NotifService : NotificationListenerService() {

    /**
     * Filled lazily by icone and never cleared, so each package's first encoding is kept for the
     * service's lifetime; a failed encoding is stored as an empty string too.
     */
    private val icones = HashMap<String, String>()   // cache pkg -> base64

    /**
     * The instance is set first so that it is already available while LiaisonService is asked to
     * reannounce and send the list.
     */
    override fun onListenerConnected() {
        instance = this
        // À la (re)connexion : réannonce au PC et envoi de la liste.
        LiaisonService.instance?.reannoncer()
        LiaisonService.instance?.envoyerNotifs()
        // Démarre le contrôle du média.
        Media.demarrer(this)
    }

    /**
     * Any change of the Do Not Disturb filter triggers a settings push; the new filter value
     * itself is not passed on.
     */
    override fun onInterruptionFilterChanged(interruptionFilter: Int) {
        LiaisonService.instance?.envoyerReglages()
    }

    /**
     * Clearing the instance first means callers going through it stop reaching this listener
     * before the PC is told.
     */
    override fun onListenerDisconnected() {
        instance = null
        Media.arreter()   // le contrôle du média dépend de cette connexion
        LiaisonService.instance?.reannoncer()
    }

    /**
     * Notifications rejected by decrire are not sent at all; an update to an existing notification
     * arrives again with the same key, so the PC receives another "notif" for it.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val obj = decrire(sbn) ?: return
        LiaisonService.instance?.versPc(obj.put("t", "notif"))
    }

    /**
     * Every removal is forwarded, including keys that decrire filtered out, so the PC may receive
     * keys it never listed.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        LiaisonService.instance?.versPc(
            JSONObject().put("t", "notifRetiree").put("cle", sbn.key))
    }

    // ---- contenu, du plus récent au plus ancien ----

    /** Toutes les notifications actives (pour la liste de rattrapage). */
    fun liste(): JSONArray {
        val arr = JSONArray()
        // Reading activeNotifications is wrapped so that a failure yields an empty array instead
        // of an exception; the survivors are sorted newest first.
        runCatching { activeNotifications }.getOrNull()
            ?.sortedByDescending { it.postTime }
            ?.mapNotNull { decrire(it) }?.forEach { arr.put(it) }
        return arr
    }

    /**
     * Returns null for this app's own notifications, ongoing ones, group summaries and ones with
     * neither title nor text; otherwise returns the object to which the caller adds "t".
     */
    private fun decrire(sbn: StatusBarNotification): JSONObject? {
        val n = sbn.notification
        // Ignorer nos propres notifications.
        if (sbn.packageName == packageName) return null
        // Ignorer les notifications "en cours" et les résumés de groupe.
        if (sbn.isOngoing || n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
        val extras = n.extras
        val titre = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // Big text is preferred because it holds the expanded message; plain text is the fallback.
        val texte = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        if (titre.isBlank() && texte.isBlank()) return null
        // Actions disponibles (boutons « Répondre », « Marquer comme lu »…).
        val actions = JSONArray()
        // i is the action's position in notification.actions, which action() later uses to find it
        // again. Untitled actions are skipped but keep their slot, so indexes can have gaps:
        // actions [Reply, untitled, Mark read] give i 0 and 2.
        n.actions?.forEachIndexed { i, a ->
            a.title?.toString()?.let {
                actions.put(JSONObject().put("i", i).put("titre", it)
                    .put("reponse", a.remoteInputs?.isNotEmpty() == true))
            }
        }
        // The title is cut to 200 characters and the text to 1000.
        return JSONObject()
            .put("cle", sbn.key)
            .put("pkg", sbn.packageName)
            .put("app", nomApp(sbn.packageName))
            .put("titre", titre.take(200))
            .put("texte", texte.take(1000))
            .put("date", sbn.postTime)
            .put("actions", actions)
            .put("icone", icone(sbn.packageName))          // peut être vide
    }

    /**
     * Falls back to the package name whenever the label lookup throws.
     */
    private fun nomApp(pkg: String): String = runCatching {
        packageManager.getApplicationLabel(
            packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    /**
     * Draws the app icon into a 48×48 ARGB bitmap, whatever its original size, and returns it as
     * unwrapped base64 PNG; getOrPut stores the result, empty on failure, so each package is
     * rendered once.
     */
    private fun icone(pkg: String): String = icones.getOrPut(pkg) {
        runCatching {
            val d = packageManager.getApplicationIcon(pkg)
            val bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
            d.setBounds(0, 0, 48, 48)
            d.draw(Canvas(bmp))
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrDefault("")
    }

    // ---- action d'une notification ----

    /** Retrouve une notification vivante à partir de sa clé. */
    private fun trouver(cle: String): StatusBarNotification? =
        runCatching { activeNotifications }.getOrNull()?.firstOrNull { it.key == cle }

    /**
     * Exécute l'action `index` d'une notification répertoriée par le PC.
     * Renvoie null en cas de réussite, sinon un message d'erreur.
     */
    fun action(cle: String, index: Int, texte: String?): String? {
        // The key is looked up again among live notifications, so a stale key from the PC gives a
        // message rather than a crash.
        val sbn = trouver(cle) ?: return "Cette notification n'existe plus sur le téléphone."
        // index is the "i" sent by decrire; no actions or an out-of-range index give the not-found
        // message.
        val a = sbn.notification.actions?.getOrNull(index)
            ?: return "Action introuvable."
        // Any exception while building or sending, such as a cancelled PendingIntent, becomes the
        // refusal message.
        return try {
            val inputs = a.remoteInputs
            // Text is delivered only when the action has remote inputs and text was given;
            // otherwise the action fires like a plain button, even if text was supplied.
            if (!inputs.isNullOrEmpty() && texte != null) {
                // Réponse : remise du texte via les entrées distantes.
                val fillIn = Intent()
                val results = Bundle()
                // The same text is stored under every input's result key, so each field of a
                // multi-input action receives it.
                for (ri in inputs) results.putCharSequence(ri.resultKey, texte)
                // The results bundle is attached to the fill-in intent, and send merges that
                // intent into the app's PendingIntent so the app can read the reply.
                RemoteInput.addResultsToIntent(inputs, fillIn, results)
                a.actionIntent.send(this, 0, fillIn)
            } else {
                a.actionIntent.send()
            }
            null
        } catch (e: Exception) {
            "Le téléphone a refusé cette action."
        }
    }

    /** Écarte une notification sur le téléphone. */
    fun effacer(cle: String): Result<Unit> = runCatching { cancelNotification(cle) }

    companion object {
        /**
         * Volatile so a write from the listener callbacks is visible to readers on other threads;
         * private set leaves it writable only inside this class.
         */
        @Volatile var instance: NotifService? = null
            private set

        /**
         * True when the user has granted this app notification access in the system settings.
         */
        fun autorise(ctx: Context): Boolean =
            NotificationManagerCompat.getEnabledListenerPackages(ctx)
                .contains(ctx.packageName)

        /**
         * Demande à Android de (re)lier le service de notifications.
         */
        fun relier(ctx: Context) {
            // Nothing is requested when already connected or when notification access is not
            // granted.
            if (instance != null || !autorise(ctx)) return
            // Any exception from requestRebind is swallowed, so a failed request leaves the
            // service unbound without reporting it.
            runCatching {
                requestRebind(ComponentName(ctx, NotifService::class.java))
            }
        }
    }
}
