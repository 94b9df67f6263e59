/*
 * Robolectric tests of the main screen against FauxPc: first-launch guide, pairing by typed
 * address, the PC tab following polled state, lock and text buttons, history filters and row
 * actions, wallpapers, permission switches and theme. Each test opens MainActivity through
 * pc.ouvrir, which sets the guide flag and the pairing first. It then drives views by id and waits
 * with attendre for network results to reach the main thread. Native graphics mode lets the
 * wallpaper test really encode and decode bitmaps.
 */
package dev.galrevan.connect

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import dev.galrevan.connect.databinding.ItemEchangeBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pc = FauxPc()

    @After fun fin() = pc.arreter()

    private fun ouvrir(relie: Boolean = true, guideVu: Boolean = true) = pc.ouvrir(app, relie, guideVu)

    private fun <T : View> MainActivity.vue(id: Int): T = findViewById(id)

    /**
     * Binds every row of a list, so tests can read each row's titre, meta, action and root views.
     */
    private fun lignes(liste: LinearLayout) = (0 until liste.childCount).map { ItemEchangeBinding.bind(liste.getChildAt(it)) }

    @Test fun premierDemarrageGuidePuisJumelageParSaisie() {
        val a = ouvrir(relie = false, guideVu = false)
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide.isShowing)
        // Skipping the guide records it as seen and leaves the pairing view shown.
        guide.findViewById<View>(R.id.guidePasser).performClick()
        assertTrue(Guide.dejaVu(a))
        assertEquals(View.VISIBLE, a.vue<View>(R.id.vueJumelage).visibility)

        a.vue<View>(R.id.boutonSaisir).performClick()
        // The invalid address is reported without any wait, so it is rejected before any network
        // request.
        saisir("pas une adresse")
        assertTrue(a.vue<TextView>(R.id.erreurJumelage).text.startsWith("Adresse invalide"))

        a.vue<View>(R.id.boutonSaisir).performClick()
        // The server is right but the key is wrong. FauxPc answers 403, the app shows its erreur
        // text, and no pairing is saved.
        saisir(pc.adresse.replace(pc.cle, "mauvaise"))
        attendre { a.vue<TextView>(R.id.erreurJumelage).text == "Clé refusée." }
        assertNull(Jumelage.lire(a))

        a.vue<View>(R.id.boutonSaisir).performClick()
        // On success, the pairing is saved with the PC name "Bureau" and LiaisonService is
        // started.
        saisir(pc.adresse)
        attendre { Jumelage.lire(a) != null }
        assertEquals(View.VISIBLE, a.vue<View>(R.id.vuePc).visibility)
        assertEquals("Bureau", Jumelage.nomPc(a))
        assertEquals(LiaisonService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Tapping ligneRelier while paired removes the pairing and returns to the pairing view.
        a.vue<View>(R.id.ligneRelier).performClick()
        assertNull(Jumelage.lire(a))
        assertEquals(View.VISIBLE, a.vue<View>(R.id.vueJumelage).visibility)
    }

    @Test fun unPcQuiNeRepondPasEstDit() {
        val a = ouvrir(relie = false)
        // The server is stopped before the address is typed, so the pairing request gets no
        // answer.
        pc.arreter()
        a.vue<View>(R.id.boutonSaisir).performClick()
        saisir(pc.adresse)
        attendre { a.vue<TextView>(R.id.erreurJumelage).text.startsWith("Le PC ne répond pas") }
    }

    @Test fun ongletPcSuitLEtatEtPasseHorsLigne() {
        // An element added before opening is fetched by the first poll, so seq becomes 1 and
        // Jumelage keeps 1 as the last id seen.
        pc.ajouter("texte", "tel", "", "bonjour")
        val a = ouvrir()
        attendre { a.vue<TextView>(R.id.heroBatterie).text == "80 %" }
        assertEquals("Maison", a.vue<TextView>(R.id.heroVu).text.toString())
        assertEquals(1, a.seq)
        assertEquals(1, Jumelage.dernierVu(a))
        pc.ajouter("texte", "tel", "", "encore")
        // Advancing the looper 2 s lets the next poll run. It asks with depuis=1, receives only
        // element 2, and echanges lists its keys newest first, as 2 then 1.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        attendre { a.echanges.size == 2 }
        assertEquals(listOf(2, 1), a.echanges.keys.toList())
        // Once the server stops, a later poll fails and the status becomes "Hors ligne".
        pc.arreter()
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        attendre { a.vue<TextView>(R.id.statut).text == "Hors ligne" }
    }

    @Test fun verrouillerEtEnvoyerUnTexte() {
        val a = ouvrir()
        a.vue<View>(R.id.boutonVerrouiller).performClick()
        attendre { ShadowToast.getTextOfLatestToast() == "PC verrouillé" }
        assertEquals(1, pc.verrouillages.get())

        a.vue<View>(R.id.boutonPressePapier).performClick()
        // With an empty clipboard, nothing is sent. After copying "copié", the same button sends
        // it, then the typed text follows, and pc.textes keeps the order of arrival.
        assertEquals("Rien à envoyer : le texte est vide", ShadowToast.getTextOfLatestToast())
        a.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(android.content.ClipData.newPlainText("", "copié"))
        a.vue<View>(R.id.boutonPressePapier).performClick()
        a.vue<View>(R.id.boutonTexte).performClick()
        saisir("salut le PC")
        attendre { pc.textes.size == 2 }
        assertEquals(listOf("copié", "salut le PC"), pc.textes.toList())
        // Both sent texts come back as elements and appear in the recent list.
        attendre { lignes(a.vue(R.id.listeRecents)).size == 2 }
    }

    @Test fun historiqueFiltreCopieTelechargeEtEfface() {
        // Registers FauxTelechargements under the "media" authority, so downloads written through
        // MediaStore land in cache files.
        Robolectric.setupContentProvider(FauxTelechargements::class.java, "media")
        // These are ids 1 to 3. The filter for sent items shows the single "pc" element, and the
        // filter for received items shows the two "tel" elements, newest first.
        pc.ajouter("fichier", "tel", "note.txt", "", "contenu".toByteArray())
        pc.ajouter("texte", "tel", "", "un texte du PC")
        pc.ajouter("texte", "pc", "", "parti au PC")
        val a = ouvrir()
        a.vue<View>(R.id.ongletHisto).performClick()
        attendre { lignes(a.vue(R.id.listeHisto)).size == 3 }
        a.vue<View>(R.id.filtreEnvoyes).performClick()
        assertEquals(listOf("parti au PC"), lignes(a.vue(R.id.listeHisto)).map { it.titre.text.toString() })
        a.vue<View>(R.id.filtreRecus).performClick()
        val recus = lignes(a.vue(R.id.listeHisto))
        assertEquals(listOf("un texte du PC", "note.txt"), recus.map { it.titre.text.toString() })

        // The action of a text row copies the text. The action of a file row downloads element 1,
        // then opens it with ACTION_VIEW.
        recus[0].action.performClick()
        assertEquals("un texte du PC", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        recus[1].action.performClick()
        attendre { Jumelage.telecharge(a, 1) != null }
        val uri = Jumelage.telecharge(a, 1)!!
        assertEquals("contenu", a.contentResolver.openInputStream(uri)!!.reader().readText())
        attendre { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }

        // A long press plus confirmation erases element 2 only. The clear button plus confirmation
        // sends an erase without an id, recorded as "tout", which empties the history and shows
        // histoVide.
        recus[0].root.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { pc.effaces.toList() == listOf("2") }
        a.vue<View>(R.id.effacerHisto).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre { a.echanges.isEmpty() }
        assertEquals("tout", pc.effaces.last())
        assertEquals(View.VISIBLE, a.vue<View>(R.id.histoVide).visibility)
    }

    @Test fun fondsDuPcEtDuTelephone() {
        // Encodes an 8×8 PNG in memory and serves it as the PC wallpaper, so fondPc gets a
        // drawable once it has been fetched.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pc.fond = png
        val a = ouvrir()
        attendre { a.vue<android.widget.ImageView>(R.id.fondPc).drawable != null }

        // Picking an image for the phone wallpaper sends it to the PC, stores it at
        // Telephone.fichierFond and shows a preview.
        val image = java.io.File(a.cacheDir, "choix.png").apply { writeBytes(png) }
        a.vue<View>(R.id.ligneFond).performClick()
        val choix = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(choix.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(image)))
        attendre { ShadowToast.getTextOfLatestToast() == "Image envoyée au PC" }
        assertTrue(Telephone.fichierFond(a).exists())
        assertNotNull(a.vue<android.widget.ImageView>(R.id.fondApercu).drawable)
    }

    @Test fun interrupteursDemandentPermissionsOuReglages() {
        val a = ouvrir()
        // Without permissions, the call switch requests CALL_PHONE. After granting, the check uses
        // a freshly built activity, which shows the "on" text.
        assertTrue(a.vue<TextView>(R.id.appelsSous).text == a.getString(R.string.appels_pc_off))
        a.vue<View>(R.id.interAppels).performClick()
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CALL_PHONE))
        shadowOf(app).grantPermissions(*Telephone.PERMS_APPELS)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { b ->
            assertEquals(b.getString(R.string.appels_pc_on), b.vue<TextView>(R.id.appelsSous).text.toString())
        }

        // The first SMS tap asks for the permissions. Once they are granted, a second tap turns
        // the feature on.
        a.vue<View>(R.id.interSms).performClick()
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_SMS))
        shadowOf(app).grantPermissions(*Sms.PERMS)
        a.vue<View>(R.id.interSms).performClick()
        assertTrue(Sms.actif(a))
        assertEquals(a.getString(R.string.sms_pc_on), a.vue<TextView>(R.id.smsSous).text.toString())

        // The pilotage switch opens the accessibility settings instead of asking for a permission.
        a.vue<View>(R.id.interPilotage).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun themeReappliqueAChaqueChangement() {
        val a = ouvrir()
        // Each Apparence.enregistrer call must re-theme the already open activity, so the root
        // background colour changes between "clair" and "fond".
        Apparence.enregistrer(a, "clair", "")
        attendre { (a.vue<View>(R.id.racine).background as ColorDrawable).color == 0xFFEEF2F7.toInt() }
        Apparence.enregistrer(a, "fond", "")
        attendre { (a.vue<View>(R.id.racine).background as ColorDrawable).color == 0xFF0B1220.toInt() }
    }
}
