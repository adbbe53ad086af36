// Stands for the phone's back camera "0" (camera2 HAL): its characteristics, capture sessions, preview results and JPEG stills.
package host

import android.app.Application
import android.graphics.Rect
import android.hardware.camera2.*
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics as C
import android.hardware.camera2.CaptureResult as R
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.hardware.camera2.params.*
import android.os.Handler
import android.os.Looper
import android.util.*
import android.view.Surface
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.pow
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

object HostCamera {
    const val ID = "0"
    private const val HAL_PIXEL_FORMAT_BLOB = 0x21
    val JPEG_SIZES = listOf(Size(1280, 720), Size(1920, 1080), Size(3840, 2160))
    val PREVIEW_SIZES = listOf(Size(1920, 1080), Size(1440, 1080), Size(1280, 720), Size(960, 720), Size(640, 480), Size(320, 240))
    val EXPOSURE_RANGE = Range(20_000L, 500_000_000L)
    val ISO_RANGE = Range(100, 3200)
    val AUTO_GAINS = RggbChannelVector(2.05f, 1f, 1f, 1.72f)
    val AUTO_TRANSFORM = ColorSpaceTransform(IntArray(18) { if (it % 2 == 1 || it % 8 == 0) 1 else 0 })

    @Volatile var frameMs = 100L
    /** Frames in flight when the repeating request changes: the old request still completes that many. */
    @Volatile var pipelineDepth = 3
    /** The request the app last set repeating (null once stopped), and every repeating/still request since [install], oldest first. */
    @Volatile var repeating: CaptureRequest? = null; private set
    val repeated = CopyOnWriteArrayList<CaptureRequest>()
    val stills = CopyOnWriteArrayList<CaptureRequest>()
    /** The surfaces of the last session configured. */
    @Volatile var outputs: List<Surface> = emptyList(); internal set
    val frames = AtomicInteger()

    private class Stream(val s: CameraCaptureSession, val r: CaptureRequest, val e: Executor, val cb: CaptureCallback?, val seq: Int)
    private lateinit var device: ScheduledExecutorService
    private var ticker: ScheduledFuture<*>? = null
    private var active: Stream? = null
    private var next: Stream? = null
    private var inFlight = 0
    private val sequence = AtomicInteger()
    private var lastTs = 0L

    fun install(app: Application) {
        if (::device.isInitialized) device.shutdownNow()
        device = Executors.newSingleThreadScheduledExecutor { Thread(it, "host-camera").apply { isDaemon = true } }
        repeating = null; ticker = null; active = null; next = null; outputs = emptyList()
        repeated.clear(); stills.clear(); frames.set(0)
        val manager = app.getSystemService(CameraManager::class.java)
        if (ID in manager.cameraIdList) return
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(c).apply {
            set(C.LENS_FACING, C.LENS_FACING_BACK)
            set(C.SENSOR_ORIENTATION, 90)
            set(C.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(C.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, C.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                C.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING, C.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS))
            set(C.INFO_SUPPORTED_HARDWARE_LEVEL, C.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(C.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(C.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.38f))
            set(C.LENS_INFO_AVAILABLE_APERTURES, floatArrayOf(1.8f))
            set(C.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 2, 3, 4))
            set(C.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(0, 1, 2, 3, 5, 6))
            set(C.CONTROL_AE_AVAILABLE_MODES, intArrayOf(0, 1))
            set(C.CONTROL_AVAILABLE_MODES, intArrayOf(0, 1, 2))
            set(C.SENSOR_INFO_SENSITIVITY_RANGE, ISO_RANGE)
            set(C.SENSOR_INFO_EXPOSURE_TIME_RANGE, EXPOSURE_RANGE)
            set(C.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            set(C.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
            set(C.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4032, 3024))
            set(C.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                JPEG_SIZES.forEach { addOutputSize(HAL_PIXEL_FORMAT_BLOB, it) }
                PREVIEW_SIZES.forEach { addOutputSize(it) }
            }.build())
        }
        Shadow.extract<ShadowCameraManager>(manager).addCamera(ID, c)
    }

