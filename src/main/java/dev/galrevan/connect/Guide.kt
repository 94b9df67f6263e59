/*
 * Runs a one-time onboarding walkthrough: a full-screen dialog of four swipeable pages explaining
 * the PC link. montrer first records the seen flag that dejaVu reads, then builds the dialog, one
 * progress dot per page, and the page-change logic as local functions sharing the courant index.
 * remplir redraws the image, text, dots and buttons for one index, and allerVers animates between
 * pages around a call to remplir. Dot clicks are created before allerVers exists, so they go
 * through the allerFn hook, which montrer sets and dismissal clears. The final button either
 * closes the dialog or closes it and then calls scanner.
 */
package dev.galrevan.connect

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import dev.galrevan.connect.databinding.GuideBinding

/**
 * Présentation guidée de l'application — pages à feuilleter qui expliquent, en
 * français simple, ce qu'est la liaison, ce qu'on doit faire sur le PC, puis sur
 * le téléphone.
 *
 * Chaque page s'anime à l'entrée.
 */
object Guide {

    /**
     * SharedPreferences file and key for the seen flag, written by montrer and read by dejaVu.
     */
    private const val PREFS = "guide"
    private const val VU = "vu"

    /** Une page : une image, un titre et un court paragraphe. */
    private class Page(val image: Int, val titre: String, val texte: String)

    /**
     * List order is page order; whichever page is last gets the start or scan button and hides «
     * Passer ».
     */
    private val pages = listOf(
        Page(
            R.drawable.ic_echange,
            "Bienvenue dans Tribu Connect",
            "Ton téléphone et ton PC, reliés par ton Wi-Fi.\nSans compte, sans câble, sans internet.",
        ),
        Page(
            R.drawable.ic_pc,
            "Ouvre Tribu Connect sur ton PC",
            "Un QR code s'affiche sur Windows. Le téléphone et le PC doivent être sur le même Wi-Fi.",
        ),
        Page(
            R.drawable.ic_qr,
            "Scanne, c'est relié",
            "Touche « Scanner le QR code » et vise l'écran du PC. La liaison revient toute seule ensuite.",
        ),
        Page(
            R.drawable.ic_mobile,
            "Tout ton téléphone sur le PC",
            "SMS, appels, notifications, photos, écran avec le son, webcam et micro.\nDans « Mon PC » : verrouille ton ordinateur ou envoie-lui des fichiers.",
        ),
    )

