/*
 * Follows the phone's active media session and reports it to the PC as JSON, and also reads and
 * changes Do Not Disturb, ringer mode and music volume. Once demarrer has run, session-list
 * changes and controller callbacks call choisir to pick a session and plusTard to schedule a send.
 * plusTard gathers bursts into one delayed send of etat() through LiaisonService. All session
 * state is read and written on the main-looper handler. action forwards play, pause and skip
 * commands from the PC to the chosen session.
 */
package dev.galrevan.connect

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService.INTERRUPTION_FILTER_ALL
import android.service.notification.NotificationListenerService.INTERRUPTION_FILTER_PRIORITY
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONObject

object Media {
   private var ctx: Context? = null
   private val main = Handler(Looper.getMainLooper())
   private var gestion: MediaSessionManager? = null
   private var actuel: MediaController? = null
   /**
    * True while a delayed send is queued, so that further plusTard calls within that window add
    * nothing.
    */
   private var envoiPrevu = false
   /**
    * Holds "package|title" for the last cover that was encoded; image is reused until this key
    * changes, or looked up again while it is null.
    */
   private var imageCle = ""
   private var image: String? = null

   /**
    * Metadata or playback changes only schedule a send; a destroyed session first makes choisir
    * pick a replacement.
    */
   private val rappel = object : MediaController.Callback() {
       override fun onMetadataChanged(m: MediaMetadata?) = plusTard()
       override fun onPlaybackStateChanged(s: PlaybackState?) = plusTard()
       override fun onSessionDestroyed() { choisir(); plusTard() }
   }
   private val changement = MediaSessionManager.OnActiveSessionsChangedListener {
       choisir(); plusTard()
   }

   /**
    * Work is posted to the main handler so that registration and later callbacks share one thread.
    * Any failure, for example missing notification access for NotifService, is swallowed and
    * leaves gestion null, so choisir then finds no sessions.
    */
   fun demarrer(s: NotifService) {
       ctx = s.applicationContext
       main.post {
           runCatching {
               val g = s.getSystemService(MediaSessionManager::class.java)
               g.addOnActiveSessionsChangedListener(changement,
                       ComponentName(s, NotifService::class.java), main)
               gestion = g
               choisir(); plusTard()
           }
       }
   }

   /**
    * After clearing actuel, the queued send builds {"t":"media","actif":false}, so the PC learns
    * that nothing is playing.
    */
   fun arreter() {
       main.post {
           runCatching { gestion?.removeOnActiveSessionsChangedListener(changement) }
           runCatching { actuel?.unregisterCallback(rappel) }
           gestion = null; actuel = null
           plusTard()
       }
   }

   /**
    * Prefers the first session that is playing, otherwise the first listed one. For example, with
    * [A paused, B playing] B is chosen. If the list is empty, any current controller is dropped.
    */
   private fun choisir() {
       val contexte = ctx ?: return
       val sessions = runCatching {
           gestion?.getActiveSessions(ComponentName(contexte, NotifService::class.java))
       }.getOrNull().orEmpty()
       val choisi = sessions.firstOrNull {
           it.playbackState?.state == PlaybackState.STATE_PLAYING
       } ?: sessions.firstOrNull()
       // Matching tokens mean it is the same session, so returning here avoids registering the
       // callback a second time.
       if (choisi?.sessionToken == actuel?.sessionToken) return
       runCatching { actuel?.unregisterCallback(rappel) }
       actuel = choisi
       choisi?.registerCallback(rappel, main)
   }

   /**
    * The first call starts a 250 ms timer and later calls are ignored until it fires. The state is
    * built when the timer fires, so it reflects the latest change in the burst.
    */
   private fun plusTard() {
       if (envoiPrevu) return
       envoiPrevu = true
       main.postDelayed({ envoiPrevu = false
           LiaisonService.instance?.versPc(etat()) }, 250)
   }

   /**
    * Reports actif false when there is no controller, no metadata, or a blank title.
    */
   fun etat(): JSONObject {
       val m = JSONObject().put("t", "media")
       val s = actuel ?: return m.put("actif", false)
       val meta = s.metadata ?: return m.put("actif", false)
       val titre = meta.getString(MediaMetadata.METADATA_KEY_TITLE)
           ?: meta.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
       if (titre.isNullOrBlank()) return m.put("actif", false)
       val etatLecture = s.playbackState
       val actions = etatLecture?.actions ?: 0L
       // Falls back to "" if the package lookup throws; the ctx!! dereference also runs inside
       // runCatching.
       val appli = runCatching {
           val pm = ctx!!.packageManager
           pm.getApplicationLabel(pm.getApplicationInfo(s.packageName, 0)).toString()
       }.getOrDefault("")
       val artiste = meta.getString(MediaMetadata.METADATA_KEY_ARTIST)
           ?: meta.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
           ?: meta.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
           ?: ""
       val cle = s.packageName + "|" + titre
       if (cle != imageCle || image == null) {
           imageCle = cle
           val pochette = meta.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
               ?: meta.getBitmap(MediaMetadata.METADATA_KEY_ART)
               ?: meta.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
           // Ends up null when the session has no bitmap or encoding fails, and is looked up again
           // at the next send, since a player may add the cover in a later metadata update.
           image = pochette?.let { runCatching { jpeg(it) }.getOrNull() }
       }
       // Buffering counts as playing, so the PC does not flicker to paused while a track loads.
       val lue = etatLecture?.state == PlaybackState.STATE_PLAYING
               || etatLecture?.state == PlaybackState.STATE_BUFFERING
       m.put("actif", true)
           .put("app", appli).put("pkg", s.packageName)
           .put("titre", titre).put("artiste", artiste)
           .put("lecture", lue)
           .put("suivant", actions and PlaybackState.ACTION_SKIP_TO_NEXT != 0L)
           .put("precedent", actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS != 0L)
       image?.let { m.put("image", it) }
       return m
   }

