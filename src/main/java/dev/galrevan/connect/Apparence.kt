/*
 * Recolours every view in an activity window, or in a single view tree, by swapping a fixed set of
 * built-in ARGB colours for those of the saved theme and accent. The theme and accent are stored
 * in shared preferences: `enregistrer` writes them and bumps `version`, and `courante` reads them
 * back into a map from original colour to target colour. `appliquer` walks the window's decor view
 * through `appliquerVue`, then colours the system bars. Original colours are remembered in a view
 * tag (for colour lists) or in `origines` (for drawables), so each new theme is mapped from the
 * starting colours rather than from the previous theme's.
 */
package dev.galrevan.connect

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.button.MaterialButton
import java.util.HashMap
import java.util.WeakHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Applique le thème choisi (clair, noir, forêt, aurore, savane ou fond par défaut).
 *
 * Chaque écran est livré avec ses couleurs codées en dur ; on remplace chacune
 * de ces couleurs d'origine où qu'elle se trouve, en conservant les transparences.
 */
object Apparence {

    /** Couleurs d'origine des écrans, remplacées selon le thème. */
    private const val NUIT = 0xFF13233F.toInt()
    private const val FOND = 0xFF0B1220.toInt()
    private const val FOND2 = 0xFF101B31.toInt()
    private const val CARTE = 0xFF16213A.toInt()
    private const val PALE = 0xFF1C2C48.toInt()
    private const val TRAIT = 0xFF26344D.toInt()
    private const val TRAIT2 = 0xFF33415C.toInt()
    private const val LIGNE = 0xFF1E2A42.toInt()
    private const val BLEU = 0xFF8FB3D9.toInt()
    private const val CIEL = 0xFFC9DBEA.toInt()
    private const val DOUX = 0xFF9EABC2.toInt()
    private const val ETEINT = 0xFF7D8AA3.toInt()
    private const val ACTION = 0xFF2F63A0.toInt()
    private const val ENCRE = 0xFFE6EDF6.toInt()

    /** Préférences partagées du thème, stockées même après redémarrage. */
    private const val PREFS = "apparence"

    /** Vrai dès qu'un thème a été appliqué : il faut alors re-teindre même avec une palette vide. */
    private var dejaTeinte = false

    /** Incrémenté à chaque changement de thème ; les écrans s'y abonnent. */
    val version = MutableStateFlow(0)

    /** Mémorise la couleur d'origine d'un drawable, pour pouvoir la re-teinter
     *  plusieurs fois sans perdre l'original. */
    private val origines = WeakHashMap<Any, IntArray>()

    /**
     * The `clair` flag changes how `courante` applies the accent: used as is on a light palette,
     * blended toward white on a dark one.
     */
    private class Palette(val couleurs: Map<Int, Int>, val clair: Boolean = false)

    /**
     * Enregistre le thème et l'accent choisis ; la version n'est incrémentée
     * que s'ils changent.
     */
    fun enregistrer(ctx: Context, theme: String, accent: String) {
        // Both reads default to "", and saving only happens when the theme or the accent differs
        // from what is stored.
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val dejaTheme = prefs.getString("theme", "")
        val dejaAccent = prefs.getString("accent", "")
        if (dejaTheme == theme && dejaAccent == accent) return
        prefs.edit()
            .putString("theme", theme)
            .putString("accent", accent)
            .apply()
        // This runs only after a real change, so collectors of `version` are notified once per
        // actual theme change.
        version.value += 1
    }

    /**
     * Gives a display label for the stored theme; a missing or unknown key falls to "Fond
     * d'écran". "nuit" has a label but no branch in `palette`, so it gets an empty map and keeps
     * the original colours.
     */
    fun nom(ctx: Context): String =
        when (ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("theme", "fond")) {
            "nuit" -> "Nuit Tribu"
            "clair" -> "Clair"
            "noir" -> "Noir"
            "foret" -> "Forêt"
            "aurore" -> "Aurore"
            "savane" -> "Savane"
            else -> "Fond d'écran"
        }

