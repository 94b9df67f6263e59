/*
 * SMS on the PC, when the screen's switch is on and Android's SMS permissions are granted:
 * conversations and the messages of one read from the SMS provider (values passed as
 * parameters), sending an SMS, and each SMS received pushed to the PC by SmsRecu.
 */
package dev.galrevan.connect

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import org.json.JSONArray
import org.json.JSONObject

object Sms {
    val PERMS = arrayOf(
        Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("sms", Context.MODE_PRIVATE)

    /** Vrai si l'interrupteur est mis et les permissions accordées. */
    fun actif(ctx: Context) =
        prefs(ctx).getBoolean("actif", false) && PERMS.all { Telephone.ok(ctx, it) }

    fun activer(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("actif", on).apply()
    }

    private val COLONNES = arrayOf(
        Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
        Telephony.Sms.DATE, Telephony.Sms.TYPE,
    )

    private fun ligne(c: android.database.Cursor) = JSONObject()
        .put("fil", c.getLong(0))
        .put("numero", c.getString(1) ?: "")
        .put("texte", c.getString(2) ?: "")
        .put("date", c.getLong(3))
        .put("envoye", c.getInt(4) != Telephony.Sms.MESSAGE_TYPE_INBOX)

    /** Les conversations, la plus récente d'abord, avec leur dernier message. */
    fun conversations(ctx: Context): JSONArray {
        val arr = JSONArray()
        val vus = HashSet<Long>()
        ctx.contentResolver.query(Telephony.Sms.CONTENT_URI, COLONNES, null, null,
            "${Telephony.Sms.DATE} DESC")?.use { c ->
            while (c.moveToNext() && vus.size < 100) {
                if (vus.add(c.getLong(0))) arr.put(ligne(c))
            }
        }
        return arr
    }

    /** Les 200 derniers messages de la conversation [fil], du plus récent au plus ancien. */
    fun messages(ctx: Context, fil: Long): JSONArray {
        val arr = JSONArray()
        ctx.contentResolver.query(Telephony.Sms.CONTENT_URI, COLONNES,
            "${Telephony.Sms.THREAD_ID} = ?", arrayOf(fil.toString()),
            "${Telephony.Sms.DATE} DESC")?.use { c ->
            while (c.moveToNext() && arr.length() < 200) arr.put(ligne(c))
        }
        return arr
    }

    /** Envoie un SMS ; null s'il est parti, sinon un message lisible. */
    fun envoyer(ctx: Context, numero: String, texte: String): String? {
        if (numero.isBlank() || texte.isEmpty()) return "Numéro ou texte vide."
        return try {
            val sms = ctx.getSystemService(SmsManager::class.java)
            sms.sendMultipartTextMessage(numero, null, sms.divideMessage(texte), null, null)
            null
        } catch (e: Exception) {
            "Le téléphone n'a pas pu envoyer le SMS : ${e.message ?: "erreur"}"
        }
    }
}

/** Pousse au PC chaque SMS reçu, quand les SMS sur le PC sont activés. */
class SmsRecu : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!Sms.actif(ctx)) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // A long SMS arrives in several parts from the same sender.
        parts.groupBy { it.originatingAddress.orEmpty() }.forEach { (numero, morceaux) ->
            LiaisonService.instance?.versPc(JSONObject().put("t", "sms")
                .put("numero", numero)
                .put("texte", morceaux.joinToString("") { it.messageBody.orEmpty() })
                .put("date", morceaux.first().timestampMillis))
        }
    }
}
