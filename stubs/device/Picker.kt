/*
 * Stand-in for the phone's photo picker, another app: serves the given files under content://
 * URIs with their display names and bytes, and answers the picker's intent with those URIs.
 */
package stubs

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Registers PickedFilesProvider, appends the picked files to the shared files list and answers the
 * activity's next started-for-result request with content URIs; the provider takes each URI's
 * number after the colon, minus one, as that file's list index.
 */
object Picker {
    const val AUTHORITY = "stubs.picker"
    internal val files = ArrayList<File>()

    /** Answers the activity's pending picker intent with the files; they get ids image:1, image:2… */
    fun answer(activity: Activity, picked: List<File>) {
        Robolectric.setupContentProvider(PickedFilesProvider::class.java, AUTHORITY)
        val uris = picked.map { file ->
            files += file
            Uri.parse("content://$AUTHORITY/document/image%3A${files.size}")
        }
        val clip = ClipData.newRawUri(null, uris.first())
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }
}

class PickedFilesProvider : ContentProvider() {
    private fun file(uri: Uri) = Picker.files[uri.lastPathSegment!!.substringAfter(':').toInt() - 1]

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ) = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        .apply { addRow(arrayOf(file(uri).name, file(uri).length())) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "image/*"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ) = 0
}
