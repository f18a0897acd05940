/*
 * Turns a picked uri into a readable file path. It also launches the system pickers for images and
 * PDFs through a caller's ActivityResultLauncher.
 */
package GarroNia.OPEN_BRACE

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResultLauncher
import java.io.File
import timber.log.Timber

object FilePathResolver {

    /**
     * Returns a file path for a file or content uri; content without a file path is copied into the cache.
     */
    fun getPath(context: Context?, uri: Uri): String? {
        // A uri with no scheme or the file scheme is already a path. Any scheme other than
        // content, or a null context, gives null.
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        if (context == null || uri.scheme != ContentResolver.SCHEME_CONTENT) return null
        return try {
            var name: String? = null
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    val path = if (dataIndex >= 0) cursor.getString(dataIndex) else null
                    // A readable DATA column path is returned as is, with no copy.
                    if (path != null && File(path).canRead()) return path
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex)?.substringAfterLast('/')
                }
            }
            // Otherwise the content is copied into the cache under the display name, else the
            // uri's last segment, else picked_file. Only the part after the last slash is kept,
            // and any cached file of that name is overwritten.
            val file = File(context.cacheDir, name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "picked_file")
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
            file.path
        } catch (e: Exception) {
            // A failure anywhere in the query or the copy gives null, and it is logged only when
            // debug logging is on.
            if (SdkUiHelper.debugLogging) Timber.e("getPath failed for %s: %s", uri, e.message)
            null
        }
    }

    fun openImagePicker(context: Context?, allowMultiple: Boolean, launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        launcher.launch(intent)
    }

    fun openPdfPicker(context: Context?, launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("application/pdf")
            .addCategory(Intent.CATEGORY_OPENABLE)
        launcher.launch(intent)
    }
}
