// Stands for ImageReader's native buffer queue: the camera queues frames on its surface, the app acquires them as Images.
package host

import android.graphics.ImageFormat
import android.media.*
import android.os.*
import android.view.Surface
import java.nio.ByteBuffer
import java.util.*
import org.robolectric.annotation.*

@Implements(ImageReader::class)
class HostImageReader {
    @RealObject lateinit var reader: ImageReader
    private val queue = ArrayDeque<Image>()
    private var acquired = 0
    private var closed = false
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var handler: Handler? = null

    @Implementation
    fun nativeGetSurface(): Surface = Surface().also { readers[it] = this }

    @Implementation @Synchronized
    fun setOnImageAvailableListener(l: ImageReader.OnImageAvailableListener?, h: Handler?) {
        handler = if (l == null) null else h ?: Handler(Looper.myLooper() ?: throw IllegalArgumentException("handler is null but the current thread is not a looper"))
        listener = l
    }

    @Implementation @Synchronized
    fun acquireNextImage(): Image? {
        check(!closed) { "ImageReader is closed" }
        if (queue.isEmpty()) return null
        check(acquired < reader.maxImages) { "maxImages (${reader.maxImages}) has already been acquired, call #close before acquiring more." }
        acquired++
        return queue.removeFirst()
    }

    @Implementation @Synchronized
    fun acquireLatestImage(): Image? {
        while (queue.size > 1) queue.removeFirst()
        return acquireNextImage()
    }

    @Implementation @Synchronized
    fun close() {
        closed = true; listener = null; handler = null; queue.clear()
    }

    /** The camera's frame [n] taken at [ts] arrives: queued, then the listener is told on its handler. JPEG readers only. */
    internal fun deliver(n: Long, ts: Long) {
        if (reader.imageFormat != ImageFormat.JPEG) return
        val bytes = HostCamera.jpeg(reader.width, reader.height, n)
        val h = synchronized(this) {
            if (closed) return
            queue.addLast(JpegImage(bytes, ts))
            handler
        }
        h?.post { synchronized(this) { listener }?.onImageAvailable(reader) }
    }

    private inner class JpegImage(bytes: ByteArray, private val ts: Long) : Image() {
        private val plane = object : Plane() {
            private val buffer = ByteBuffer.wrap(bytes)
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = buffer
        }
        init { mIsImageValid = true }
        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = reader.width
        override fun getHeight() = reader.height
        override fun getTimestamp() = ts
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> { throwISEIfImageIsInvalid(); return arrayOf(plane) }
        override fun close() {
            synchronized(this@HostImageReader) { if (mIsImageValid) { mIsImageValid = false; acquired-- } }
        }
    }

    companion object {
        private val readers = Collections.synchronizedMap(WeakHashMap<Surface, HostImageReader>())
        fun of(s: Surface): HostImageReader? = readers[s]
    }
}
