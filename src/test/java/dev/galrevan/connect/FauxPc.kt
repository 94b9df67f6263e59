/*
 * Test helper: a PC answering the app's HTTP API and sockets on 127.0.0.1 (MockWebServer),
 * recording what the phone sends. Also the shared waits of the tests.
 */
package dev.galrevan.connect

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Fait tourner le fil principal jusqu'à ce que [ok] soit vrai. */
fun attendre(ms: Long = 10_000, ok: () -> Boolean) {
    // Polls rather than blocks. Each pass runs pending main-looper work so that callbacks posted
    // from background threads are delivered. It then fails with "délai dépassé" once ms (10 s by
    // default) has elapsed, and otherwise sleeps 10 ms before the next pass.
    val fin = System.currentTimeMillis() + ms
    while (!ok()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < fin) { "délai dépassé" }
        Thread.sleep(10)
    }
}

/** Tape [texte] dans la boîte de dialogue ouverte et la valide. */
fun saisir(texte: String) {
    val dlg = ShadowDialog.getLatestDialog() as AlertDialog
    // Searches the dialog's view tree depth-first and returns the first EditText found, or null if
    // there is none, which the !! below turns into a failure.
    fun champ(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { champ(g.getChildAt(it)) } }
    champ(dlg.window!!.decorView)!!.setText(texte)
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Runs the work posted by the positive button's click, so the app has handled the typed text
    // when saisir returns.
    ShadowLooper.idleMainLooper()
}

/** Ce qu'Android fait quand le propriétaire allume le service d'accessibilité. */
fun allumer(controle: Controle) {
    // onServiceConnected is not public, so it is called by reflection with access opened, as the
    // system would call it when binding the accessibility service.
    Controle::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(controle)
}

/**
 * Each instance starts its own MockWebServer on a free local port. Every request goes through
 * repondre, which checks the key header first and records what the phone sends in the thread-safe
 * lists and counters for the tests to read. Tests must call arreter when they are done.
 */
class FauxPc {
    val serveur = MockWebServer()
    /**
     * Sent to the app after #k= in the pairing address. The X-Tribu-Cle header must equal this
     * value on every request.
     */
    val cle = "cle-de-test"
    val fichiers = CopyOnWriteArrayList<Pair<String, ByteArray>>()
    val textes = CopyOnWriteArrayList<String>()
    val effaces = CopyOnWriteArrayList<String>()
    val verrouillages = AtomicInteger()
    val elements = CopyOnWriteArrayList<JSONObject>()
    /**
     * Bytes of each file element, keyed by element id, served back by /api/m/fichier/<id>.
     */
    val contenus = HashMap<Int, ByteArray>()
    /**
     * While this is null, /api/m/fond answers 404.
     */
    var fond: ByteArray? = null
    /**
     * message() consumes this queue. tous keeps every liaison message, so tests can still count
     * them after consuming.
     */
    val messages = LinkedBlockingQueue<JSONObject>()
    val tous = CopyOnWriteArrayList<JSONObject>()
    /**
     * The flux socket's text frames are queued here, and its binary frames are only counted in
     * paquets.
     */
    val infos = LinkedBlockingQueue<JSONObject>()
    val paquets = AtomicInteger()
    val connexions = AtomicInteger()
    /**
     * Volatile because onOpen sets it on a server thread while commande reads it from the test
     * thread.
     */
    @Volatile var liaison: WebSocket? = null
    /**
     * seq is the id of the last element added, with the first id being 1. commandes numbers the
     * commands sent to the phone.
     */
    private var seq = 0
    private var commandes = 0

    val adresse get() = "http://127.0.0.1:${serveur.port}/#k=$cle"