    @Synchronized
    internal fun repeat(s: CameraCaptureSession, r: CaptureRequest, e: Executor, cb: CaptureCallback?): Int {
        check(s, r)
        val st = Stream(s, r, e, cb, sequence.incrementAndGet())
        repeating = r; repeated += r
        if (active == null) active = st else { next = st; inFlight = pipelineDepth }
        // Frames are scheduled every frameMs whatever exposure time the request asks for, whereas
        // on Android a long manual exposure lowers the frame rate.
        if (ticker?.isDone != false) ticker = device.scheduleAtFixedRate(::tick, 0, frameMs, MILLISECONDS)
        return st.seq
    }

    private fun tick() {
        val st = synchronized(this) {
            if (next != null && inFlight-- <= 0) { active = next; next = null }
            active?.takeIf { !open(it.s) }?.let { stop(it.s) }
            active ?: return
        }
        frame(st.s, st.r, st.e, st.cb, st.seq, false)
    }

    internal fun still(s: CameraCaptureSession, r: CaptureRequest, e: Executor, cb: CaptureCallback?): Int {
        check(s, r)
        stills += r
        val seq = sequence.incrementAndGet()
        device.execute { if (open(s)) frame(s, r, e, cb, seq, true) }
        return seq
    }

    /**
     * Ending a repeating stream here sends neither onCaptureSequenceCompleted nor
     * onCaptureSequenceAborted, unlike Android, which reports one of them when a repeating request
     * ends.
     */
    @Synchronized internal fun stop(s: CameraCaptureSession) {
        if (next?.s == s) next = null
        if (active?.s == s) { active = next; next = null }
        if (active == null) { ticker?.cancel(false); ticker = null; repeating = null }
    }

    private fun check(s: CameraCaptureSession, r: CaptureRequest) {
        check(open(s)) { "CameraDevice was already closed" }
        require(r.targets.isNotEmpty() && outputs.containsAll(r.targets)) { "CaptureRequest contains unconfigured Input/Output Surface!" }
    }

    private fun open(s: CameraCaptureSession) =
        !(Shadow.extract<HostCaptureSession>(s)).closed && !ReflectionHelpers.getField<Boolean>(Shadow.extract(s.device), "closed")

    private fun frame(s: CameraCaptureSession, r: CaptureRequest, e: Executor, cb: CaptureCallback?, seq: Int, still: Boolean) {
        val n = frames.getAndIncrement().toLong()
        val ts = synchronized(this) { maxOf(System.nanoTime(), lastTs + 1).also { lastTs = it } }
        e.execute { cb?.onCaptureStarted(s, r, ts, n) }
        for (t in r.targets) HostImageReader.of(t)?.deliver(n, ts)
        val result = result(r, ts, n, seq)
        // Every frame completes here; onCaptureFailed and onCaptureBufferLost are never sent,
        // whereas a real device can fail a frame.
        e.execute { cb?.onCaptureCompleted(s, r, result) }
        if (still) e.execute { cb?.onCaptureSequenceCompleted(s, seq, n) }
    }