   /**
    * Scales the image so its longest side is 160 px. For example, 640×480 gives a factor of 0.25
    * and 160×120, while smaller images are kept as they are. coerceAtLeast(1) turns a zero side,
    * such as 1000×3 becoming 160×0, into 1. The result is JPEG at quality 80, Base64-encoded
    * without line breaks.
    */
   private fun jpeg(source: Bitmap): String {
       val echelle = 160f / maxOf(source.width, source.height)
       val bitmap = if (echelle < 1f)
           Bitmap.createScaledBitmap(source, (source.width * echelle).toInt()
                   .coerceAtLeast(1), (source.height * echelle).toInt()
                   .coerceAtLeast(1), true)
       else source
       val sortie = ByteArrayOutputStream()
       bitmap.compress(Bitmap.CompressFormat.JPEG, 80, sortie)
       return Base64.encodeToString(sortie.toByteArray(), Base64.NO_WRAP)
   }

   /**
    * Returns an error message for the PC, or null on success. Unknown keys do nothing but still
    * schedule a fresh send.
    */
   fun action(cle: String): String? {
       val s = actuel ?: return "Aucune lecture en cours sur le téléphone."
       val commandes = s.transportControls ?: return "Aucune lecture en cours sur le téléphone."
       when (cle) {
           "lecture" -> commandes.play()
           "pause" -> commandes.pause()
           "suivant" -> commandes.skipToNext()
           "precedent" -> commandes.skipToPrevious()
           else -> {}
       }
       plusTard(); return null
   }

   fun reglages(ctx: Context): JSONObject {
       val audio = ctx.getSystemService(AudioManager::class.java)
       val notifs = NotifService.instance
       // DND counts as on when the filter is above INTERRUPTION_FILTER_ALL (priority, none,
       // alarms). Without NotifService, or if the query throws, it reads as off.
       val dnd = notifs != null && runCatching {
           notifs.getCurrentInterruptionFilter()
       }.getOrDefault(INTERRUPTION_FILTER_ALL) > INTERRUPTION_FILTER_ALL
       return JSONObject().put("t", "reglagesTel")
           .put("pret", notifs != null)
           .put("dnd", dnd)
           .put("sonnerie", when (audio.ringerMode) {
               // Any ringer mode other than normal or vibrate is reported as "silence".
               AudioManager.RINGER_MODE_NORMAL -> "son"
               AudioManager.RINGER_MODE_VIBRATE -> "vibreur"
               else -> "silence"
           })
           .put("volume", audio.getStreamVolume(AudioManager.STREAM_MUSIC))
           .put("volumeMax", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
   }

   /**
    * Returns null on success, or a message when notification access is missing or the request
    * throws.
    */
   fun neDerangerPas(on: Boolean): String? {
       val notifs = NotifService.instance
           ?: return "Autorise l'accès aux notifications dans Tribu Connect sur le téléphone."
       val refus = runCatching {
           notifs.requestInterruptionFilter(if (on) INTERRUPTION_FILTER_PRIORITY
               else INTERRUPTION_FILTER_ALL)
       }.isFailure
       if (refus) return "Le téléphone refuse de changer « Ne pas déranger »."
       return null
   }

   fun sonnerie(ctx: Context, mode: String): String? {
       val audio = ctx.getSystemService(AudioManager::class.java)
       // Any mode other than "son" sets vibrate, so this method never sets silent mode.
       val refus = runCatching {
           audio.ringerMode = if (mode == "son") AudioManager.RINGER_MODE_NORMAL
               else AudioManager.RINGER_MODE_VIBRATE
       }.isFailure
       if (refus) return "Désactive « Ne pas déranger » sur le téléphone pour changer la sonnerie."
       return null
   }

   /**
    * Clamps the level to the stream range, for example 20 becomes 15 when the maximum is 15. Flag
    * 0 shows no system UI, and failures are ignored.
    */
   fun volume(ctx: Context, niveau: Int) {
       val audio = ctx.getSystemService(AudioManager::class.java)
       runCatching {
           audio.setStreamVolume(AudioManager.STREAM_MUSIC,
               niveau.coerceIn(0, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0)
       }
   }
}
