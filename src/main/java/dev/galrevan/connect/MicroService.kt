/*
 * Records 48 kHz mono 16-bit PCM from the microphone on a maximum-priority thread and sends it
 * through the FluxService socket in 20 ms packets. demarrer returns false when permission is
 * missing or the recorder cannot start. Otherwise it records until liberer clears actif, and the
 * capture thread then releases the recorder itself.
 */
package dev.galrevan.connect

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import org.json.JSONObject

class MicroService : FluxService("micro", 128, "Micro relié au PC") {
   companion object {
       private const val FREQUENCE = 48000
       /**
        * 48000 samples/s × 2 bytes × 20 ms / 1000 = 1920 bytes for each packet.
        */
       private const val PAQUET = FREQUENCE * 2 * 20 / 1000
   }

   @Volatile private var actif = false
   private var fil: Thread? = null

   override fun demarrer(intent: Intent): Boolean {
       if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
               != PackageManager.PERMISSION_GRANTED) return false
       val tampon = AudioRecord.getMinBufferSize(FREQUENCE,
           AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
       // The buffer is at least 8 packets (15360 bytes, 160 ms), or the platform minimum if that
       // is larger.
       val mémoire = maxOf(tampon, PAQUET * 8)
       val enregistreur = try {
           @SuppressLint("MissingPermission")
           AudioRecord(MediaRecorder.AudioSource.MIC,
               FREQUENCE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
               mémoire)
       } catch (_: SecurityException) { return false }
       // A recorder that failed to initialize is released right away, so its native resources are
       // not held.
       if (enregistreur.state != AudioRecord.STATE_INITIALIZED) {
           enregistreur.release(); return false
       }
       // The noise suppressor is optional and is null when unavailable or when creation fails.
       val atténuation = if (NoiseSuppressor.isAvailable())
           runCatching { NoiseSuppressor.create(enregistreur.audioSessionId)?.apply { setEnabled(true) } }
               .getOrNull()
       else null
       actif = true
       fil = thread(name = "micro", priority = Thread.MAX_PRIORITY) {
           val paquet = ByteArray(PAQUET)
           enregistreur.startRecording()
           while (actif) {
               val lus = enregistreur.read(paquet, 0, PAQUET)
               if (lus <= 0) continue
               // A packet is sent only when socket?.libre(1_000_000L) is true; otherwise it is
               // dropped and capture goes on.
               if (socket?.libre(1_000_000L) == true) socket?.envoyer(paquet, lus)
           }
           // Cleanup runs on the capture thread after the loop ends, so the recorder is released
           // by the thread that used it.
           runCatching { enregistreur.stop() }
           atténuation?.release(); enregistreur.release()
       }
       return true
   }

   override fun infos(): JSONObject = super.infos().put("frequence", FREQUENCE)

   override fun liberer() {
       actif = false
       // Waits at most 500 ms for the loop to notice actif is false, then returns even if the
       // thread is still running.
       fil?.join(500)
   }
}
