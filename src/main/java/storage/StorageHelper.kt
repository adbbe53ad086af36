package storage

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The DCIM folders the user granted (see PermissionsFragment) and the timelapse files in them */
class StorageHelper(private val context: Context) {

    private fun dcimRoot(primary: Boolean): DocumentFile? =
        context.contentResolver.persistedUriPermissions.map { it.uri }.firstOrNull {
            it.toString().endsWith("DCIM") && DocumentsContract.isTreeUri(it) &&
                DocumentsContract.getTreeDocumentId(it).startsWith("primary:") == primary
        }?.let { DocumentFile.fromTreeUri(context, it) }

    fun getPrimaryRoot() = dcimRoot(true)

    fun getSecondaryRoot() = dcimRoot(false)

    fun isSecondaryMounted() = context.getSystemService(StorageManager::class.java).storageVolumes
        .any { !it.isPrimary && it.state == Environment.MEDIA_MOUNTED }

    fun isSecondaryWritable() = getSecondaryRoot()?.canWrite() == true

    /** A new frame folder, DCIM/Timelapse/<start time>, on the primary volume if it was granted */
    fun createParentDir(): DocumentFile {
        val root = getPrimaryRoot() ?: getSecondaryRoot() ?: throw IllegalStateException("No access to DCIM")
        val timelapse = root.findFile("Timelapse") ?: root.createDirectory("Timelapse")!!
        val dir = timelapse.createDirectory(timestamp("yyyyMMdd_HHmmss"))!!
        // Created before any frame: RenderingService drops it as the oldest file
        dir.createFile("application/octet-stream", ".nomedia")
        return dir
    }

    /** A new JPEG document for one frame in [parent] */
    fun createFile(parent: DocumentFile): DocumentFile? =
        parent.createFile("image/jpeg", timestamp("yyyyMMdd_HHmmss_SSS") + ".jpg")

    private fun timestamp(pattern: String) = SimpleDateFormat(pattern, Locale.US).format(Date())
}
