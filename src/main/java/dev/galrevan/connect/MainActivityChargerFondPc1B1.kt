/*
 * Downloads the PC's background as bytes and decodes them into a Bitmap.
 */
package dev.galrevan.connect

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Télécharge le fond du PC [pc] et le décode ; null en cas d'échec. */
private class MainActivityChargerFondPc1B1(
    private val pc: Pc
) {
    /**
     * runCatching turns any exception from the download or the decoding into null, and a null byte
     * array skips decoding.
     */
    suspend operator fun invoke(): Bitmap? = runCatching {
        Api(pc).fond()?.let {
            BitmapFactory.decodeByteArray(
                it, 0, it.size
            )
        }
    }.getOrNull()
}