    /**
     * Palette {couleur d'origine → couleur voulue} du thème nommé ;
     * vide pour un thème inconnu ou celui par défaut.
     */
    private fun palette(theme: String): Palette =
        when (theme) {
            "aurore" -> Palette(
                mapOf(
                    NUIT to parseHex("#1C0F33"),
                    FOND to parseHex("#0C0716"),
                    FOND2 to parseHex("#130B22"),
                    CARTE to parseHex("#1D1233"),
                    PALE to parseHex("#2A1A47"),
                    TRAIT to parseHex("#3A2860"),
                    TRAIT2 to parseHex("#46316F"),
                    LIGNE to parseHex("#2A1A47"),
                    ACTION to parseHex("#7B56B3"),
                    BLEU to parseHex("#B79AE8"),
                    CIEL to parseHex("#DCCDF6"),
                )
            )
            "savane" -> Palette(
                mapOf(
                    NUIT to parseHex("#2A160B"),
                    FOND to parseHex("#140B05"),
                    FOND2 to parseHex("#1C1009"),
                    CARTE to parseHex("#2A1A0E"),
                    PALE to parseHex("#3A2412"),
                    TRAIT to parseHex("#4A2E18"),
                    TRAIT2 to parseHex("#5A3A20"),
                    LIGNE to parseHex("#3A2412"),
                    ACTION to parseHex("#C8701F"),
                    BLEU to parseHex("#F0A65A"),
                    CIEL to parseHex("#F6CF9E"),
                )
            )
            "noir" -> Palette(
                mapOf(
                    NUIT to parseHex("#0D0D0D"),
                    FOND to parseHex("#000000"),
                    FOND2 to parseHex("#0A0A0A"),
                    CARTE to parseHex("#121212"),
                    PALE to parseHex("#1C1C1C"),
                    TRAIT to parseHex("#2A2A2A"),
                    TRAIT2 to parseHex("#333333"),
                    LIGNE to parseHex("#1C1C1C"),
                )
            )
            "clair" -> Palette(
                mapOf(
                    NUIT to parseHex("#DCE6F2"),
                    FOND to parseHex("#EEF2F7"),
                    FOND2 to parseHex("#F6F8FB"),
                    CARTE to parseHex("#FFFFFF"),
                    PALE to parseHex("#E3EAF3"),
                    TRAIT to parseHex("#D6DFEA"),
                    TRAIT2 to parseHex("#C2CEDD"),
                    LIGNE to parseHex("#D6DFEA"),
                    ENCRE to parseHex("#142033"),
                    DOUX to parseHex("#5B6880"),
                    BLEU to parseHex("#2A5A92"),
                    CIEL to parseHex("#2A5A92"),
                    ETEINT to parseHex("#8592AA"),
                ),
                true
            )
            "foret" -> Palette(
                mapOf(
                    NUIT to parseHex("#0A261E"),
                    FOND to parseHex("#06110D"),
                    FOND2 to parseHex("#0A1A14"),
                    CARTE to parseHex("#10261E"),
                    PALE to parseHex("#163428"),
                    TRAIT to parseHex("#1F4235"),
                    TRAIT2 to parseHex("#285243"),
                    LIGNE to parseHex("#163428"),
                    ACTION to parseHex("#1A8A66"),
                    BLEU to parseHex("#5DCAA5"),
                    CIEL to parseHex("#B5EAD6"),
                )
            )
            else -> Palette(emptyMap())
        }

    /**
     * With a '#' and six hex digits, `Color.parseColor` returns an opaque colour (alpha 0xFF), as
     * every palette entry here expects.
     */
    private fun parseHex(s: String): Int {
        // Color.parseColor accepte #RRGGBB (ou #AARRGGBB) ; validé en amont = #RRGGBB.
        return Color.parseColor(s)
    }

    /**
     * Builds the effective map: a copy of the theme's palette, with ACTION, BLEU and CIEL
     * overwritten by the accent when one is set. A dark theme such as "noir", whose palette has no
     * accent entries, still gains them through this path.
     */
    private fun courante(ctx: Context): Map<Int, Int> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val theme = prefs.getString("theme", "fond") ?: "fond"
        val palette = palette(theme)
        val map = palette.couleurs.toMutableMap()

