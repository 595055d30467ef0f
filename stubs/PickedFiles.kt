/*
 * Stand-in for the documents provider behind the system's file and photo pickers: serves the local
 * files a `pick` step names as content URIs, with their display name, size and MIME type.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/**
 * Serves files registered through uriFor as read-only content URIs, answering each query with one
 * row of display name, size and a MIME type taken from the extension.
 */
class PickedFiles : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val file = fileOf(uri) ?: return null
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.length()
                    MediaStore.MediaColumns.MIME_TYPE -> mimeOf(file)
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri): String? = fileOf(uri)?.let(::mimeOf)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // Pickers hand out read-only documents.
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "stubs.pickedfiles"
        private val files = ArrayList<File>()

        /** A content URI for [file]: content://stubs.pickedfiles/<n>/<name>. */
        @Synchronized
        fun uriFor(file: File): Uri {
            if (!file.isFile) throw FileNotFoundException("no file ${file.path}")
            files += file
            // Unlike the document URIs the system pickers hand out,
            // DocumentsContract.isDocumentUri returns false for these index-based URIs.
            return Uri.parse("content://$AUTHORITY/${files.size - 1}/${Uri.encode(file.name)}")
        }

        @Synchronized
        private fun fileOf(uri: Uri): File? = uri.pathSegments.firstOrNull()?.toIntOrNull()?.let { files.getOrNull(it) }

        private val types = mapOf(
            "txt" to "text/plain", "md" to "text/markdown", "csv" to "text/csv", "html" to "text/html",
            "json" to "application/json", "pdf" to "application/pdf", "png" to "image/png",
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        )

        fun mimeOf(file: File): String =
            types[file.extension.lowercase()] ?: URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
    }
}