    init {
        serveur.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = repondre(request)
        }
        serveur.start()
    }

    /**
     * Synchronized because the server thread and the test thread both add elements, and each
     * addition must get its own id. taille is the byte count when octets is given and the text
     * length otherwise, so "bonjour" gives 7.
     */
    @Synchronized
    fun ajouter(type: String, sens: String, nom: String, texte: String, octets: ByteArray? = null): JSONObject {
        seq++
        val e = JSONObject().put("id", seq).put("type", type).put("sens", sens).put("nom", nom)
            .put("texte", texte).put("taille", octets?.size ?: texte.length).put("date", 1_700_000_000_000)
        octets?.let { contenus[seq] = it }
        elements.add(e)
        return e
    }

    private fun json(o: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun repondre(r: RecordedRequest): MockResponse {
        // The key is checked before any routing, so every path, sockets included, answers 403 with
        // "Clé refusée." when the key is wrong.
        if (r.getHeader("X-Tribu-Cle") != cle) return json(JSONObject().put("erreur", "Clé refusée."), 403)
        val chemin = r.requestUrl!!.encodedPath
        return when {
            chemin == "/api/m/etat" -> {
                // Only elements with an id above depuis are returned. With elements 1 and 2 and
                // depuis=1, only element 2 comes back, and seq tells the phone where to resume.
                // The fixed pc block supplies the battery and network values shown on screen.
                val depuis = r.requestUrl!!.queryParameter("depuis")!!.toInt()
                json(JSONObject().put("nom_pc", "Bureau").put("seq", seq).put("gen", 0)
                    .put("elements", JSONArray(elements.filter { it.getInt("id") > depuis }))
                    .put("pc", JSONObject().put("batterie", 80).put("secteur", false).put("reseau", "Maison")))
            }
            chemin == "/api/m/texte" -> {
                // Each text received is recorded, then echoed back as a new element with sens
                // "pc".
                val t = JSONObject(r.body.readUtf8()).getString("texte")
                textes.add(t)
                json(ajouter("texte", "pc", "", t))
            }
            chemin == "/api/m/envoi" -> {
                val nom = r.requestUrl!!.queryParameter("nom")!!
                // The file name comes from the query string, and the raw body is the content.
                fichiers.add(nom to r.body.readByteArray())
                json(ajouter("fichier", "pc", nom, ""))
            }
            chemin == "/api/m/verrouiller" -> { verrouillages.incrementAndGet(); json("{}") }
            chemin == "/api/m/effacer" -> {
                // A missing id becomes -1, which means erase everything: it is recorded as "tout"
                // and all elements are removed. Otherwise, only the matching id is recorded and
                // removed.
                val id = JSONObject(r.body.readUtf8()).optInt("id", -1)
                effaces.add(if (id < 0) "tout" else id.toString())
                elements.removeIf { id < 0 || it.getInt("id") == id }
                json("{}")
            }
            chemin == "/api/m/fond" -> fond?.let { MockResponse().setBody(Buffer().write(it)) }
                ?: MockResponse().setResponseCode(404)
            chemin.startsWith("/api/m/fichier/") ->
                MockResponse().setBody(Buffer().write(contenus.getValue(chemin.substringAfterLast('/').toInt())))
            // On open, the socket is kept for commande and connexions is incremented, so a
            // reconnect shows as 2. onClosing answers with a normal close so the phone sees the
            // socket end.
            chemin == "/api/m/liaison" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    liaison = webSocket
                    connexions.incrementAndGet()
                }
                override fun onMessage(webSocket: WebSocket, text: String) { JSONObject(text).let { tous.add(it); messages.add(it) } }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            })
            chemin.startsWith("/api/m/flux/") -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { infos.add(JSONObject(text)) }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) { paquets.incrementAndGet() }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            })
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun jumeler(ctx: Context) = Jumelage.enregistrer(ctx, Jumelage.analyser(adresse)!!, "Bureau", 0)

    /** L'écran de l'appli, le guide [guideVu] ou non, relié à ce PC si [relie]. */
    fun ouvrir(ctx: Context, relie: Boolean = true, guideVu: Boolean = true): MainActivity {
        ctx.getSharedPreferences("guide", 0).edit().putBoolean("vu", guideVu).commit()
        if (relie) jumeler(ctx)
        // The guide flag is written with commit before the activity is built, so first-launch
        // handling already sees it.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Le prochain message de type [t] reçu par la liaison. */
    fun message(t: String): JSONObject {
        var m: JSONObject? = null
        // Messages of other types are dropped for good while waiting. As a result, reading types
        // in a given order only passes if they arrive in that order.
        attendre { m = messages.poll(20, TimeUnit.MILLISECONDS)?.takeIf { it.getString("t") == t }; m != null }
        return m!!
    }

    /** Envoie une commande au téléphone et rend sa réponse. */
    fun commande(c: JSONObject): JSONObject {
        // Ids run 1, 2, 3 per instance. Replies carrying other ids are skipped until the matching
        // reply arrives.
        val id = ++commandes
        liaison!!.send(c.put("id", id).toString())
        while (true) {
            val m = message("reponse")
            if (m.getInt("id") == id) return m
        }
    }

    fun arreter() = serveur.shutdown()
}
