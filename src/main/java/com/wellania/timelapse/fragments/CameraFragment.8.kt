package com.wellania.timelapse.fragments

import android.content.SharedPreferences
import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.RggbChannelVector
import android.media.ImageReader
import android.net.Uri
import android.os.Handler
import android.util.Range
import android.util.Size
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.wellania.timelapse.processor.VulkanImageProcessor
import f7.u0_2
import listeners.BatteryListener
import listeners.CameraActionListener
import listeners.CameraStateListener
import listeners.CaptureListener
import listeners.PreviewListener
import java.util.Timer
import java.util.TimerTask
import q1.i_2
import u2.e_2

class CameraFragment : Fragment(), CaptureListener, CameraStateListener, PreviewListener,
    CameraActionListener, BatteryListener {

    companion object {
        private val TAG = CameraFragment::class.java.simpleName
        /**
         * The maximum number of images the capture reader can hold acquired at once. Acquiring one
         * more without closing another throws IllegalStateException.
         */
        private const val IMAGE_BUFFER_SIZE = 3
    }

    private lateinit var camera: CameraDevice
    private var captureSession: CameraCaptureSession? = null
    var isProcessing = false
    var isTimelapseRunning = false
        private set
    private var backgroundHandler: Handler? = null
    private var cameraHandler: Handler? = null
    private var pendingCapture: e_2? = null

    var isImageAvailable = false
    private var imageProcessor: VulkanImageProcessor? = null

    var cameraId = "0"
        private set

    private val pixelFormat: Int
    private var defaultSize: Size
    private lateinit var previewSize: Size
    private lateinit var imageReader: ImageReader
    private lateinit var previewImageReader: ImageReader

    private var capturedCount = 0
    private var elapsedSeconds = 0                       // seconds elapsed since capture started
    var startTime = System.currentTimeMillis()           // session start timestamp

    private var captureDurationSeconds = 0               // total session duration
    private var burstCount = 0                            // capture interval in seconds

    lateinit var sharedPreferences: SharedPreferences
    private lateinit var outputUri: Uri                     // output directory URI
    lateinit var parentDir: e0.a_2                   // output directory

    var exposureMode = 0
    var colorCorrectionMode = 0                      // color correction mode
    lateinit var ColourCorrectionGain: RggbChannelVector    // color correction gain (RGGB)
    lateinit var ColourSpaceTransform: ColorSpaceTransform  // color space transform matrix
    var purchases: List<com.android.billingclient.api.e_2>? =
        null

    private var focusPeakEnabled = false                  // whether preview frames go to the image processor
    var focusDistance = 0f
    lateinit var batteryReceiver: BatteryReceiver       // receiver for battery status changes
    private var timer: Timer                           // ticks once a second while capturing
    lateinit var purchasesUpdatedListener: i_2 // callback for billing purchase updates
    var delayTime = 0

    // State variables
    private var isACNPR = false
    private var isBusy = false

    /** Initializes camera settings */
    private fun initializeCamera(cameraId: String) = f7.f_2.b(
        lifecycleScope, u0_2.c(), null
    ) {
        // Suspends until the device opens, so camera is assigned before any session is created
        // below.
        camera = openCameraAwait(cameraManager, cameraId, cameraExecutor)

        // Largest output size for the pixel format
        val largestSize = characteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            .getOutputSizes(pixelFormat)
            .maxByOrNull { it.height * it.width }!!

        openCameraById(cameraManager, cameraId)

        // Fall back to 720p when neither 4K nor 1080p is supported
        if (!currentCameraCapabilities.support4K && !currentCameraCapabilities.support1080p) {
            // Used when the camera supports neither 4K nor 1080p.
            updateResolutionLabel(Size(1280, 720))
            binding.resolutionText?.text = "720P"
        }

        //feature compatibility
        hideFeaturesNotSupported()
        // Auto exposure can be shown only on LEVEL_3 or FULL hardware. LIMITED, LEGACY and
        // EXTERNAL devices always hide it.
        if (currentCameraCapabilities.supportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 ||
            currentCameraCapabilities.supportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
        ) {
            // Range.equals compares the bounds, so a 0..0 range means the device reports no
            // exposure compensation, and the control is hidden.
            if (currentCameraCapabilities.aeRange == Range(0, 0)) {
                binding.autoExposure?.visibility = View.GONE
            } else {
                binding.autoExposure?.visibility = View.VISIBLE
            }
        } else {
            binding.autoExposure?.visibility = View.GONE
        }

        // Initialize the image reader that will be used for capturing frames
        imageReader = ImageReader.newInstance(
            defaultSize.width,
            defaultSize.height,
            pixelFormat,
            IMAGE_BUFFER_SIZE
        )

        // Preview & Analysis frame scanning
        if (focusPeakEnabled && imageProcessor != null) {
            // Preview & Analysis frame scanning
            previewImageReader = ImageReader.newInstance(
                previewSize.width, previewSize.height,
                ImageFormat.PRIVATE,
                2,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
            )
        }

        // List of surfaces where the camera will output frames
        if (isProcessing) {
            // previewImageReader is lateinit and is only created under this same condition. The
            // checks here and before the listener must stay identical to the one that creates it,
            // or reading it throws UninitializedPropertyAccessException.
            val targets = if (focusPeakEnabled && imageProcessor != null) {
                listOf(
                    OutputConfiguration(binding.surfaceView.holder.surface),
                    OutputConfiguration(imageReader.surface),
                    OutputConfiguration(previewImageReader.surface)
                )
            } else {
                // Without focus peaking the session has only two outputs, the on-screen surface
                // and the capture reader.
                listOf(
                    OutputConfiguration(binding.surfaceView.holder.surface),
                    OutputConfiguration(imageReader.surface)
                )
            }
            // Create a capture session using the predefined targets
            captureSession = createCameraSession(camera, targets, cameraExecutor)
            // Runs only after the session exists, and only when isProcessing is set.
            applyCaptureSettings()
        }

        binding.captureButton.setOnClickListener {
            // true while a capture started by the timer is running
            var resultReceived = false
            if (isTimelapseRunning) {
                timer.cancel()
                runPauseAction()
                // When nothing was captured, the index goes back to 0 and the reset action runs
                // before stopping.
                if (capturedCount == 0) {
                    setSelectedLensIndex(0)
                    runResetAction()
                }
                if (resultReceived) {
                    while (resultReceived) {
                        if (!resultReceived) {
                            runStopAction()
                        }
                    }
                } else {
                    runStopAction()
                }
            } else {
                runCaptureAction()
                // A cancelled java.util.Timer cannot be scheduled again, so each start needs a new
                // one. Its first tick comes after one second, and fixed-rate scheduling runs late
                // ticks back to back to catch up.
                timer = Timer()
                // schedule a timer task that will be executed every second
                timer.scheduleAtFixedRate(object : TimerTask() {
                    // Runs once per second. When burstCount is 5, a capture is attempted at
                    // elapsedSeconds 5, 10, 15 and so on, never at 0. burstCount must be positive,
                    // because a zero interval makes the modulo throw ArithmeticException inside
                    // the timer thread.
                    override fun run() {
                        setSelectedLensIndex(elapsedSeconds + 1)

                        // if elapsed seconds is a multiple of the capture interval, take a capture attempt
                        if (elapsedSeconds != 0 && elapsedSeconds % burstCount == 0) {
                            // take capture only if no other capture is pending
                            if (!resultReceived) {
                                // Set before the coroutine is launched, so later ticks skip
                                // launching another capture while this one is pending.
                                resultReceived = true
                                // launch a background coroutine to handle the frame result
                                f7.f_2.b(
                                    lifecycleScope,
                                    u0_2.b(),
                                    null
                                ) {
                                    ResultReceivedCoroutine(this@CameraFragment, resultReceived)
                                }
                            }
                        }
                        runResetAction()

                        // The session ends only when elapsedSeconds equals the duration exactly,
                        // and only if no capture is pending on that tick.
                        if (elapsedSeconds == captureDurationSeconds && !resultReceived) {
                            // stop the timer, pause, and finalize recording if duration is reached
                            timer.cancel()
                            runPauseAction()
                            runStopAction()
                        }
                    }
                }, 1000L, 1000L)
            }
        }

        // Send preview frames to the image processor
        if (focusPeakEnabled && imageProcessor != null) {
            // The reader holds at most 2 images. Each acquired image is closed after processing so
            // the camera stream can keep delivering frames.
            previewImageReader.setOnImageAvailableListener({ reader ->
                // Ensure we have permission to process a new frame before acquiring it
                if (isImageAvailable) {
                    // Acquire the most recent image from the reader
                    val image = reader.acquireLatestImage()
                    // acquireLatestImage returns null when no new frame is queued, and it drops
                    // any older queued frames.
                    if (image != null) {
                        // Stop accepting further new images temporarily since we are processing this one
                        isImageAvailable = false

                        // Extract the hardware buffer to be shared with the renderer
                        val hwBuf = image.hardwareBuffer

                        // Pass the buffer on for processing
                        startFrameProcessing(hwBuf!!)

                        // Close the image to return it to the camera stream
                        image.close()

                        // Re-arm the flag so the next available frame can be processed
                        isImageAvailable = true
                    }
                }
            }, cameraHandler)
        }
    }
}
