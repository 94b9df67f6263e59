/*
 * Robolectric tests for sending files and text from the phone to a fake PC, through the share
 * screen and through the main screen's file button. Each test shares or picks content, then plays
 * Android's part by building EnvoiService from the intent the app asked to start. It then polls
 * with attendre until FauxPc has recorded the upload and every Transferts entry is finished or has
 * failed. Transferts holds process-wide state, so debut empties it before each test, and fin shuts
 * the fake server down afterwards.
 */
package dev.galrevan.connect

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import dev.galrevan.connect.databinding.ItemEchangeBinding
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EnvoiTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pc = FauxPc()

    /**
     * Entries left over from an earlier test are removed by key. Otherwise they would be counted
     * in the three-entry and single-entry checks below.
     */
    @Before fun debut() = Transferts.liste.value.forEach { Transferts.retirer(it.cle) }
    @After fun fin() = pc.arreter()

    /**
     * Writes the content into the app cache and returns a file URI, so the send path reads real
     * bytes. For example, "premier" gives 7 bytes, which is the 7 expected in fait later.
     */
    private fun fichier(nom: String, contenu: String) =
        Uri.fromFile(File(app.cacheDir, nom).apply { writeText(contenu) })

    /** Fait ce qu'Android fait du service que l'appli vient de démarrer. */
    private fun lancerEnvoi() {
        // The app only requests the service, and Robolectric records the intent instead of running
        // it. The intent is popped here, checked to target EnvoiService, and the service is
        // started by hand with startId 1.
        val i = shadowOf(app).nextStartedService
        assertEquals(EnvoiService::class.java.name, i.component!!.className)
        Robolectric.buildService(EnvoiService::class.java, i).create().startCommand(0, 1)
    }

    private fun partager(intent: Intent) =
        Robolectric.buildActivity(PartageActivity::class.java, intent.setType("*/*")).setup().get()

    @Test fun partageDepuisUneAutreAppli() {
        // Without a pairing, the share screen finishes at once, shows a toast and opens
        // MainActivity instead.
        assertTrue(partager(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x")).isFinishing)
        assertEquals("Relie d'abord ton téléphone au PC", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        pc.jumeler(app)
        // Two streams in one SEND_MULTIPLE give a single toast counting 2 files and one service
        // start. The single share below needs its own start.
        partager(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            arrayListOf(fichier("a.txt", "premier"), fichier("b.txt", "second"))))
        assertEquals("Envoi de 2 fichiers au PC…", ShadowToast.getTextOfLatestToast())
        lancerEnvoi()
        partager(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, fichier("c.txt", "seul")))
        lancerEnvoi()
        // Uploads happen off the main thread, so the wait keeps running the main looper until all
        // three files have arrived and every entry is marked fini.
        attendre { pc.fichiers.size == 3 && Transferts.liste.value.all { it.fini } }
        assertEquals(listOf("a.txt" to "premier", "b.txt" to "second", "c.txt" to "seul"),
            pc.fichiers.map { it.first to String(it.second) })
        // An entry with an error would map to -1. This checks that there is no error and that the
        // byte counts are 7, 6 and 4 for "premier", "second" and "seul", in the order they were
        // shared.
        assertEquals(listOf(7L, 6L, 4L), Transferts.liste.value.map { if (it.erreur == null) it.fait else -1 })

        // A plain text share follows a separate path with its own toast, and it still needs a
        // service start.
        partager(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "un lien"))
        assertEquals("Texte envoyé au PC", ShadowToast.getTextOfLatestToast())
        lancerEnvoi()
        attendre { pc.textes.toList() == listOf("un lien") }
    }

    @Test fun boutonFichiersEtEchecPcArrete() {
        val a = pc.ouvrir(app)
        // Opening a paired main screen starts a service. That start is consumed here so the next
        // lancerEnvoi finds the EnvoiService start.
        shadowOf(app).nextStartedService
        a.findViewById<View>(R.id.boutonFichiers).performClick()
        val choix = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, choix.intent.action)
        val f = fichier("photo.jpg", "octets")
        // The picker result carries the file in clipData rather than in data.
        shadowOf(a).receiveResult(choix.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", f) })
        // The transfer list becomes visible as soon as the pick is queued, before the service
        // runs.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.vueTransferts).visibility)
        lancerEnvoi()
        attendre { pc.fichiers.size == 1 && Transferts.liste.value.single().fini }
        assertEquals("photo.jpg" to "octets", pc.fichiers[0].first to String(pc.fichiers[0].second))

        // With the server shut down, both the file and the text sent next must fail. After
        // nettoyer, the wait below expects the list to hold just the new failed file.
        pc.arreter()
        Transferts.nettoyer()
        EnvoiService.envoyer(app, listOf(f))
        EnvoiService.texte(app, "perdu")
        // Two starts are needed because envoyer and texte each requested the service once.
        lancerEnvoi()
        lancerEnvoi()
        attendre { Transferts.liste.value.singleOrNull()?.erreur != null }
        attendre { ShadowToast.getTextOfLatestToast()?.startsWith("Texte non envoyé") == true }
        // The failure must also appear in the row on the open main screen, whose meta line starts
        // with "Échec : ".
        attendre {
            val l = a.findViewById<LinearLayout>(R.id.listeEnCours)
            l.childCount == 1 && ItemEchangeBinding.bind(l.getChildAt(0)).meta.text.startsWith("Échec : ")
        }
    }
}
