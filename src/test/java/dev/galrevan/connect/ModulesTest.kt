/*
 * These Robolectric tests take the module cards of MainActivity from a button click to a running
 * service and to the data a FauxPc receives from it. Each test opens the activity through ouvrir,
 * then drives the services by hand: lancer takes the next intent the app started, checks its
 * class, and creates and starts that service. Assertions on the UI and on Flux.actifs go through
 * attendre, since they change asynchronously after the service starts or stops. The faux PC is
 * stopped after each test.
 */
package dev.galrevan.connect

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import dev.galrevan.connect.databinding.ItemModuleBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pc = FauxPc()

    @After fun fin() = pc.arreter()

    private fun ouvrir(vararg permissions: String): MainActivity {
        // POST_NOTIFICATIONS is granted in every test; the permissions passed in are added to it
        // through the spread operator.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, *permissions)
        return pc.ouvrir(app).also {
            // Taking this intent off the queue lets the next nextStartedService in lancer return
            // the module's own intent, so its class check passes.
            shadowOf(app).nextStartedService   // la liaison
        }
    }

    /**
     * Binds the card with the given id to read its sous label and its bouton.
     */
    private fun carte(a: MainActivity, id: Int) = ItemModuleBinding.bind(a.findViewById(id))

    /** Fait ce qu'Android fait du module que l'appli vient de démarrer. */
    private fun lancer(classe: Class<out Service>): ServiceController<out Service> {
        val i = shadowOf(app).nextStartedService
        assertEquals(classe.name, i.component!!.className)
        // Robolectric only records startService, so the service is created here and given
        // onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(classe, i).create().startCommand(0, 1)
    }

    @Test fun microDemarreEtSArreteDepuisSaCarte() {
        val a = ouvrir(Manifest.permission.RECORD_AUDIO)
        assertEquals("Arrêté" to "Démarrer", carte(a, R.id.modMicro).let { it.sous.text.toString() to it.bouton.text.toString() })
        carte(a, R.id.modMicro).bouton.performClick()
        val micro = lancer(MicroService::class.java)
        // poll waits at most 10 seconds; on timeout it returns null and the !! fails the test.
        assertEquals("micro" to 48000, pc.infos.poll(10, TimeUnit.SECONDS)!!.let { it.getString("module") to it.getInt("frequence") })
        attendre { pc.paquets.get() > 0 }
        attendre { carte(a, R.id.modMicro).sous.text == "Envoyé au PC" }
        assertEquals(setOf("micro"), Flux.actifs.value)

        carte(a, R.id.modMicro).bouton.performClick()
        // The second click asks Android to stop the service, which Robolectric only records, so
        // destroy on the next line runs the stop.
        assertEquals(MicroService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        micro.destroy()
        attendre { carte(a, R.id.modMicro).bouton.text == "Démarrer" }
        assertTrue(Flux.actifs.value.isEmpty())
    }

    @Test fun permissionRefuseeEtFluxFermeParLePc() {
        val a = ouvrir()
        carte(a, R.id.modCamera).bouton.performClick()
        val demande = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), demande.requestedPermissions.toList())
        // The refused camera permission must end with a toast and no started service.
        a.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        attendre { ShadowToast.getTextOfLatestToast() == "Autorisation refusée : le module ne peut pas démarrer" }
        assertTrue(shadowOf(app).nextStartedService == null)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        carte(a, R.id.modEcran).bouton.performClick()
        val accord = shadowOf(a).nextStartedActivityForResult
        // The screen capture consent is answered with RESULT_OK and an empty Intent, as if the
        // user accepted.
        shadowOf(a).receiveResult(accord.intent, Activity.RESULT_OK, Intent())
        val ecran = lancer(EcranService::class.java)
        val infos = pc.infos.poll(10, TimeUnit.SECONDS)!!
        assertEquals("ecran" to true, infos.getString("module") to infos.getBoolean("son"))
        // Sans projection d'écran (aucune ici), le module s'arrête de lui-même.
        attendre { shadowOf(ecran.get()).isStoppedBySelf }
        ecran.destroy()
        attendre { carte(a, R.id.modEcran).sous.text == "Arrêté" && Flux.actifs.value.isEmpty() }

        carte(a, R.id.modMicro).bouton.performClick()
        val micro = lancer(MicroService::class.java)
        pc.infos.poll(10, TimeUnit.SECONDS)!!
        attendre { carte(a, R.id.modMicro).sous.text == "Envoyé au PC" }
        // Stopping the faux PC ends the stream on the PC side, after which the micro service must
        // stop itself.
        pc.arreter()
        attendre { shadowOf(micro.get()).isStoppedBySelf }
        micro.destroy()
        attendre { carte(a, R.id.modMicro).sous.text == "Arrêté" }
    }
}
