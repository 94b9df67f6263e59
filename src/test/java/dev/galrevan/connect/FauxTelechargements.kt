/*
 * Test helper: the "media" provider that MediaStore.Downloads writes to on a phone, kept as files
 * in the app's cache.
 */
package dev.galrevan.connect

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Each insert creates an empty cache file named "dl-" plus a nanoTime value appended to the URI.
 * openFile maps a URI back to that file through its last path segment, so bytes written through
 * the returned URI can be read back through it. update reports one changed row, query returns null
 * and delete removes nothing.
 */
class FauxTelechargements : ContentProvider() {
    private fun fichier(uri: Uri) = File(context!!.cacheDir, "dl-" + uri.lastPathSegment)
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, System.nanoTime().toString()).also { fichier(it).createNewFile() }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fichier(uri), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 1
    override fun getType(uri: Uri) = "text/plain"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}
