/*
 * The Android service behind each module streamed to the PC. Started with an Intent, it goes to
 * the foreground with its text and type, opens the module's WebSocket (/api/m/flux/<nom>), sends
 * infos() as the first text message, then calls demarrer(intent); a false return stops it.
 * Stopping the service, or the stream closing, calls liberer() and ends the stream.
 */
package dev.galrevan.connect

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.Looper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

abstract class FluxService(
    val nom: String,
    private val type: Int,
    private val texte: String,
) : Service() {

    /** Le flux ouvert vers le PC. */
    class Socket(private val ws: WebSocket) {
        /** Envoie les [n] premiers octets de [octets] en un paquet binaire. */
        fun envoyer(octets: ByteArray, n: Int) = ws.send(octets.toByteString(0, n))

        /** Vrai tant que moins de [max] octets attendent d'être envoyés. */
        fun libre(max: Long) = ws.queueSize() < max

        fun fermer() = ws.close(1000, null)
    }

    @Volatile protected var socket: Socket? = null
    private val main = Handler(Looper.getMainLooper())
    private var lance = false

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        premierPlan(nom.hashCode(), texte, type)
        val pc = Jumelage.lire(this)
        if (pc == null || socket != null) {
            if (socket == null) stopSelf()
            return START_NOT_STICKY
        }
        Flux.marquer(nom, true)
        val demande = intent ?: Intent()
        socket = Socket(Api(pc).socket("/api/m/flux/$nom", object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(infos().toString())
                main.post {
                    if (socket != null) {
                        lance = true
                        if (!demarrer(demande)) stopSelf()
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                main.post { stopSelf() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                main.post { stopSelf() }
            }
        }))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (lance) liberer()
        socket?.fermer()
        socket = null
        Flux.marquer(nom, false)
        super.onDestroy()
    }

    /** Ce que le PC doit savoir pour lire le flux ; les modules y ajoutent le leur. */
    open fun infos(): JSONObject = JSONObject().put("module", nom)

    /** Lance la capture ; false si elle est impossible. */
    abstract fun demarrer(intent: Intent): Boolean

    /** Arrête la capture et rend ce qu'elle tenait. */
    abstract fun liberer()
}
