/*
 * The live link with the PC: a foreground service holding a WebSocket to /api/m/liaison, started
 * once the phone is paired. On connecting it announces the phone and sends its notifications,
 * media state, settings and wallpaper; it reconnects 3 s after a loss. Each command from the PC
 * carries an "id" and is answered with that id and either a "resultat" or an "erreur".
 */
package dev.galrevan.connect

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.ContextCompat
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

class LiaisonService : Service() {
    companion object {
        @Volatile var instance: LiaisonService? = null
            private set

        fun demarrer(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, LiaisonService::class.java))
        }

        fun arreter(ctx: Context) {
            ctx.stopService(Intent(ctx, LiaisonService::class.java))
        }
    }

    /** Une commande refusée : son message part au PC dans "erreur". */
    private class Refus(message: String) : Exception(message)

    private val main = Handler(Looper.getMainLooper())
    private val travail = Executors.newSingleThreadExecutor()
    @Volatile private var ws: WebSocket? = null
    @Volatile private var fini = false

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        premierPlan(1, "Relié à ${Jumelage.nomPc(this)}",
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        if (ws == null) connecter()
        return START_STICKY
    }

    override fun onDestroy() {
        fini = true
        instance = null
        ws?.close(1000, null)
        travail.shutdown()
        super.onDestroy()
    }

    private fun connecter() {
        if (fini) return
        val pc = Jumelage.lire(this) ?: return stopSelf()
        ws = Api(pc).socket("/api/m/liaison", object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reannoncer()
                envoyerNotifs()
                envoyerReglages()
                versPc(Media.etat())
                envoyerFond()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                travail.execute { repondre(text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                perdu(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                perdu(webSocket)
        })
    }

    private fun perdu(webSocket: WebSocket) {
        if (ws !== webSocket) return
        ws = null
        main.postDelayed({ if (ws == null) connecter() }, 3000)
    }

    /** Envoie un message au PC (ignoré tant que la liaison n'est pas établie). */
    fun versPc(obj: JSONObject) {
        ws?.send(obj.toString())
    }

    fun reannoncer() = versPc(JSONObject().put("t", "annonce")
        .put("appareil", Api.appareil)
        .put("notifs", NotifService.instance != null)
        .put("appels", Telephone.appelsAutorises(this))
        .put("photos", Telephone.photosAutorisees(this))
        .put("sms", Sms.actif(this))
        .put("pilotage", Controle.instance != null))

    fun envoyerNotifs() = versPc(JSONObject().put("t", "notifs")
        .put("liste", NotifService.instance?.liste() ?: JSONArray()))

    fun envoyerReglages() = versPc(Media.reglages(this))

    fun envoyerFond() = travail.execute {
        versPc(JSONObject().put("t", "fondTel").put("image", Telephone.fond(this) ?: ""))
    }

    private fun repondre(texte: String) {
        val c = runCatching { JSONObject(texte) }.getOrNull() ?: return
        val reponse = JSONObject().put("t", "reponse").put("id", c.opt("id"))
        try {
            val r = commande(c)
            reponse.put("resultat", if (r == null || r == Unit) true else r)
        } catch (e: Exception) {
            reponse.put("erreur", e.message ?: "Le téléphone n'a pas pu le faire.")
        }
        versPc(reponse)
    }

    private fun refus(message: String?) {
        if (message != null) throw Refus(message)
    }

    private fun permis(ok: Boolean, quoi: String) {
        if (!ok) throw Refus("Autorise $quoi dans Tribu Connect sur le téléphone.")
    }

    private val notifs: NotifService
        get() = NotifService.instance
            ?: throw Refus("Autorise l'accès aux notifications dans Tribu Connect sur le téléphone.")

    private fun commande(c: JSONObject): Any? = when (c.getString("t")) {
        "notifAction" -> refus(notifs.action(c.getString("cle"), c.getInt("index"), null))
        "notifRepondre" ->
            refus(notifs.action(c.getString("cle"), c.getInt("index"), c.getString("texte")))
        "notifEffacer" -> notifs.effacer(c.getString("cle")).getOrElse {
            throw Refus("Le téléphone n'a pas pu écarter cette notification.")
        }
        "media" -> refus(Media.action(c.getString("action")))
        "neDerangerPas" -> refus(Media.neDerangerPas(c.getBoolean("on"))).also { envoyerReglages() }
        "sonnerie" -> refus(Media.sonnerie(this, c.getString("mode"))).also { envoyerReglages() }
        "volume" -> Media.volume(this, c.getInt("niveau")).also { envoyerReglages() }
        "journal" -> {
            permis(Telephone.ok(this, Manifest.permission.READ_CALL_LOG), "les appels")
            Telephone.journal(this)
        }
        "appeler" -> refus(Telephone.appeler(this, c.getString("numero")))
        "repondre" -> refus(Telephone.repondre(this, c.getBoolean("accepter")))
        "photos" -> {
            permis(Telephone.photosAutorisees(this), "les photos")
            Telephone.photos(this, c.optInt("depuis"))
        }
        "miniature" -> {
            permis(Telephone.photosAutorisees(this), "les photos")
            Telephone.miniature(this, c.getLong("photo")) ?: throw Refus("Photo illisible.")
        }
        "photo" -> {
            permis(Telephone.photosAutorisees(this), "les photos")
            val octets = contentResolver.openInputStream(Telephone.uriPhoto(c.getLong("photo")))
                ?.use { it.readBytes() } ?: throw Refus("Photo illisible.")
            Base64.encodeToString(octets, Base64.NO_WRAP)
        }
        "fondTel" -> Telephone.fond(this) ?: throw Refus("Fond d'écran illisible.")
        "theme" -> Apparence.enregistrer(this, c.getString("theme"), c.optString("accent"))
        "smsConversations" -> {
            permis(Sms.actif(this), "les SMS")
            Sms.conversations(this)
        }
        "smsMessages" -> {
            permis(Sms.actif(this), "les SMS")
            Sms.messages(this, c.getLong("fil"))
        }
        "smsEnvoyer" -> {
            permis(Sms.actif(this), "les SMS")
            refus(Sms.envoyer(this, c.getString("numero"), c.getString("texte")))
        }
        "pilotage" -> {
            val controle = Controle.instance
                ?: throw Refus(getString(R.string.controle_activer))
            refus(controle.commande(c))
        }
        else -> throw Refus("Commande inconnue : ${c.getString("t")}")
    }
}
