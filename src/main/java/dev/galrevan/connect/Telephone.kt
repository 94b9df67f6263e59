/*
 * Gives a companion service access to phone features. It checks runtime permissions, reads the
 * call log and the image gallery through paged ContentResolver queries built by page, and places,
 * answers or ends calls through TelecomManager. Results come back as JSONArray rows with French
 * keys, or as Base64 JPEG strings. Call actions return a readable error message, or null on
 * success; image helpers return false or null on any exception. The fond.jpg file written by
 * choisirFond is what fond returns first, ahead of the system wallpaper.
 */
package dev.galrevan.connect

import android.Manifest
import android.app.WallpaperManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.provider.MediaStore
import android.telecom.TelecomManager
import android.util.Base64
import android.util.Size
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/** Le « pouvoir téléphone » : appels, journal d'appels et galerie de photos. */
object Telephone {

    /** Permissions nécessaires aux appels. */
    val PERMS_APPELS = arrayOf(
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ANSWER_PHONE_CALLS
    )

    /** Permissions nécessaires à la galerie. */
    val PERMS_PHOTOS = arrayOf(
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * True only when permission p is currently granted; the other permission checks and actions
     * here are built on it.
     */
    fun ok(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    /** Vrai si le service peut passer/répondre à un appel (journal + appel direct). */
    fun appelsAutorises(ctx: Context) =
        ok(ctx, Manifest.permission.READ_CALL_LOG) && ok(ctx, Manifest.permission.CALL_PHONE)

    /** Vrai si la galerie est accessible — y compris le « choix » partiel d'Android 14. */
    fun photosAutorisees(ctx: Context) = PERMS_PHOTOS.all { p -> ok(ctx, p) } ||
        (Build.VERSION.SDK_INT >= 34 &&
            ok(ctx, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))

    /**
     * Builds the Bundle query arguments: a raw SQL sort clause, a row limit and an offset. A
     * decalage of 0 asks for the first page.
     */
    private fun page(tri: String, limite: Int, decalage: Int = 0) = Bundle().apply {
        putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, tri)
        putInt(ContentResolver.QUERY_ARG_LIMIT, limite)
        putInt(ContentResolver.QUERY_ARG_OFFSET, decalage)
    }

    /** Journal d'appels : les 150 derniers, les plus récents d'abord. */
    fun journal(ctx: Context): JSONArray {
        val arr = JSONArray()
        // A null cursor skips the loop, so the result is an empty array rather than an error.
        ctx.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
            ),
            page("${CallLog.Calls.DATE} DESC", 150), null
        )?.use { c ->
            while (c.moveToNext()) {
                // Columns are read by index, so the indices must follow the projection order (2 is
                // TYPE). Any unlisted type code becomes "autre".
                val type = when (c.getInt(2)) {
                    CallLog.Calls.INCOMING_TYPE -> "entrant"
                    CallLog.Calls.OUTGOING_TYPE -> "sortant"
                    CallLog.Calls.MISSED_TYPE -> "manque"
                    CallLog.Calls.VOICEMAIL_TYPE -> "messagerie"
                    CallLog.Calls.REJECTED_TYPE -> "refuse"
                    CallLog.Calls.BLOCKED_TYPE -> "bloque"
                    else -> "autre"
                }
                // A null number becomes "". A null cached name is passed straight to put, and
                // org.json then leaves "nom" out of the row. date is in milliseconds and duree in
                // seconds, as the call log stores them.
                arr.put(
                    JSONObject()
                        .put("numero", c.getString(0) ?: "")
                        .put("nom", c.getString(1))
                        .put("type", type)
                        .put("date", c.getLong(3))
                        .put("duree", c.getLong(4))
                )
            }
        }
        return arr
    }

    /** Appelle un numéro. Retourne une erreur lisible, ou null si l'appel est parti. */
    fun appeler(ctx: Context, numero: String): String? {
        // Only CALL_PHONE is needed to place a call, even though appelsAutorises also requires
        // READ_CALL_LOG.
        if (!ok(ctx, Manifest.permission.CALL_PHONE))
            return "Autorise les appels dans Tribu Connect sur le téléphone."
        // Keeps digits and + * #, so "06 12-34" becomes "061234". After filtering, a lone "+" is
        // rejected.
        val propre = numero.filter { it.isDigit() || it in "+*#" }
        if (propre.length < 2) return "Numéro invalide."
        return try {
            // A null result only means telecom accepted the request, not that the call connected.
            // Any exception, including a missing permission, is turned into a message.
            ctx.getSystemService(TelecomManager::class.java)
                .placeCall(Uri.fromParts("tel", propre, null), null)
            null
        } catch (e: Exception) {
            "Le téléphone n'a pas pu appeler : ${e.message ?: "erreur"}"
        }
    }

    /** Réponds ou raccroche l'appel en cours. null si réussi. */
    fun repondre(ctx: Context, accepter: Boolean): String? {
        // Checks ANSWER_PHONE_CALLS, which both answering and hanging up need.
        if (!ok(ctx, Manifest.permission.ANSWER_PHONE_CALLS))
            return "Autorise les appels dans Tribu Connect sur le téléphone."
        return try {
            val tm = ctx.getSystemService(TelecomManager::class.java)
            // If there is no call to act on, or the system refuses, the exception becomes the
            // returned message.
            if (accepter) tm.acceptRingingCall() else tm.endCall()
            null
        } catch (e: Exception) {
            "Action impossible : ${e.message ?: "erreur"}"
        }
    }

    /** Fichier de la photo de fond choisie. */
    fun fichierFond(ctx: Context): File = File(ctx.filesDir, "fond.jpg")

    /** Enregistre une photo choisie comme fond, réduite et en JPEG. */
    fun choisirFond(ctx: Context, uri: Uri): Boolean = runCatching {
        // Any failure along the way (decode, resize, write) makes the function return false
        // instead of throwing.
        val src = ImageDecoder.createSource(ctx.contentResolver, uri)
        // Redimensionné au décodage : ne pas allouer la pleine résolution.
        val bitmap = ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
            val ratio = minOf(1f, 720f / maxOf(info.size.width, info.size.height))
            // The longer side is capped at 720 px and the aspect ratio is kept. For example,
            // 4000×3000 gives a ratio of 0.18 and a size of 720×540, while 500×400 keeps a ratio
            // of 1. coerceAtLeast(1) stops a very thin image (10000×5 gives 720×0) from getting a
            // zero size.
            decoder.setTargetSize(
                (info.size.width * ratio).toInt().coerceAtLeast(1),
                (info.size.height * ratio).toInt().coerceAtLeast(1)
            )
            // Forces a software bitmap so the pixels are in ordinary memory for compress.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // Overwrites any earlier fond.jpg at JPEG quality 80.
        fichierFond(ctx).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
    }.isSuccess

    /**
     * Fond d'écran du téléphone (fichier choisi, à défaut celui du système),
     * en base64.
     */
    fun fond(ctx: Context): String? {
        val choisi = fichierFond(ctx)
        // The saved file is already a reduced JPEG, so its bytes are encoded as they are.
        if (choisi.exists()) return Base64.encodeToString(choisi.readBytes(), Base64.NO_WRAP)
        return runCatching {
            // return null here leaves fond itself. Any exception from the wallpaper service or
            // from drawing becomes null through getOrNull.
            val drawable = WallpaperManager.getInstance(ctx).drawable ?: return null
            // Réduit à 720 px de côté au plus.
            val w = drawable.intrinsicWidth.coerceAtLeast(1)
            val h = drawable.intrinsicHeight.coerceAtLeast(1)
            // For example, 1080×2400 gives a ratio of 0.3 and a 324×720 bitmap.
            val ratio = minOf(1f, 720f / maxOf(w, h))
            val bitmap = Bitmap.createBitmap(
                (w * ratio).toInt().coerceAtLeast(1), (h * ratio).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            // Setting the bounds to the smaller bitmap makes draw scale the wallpaper down to it.
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(Canvas(bitmap))
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrNull()
    }

    /** 60 photos par page, les plus récentes d'abord. */
    fun photos(ctx: Context, depuis: Int) = JSONArray().also { arr ->
        ctx.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.SIZE
            ),
            page("${MediaStore.Images.Media.DATE_ADDED} DESC", 60, depuis.coerceAtLeast(0)),
            null
        )?.use { c ->
            while (c.moveToNext()) {
                // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, so the fallback is
                // multiplied by 1000 when DATE_TAKEN is 0 or missing. Pages are sorted by
                // DATE_ADDED, so the emitted dates are not always in order.
                val prise = c.getLong(2).takeIf { it > 0 } ?: (c.getLong(3) * 1000)
                // The id is what uriPhoto and miniature expect. A missing name becomes
                // "photo.jpg".
                arr.put(
                    JSONObject()
                        .put("id", c.getLong(0))
                        .put("nom", c.getString(1) ?: "photo.jpg")
                        .put("date", prise)
                        .put("taille", c.getLong(4))
                )
            }
        }
    }

    /**
     * Builds the content URI for an image id from photos.
     */
    fun uriPhoto(id: Long): Uri =
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)

    /** Miniature carrée (≤ 320 px) en base64, pour la grille. */
    fun miniature(ctx: Context, id: Long): String? = runCatching {
        // 320×320 is the size asked of the platform thumbnail loader. A missing image or any error
        // makes the result null.
        val bmp = ctx.contentResolver.loadThumbnail(uriPhoto(id), Size(320, 320), null)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 72, out)
        // The bitmap is recycled only after its JPEG bytes are in out.
        bmp.recycle()
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()
}