    /** What a device reports for [r]: the values it asks for, converged values where it leaves AE/AWB/AF on, LOCKED where it locks them. */
    fun result(r: CaptureRequest, ts: Long, n: Long, seq: Int): TotalCaptureResult {
        val md = r.nativeCopy
        fun <T> put(k: R.Key<T>, v: T) = md.set(k, v)
        val ae = r.get(CaptureRequest.CONTROL_AE_MODE) ?: 1
        val awb = r.get(CaptureRequest.CONTROL_AWB_MODE) ?: 1
        val af = r.get(CaptureRequest.CONTROL_AF_MODE) ?: 4
        if (ae != 0) {
            val ev = r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) ?: 0
            put(R.CONTROL_AE_EXPOSURE_COMPENSATION, ev)
            put(R.SENSOR_SENSITIVITY, 400)
            put(R.SENSOR_EXPOSURE_TIME, EXPOSURE_RANGE.clamp((16_666_667 * 2.0.pow(ev / 6.0)).toLong()))
        } else {
            put(R.SENSOR_SENSITIVITY, ISO_RANGE.clamp(r.get(CaptureRequest.SENSOR_SENSITIVITY) ?: 100))
            put(R.SENSOR_EXPOSURE_TIME, EXPOSURE_RANGE.clamp(r.get(CaptureRequest.SENSOR_EXPOSURE_TIME) ?: 10_000_000L))
        }
        put(R.CONTROL_AE_MODE, ae)
        put(R.CONTROL_AE_STATE, if (ae == 0) 0 else if (r.get(CaptureRequest.CONTROL_AE_LOCK) == true) 3 else 2)
        put(R.CONTROL_AWB_MODE, awb)
        put(R.CONTROL_AWB_STATE, if (awb == 0) 0 else if (r.get(CaptureRequest.CONTROL_AWB_LOCK) == true) 3 else 2)
        put(R.COLOR_CORRECTION_MODE, r.get(CaptureRequest.COLOR_CORRECTION_MODE) ?: if (awb == 0) 0 else 1)
        put(R.COLOR_CORRECTION_GAINS, r.get(CaptureRequest.COLOR_CORRECTION_GAINS).takeIf { awb == 0 } ?: AUTO_GAINS)
        put(R.COLOR_CORRECTION_TRANSFORM, r.get(CaptureRequest.COLOR_CORRECTION_TRANSFORM).takeIf { awb == 0 } ?: AUTO_TRANSFORM)
        put(R.CONTROL_AF_MODE, af)
        put(R.CONTROL_AF_STATE, if (af == 0) 0 else 2)
        put(R.LENS_FOCUS_DISTANCE, if (af == 0) r.get(CaptureRequest.LENS_FOCUS_DISTANCE) ?: 0f else 0.8f)
        // A fixed frame duration is reported whatever frameMs or the exposure time is, unlike
        // Android, which reports a frame duration no shorter than the exposure time.
        put(R.SENSOR_FRAME_DURATION, 33_333_333L)
        put(R.SENSOR_TIMESTAMP, ts)
        return TotalCaptureResult(CameraMetadataNative(), seq).also {
            for ((f, v) in listOf("mResults" to md, "mRequest" to r, "mFrameNumber" to n, "mCameraId" to ID)) ReflectionHelpers.setField(R::class.java, it, f, v)
        }
    }

    private val DIGITS = intArrayOf(0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF)

    /** A JPEG frame of [w]x[h]: a colour wash and the frame number [n] in large digits. */
    fun jpeg(w: Int, h: Int, n: Long): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = GradientPaint(0f, 0f, Color((n * 40 % 256).toInt(), 90, 160), w.toFloat(), h.toFloat(), Color(20, 20, 30))
        g.fillRect(0, 0, w, h)
        g.color = Color.WHITE
        val px = h / 12
        n.toString().forEachIndexed { i, ch ->
            for (b in 0 until 15) if (DIGITS[ch - '0'] shr (14 - b) and 1 == 1)
                g.fillRect(px + i * 4 * px + b % 3 * px, px + b / 3 * px, px, px)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    internal fun executor(h: Handler?): Executor {
        val handler = h ?: Handler(Looper.myLooper() ?: throw IllegalArgumentException("No handler given, and current thread has no looper!"))
        return Executor { handler.post(it) }
    }
}

/** The device records the outputs of each session it configures. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class HostCameraDevice : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureSession(config: SessionConfiguration) {
        HostCamera.outputs = config.outputConfigurations.flatMap { it.surfaces }
        super.createCaptureSession(config)
    }
}

/** A session hands its requests to [HostCamera]. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class HostCaptureSession {
    @RealObject lateinit var real: CameraCaptureSessionImpl
    @Volatile var closed = false

    @Implementation fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = HostCamera.repeat(real, r, HostCamera.executor(h), cb)
    @Implementation fun setSingleRepeatingRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = HostCamera.repeat(real, r, e, cb)
    @Implementation fun capture(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = HostCamera.still(real, r, HostCamera.executor(h), cb)
    @Implementation fun captureSingleRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = HostCamera.still(real, r, e, cb)
    @Implementation fun stopRepeating() = HostCamera.stop(real)
    /**
     * Only the repeating stream stops here; stills already queued on the device executor still run
     * if the session stays open, whereas Android's abortCaptures discards pending captures.
     */
    @Implementation fun abortCaptures() = HostCamera.stop(real)

    @Implementation
    fun close() {
        if (closed) return
        HostCamera.stop(real)
        closed = true
        // onClosed runs at once on the caller's thread, unlike Android, where close is
        // asynchronous and onClosed arrives later on the session's callback executor.
        ReflectionHelpers.getField<CameraCaptureSession.StateCallback>(real, "mStateCallback").onClosed(real)
    }
}