        // 'accent' = couleur d'accent au choix ("" = aucune). Si hex valide, on teinte :
        // action + accent + accent-clair.
        val accent = prefs.getString("accent", "")
        // Only a 7-character string starting with '#' counts as an accent; "" or null leaves the
        // palette untouched. Example on a dark theme with "#FF0000": ACTION becomes 0xFFFF0000,
        // BLEU mixes 45% toward white (0 + 255 × 0.45 = 114.75 → 114, giving #FF7272), and CIEL
        // mixes 70% (178.5 → 178, giving #FFB2B2).
        if (accent != null && accent.startsWith("#") && accent.length == 7) {
            val a = parseHex(accent)
            map[ACTION] = a   // fond du bouton primaire
            if (!palette.clair) {
                // Sombre : on adoucit l'accent (mélange vers le blanc).
                map[BLEU] = melange(a, Color.WHITE, 0.45f)
                map[CIEL] = melange(a, Color.WHITE, 0.70f)   // accent clair
            } else {
                // Clair : l'accent est utilisé tel quel, sans éclaircissement.
                map[BLEU] = a
                map[CIEL] = a
            }
        }
        return map
    }

    /** Vrai si le thème paramétré est le clair (icônes de barre système sombres). */
    fun estClair(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("theme", "") == "clair"

    /** Mélange linéaire des composantes RVB de [a] vers [b] selon [t] ; résultat opaque. */
    private fun melange(a: Int, b: Int, t: Float): Int =
        Color.rgb(
            (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt()
        )

    // --- Application proprement dite ---

    /** Remplace dans une couleur ARGB la partie couleur, en préservant l'alpha. */
    private fun conv(m: Map<Int, Int>, couleur: Int): Int {
        // The caller's alpha is kept and only the RGB comes from the replacement. Example: 0x80
        // over FOND's RGB becomes 0x80 over the mapped RGB.
        val alpha = couleur ushr 24
        // The lookup key is forced to opaque, because the map keys are opaque colours; any colour
        // not in the map is returned unchanged.
        val remplacent = m[0xFF000000.toInt() or couleur] // couleur opaque
        return if (remplacent != null) (alpha shl 24) or (remplacent and 0xFFFFFF) else couleur
    }

    /** Applique le thème à toute la fenêtre de l'activité. */
    fun appliquer(a: Activity) {
        val m = courante(a)
        // Palette vide et rien encore teinté : les couleurs d'origine conviennent.
        if (m.isEmpty() && !dejaTeinte) return
        dejaTeinte = true
        // Starting from the decor view covers the whole window hierarchy, including the content
        // root.
        appliquerVue(a.window.decorView, m)
        // Les barres système doivent suivre le fond (statut + navigation bottom).
        barres(a.window, m, estClair(a))
    }

    /** Applique le thème à une vue précise. */
    fun appliquerVue(v: View, ctx: Context) {
        // This is for views created after `appliquer`, such as inflated rows or dialogs; it
        // follows the same empty-map rule as the whole-window path.
        val m = courante(ctx)
        if (m.isEmpty() && !dejaTeinte) return
        appliquerVue(v, m)
    }

    @Suppress("DEPRECATION")
    private fun barres(w: Window, m: Map<Int, Int>, clair: Boolean) {
        // The status bar follows NUIT and the navigation bar follows FOND; with an empty map, both
        // get those original constants.
        w.statusBarColor = conv(m, NUIT)
        w.navigationBarColor = conv(m, FOND)
        // Clair : icônes sombres sur fond clair ; sinon icônes claires.
        val ic = WindowInsetsControllerCompat(w, w.decorView)
        // A light appearance means dark system-bar icons, which is used only for the "clair"
        // theme.
        ic.isAppearanceLightStatusBars = clair
        ic.isAppearanceLightNavigationBars = clair
    }

    /**
     * Order per view: background drawable, background tint, then type-specific colours, then
     * children, depth first.
     */
    private fun appliquerVue(v: View, m: Map<Int, Int>) {
        // 1) Le fond de la vue.
        v.background?.let { dessin(it, m) }

        // 2) La teinte éventuelle du fond (backgroundTint).
        v.backgroundTintList?.let { liste(v, "fondTeinte", it, m)?.let(v::setBackgroundTintList) }

        when (v) {
            is MaterialButton -> {
                v.iconTint?.let { liste(v, "icone", it, m)?.let(v::setIconTint) }
                liste(v, "texte", v.textColors, m)?.let(v::setTextColor)
                v.strokeColor?.let { liste(v, "contour", it, m)?.let(v::setStrokeColor) }
            }
            is TextView -> {
                liste(v, "texte", v.textColors, m)?.let(v::setTextColor)
                v.compoundDrawableTintList?.let { liste(v, "icone", it, m)?.let(v::setCompoundDrawableTintList) }
            }
            is ImageView -> {
                // A vector image is recoloured only when it has no tint list of its own; bitmaps
                // are skipped so photos stay intact.
                v.imageTintList?.let { liste(v, "image", it, m)?.let(v::setImageTintList) }
                // Image sans teinte propre : un vectoriel (icône) prend nos couleurs ; une
                // image bitmap reste intacte.
                v.drawable?.let { d -> if (v.imageTintList == null && d !is BitmapDrawable) dessin(d, m) }
            }
        }
        // Les enfants aussi.
        if (v is ViewGroup) {
            // Plain recursion over children, so a very deep hierarchy means a deep call stack.
            for (i in 0 until v.childCount) appliquerVue(v.getChildAt(i), m)
        }
    }

    /** Renvoie la liste re-teintée depuis la couleur d'origine mémorisée, ou null si rien ne change. */
    private fun liste(v: View, quoi: String, l: ColorStateList, m: Map<Int, Int>): ColorStateList? {
        // Each view keeps a map under the `couleurs_origine` tag, keyed by the role name ("texte",
        // "icone", …). The first call records the list's default colour; later calls reuse that
        // recorded value.
        @Suppress("UNCHECKED_CAST")
        val memoire = v.getTag(R.id.couleurs_origine) as? HashMap<String, Int>
            ?: HashMap<String, Int>().also { v.setTag(R.id.couleurs_origine, it) }
        // Because the origin is stored once, switching themes A→B maps from the original colour,
        // not from A's result.
        val origine = memoire.getOrPut(quoi) { l.defaultColor }
        val nouvelle = conv(m, origine)
        // Returning null tells the caller not to call the setter, avoiding needless invalidation.
        if (l.defaultColor == nouvelle && !l.isStateful) return null
        // When a state-aware list is replaced, it becomes a single-colour list, so its pressed and
        // disabled variants are lost; this is why replacement is limited to an origin that
        // actually maps.
        if (l.isStateful) {
            // Liste avec sélecteurs : on ne la remplace que si la couleur d'origine change,
            // pour ne pas détruire la logique pressed/disabled du layout XML.
            if (nouvelle == origine) return null
        }
        // The new list has one colour for all states.
        return ColorStateList.valueOf(nouvelle)
    }

    /**
     * Re-teinte récursivement un drawable (GradientDrawable, ColorDrawable,
     * LayerDrawable, RippleDrawable, StateListDrawable) ; on conserve l'original
     * pour qu'un second passage reparte des couleurs de départ.
     */
    private fun dessin(d: Drawable, m: Map<Int, Int>) {
        // RippleDrawable is tested before LayerDrawable, its superclass; both branches recurse
        // into every layer.
        when (d) {
            is GradientDrawable -> {
                d.mutate()
                // Origins are captured before the first recolour and kept in a WeakHashMap, so an
                // entry disappears once the drawable is no longer referenced. Capture order:
                // gradient colours, then the solid colour, then an empty array.
                val colors = origines.getOrPut(d) { d.colors?.copyOf() ?: d.color?.let { intArrayOf(it.defaultColor) } ?: intArrayOf() }
                // An empty origin means no colour was readable, so the drawable is left alone.
                if (colors.isEmpty()) return
                // A gradient keeps its stops and recolours each one; it is assigned only when the
                // result differs, which avoids a redraw.
                if (d.colors != null && colors.size > 1) {
                    IntArray(colors.size) { conv(m, colors[it]) }.also { ar ->
                        if (!ar.contentEquals(d.colors)) d.colors = ar
                    }
                } else {
                    // Couleur unie : on ne la remplace que si elle change.
                    if (d.color?.defaultColor != conv(m, colors[0])) d.setColor(conv(m, colors[0]))
                }
            }
            is ColorDrawable -> {
                // `mutate` is called only when the colour changes, so shared ColorDrawable state
                // is not split when there is nothing to change.
                val colors = origines.getOrPut(d) { intArrayOf(d.color) }
                if (d.color != conv(m, colors[0])) {
                    d.mutate()
                    d.color = conv(m, colors[0])
                }
            }
            is RippleDrawable -> for (i in 0 until d.numberOfLayers) dessin(d.getDrawable(i), m)
            is LayerDrawable -> for (i in 0 until d.numberOfLayers) dessin(d.getDrawable(i), m)
            is StateListDrawable -> for (i in 0 until d.stateCount) d.getStateDrawable(i)?.let { dessin(it, m) }
        }
    }
}
