/*
 * Stands for the phone's telephony here, where Robolectric is the phone: its SmsManager records
 * what is sent but has no SMS service to divide a text. This shadow divides it into parts as a
 * phone does (GSM 7 bits: 160 septets, 153 a part; else UCS-2: 70 characters, 67 a part).
 */
package dev.galrevan.connect

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class TelephonieSms : ShadowSmsManager() {
    @Implementation
    protected fun divideMessage(texte: String): ArrayList<String> {
        val gsm = texte.all { it in GSM || it in GSM_ETENDU }
        val (seul, partie) = if (gsm) 160 to 153 else 70 to 67
        fun poids(c: Char) = if (gsm && c in GSM_ETENDU) 2 else 1
        if (texte.sumOf { poids(it) } <= seul) return arrayListOf(texte)
        val parties = ArrayList<String>()
        var debut = 0
        var n = 0
        texte.forEachIndexed { i, c ->
            if (n + poids(c) > partie) { parties += texte.substring(debut, i); debut = i; n = 0 }
            n += poids(c)
        }
        parties += texte.substring(debut)
        return parties
    }

    companion object {
        const val GSM = "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
            "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"
        const val GSM_ETENDU = "\u000C^{}\\[~]|€"
    }
}