    /** Vrai si l'utilisateur a déjà vu la présentation au moins une fois. */
    fun dejaVu(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(VU, false)

    /**
     * Affiche la présentation en plein écran avec des pages à faire glisser ou à
     * feuilleter via les pastilles. [relie] = vrai si on a déjà un PC lié. La
     * dernière page appelle [scanner] si l'on n'est pas encore relié.
     */
    @Suppress("DEPRECATION")
    fun montrer(a: Activity, relie: Boolean, scanner: () -> Unit) {
        /**
         * The flag is written before anything is shown, so leaving early through « Passer » or
         * back still counts as seen; apply() saves in the background.
         */
        a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(VU, true).apply()

        val v = GuideBinding.inflate(a.layoutInflater)
        /**
         * Fullscreen device theme without an action bar, with the window stretched to match the
         * screen in both directions.
         */
        val dlg = Dialog(a, android.R.style.Theme_DeviceDefault_NoActionBar).apply {
            setContentView(v.root)
            window?.apply {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                statusBarColor = ContextCompat.getColor(a, R.color.nuit)
                navigationBarColor = ContextCompat.getColor(a, R.color.fond)
                // Entrée/sortie de la feuille animées par le thème système (léger).
                setWindowAnimations(android.R.style.Animation_Dialog)
                // Nécessaire pour que les couleurs de barres ci-dessus soient dessinées.
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
        }
        /**
         * Converts dp to pixels for every size below; at density 2.75, 8dp gives 22 px.
         */
        val db = a.resources.displayMetrics.density

        // Pastilles de progression : une par page, la courante s'allonge.
        val points = pages.indices.map { i ->
            View(a).apply {
                // Dots start as 8dp squares with 4dp on each side; remplir later widens the
                // current one.
                layoutParams = LinearLayout.LayoutParams((8 * db).toInt(), (8 * db).toInt()).also {
                    it.marginStart = (4 * db).toInt()
                    it.marginEnd = (4 * db).toInt()
                }
                // allerVers is a local function declared further down, so the click reaches it
                // through aller and allerFn, which is set before the dialog is shown.
                setOnClickListener { aller(i) }
                contentDescription = "Page ${i + 1}"
            }
        }
        points.forEach { v.guidePoints.addView(it) }

        /**
         * Index of the target page; allerVers changes it before the fade-out ends, so rapid taps
         * count from the target rather than the page on screen.
         */
        var courant = 0
        /**
         * Redraws everything that depends on page i: image tinted with the app color, texts, every
         * dot and both buttons.
         */
        fun remplir(i: Int) {
            val p = pages[i]
            v.guideImage.setImageResource(p.image)
            v.guideImage.setColorFilter(ContextCompat.getColor(a, R.color.ciel))
            v.guideTitre.text = p.titre
            v.guideTexte.text = p.texte
            points.forEachIndexed { k, pt ->
                pt.setBackgroundResource(if (k == i) R.drawable.guide_point_on else R.drawable.guide_point)
                (pt.layoutParams as LinearLayout.LayoutParams).apply {
                    // Active dot is 22dp wide and the others 8dp; reassigning layoutParams makes
                    // the dot lay out again with its new width.
                    width = ((if (k == i) 22 else 8) * db).toInt()
                }.let { pt.layoutParams = it }
            }
            // Three labels: "Suivant" before the last page, then "C'est parti" when already
            // linked, otherwise the scan prompt.
            val dernier = i == pages.lastIndex
            v.guideSuivant.text = when {
                !dernier -> "Suivant"
                relie -> "C'est parti"
                else -> "Scanner le QR code"
            }
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on
            // the last page.
            v.guidePasser.visibility = if (dernier) View.INVISIBLE else View.VISIBLE
        }

        // Change de page avec un léger fondu + glissement dans le sens du mouvement.
        fun allerVers(i: Int) {
            // Ignores the current page and out-of-range indexes, so swiping back on the first page
            // or forward on the last does nothing.
            if (i == courant || i < 0 || i >= pages.size) return
            val sens = if (i > courant) 1 else -1
            courant = i
            // Going forward (sens = 1), content fades out over 140 ms while sliding 40dp left,
            // then the new page starts 40dp right and slides back to 0 over 220 ms.
            v.guidePage.animate().alpha(0f).translationX(-sens * 40 * db).setDuration(140)
                .withEndAction {
                    remplir(i)
                    v.guidePage.translationX = sens * 40 * db
                    v.guidePage.animate().alpha(1f).translationX(0f).setDuration(220)
                        .setInterpolator(DecelerateInterpolator()).start()
                }.start()
        }
        /**
         * Publishes this dialog's allerVers so the dot listeners can call it.
         */
        allerFn = { allerVers(it) }

        /**
         * The first page is filled directly, since allerVers(0) would return early while courant
         * is already 0.
         */
        remplir(0)
        // Entrée douce du contenu.
        v.guidePage.alpha = 0f
        v.guidePage.translationY = 24 * db
        v.guidePage.animate().alpha(1f).translationY(0f).setDuration(380)
            .setInterpolator(DecelerateInterpolator()).start()

        v.guidePasser.setOnClickListener { dlg.dismiss() }
        v.guideSuivant.setOnClickListener {
            // On the last page the same button ends the walkthrough instead of moving on.
            if (courant < pages.lastIndex) allerVers(courant + 1)
            else {
                dlg.dismiss()
                // scanner runs only after the dialog is closed, and only when no PC is linked yet.
                if (!relie) scanner()
            }
        }

        // Glisser horizontal pour feuilleter (en plus des pastilles et de « Suivant »).
        var departX = 0f
        /**
         * Returning true consumes the whole gesture, which the root needs in order to receive the
         * ACTION_UP that ends it.
         */
        v.guideRacine.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> departX = ev.x
                MotionEvent.ACTION_UP -> {
                    val dx = ev.x - departX
                    // A swipe must travel over 60dp; at density 2 that is 120 px. A leftward swipe
                    // (dx < 0) goes to the next page.
                    if (kotlin.math.abs(dx) > 60 * db) {
                        allerVers(courant + if (dx < 0) 1 else -1)
                    }
                }
            }
            true
        }

        /**
         * Drops the hook so the singleton holds no reference to the closed dialog's views.
         */
        dlg.setOnDismissListener { allerFn = null }
        Apparence.appliquerVue(v.root, a)
        dlg.show()
    }

    // Action de changement de page de la présentation ouverte, null sinon.
    private var allerFn: ((Int) -> Unit)? = null

    /**
     * Does nothing when no walkthrough is open.
     */
    private fun aller(k: Int) {
        allerFn?.invoke(k)
    }
}
