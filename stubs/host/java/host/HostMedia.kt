// Stands for the media provider (authority "media") over the storage volume: MediaStore.getMediaUri for storage documents,
// and thumbnails for ContentResolver.loadThumbnail, made for real with ffmpeg (one frame scaled to the requested width, as PNG).
package host

import android.content.*
import android.content.pm.ProviderInfo
import android.content.res.AssetFileDescriptor
import android.graphics.Point
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric

class HostMedia : ContentProvider() {
    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "get_media_uri") return super.call(method, arg, extras)
        val doc = extras?.getParcelable("uri", Uri::class.java) ?: throw IllegalArgumentException("No uri")
        val f = try { HostDocuments.file(doc).canonicalFile } catch (e: FileNotFoundException) { return Bundle() }
        val kind = HostDocuments.mimeOf(f.name).substringBefore('/').let { if (it == "image") "images" else if (it == "video" || it == "audio") it else "file" }
        val id = synchronized(files) { files.indexOf(f).takeIf { it >= 0 } ?: files.size.also { files += f } } + 1
        return Bundle().apply { putParcelable("uri", Uri.parse("content://${MediaStore.AUTHORITY}/${MediaStore.VOLUME_EXTERNAL_PRIMARY}/$kind/media/$id")) }
    }

    private fun file(uri: Uri) = uri.lastPathSegment?.toIntOrNull()?.let { synchronized(files) { files.getOrNull(it - 1) } }?.takeIf { it.exists() }
        ?: throw FileNotFoundException("No media for $uri")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?): AssetFileDescriptor {
        if (!mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)
        val src = file(uri)
        val width = opts?.getParcelable("android.content.extra.SIZE", Point::class.java)?.x ?: 256
        val thumb = File(cache.apply { mkdirs() }, "${src.nameWithoutExtension}-${src.lastModified()}-$width.png")
        if (!thumb.exists()) {
            val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", src.path, "-frames:v", "1", "-vf", "scale=$width:-2", thumb.path)
                .redirectErrorStream(true).start()
            val log = p.inputStream.bufferedReader().readText()
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !thumb.exists()) throw FileNotFoundException("ffmpeg made no thumbnail of $src: $log")
        }
        return AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun getType(uri: Uri) = HostDocuments.mimeOf(file(uri).name)
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        private val files = mutableListOf<File>()
        /** Where made thumbnails are kept. */
        lateinit var cache: File

        fun install(cacheDir: File) {
            cache = cacheDir
            synchronized(files) { files.clear() }
            Robolectric.buildContentProvider(HostMedia::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY; exported = true })
        }
    }
}
