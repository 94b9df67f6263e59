/*
 * Wraps the HTTP API of the PC's local server for the mobile app, using one OkHttp client shared
 * by every Api instance. Each call builds a request from `Pc.base` with the key and device headers
 * and runs it synchronously through `executer`. `executer` turns any non-2xx reply into an
 * ErreurPc and otherwise hands the open response to a reader lambda. Uploads and downloads stream
 * through a 256 KiB buffer and report cumulative byte counts through callbacks. `fond` is the one
 * call that bypasses `executer`, so a failed reply gives null rather than an exception.
 */
package dev.galrevan.connect

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * Échanges avec le serveur local du PC : tout passe par `Pc.base`.
 * Chaque requête porte la clé du PC (en-tête X-Tribu-Cle) et un nom
 * d'appareil (X-Tribu-Appareil).
 */
class Api(private val pc: Pc) {
    companion object {
        /**
         * Lives in the companion, so every Api instance shares its connection pool. Connecting
         * times out after 4 s, while reads and writes allow 60 s for large transfers.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        private val JSON = "application/json; charset=utf-8".toMediaType()
        internal val BINAIRE = "application/octet-stream".toMediaType()

        /** Nom d'appareil envoyé au PC (fabricant + modèle, capitalisé). */
        val appareil: String = run {
            // Only the first character is uppercased: a manufacturer "acme" with model "X1" yields
            // "Acme X1 (app)".
            val fabricant = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            "$fabricant ${Build.MODEL} (app)"
        }
    }

    /**
     * The path is appended to `base` as is, with no separator added, so every `chemin` must begin
     * with "/".
     */
    private fun requete(chemin: String): Request.Builder =
        Request.Builder()
            .url(pc.base + chemin)
            .header("X-Tribu-Cle", pc.cle)
            .header("X-Tribu-Appareil", appareil)

    /** Ouvre un WebSocket vers [chemin] (liaison, flux d'un module), avec les mêmes en-têtes ;
     *  un ping toutes les 15 s révèle une liaison perdue. */
    fun socket(chemin: String, ecoute: WebSocketListener): WebSocket =
        client.newBuilder().pingInterval(15, TimeUnit.SECONDS).build()
            .newWebSocket(requete(chemin).build(), ecoute)

    /** Exécute [requete] et lit la réponse avec [lire] si elle est OK, sinon
     *  lève une ErreurPc avec le message d'erreur renvoyé par le PC. */
    private fun <T> executer(requete: Request, lire: (Response) -> T): T {
        client.newCall(requete).execute().use { reponse ->
            if (!reponse.isSuccessful) {
                // Any failure here falls back to the generic text: a body that is not JSON or has
                // no "erreur" field gives "Le PC a répondu 403." for a 403.
                val message = runCatching {
                    JSONObject(reponse.body!!.string()).getString("erreur")
                }.getOrDefault("Le PC a répondu ${reponse.code}.")
                throw ErreurPc(reponse.code, message)
            }
            // `lire` runs inside `use`, so it can still read the body; the response is closed once
            // it returns.
            return lire(reponse)
        }
    }

    /** GET /api/m/etat?depuis=[depuis] — état du coffre et du PC. */
    fun etat(depuis: Int): EtatPc =
        executer(requete("/api/m/etat?depuis=$depuis").get().build()) { reponse ->
            val corps = JSONObject(reponse.body!!.string())
            // "elements", "nom_pc" and "seq" are required, and `getX` throws JSONException if they
            // are missing. "pc" is optional.
            val tableau = corps.getJSONArray("elements")
            // With no "pc" object, the battery is -1, mains power is true and the network is "". A
            // missing "gen" gives 0.
            val pcInfo = corps.optJSONObject("pc")
            EtatPc(
                nomPc = corps.getString("nom_pc"),
                seq = corps.getInt("seq"),
                elements = (0 until tableau.length()).map { Echange.lire(tableau.getJSONObject(it)) },
                gen = corps.optInt("gen"),
                batterie = pcInfo?.optInt("batterie", -1) ?: -1,
                secteur = pcInfo?.optBoolean("secteur", true) ?: true,
                reseau = pcInfo?.optString("reseau").orEmpty(),
            )
        }

