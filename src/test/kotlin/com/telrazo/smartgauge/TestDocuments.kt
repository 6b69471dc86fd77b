/*
 * Serves picked files to tests through a content Uri. put registers the provider under AUTHORITY
 * and attaches a byte-array stream to the Uri through Robolectric's shadow resolver, so code under
 * test opens the bytes through the resolver and asks query for the display name. Names are
 * Uri-encoded into one path segment, so a name with slashes such as "../up/My:Tune.BIN" comes back
 * whole from lastPathSegment.
 */
package com.telrazo.smartgauge

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.content.Context
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A document provider for the tests: answers a picked Uri's display name, as a picker's provider
 * would; the content itself is registered with Robolectric's content resolver by [put].
 */
class TestDocuments : ContentProvider() {
    companion object {
        const val AUTHORITY = "smartgauge.test.docs"
        /**
         * Uri.encode escapes "/" and ":", so the whole name stays one path segment;
         * lastPathSegment returns it decoded.
         */
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/" + Uri.encode(name))
        fun put(context: Context, name: String, bytes: ByteArray): Uri = uri(name).also {
            Robolectric.setupContentProvider(TestDocuments::class.java, AUTHORITY)
            // Each put gives the Uri a fresh ByteArrayInputStream over the same bytes every time
            // it is opened.
            shadowOf(context.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(bytes) }
        }
    }

    override fun onCreate() = true
    /**
     * Projection, selection and sort are ignored. The cursor always has one row holding the
     * display name.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    /**
     * Writes and MIME types are not supported, so these return null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
