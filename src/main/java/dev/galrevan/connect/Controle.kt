/*
 * The accessibility service that res/xml/controle describes: while the owner keeps it on in
 * Android's accessibility settings, the PC's pilotage commands act on the phone (tap, swipe,
 * back / home / recent apps, typing into the focused field).
 */
package dev.galrevan.connect

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONObject

class Controle : AccessibilityService() {
    companion object {
        @Volatile var instance: Controle? = null
            private set
    }

    override fun onServiceConnected() {
        instance = this
        LiaisonService.instance?.reannoncer()
    }

    override fun onDestroy() {
        instance = null
        LiaisonService.instance?.reannoncer()
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /** Exécute une commande de pilotage ; null si elle est faite, sinon un message. */
    fun commande(c: JSONObject): String? {
        val fait = when (val action = c.getString("action")) {
            "toucher" -> geste(Path().apply {
                moveTo(c.getDouble("x").toFloat(), c.getDouble("y").toFloat())
            }, 60)
            "glisser" -> geste(Path().apply {
                moveTo(c.getDouble("x").toFloat(), c.getDouble("y").toFloat())
                lineTo(c.getDouble("x2").toFloat(), c.getDouble("y2").toFloat())
            }, c.optLong("duree", 300))
            "retour" -> performGlobalAction(GLOBAL_ACTION_BACK)
            "accueil" -> performGlobalAction(GLOBAL_ACTION_HOME)
            "recents" -> performGlobalAction(GLOBAL_ACTION_RECENTS)
            "ecrire" -> {
                val champ = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                    ?: return "Aucun champ de saisie actif sur le téléphone."
                champ.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        c.getString("texte"))
                })
            }
            else -> return "Action de pilotage inconnue : $action"
        }
        return if (fait) null else "Le téléphone a refusé cette action."
    }

    private fun geste(chemin: Path, duree: Long) = dispatchGesture(
        GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(chemin, 0, duree.coerceAtLeast(1)))
            .build(), null, null)
}