    /** POST /api/m/effacer (sans id si [id] est null). */
    fun effacer(id: Int?) {
        // A null id sends "{}" rather than omitting the body.
        val corps = (id?.let { JSONObject().put("id", it) } ?: JSONObject()).toString()
        val body = corps.toRequestBody(JSON)
        executer(requete("/api/m/effacer").post(body).build()) { }
    }

    /** GET /api/m/fond — octets de l'image de fond. Null si la réponse
     *  n'est pas OK ou n'a pas de corps. */
    fun fond(): ByteArray? {
        // A non-OK status gives null here instead of an ErreurPc, but network failures from
        // `execute` still throw IOException.
        val r = requete("/api/m/fond").get().build()
        client.newCall(r).execute().use { reponse ->
            return if (reponse.isSuccessful) reponse.body?.bytes() else null
        }
    }

    /** POST /api/m/verrouiller. */
    fun verrouiller() {
        executer(requete("/api/m/verrouiller").post("{}".toRequestBody(JSON)).build()) { }
    }

    /** POST /api/m/texte — envoie un texte au PC. Renvoie l'élément
     *  décrit dans la réponse. */
    fun texte(texte: String): Echange {
        val corps = JSONObject().put("texte", texte).toString().toRequestBody(JSON)
        return executer(requete("/api/m/texte").post(corps).build()) { reponse ->
            Echange.lire(JSONObject(reponse.body!!.string()))
        }
    }

    /** PUT /api/m/envoi — envoie un fichier depuis une Uri, en streaming
     *  (jamais chargé entièrement en mémoire). [progres] reçoit le nombre
     *  d'octets déjà envoyés. */
    fun envoyer(
        resolver: ContentResolver,
        uri: Uri,
        nom: String,
        taille: Long,
        progres: (Long) -> Unit,
    ): Echange {
        val corps = object : RequestBody() {
            override fun contentType() = BINAIRE
            // A size of 0 or less gives -1, which OkHttp treats as an unknown length and sends as
            // a chunked body.
            override fun contentLength() = if (taille > 0) taille else -1L
            override fun writeTo(sink: BufferedSink) {
                // The stream opens only when OkHttp writes the body, so an unreadable Uri surfaces
                // as an IOException from `executer`.
                val source = resolver.openInputStream(uri)
                    ?: throw IOException("Impossible de lire $nom.")
                source.use { entree ->
                    val tampon = ByteArray(256 * 1024)
                    var total = 0L
                    while (true) {
                        val lu = entree.read(tampon)
                        if (lu < 0) break
                        sink.write(tampon, 0, lu)
                        total += lu
                        // The count is cumulative: a 600 KiB file reports 256 KiB, then 512 KiB,
                        // then 600 KiB if each read fills the buffer.
                        progres(total)
                    }
                }
            }
        }
        // Building through HttpUrl percent-encodes `nom` in the query string. This is also why the
        // headers are repeated below instead of using `requete`.
        val cible = (pc.base + "/api/m/envoi").toHttpUrl().newBuilder()
            .addQueryParameter("nom", nom)
            .build()
        val r = Request.Builder()
            .url(cible)
            .header("X-Tribu-Cle", pc.cle)
            .header("X-Tribu-Appareil", appareil)
            .put(corps)
            .build()
        return executer(r) { reponse -> Echange.lire(JSONObject(reponse.body!!.string())) }
    }

    /** GET /api/m/fichier/<id> — télécharge un fichier dans [sortie].
     *  [progres] reçoit (octets déjà copiés, taille totale — -1 si inconnue). */
    fun telecharger(id: Int, sortie: OutputStream, progres: (Long, Long) -> Unit) {
        executer(requete("/api/m/fichier/$id").get().build()) { reponse ->
            val total = reponse.body!!.contentLength()
            // Only the response stream is closed here; `sortie` stays open and belongs to the
            // caller.
            reponse.body!!.byteStream().use { entree ->
                val tampon = ByteArray(256 * 1024)
                var copie = 0L
                while (true) {
                    val lu = entree.read(tampon)
                    if (lu < 0) break
                    sortie.write(tampon, 0, lu)
                    copie += lu
                    progres(copie, total)
                }
            }
        }
    }
}
