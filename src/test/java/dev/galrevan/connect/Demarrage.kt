/*
 * The app's start here, where Robolectric is the phone (README: "Démarrer l'appli"). Starts the
 * launcher activity as Android's launcher does; with -Dpc=ADRESSE, types it through « Saisir »
 * as a user would. Then plays the phone's part for -Dduree= seconds: runs the main loop, starts
 * and stops the services the app asks for, and stands for the user at Android's prompts (grants
 * the permissions asked, accepts screen capture, picks the -Dfichiers= files in a picker, turns on
 * the listener or accessibility service whose settings page the app opens); its micro gives silence,
 * and its radio (TelephonieSms) prints at the end each SMS that the phone sent; its Downloads are
 * FauxTelechargements, and a file that the app opens is printed with its size and SHA-256. -Dtoucher=a,b.c taps
 * those views (id, or id of a card then of a view in it), one a second; -Dpartage=f1,f2 or
 * -Dpartage=texte:... shares to the app as another app does. Writes the screen to target/ecran.png.
 */
package dev.galrevan.connect

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSmsManager
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi", shadows = [TelephonieSms::class])
@RunWith(RobolectricTestRunner::class)
class Demarrage {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var n = 0
    private val radio = shadowOf(app.getSystemService(SmsManager::class.java))
    private val smsEnvoyes = ArrayList<ShadowSmsManager.TextMultipartParams>()
    private val fichiers = uris(System.getProperty("fichiers").orEmpty())

    private fun uris(chemins: String) = chemins.split(',').filter { it.isNotBlank() }.map { Uri.fromFile(File(it).absoluteFile) }

    @Test fun demarrer() {
        // Le micro du téléphone : du silence, au rythme réel de 48 kHz en 16 bits.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(o: ByteArray, debut: Int, n: Int, bloquant: Boolean): Int {
                    Thread.sleep(n * 1000L / 96_000)
                    return n
                }
            }
        }
        Robolectric.setupContentProvider(FauxTelechargements::class.java, "media")
        val lanceur = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(Class.forName(lanceur.component!!.className)
            .asSubclass(Activity::class.java), lanceur).setup().get()
        tour(a)
        System.getProperty("pc")?.let { adresse ->
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.guidePasser)?.performClick()
            tour(a)
            a.findViewById<View>(R.id.boutonSaisir).performClick()
            saisir(adresse)
            val attente = System.currentTimeMillis() + 10_000
            while (Jumelage.lire(a) == null && System.currentTimeMillis() < attente) { tour(a); Thread.sleep(20) }
        }
        System.getProperty("partage")?.let { p ->
            val partage = if (p.startsWith("texte:")) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, p.substring(6))
                else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                    ArrayList(uris(p)))
            Robolectric.buildActivity(PartageActivity::class.java, partage.setType("*/*")).setup()
        }
        val touches = ArrayDeque(System.getProperty("toucher").orEmpty().split(',').filter { it.isNotBlank() })
        val fin = System.currentTimeMillis() + (System.getProperty("duree") ?: "15").toLong() * 1000
        var prochain = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < fin) {
            tour(a)
            if (touches.isNotEmpty() && System.currentTimeMillis() > prochain) {
                val vue = touches.removeFirst().split('.').fold(a.window.decorView) { v, id ->
                    v.findViewById(a.resources.getIdentifier(id, "id", a.packageName))
                }
                println("Tribu Connect : toucher " + a.resources.getResourceEntryName(vue.id))
                vue.performClick()
                prochain = System.currentTimeMillis() + 1000
            }
            Thread.sleep(20)
        }
        val v = a.window.decorView
        val image = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(image))
        File("target/ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tribu Connect : écran écrit dans target/ecran.png")
        smsEnvoyes.forEach { println("Tribu Connect : SMS envoyé au ${it.destinationAddress} : ${it.parts.joinToString("")} (${it.parts.size} partie(s))") }
        services.values.forEach { it.destroy() }
    }

    /** Un tour de la boucle du téléphone. */
    private fun tour(a: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val phone = shadowOf(app)
        radio.lastSentMultipartTextMessageParams?.takeIf { it !== smsEnvoyes.lastOrNull() }?.let { smsEnvoyes += it }
        generateSequence { phone.nextStartedService }.forEach { i ->
            val nom = i.component!!.className
            services.getOrPut(nom) { Robolectric.buildService(Class.forName(nom).asSubclass(Service::class.java), i).create() }
                .withIntent(i).startCommand(0, ++n)
        }
        generateSequence { phone.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        generateSequence { shadowOf(a).nextStartedActivityForResult }.forEach { r ->
            val i = r.intent
            val reponse = when {
                i.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                    val p = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                    phone.grantPermissions(*p)
                    Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(p.size))
                }
                i.component?.className?.contains("MediaProjection") == true -> Intent()
                fichiers.isEmpty() || i.component != null -> null
                else -> Intent().setData(fichiers[0]).apply {
                    clipData = ClipData.newRawUri("", fichiers[0]).apply { fichiers.drop(1).forEach { addItem(ClipData.Item(it)) } }
                }
            }
            if (reponse != null) shadowOf(a).receiveResult(i, Activity.RESULT_OK, reponse)
        }
        generateSequence { shadowOf(a).nextStartedActivity }.forEach { i ->
            when (i.action) {
                Intent.ACTION_VIEW -> app.contentResolver.openInputStream(i.data!!)!!.use { f ->
                    val octets = f.readBytes()
                    println("Tribu Connect : ouvrir ${i.data} : ${octets.size} octets, SHA-256 " +
                        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(octets)))
                }
                Settings.ACTION_ACCESSIBILITY_SETTINGS -> services.getOrPut(Controle::class.java.name) {
                    Robolectric.buildService(Controle::class.java).create().also { allumer(it.get()) }
                }
                Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS -> services.getOrPut(NotifService::class.java.name) {
                    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                        ComponentName(app, NotifService::class.java).flattenToString())
                    Robolectric.buildService(NotifService::class.java).create().also { it.get().onListenerConnected() }
                }
            }
        }
    }
}
