/*
 * Robolectric tests of the link between the phone and the fake PC over the liaison websocket.
 * relier pairs the phone and starts LiaisonService. Each test then reads the phone's pushed
 * messages with pc.message and sends commands with pc.commande, which waits for the reply carrying
 * the same id. A command answers with either resultat or an erreur text, and most tests check the
 * refusal before granting a permission or feature and the success after. Services built along the
 * way are kept in autres and destroyed with the link service and the server after each test.
 */
package dev.galrevan.connect

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.provider.Telephony
import android.telephony.SmsManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LiaisonTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pc = FauxPc()
    /**
     * The notification listener and the accessibility service built in a test are kept here so
     * that fin destroys them.
     */
    private val autres = ArrayList<ServiceController<*>>()
    private lateinit var liaison: ServiceController<LiaisonService>

    /**
     * fin relies on relier having run, because liaison is lateinit.
     */
    @After fun fin() {
        autres.forEach { it.destroy() }
        liaison.destroy()
        pc.arreter()
    }

    private fun relier() {
        pc.jumeler(app)
        liaison = Robolectric.buildService(LiaisonService::class.java).create().startCommand(0, 1)
    }

    /**
     * Builds {"t": t, ...champs}. For example, commande("volume", "niveau" to 5) sends
     * {"t":"volume","niveau":5}, plus the id that FauxPc adds.
     */
    private fun commande(t: String, vararg champs: Pair<String, Any>) =
        pc.commande(JSONObject().put("t", t).apply { champs.forEach { (k, v) -> put(k, v) } })

    @Test fun laLiaisonAnnonceRepondEtSeReconnecte() {
        relier()
        // Because message() discards other types, reading annonce, reglagesTel, media and fondTel
        // in this order also checks that they arrive in this order.
        val annonce = pc.message("annonce")
        assertEquals(Api.appareil, annonce.getString("appareil"))
        // Nothing has been granted yet, so all three capability flags must be false.
        assertFalse(annonce.getBoolean("sms") || annonce.getBoolean("notifs") || annonce.getBoolean("pilotage"))
        assertEquals(15, pc.message("reglagesTel").getInt("volumeMax"))
        assertFalse(pc.message("media").getBoolean("actif"))
        pc.message("fondTel")

        assertEquals(true, commande("volume", "niveau" to 5).get("resultat"))
        assertEquals(5, app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))
        // The call log is refused until READ_CALL_LOG is granted. After granting, the same command
        // returns an empty list.
        assertEquals("Autorise les appels dans Tribu Connect sur le téléphone.", commande("journal").getString("erreur"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        assertEquals(0, commande("journal").getJSONArray("resultat").length())
        assertTrue(commande("notifEffacer", "cle" to "x").getString("erreur").startsWith("Autorise l'accès aux notifications"))
        assertEquals("Commande inconnue : danse", commande("danse").getString("erreur"))
        // A theme command must change Apparence.version.
        val version = Apparence.version.value
        assertTrue(commande("theme", "theme" to "clair", "accent" to "").has("resultat"))
        assertTrue(Apparence.version.value != version)

        // The PC closes the socket with code 1001. Each wait pass advances the main looper by one
        // second so the service's delayed reconnect can run, until a second connection is counted.
        // A new annonce follows, and commands work again.
        pc.liaison!!.close(1001, "redémarrage du PC")
        attendre { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); pc.connexions.get() == 2 }
        pc.message("annonce")
        assertEquals(true, commande("volume", "niveau" to 3).get("resultat"))
    }

    @Test fun notificationsMiroirEtActions() {
        relier()
        pc.message("fondTel")
        // The active notification with one action is placed before onListenerConnected. Connecting
        // then both sets notifs in a new annonce and pushes the list.
        val notifs = Robolectric.buildService(NotifService::class.java).create().also { autres += it }.get()
        val action = PendingIntent.getBroadcast(app, 0, Intent("lu"), PendingIntent.FLAG_IMMUTABLE)
        shadowOf(notifs).addActiveNotification("com.messagerie", 7, Notification.Builder(app, "c")
            .setContentTitle("Léa").setContentText("On mange ?")
            .addAction(Notification.Action.Builder(null, "Marquer comme lu", action).build()).build())
        notifs.onListenerConnected()
        assertTrue(pc.message("annonce").getBoolean("notifs"))
        val n = pc.message("notifs").getJSONArray("liste").getJSONObject(0)
        assertEquals("Léa", n.getString("titre"))
        assertEquals("Marquer comme lu", n.getJSONArray("actions").getJSONObject(0).getString("titre"))

        // Index 0 fires the action's PendingIntent, which shows up as the "lu" broadcast. Index 3
        // is past the single action, so it is refused.
        assertEquals(true, commande("notifAction", "cle" to n.getString("cle"), "index" to 0).get("resultat"))
        assertEquals("lu", shadowOf(app).broadcastIntents.last().action)
        assertEquals("Action introuvable.", commande("notifAction", "cle" to n.getString("cle"), "index" to 3).getString("erreur"))
        assertTrue(commande("notifEffacer", "cle" to n.getString("cle")).has("resultat"))
        // After notifEffacer, a reply to the same key is refused.
        assertEquals("Cette notification n'existe plus sur le téléphone.",
            commande("notifRepondre", "cle" to n.getString("cle"), "index" to 0, "texte" to "oui").getString("erreur"))
    }

    @Config(shadows = [TelephonieSms::class])
    @Test fun smsSeulementInterrupteurAllume() {
        relier()
        pc.message("annonce")
        assertEquals("Autorise les SMS dans Tribu Connect sur le téléphone.", commande("smsConversations").getString("erreur"))
        val recu = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu("0612345678", "Coucou"))).putExtra("format", "3gpp")
        // This SMS arrives while the feature is off. The count at the end shows it never reached
        // the PC.
        SmsRecu().onReceive(app, recu)

        // Both the permissions and the switch set by Sms.activer are needed before SMS commands
        // answer.
        shadowOf(app).grantPermissions(*Sms.PERMS)
        Sms.activer(app, true)
        assertEquals(0, commande("smsConversations").getJSONArray("resultat").length())
        assertEquals("Numéro ou texte vide.", commande("smsEnvoyer", "numero" to "", "texte" to "x").getString("erreur"))
        assertEquals(true, commande("smsEnvoyer", "numero" to "0611223344", "texte" to "Salut").get("resultat"))
        // The sent message is read back from the shadow SmsManager's multipart send.
        val envoye = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("0611223344" to listOf("Salut"), envoye.destinationAddress to envoye.parts)

        SmsRecu().onReceive(app, recu)
        val sms = pc.message("sms")
        assertEquals("0612345678" to "Coucou", sms.getString("numero") to sms.getString("texte"))
        // Only the SMS received after enabling the feature was forwarded.
        assertEquals(1, pc.tous.count { it.getString("t") == "sms" })
    }

    /** Un SMS reçu (SMS-DELIVER GSM, alphabet 7 bits), tel que le réseau le livre. */
    private fun pdu(numero: String, texte: String): ByteArray {
        // Digits are packed two per byte with each pair swapped, with an F added when the count is
        // odd. For "0612345678", the chunks "06" and "12" become "60" and "21", which give 0x60
        // and 0x21.
        val chiffres = (numero + if (numero.length % 2 == 1) "F" else "").chunked(2)
            .map { ("" + it[1] + it[0]).toInt(16).toByte() }
        var bits = 0L; var n = 0
        val donnees = ArrayList<Byte>()
        // Each character code adds 7 bits above the pending ones, and the low byte is emitted
        // whenever 8 or more bits are pending. "Coucou" has 6 characters, or 42 bits, so 5 bytes
        // are emitted in the loop and the 2 leftover bits are flushed below, 6 bytes in all.
        texte.forEach { c ->
            bits = bits or (c.code.toLong() shl n); n += 7
            while (n >= 8) { donnees += bits.toByte(); bits = bits ushr 8; n -= 8 }
        }
        if (n > 0) donnees += bits.toByte()
        // The length placed before the number is its digit count (10 here), not its byte count.
        // The length placed before the data is the character count (6 for "Coucou"), not the
        // packed byte count.
        return byteArrayOf(0, 4, numero.length.toByte(), 0x81.toByte()) + chiffres + byteArrayOf(0, 0) +
            byteArrayOf(0x52, 0x21, 0x52, 0x21, 0x00, 0x00, 0x00) + texte.length.toByte() + donnees
    }

    @Test fun pilotageParLeServiceDAccessibilite() {
        relier()
        pc.message("annonce")
        // Without a connected accessibility service, pilotage answers with the
        // R.string.controle_activer text.
        assertEquals(app.getString(R.string.controle_activer), commande("pilotage", "action" to "retour").getString("erreur"))

        val controle = Robolectric.buildService(Controle::class.java).create().also { autres += it }.get()
        // Connecting the service must send a new annonce with pilotage true.
        allumer(controle)
        assertTrue(pc.message("annonce").getBoolean("pilotage"))
        assertEquals(true, commande("pilotage", "action" to "retour").get("resultat"))
        assertEquals(true, commande("pilotage", "action" to "accueil").get("resultat"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(controle).globalActionsPerformed)
        // glisser draws a single stroke. Bounds from 10 to 300 at y 20 show that both endpoints
        // pass through unchanged.
        assertEquals(true, commande("pilotage", "action" to "glisser", "x" to 10, "y" to 20, "x2" to 300, "y2" to 20).get("resultat"))
        val trait = android.graphics.RectF()
        shadowOf(controle).gesturesDispatched.last().description().getStroke(0).path.computeBounds(trait, true)
        assertEquals(android.graphics.RectF(10f, 20f, 300f, 20f), trait)
        // ecrire fails when no input field is active on the phone.
        assertEquals("Aucun champ de saisie actif sur le téléphone.",
            commande("pilotage", "action" to "ecrire", "texte" to "bonjour").getString("erreur"))
        assertEquals("Action de pilotage inconnue : voler", commande("pilotage", "action" to "voler").getString("erreur"))
    }
}
