/*
 * Keeps a single PC pairing in the private "jumelage" preferences: base URL, key, display name and
 * last seen sequence number. It also keeps a JSON log that maps received ids to the URIs of
 * downloaded files. analyser turns scanned text into a Pc, and enregistrer stores it after
 * clearing the file. As a result, a new pairing, like oublier, also erases the seen counter and
 * the download log.
 */
package dev.galrevan.connect

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/** Mémoire du jumelage (une liaison à la fois). */
object Jumelage {
    private const val FICHIER = "jumelage"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)

    /** Lit une adresse `http(s)://hôte[:port]...#k=CLÉ` scannée (ou collée). Null si invalide. */
    fun analyser(texte: String): Pc? {
        val u = Uri.parse(texte.trim())
        if (u.scheme != "http" && u.scheme != "https") return null
        val hote = u.host ?: return null
        val frag = u.fragment
        // Le fragment porte la clé sous la forme "k=CLÉ", parmi d'autres champs séparés par '&'.
        val cle = frag?.split('&')?.firstOrNull { it.startsWith("k=") }
            ?.substring(2)
        // A missing or blank k= field rejects the whole text.
        if (cle.isNullOrBlank()) return null
        val port = if (u.port > 0) ":" + u.port else ""
        return Pc("${u.scheme}://$hote$port", cle)
    }

    /**
     * Null unless both base and key are stored.
     */
    fun lire(ctx: Context): Pc? {
        val p = prefs(ctx)
        val base = p.getString("base", null) ?: return null
        val cle = p.getString("cle", null) ?: return null
        return Pc(base, cle)
    }

    fun enregistrer(ctx: Context, pc: Pc, nomPc: String, seq: Int) {
        // clear() first means no value from an earlier pairing, including the download log,
        // survives.
        prefs(ctx).edit().clear().putString("base", pc.base).putString("cle", pc.cle)
            .putString("nom", nomPc).putInt("vu", seq).apply()
    }

    /** Oublie le jumelage. */
    fun oublier(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }

    /** Nom convivial du PC relié. */
    fun nomPc(ctx: Context): String = prefs(ctx).getString("nom", null) ?: "ton PC"

    /** Dernier numéro vu. */
    fun dernierVu(ctx: Context): Int = prefs(ctx).getInt("vu", 0)
    fun marquerVu(ctx: Context, seq: Int) {
        prefs(ctx).edit().putInt("vu", seq).apply()
    }

    // Journal « id reçu → URI du fichier téléchargé ».
    fun telecharge(ctx: Context, id: Int): Uri? {
        // The log is one JSON object string keyed by the decimal id, and it starts as "{}" when
        // nothing has been stored.
        val obj = JSONObject(prefs(ctx).getString("telecharges", "{}")!!)
        val s = obj.optString(id.toString())
        // optString returns an empty string for an unknown id, which becomes null.
        return if (s.isNotEmpty()) Uri.parse(s) else null
    }
    /**
     * Locking on the object keeps two callers of this method from overwriting each other's
     * read-modify-write. apply() updates the in-memory preferences at once, so the next read sees
     * the new entry.
     */
    @Synchronized
    fun marquerTelecharge(ctx: Context, id: Int, uri: Uri) {
        val obj = JSONObject(prefs(ctx).getString("telecharges", "{}")!!)
        // A repeated id replaces its earlier URI.
        obj.put(id.toString(), uri.toString())
        prefs(ctx).edit().putString("telecharges", obj.toString()).apply()
    }
}
