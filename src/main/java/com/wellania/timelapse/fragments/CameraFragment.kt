/*
 * Runs a timelapse camera on Camera2. It opens the selected camera and builds a capture session
 * from the viewfinder surface, a JPEG ImageReader and, when focus peaking is on and the Vulkan
 * processor exists, a GPU preview reader, then keeps one repeating preview request. The fields
 * iso, elapsedTime, whiteBalance and exposureCompensation, together with the lock checkbox, hold
 * the exposure state; pickers and sliders write them and then call applyCaptureSettings. A
 * one-second Timer counts elapsed seconds and launches resultReceived each interval. Startup runs
 * surfaceCreated, configurePreview(true), adjustPreviewSurface, initializeCamera.
 */
package com.wellania.timelapse.fragments

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.ColorDrawable
import android.hardware.HardwareBuffer
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.RggbChannelVector
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.Navigation
import camerautils.OrientationLiveData
import camerautils.PendingCaptureLiveData
import camerautils.getPreviewOutputSize
import camerautils.getPreviewOutputSizes
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.acknowledgePurchase
import com.google.android.material.slider.Slider
import com.google.firebase.analytics.ktx.logEvent
import com.shawnlin.numberpicker.NumberPicker
import com.wellania.timelapse.CameraActivity
import com.wellania.timelapse.R
import com.wellania.timelapse.RenderingService
import com.wellania.timelapse.processor.VulkanImageProcessor
import common.CameraService
import databinding.FragmentCameraBinding
import listeners.BatteryListener
import listeners.CameraActionListener
import listeners.CameraStateListener
import listeners.CaptureListener
import listeners.PreviewListener
import settings.CameraSettings
import storage.StorageHelper
import ui.CameraFragmentDirections
import ui.CameraList
import ui.ChooseLensFragment
import ui.DurationIntervalFragment
import ui.OverflowMenuFragment
import ui.RenderDialog
import ui.ResolutionPickerFragment
import ui.TimeLapseCompleteDialog
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The overrides for focus peaking, resolution, rendering, lens and time choices come from the
 * implemented listener interfaces. The focus peak, resolution and lens handlers store the choice
 * and then close the camera. State lives in plain fields that several threads read: the main
 * thread, the Timer thread, the camera executors and the handler threads created below.
 */
@Suppress("SameParameterValue", "UNCHECKED_CAST")
class CameraFragment : Fragment(), CaptureListener, CameraStateListener, PreviewListener, CameraActionListener,
    BatteryListener {

    /**
     * Set in onCreateView and cleared in onDestroyView. getBinding() dereferences it with !!, so a
     * call made before onCreateView or after onDestroyView throws NullPointerException.
     */
    private var binding: FragmentCameraBinding? = null
    /**
     * Starts as "0". onViewCreated replaces it with the saved "cameraID" preference or with a rear
     * camera from CameraList, and onLensSelected changes it. cameraCharacteristics and
     * initializeCamera both read it, so it must be set before either runs.
     */
    var cameraId: String = "0"
    /**
     * Created on first use from the application context, so it does not hold the fragment's
     * activity.
     */
    private val cameraManager: CameraManager by lazy {
        requireContext().applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    /** Read for the current cameraId, so a lens change takes the new camera's characteristics */
    val cameraCharacteristics: CameraCharacteristics get() =
        cameraManager.getCameraCharacteristics(cameraId)

    /**
     * JPEG sets three things: the output sizes read in readCameraCapabilities and
     * initializeCamera, the format of the still ImageReader, and the branch of saveCapturedImage
     * that writes bytes as they come.
     */
    private val pixelFormat = ImageFormat.JPEG

    private lateinit var sensorSize: Size

    /**
     * Started at construction. onDestroy quits this thread and the two other handler threads with
     * quitSafely.
     */
    private var backgroundThread = HandlerThread("CameraThread").apply { start() }
    private var cameraHandler = Handler(backgroundThread.looper)
    /**
     * One worker thread runs the openCamera state callbacks, the session callbacks and the
     * still-capture callbacks in captureFrame, so those run one at a time. onDestroy shuts it
     * down.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * onFocusPeakChanged and onResolutionSelected set this to true just before they close the
     * camera.
     */
    var capturePending = false
    /**
     * Starts at 270 and follows OrientationLiveData through onOrientationChanged.
     */
    private var deviceOrientation = 270
    private var imageAvailable = true
    /**
     * processFrame holds this monitor, so only one frame at a time calls into imageProcessor and
     * updates bufferIndex.
     */
    private val lock = Any()
    /**
     * Manual exposure time in nanoseconds; -1 means automatic. For example, 8000000 is 8 ms, which
     * formatShutterSpeed shows as "1/125". applyCaptureSettings writes a value here when only ISO
     * is manual, and its lock branch resets it to -1.
     */
    var elapsedTime = -1L
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    var isPaused = false
    /**
     * Run length and capture interval, in seconds. With the defaults, getMaxFrames() gives 30 / 3
     * = 10, and the timer tries a capture at seconds 3, 6, 9 and so on.
     */
    private var captureDurationSeconds = 30
    private var intervalSeconds = 3
    private var recording = false
    /**
     * A new Timer replaces this one each time a run starts, because a java.util.Timer cannot
     * schedule tasks again after cancel().
     */
    var timer = Timer()
    /**
     * The newest thread started by startFrameProcessing. processFrame does its work only in the
     * thread that still matches this field.
     */
    private var processingThread: Thread? = null
    /**
     * Stays null when the VulkanImageProcessor constructor throws a RuntimeException in
     * onViewCreated. The preview reader is only created and targeted while this is non-null.
     */
    private var imageProcessor: VulkanImageProcessor? = null
    /**
     * Manual sensor sensitivity; -1 means automatic. The ISO picker writes it, and
     * applyCaptureSettings sets it to 100 when only the shutter speed is manual.
     */
    var iso = -1
    private val flashRunnable by lazy { Runnable { flashOn() } }
    /**
     * Looper for backgroundHandler. That handler receives still images in captureFrame and runs
     * its three-second timeout.
     */
    private var imageReaderThread = HandlerThread("imageReaderThread").apply { start() }
    var backgroundHandler = Handler(imageReaderThread.looper)
    /**
     * Looper for previewHandler, which receives the focus-peaking preview frames registered in
     * initializeCamera.
     */
    private var previewHandlerThread = HandlerThread("previewimageReaderThread").apply { start() }
    private var previewHandler = Handler(previewHandlerThread.looper)
    /**
     * Alternates 0, 1, 0, ... after each processed frame.
     */
    private var bufferIndex = 0
    /**
     * True while a timelapse runs: setUIRecording sets it and setUINormal clears it. It suppresses
     * the label helpers, decides what the capture button does, and decides whether onPause
     * finishes a run.
     */
    var isAutoMode = false
    /**
     * readCameraCapabilities fills this in initializeCamera. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentCameraCapabilities: CameraCapabilities
    /**
     * Seconds since the run started, advanced by the Timer task. updateElapsedSeconds also
     * refreshes the stats text.
     */
    private var elapsedSeconds = 0
    /**
     * Frames captured in the current run. saveCapturedImage opens a new parent folder when this is
     * 0, and finishTimelapse shows its dialog only when it is above 0.
     */
    var capturedCount = 0
    lateinit var preferences: SharedPreferences
    lateinit var currentFolder: DocumentFile
    lateinit var settings: PurchasesUpdatedListener

    lateinit var colorCorrectionGains: RggbChannelVector
    lateinit var colorTransform: ColorSpaceTransform
    /**
     * Exposure compensation counted in camera steps, not in EV; updateExposureText multiplies it
     * by aeStep. At 0, AE is left as the other settings decide.
     */
    private var exposureCompensation = 0
    /**
     * Media URI of the newest timelapse video. getLatestTimelapseVideo sets it and openVideo opens
     * it.
     */
    private var outputUri: Uri? = null
    lateinit var receiver: BatteryReceiver


    /**
     * Shows a small transparent ISO dialog near the bottom of the screen. Its picker is filled
     * from the camera's sensitivity range, and a choice is applied only after scrolling has
     * paused.
     */
    private fun showIsoPicker(view: View) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(R.layout.iso_layout)
        val alertDialog = builder.create()

        val wmlp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        wmlp.copyFrom(alertDialog.window?.attributes)
        // The dialog is 200 by 100 dp, converted to pixels for the current screen density.
        val widthPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 200f,
            resources.displayMetrics
        )
        val heightPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 100f,
            resources.displayMetrics
        )
        val startHeightDp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 290f,
            resources.displayMetrics
        )
        wmlp.width = widthPx.roundToInt()
        wmlp.height = heightPx.roundToInt()


        alertDialog.show()
        alertDialog.window?.attributes = wmlp

        val windowParams = alertDialog.window?.attributes
        windowParams?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL

        // With top gravity, y is the distance from the top of the screen, so subtracting 290 dp
        // puts the dialog's top 290 dp above the bottom edge. For example, a 2400 px screen at
        // density 2.75 gives 2400 - 797.5 = 1602.5, which rounds to 1603.
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val additionalY = screenHeight - startHeightDp
        windowParams?.y = additionalY.roundToInt()

        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParams.gravity = Gravity.CENTER

        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        val picker = alertDialog.findViewById<NumberPicker>(R.id.isoPicker)
        picker!!.layoutParams = layoutParams
        picker.typeface = resources.getFont(R.font.nunito_medium)
        // The entries are -1 (shown as AUTO), the lowest ISO, every multiple of 100 strictly
        // between the bounds, and the highest ISO. A range of 50 to 3200 gives -1, 50, 100, 200,
        // ..., 3100, 3200.
        val array = ArrayList<Int>()
        array.add(-1)
        array.add(currentCameraCapabilities.sensitivityRange?.lower!!)
        for (i in currentCameraCapabilities.sensitivityRange?.lower!! + 1..<currentCameraCapabilities.sensitivityRange?.upper!!) {
            if (i % 100 == 0)
                array.add(i)
        }
        array.add(currentCameraCapabilities.sensitivityRange?.upper!!)
        val adjustedList = array.map { it.toString() }.toTypedArray()
        adjustedList[0] = "AUTO"

        // The picker is 1-based: picker value v shows adjustedList[v - 1]. Value 1 is therefore
        // AUTO, and maxValue equals the list size.
        picker.maxValue = adjustedList.size
        picker.minValue = 1
        picker.displayedValues = adjustedList

        // Preselects the current ISO only when it is one of the listed values. An ISO that falls
        // between entries leaves the picker at its own initial value.
        if (iso > 0 && array.contains(iso))
            picker.value = array.indexOf(iso) + 1

        // The new value is only applied once the picker has stopped changing for 250 ms.
        var onValChgCounter = 0
        var localCounter = 0
        // Each real change increments onValChgCounter at once and schedules a task that increments
        // localCounter 250 ms later. Only the task whose count reaches the change count, which is
        // the last task of a burst, applies the value. For three quick scrolls the tasks reach
        // counts 1, 2 and 3 against 3 changes, so only the third applies, and then both counters
        // return to 0.
        picker.setOnValueChangedListener { picker, oldVal, newVal ->
            if (newVal == (picker.value) && newVal != oldVal) {
                onValChgCounter++
            }
            Handler(Looper.getMainLooper()).postDelayed({
                localCounter++
                Log.d("localC", localCounter.toString())
                Log.d("onvalC", onValChgCounter.toString())
                if (newVal == (picker.value) && localCounter == onValChgCounter) {
                    // AUTO clears both ISO and exposure time to -1. A number sets only the ISO and
                    // keeps any manual exposure time.
                    if (picker.displayedValues[newVal - 1].toString() == "AUTO") {
                        iso = -1
                        elapsedTime = -1
                    } else {
                        iso = picker.displayedValues[newVal - 1].toInt()
                    }
                    Log.d("new ISO", iso.toString())

                    // The delayed task runs on the main thread, as the picker does, so the
                    // counters and ISO change on one thread; the label update follows it there.
                    Handler(Looper.getMainLooper()).post {
                        updateExposureLabels()
                    }
                    onValChgCounter = 0
                    localCounter = 0
                }
            }, 250)
        }
    }

    /**
     * Turns the exposure lock off, zeroes exposure compensation, writes the ISO and shutter
     * labels, and then rebuilds the preview request from the fields just changed.
     */
    private fun updateExposureLabels() {
        synchronized(Any()) {
            getBinding().lockCheckBox?.isChecked = false
            setExposureCompensation(0)

            if (iso == -1) {
                getBinding().isoText?.text = "ISO: AUTO"
                getBinding().shutterSpeedText?.text = "SS: AUTO"
            } else {
                getBinding().isoText?.text = "ISO: $iso"
                // With a manual ISO but no exposure time yet, the label shows 1/20. That is the 50
                // ms that applyCaptureSettings chooses when the sensor's exposure range includes
                // it.
                if (elapsedTime < 0) {
                    getBinding().shutterSpeedText?.text = "SS: 1/20"
                } else getBinding().shutterSpeedText?.text =
                    "SS: " + formatShutterSpeed(elapsedTime / 1E9)
            }

            applyCaptureSettings()
        }
    }


    /**
     * Moves the view left and up by the right and bottom system-bar insets. It returns CONSUMED,
     * so views later in the dispatch receive no insets.
     */
    private fun applyBottomInsets(view: View, insets: WindowInsets): WindowInsets {
        view.translationX = -insets.getInsets(WindowInsets.Type.systemBars()).right.toFloat()
        view.translationY = -insets.getInsets(WindowInsets.Type.systemBars()).bottom.toFloat()
        return WindowInsets.CONSUMED
    }

    /**
     * Shows a white overlay at alpha 150 as a capture flash. postDelayed on the overlay view
     * clears it 50 ms later on the UI thread.
     */
    private fun flashOn() {
        getBinding().flashOverlay.background = ColorDrawable(Color.argb(150, 255, 255, 255))
        getBinding().flashOverlay.postDelayed({ flashOff() }, 50)
    }

    private fun flashOff() {
        getBinding().flashOverlay.background = null
    }

    // Approximates the exposure time in seconds by a continued fraction and shows it as "1/x"
    // for short exposures, otherwise as seconds with one decimal.
    fun formatShutterSpeed(speed: Double): String {
        // A negative value is formatted as its magnitude with a leading minus sign.
        if (speed < 0) {
            return "-" + formatShutterSpeed(-speed)
        }
        var n: Double
        var d: Double
        var a = 1.0
        var b = 0.0
        var c = 0.0
        var dX = 1.0
        var x = speed
        // Each pass takes the integer part m of x, forms the next continued-fraction convergent
        // n/d from the previous two, and continues with the reciprocal of the remainder. For 0.05,
        // the first pass gives 0/1 with x = 20, and the second gives 1/20, which matches, so the
        // loop stops.
        do {
            val m = Math.floor(x)
            n = a * m + b
            d = c * m + dX
            x = 1 / (x - m)
            b = a
            dX = c
            a = n
            c = d
        } while (Math.abs(speed - n / d) > speed * 1e-8)
        // Values below 0.4 s print as 1/x, where x is d/n rounded, as in "1/20". Longer values
        // print as seconds with one decimal: 2.5 gives the convergents 2/1 and then 5/2, and
        // prints "2.5".
        return when {
            n / d < 0.4 -> "1/" + (d / n).roundToInt()
            else -> {
                // scale is 10^1 = 10, so n / d is rounded to one decimal place.
                val scale = 10.0.pow(1.toDouble()).toInt()
                (Math.round(n / d * scale) / scale.toDouble()).toString()
            }
        }
    }

    private var billingItems: List<ProductDetails>? = null

    /**
     * Suspends until the SessionStateCallback that was given the continuation resumes it. The
     * session uses SESSION_REGULAR and delivers its callbacks on the given executor.
     */
    private suspend fun createCaptureSession(
        cameraDevice: CameraDevice,
        targets: List<OutputConfiguration>,
        handler: Executor
    ): CameraCaptureSession = suspendCoroutine {
        cameraDevice.createCaptureSession(
            SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                targets,
                handler,
                SessionStateCallback(it, cameraDevice)
            )
        )
    }

    /**
     * Reads the camera's characteristics once, stores them in currentCameraCapabilities, and shows
     * or hides the manual focus controls. It must run before applyCaptureSettings and before any
     * picker, because those read the stored capabilities.
     */
    private fun readCameraCapabilities(
        cameraManager: CameraManager,
        cameraId: String,
    ) {
        Log.d(TAG, "getCamera Capabilities")
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        var minfocus = 0f
        val availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        val hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        // A camera without a capability list counts as having no manual sensor, because the result
        // is compared with true.
        val manualMode = availableCapabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true
        // The minimum focus distance is read only for manual-sensor cameras; otherwise it stays 0.
        // Camera2 also reports 0 for a fixed-focus lens, so manual focus is enabled only for a
        // value above 0.
        if (manualMode) {
            minfocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)!!
        }
        val manualFocus = minfocus > 0f
        val availableAfModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)!!
        val availableAwbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)!!
        val availableControlModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES)!!
        val sensorSensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val sensorExposureTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        val aeRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        val aeStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
        Log.d("aeRange","${aeRange}")
        Log.d("aeStep","${aeStep}")
        val configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val sizes = configurationMap.getOutputSizes(pixelFormat)
        // The largest JPEG size, measured by pixel area.
        val largestJPEGSize = sizes.maxByOrNull { it.height * it.width }!!
        val allSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(pixelFormat)
        // A resolution counts as supported only when that exact JPEG size is listed. 4K needs
        // 3840x2160 itself, not just any larger size.
        val UHD_SIZE = allSizes.contains(Size(3840, 2160))
        val FHD_SIZE = allSizes.contains(Size(1920, 1080))
        val HD_SIZE = allSizes.contains(Size(1280, 720))

        currentCameraCapabilities = CameraData.CameraCapabilities(
            capabilities = availableCapabilities!!,
            supportedHardwareLevel = hardwareLevel,
            manualSensor = manualMode,
            minFocusDistance = minfocus,
            manualFocusAdjustSupported = manualFocus,
            maxImageSize = largestJPEGSize,
            support4K = UHD_SIZE,
            support1080p = FHD_SIZE,
            support720p = HD_SIZE,
            imageSizes = allSizes,
            availableAFModes = availableAfModes,
            availableModes = availableControlModes,
            availableAWBModes = availableAwbModes,
            sensitivityRange = sensorSensitivityRange,
            sensorExposureTimeRange = sensorExposureTimeRange,
            aeRange = aeRange,
            aeStep = aeStep
        )
        if (manualFocus) {
            getBinding().focusSeekBar.visibility = View.VISIBLE
            getBinding().focusMinLabel.visibility = View.VISIBLE
            getBinding().focusMaxLabel.visibility = View.VISIBLE
            Log.d(TAG,"minfocus=$minfocus")
            getBinding().focusSeekBar.setOnSeekBarChangeListener(FocusSeekBarListener(minfocus, this))
        } else {
            getBinding().focusSeekBar.visibility = View.INVISIBLE
            getBinding().focusMinLabel.visibility = View.INVISIBLE
            getBinding().focusMaxLabel.visibility = View.INVISIBLE
        }
        // The listener is assigned again on every call, so the lock checkbox keeps a single click
        // listener after a lens change.
        getBinding().lockCheckBox?.setOnClickListener {
            onAutoExposureToggled(this, it)
        }
    }

    private val TAG = CameraFragment::class.java.simpleName
    /**
     * initializeCamera creates this only when focus peaking is on and imageProcessor exists.
     * applyCaptureSettings tests the same condition before using its surface, because reading an
     * unset lateinit throws.
     */
    private lateinit var previewImageReader: ImageReader
    /**
     * initializeCamera sets this. onPause checks isInitialized before closing it, and the other
     * close calls catch the exception that an unset read throws.
     */
    private lateinit var camera: CameraDevice
    private lateinit var session: CameraCaptureSession
    private var previewExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var mCurrentProcessor: VulkanImageProcessor

    lateinit var currentParentDir: DocumentFile

    /**
     * The last COLOR_CORRECTION_MODE reported while the lock checkbox was on and AWB had
     * converged.
     */
    var colorCorrectionMode = 0

    /**
     * Resumes the continuation with the device once it opens. On disconnect or error it closes the
     * device and fails the continuation only while the continuation is still active. A disconnect
     * after a successful open therefore does not resume it twice, which would throw
     * IllegalStateException.
     */
    class DeviceStateCallback(cont: CancellableContinuation<CameraDevice>, cameraId: String, cameraFragment: CameraFragment) : CameraDevice.StateCallback() {
        private val cont = cont
        private val cameraId = cameraId

        override fun onOpened(device: CameraDevice) {
            cont.resume(device)
        }

        override fun onDisconnected(device: CameraDevice) {
            device.close()
            if (cont.isActive) {
                cont.resumeWithException(
                    RuntimeException(
                        "Failed to open camera with $cameraId"
                    )
                )
            }
        }

        override fun onError(device: CameraDevice, error: Int) {
            device.close()
            if (cont.isActive) {
                cont.resumeWithException(
                    RuntimeException(
                        "Failed to open camera with $cameraId"
                    )
                )
            }
        }
    }

    /**
     * Suspends until the state callback resumes with the opened device. If openCamera throws
     * CameraAccessException, an alert shows the stack trace, and pressing OK finishes the task
     * stack and exits the process.
     */
    @SuppressLint("MissingPermission")
    private suspend fun openCameraAwait(manager: CameraManager, cameraId: String, executor: Executor): CameraDevice = suspendCancellableCoroutine {
        try {
            manager.openCamera(cameraId, executor, com.wellania.timelapse.fragments.DeviceStateCallback(it, cameraId, this))
        } catch (e: CameraAccessException) {
            (activity as CameraActivity).showAlertDialog(requireContext(), "Camera error", "Failed to start the camera. Reason: " + e.stackTraceToString(), resources.getString(android.R.string.ok), null, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    (activity as CameraActivity).finishAffinity()
                    System.exit(0);
                    dialog.dismiss()
                }
            }, null)
        }
    }

    /**
     * Same translation and consumption as applyBottomInsets.
     */
    private fun offsetByInsetsOne(view: View, insets: WindowInsets): WindowInsets {
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()
        return WindowInsets.CONSUMED
    }

    private fun offsetByInsetsTwo(view: View, insets: WindowInsets): WindowInsets {
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()
        return WindowInsets.CONSUMED
    }

    private fun offsetByInsetsThree(view: View, insets: WindowInsets): WindowInsets {
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()
        return WindowInsets.CONSUMED
    }

    private fun offsetByInsetsFour(view: View, insets: WindowInsets): WindowInsets {
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()
        return WindowInsets.CONSUMED
    }

    /**
     * Unchecking restores the -1 sentinels and whiteBalance 0. applyCaptureSettings reads exactly
     * that combination as its full auto branch.
     */
    private fun onAutoExposureToggled(fragmentObj: CameraFragment, view: View) {
        val isAutoExposure = (view as CheckBox).isChecked
        if (!isAutoExposure) {
            // Reset default exposure values.
            fragmentObj.iso = -1
            fragmentObj.elapsedTime = -1L
            whiteBalance = 0
        }

        // Runs in both cases. With the box checked, applyCaptureSettings takes its lock branch and
        // sets the AE and AWB locks.
        fragmentObj.applyCaptureSettings()
    }

    /**
     * Starts frame processing with Vulkan
     */
    private fun startFrameProcessing(buffer: HardwareBuffer) {
        // Each frame gets its own thread, but the field keeps only the newest one. An older thread
        // that takes the lock later sees the mismatch in processFrame and skips its frame.
        processingThread = Thread { processFrame(buffer) }
        processingThread?.start()
    }

    /**
     * Processes one frame on the GPU and shows the result
     */
    private fun processFrame(buffer: HardwareBuffer) {
        // Serializes GPU work: only one thread at a time processes a frame and swaps the buffer
        // index.
        synchronized(lock) {
            if (processingThread == Thread.currentThread()) {

                // Process with Vulkan
                imageProcessor!!.processBuffers(
                    buffer,
                    2
                )

                // Get result
                val startTime = System.nanoTime()
                // The clock starts after processBuffers, so the time shown covers only fetching
                // the output image.
                val bitmapOut = imageProcessor!!.getOutputImage(0)
                val processingTime = (System.nanoTime() - startTime)
                // Update UI
                if (view != null) {
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        getBinding().focusPeakImage?.setImageBitmap(bitmapOut)
                        // Nanoseconds are divided by 1e6 and rounded half up to two decimals, so
                        // 12345678 ns shows as "12.35 ms".
                        getBinding().statusText?.setText(BigDecimal(processingTime / 1e6
                        ).setScale(2, RoundingMode.HALF_UP).toDouble().toString() + " ms ")
                    }
                }

                // Swap buffers
                bufferIndex = (bufferIndex + 1) % 2
            }
        }
    }

    /**
     * Save received frame to a storage device as a JPEG image.
     */
    fun saveCapturedImage(combinedResult: CombinedCaptureResult) {
        // Writes one captured frame to storage. Only JPEG and DEPTH_JPEG are written; any other
        // format is logged and the frame is dropped.
        when (combinedResult.format) {
            // When the format is JPEG or DEPTH JPEG we can simply save the bytes as-is
            ImageFormat.JPEG, ImageFormat.DEPTH_JPEG -> {
                // Copies the encoded bytes out of plane 0; remaining() is the length of the JPEG
                // data.
                val buffer = combinedResult.image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining()).apply { buffer.get(this) }

                // The first frame of a run (capturedCount 0) opens a new parent folder. Later
                // frames reuse currentParentDir, so it must stay set for the whole run.
                if(capturedCount == 0){
                    currentParentDir = StorageHelper(requireContext()).createParentDir()
                }
                // Each frame becomes a new file in that folder, written through a content-resolver
                // file descriptor because the folder is a DocumentFile. The use blocks close the
                // stream and the descriptor even if write throws.
                val file = StorageHelper(requireContext()).createFile(currentParentDir)
                var fd = requireContext().contentResolver.openFileDescriptor(file!!.uri, "w")

                fd?.use { descriptor ->
                    FileOutputStream(descriptor.fileDescriptor).use {
                        it.write(bytes)
                        it.close()
                    }

                }
            }

            else -> {
                val exc = RuntimeException("Unknown image format: ${combinedResult.image.format}")
                Log.e(TAG, exc.message, exc)
            }
        }
    }

    /**
     * Create a [CaptureRequest] using the current capture settings and run it on the CameraSession.
     */
    fun applyCaptureSettings() {
        // Rebuilds the repeating preview request from the fields. It starts from TEMPLATE_PREVIEW
        // on every call, so any control this block does not set returns to the template default.
        val captureRequest = camera.createCaptureRequest(
            CameraDevice.TEMPLATE_PREVIEW
        ).apply {
            // Surface source depends on whether focus peaking is enabled
            val target = if(focusPeakEnabled && imageProcessor != null) {
                previewImageReader.surface
            } else {
                getBinding().viewFinder.holder.surface
            }
            // The session includes the preview reader only under the same focus-peaking condition,
            // so the two checks must stay identical. Otherwise the request would target a surface
            // the session does not have.
            addTarget(target)

            // Set manual focus mode if supported and set focal distance
            if (currentCameraCapabilities.manualFocusAdjustSupported) {
                // This branch and the two after it choose focus: a manual distance when the lens
                // supports it, else AF off if offered, else continuous-video AF. If none applies,
                // the template's AF mode stays.
                Log.d("setFocus", focusDistance.toString());
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF
                )
                set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance)
            } else if (currentCameraCapabilities.availableAFModes.contains(
                    CaptureRequest.CONTROL_AF_MODE_OFF
                )
            ) {
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF
                )
            } else if (currentCameraCapabilities.availableAFModes.contains(
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                )
            ) {
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                )
            }

            // With the lock on, the manual values are cleared to -1, so unlocking later returns to
            // automatic exposure. AE and AWB are locked at whatever they have converged to.
            if(getBinding().lockCheckBox?.isChecked == true){
                Log.d("SHUTTER:", elapsedTime.toString())
                Log.d("ISO:", iso.toString())
                iso = -1
                elapsedTime = -1

                set(CaptureRequest.CONTROL_AWB_LOCK, true)
                set(CaptureRequest.CONTROL_AE_LOCK, true)
                set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
            }

            // A later set() for the same key replaces an earlier one. The unlocked block below can
            // therefore still override AE_MODE when a manual ISO or shutter is set.
            if(exposureCompensation != 0) {
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                set(
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    exposureCompensation
                )

                Handler(Looper.getMainLooper()).post {
                    showIsoAndShutterAuto(this@CameraFragment);
                }
            }

            // Unlocked: start from AE and AWB on with both locks released, then let white balance
            // and manual exposure override those keys.
            if(getBinding().lockCheckBox?.isChecked == false) {

                set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)

                set(CaptureRequest.CONTROL_AWB_LOCK, false)
                set(CaptureRequest.CONTROL_AE_LOCK, false)

                // Red and blue gains for a given whiteBalance. At 10, red = 0.0208333*100 + 0.635
                // = 2.71833 and blue = 100*-0.0287829 + 3.7420394 = 0.86375. At 110 they are 0.635
                // and 3.74204.
                if(whiteBalance > 0) {
                    set(
                        CaptureRequest.CONTROL_AWB_MODE,
                        CaptureRequest.CONTROL_AWB_MODE_OFF
                    )
                    // Red and blue gains follow linearly from the white balance slider value
                    val rggb = RggbChannelVector(
                        0.0208333f * (110 - whiteBalance) + 0.635f,
                        1.0f,
                        1.0f,
                        (110 - whiteBalance) * -0.0287829f + 3.7420394f
                    )

                        Log.d("rggb1", rggb.toString())

                    // Identity transform, given as numerator/denominator pairs
                    val ccTransform = ColorSpaceTransform(intArrayOf(1,1,0,1,0,1,0,1,1,1,0,
                        1,0,1,0,1,1,1))
                    set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX); // use transform and gains from above
                    set(CaptureRequest.COLOR_CORRECTION_GAINS, rggb);
                    set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, ccTransform);



                    Handler(Looper.getMainLooper()).post {
                        showWhiteBalanceValue(this@CameraFragment)
                    }
                } else{
                    Handler(Looper.getMainLooper()).post {
                        showWhiteBalanceAuto(this@CameraFragment);
                    }
                }


                // Any manual value turns AE off and forces both sensor values. An ISO alone gets
                // 50 ms exposure when the sensor allows it, and a shutter alone gets ISO 100.
                // These defaults are written back to the fields, so the next call takes the branch
                // where both are manual. For example, iso 400 with elapsedTime -1 leaves
                // elapsedTime at 50000000.
                if(iso > 0 || elapsedTime > 0)
                {
                    set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                    if (iso > 0 && elapsedTime <= 0) {
                        // Sets iso value if the iso slider listener event occurs
                        set(CaptureRequest.SENSOR_SENSITIVITY, iso)
                        if (currentCameraCapabilities.sensorExposureTimeRange?.contains(50000000L) == true) {
                            set(CaptureRequest.SENSOR_EXPOSURE_TIME, 50000000L)
                            elapsedTime = 50000000L
                        } else {
                            set(
                                CaptureRequest.SENSOR_EXPOSURE_TIME,
                                currentCameraCapabilities.sensitivityRange?.getUpper()!!.toLong()
                            )
                            elapsedTime =
                                currentCameraCapabilities.sensitivityRange?.getUpper()!!.toLong()
                        }
                    } else if (iso <= 0 && elapsedTime > 0) {
                        // Sets exposure time if the shutter speed slider listener event occurs
                        set(CaptureRequest.SENSOR_EXPOSURE_TIME, elapsedTime)
                        // Sets the default iso to 100 here if it has not been previously set
                        set(CaptureRequest.SENSOR_SENSITIVITY, 100)
                        iso = 100
                    } else {
                        // Sets iso and exposure time if the iso and shutter speed slider listener events occur
                        set(CaptureRequest.SENSOR_SENSITIVITY, iso)
                        set(CaptureRequest.SENSOR_EXPOSURE_TIME, elapsedTime)
                    }
                } else if (iso == -1 && elapsedTime == -1L)
                {
                    // Full auto, with AE on and both locks released, applies only when neither
                    // manual value nor whiteBalance is set.
                    if(whiteBalance == 0) {
                        set(
                            CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON
                        )
                        set(CaptureRequest.CONTROL_AWB_LOCK, false)
                        set(CaptureRequest.CONTROL_AE_LOCK, false)

                        Handler(Looper.getMainLooper()).post {
                            showAllAutoLabels(this@CameraFragment);
                        }
                    }
                }
            }
        }.build()



        // Repeat request with manual controls
        captureSession!!.setSingleRepeatingRequest(captureRequest, previewExecutor,
            object : CameraCaptureSession.CaptureCallback() {
                // setSingleRepeatingRequest replaces any earlier repeating request. Its callbacks
                // run on previewExecutor, a background thread, so UI work inside them moves to the
                // main thread through lifecycleScope.
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {

                    // use result callback with locked settings to show info
                    if(getBinding().lockCheckBox!!.isChecked &&
                        result.get(CaptureResult.CONTROL_AE_STATE) != null &&
                        result.get(CaptureResult.CONTROL_AE_STATE) == CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    {
                        var exposureCompensation =  result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                        Log.d(TAG, "exp= $exposureCompensation");

                        var iso =  result.get(CaptureResult.SENSOR_SENSITIVITY) ;
                        Log.d(TAG, "iso= $iso");

                        var ss =  result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ;
                        Log.d(TAG, "ss= $ss");



                        // Using lifecycleScope
                        if (this@CameraFragment.view != null)
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                getBinding().statusText?.text = "ISO: ${result.get(CaptureResult.SENSOR_SENSITIVITY)}\nShutter: ${result.get(CaptureResult.SENSOR_EXPOSURE_TIME)}\nExposure: ${result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)}"
                                getBinding().statusText?.visibility = View.VISIBLE
                                captureResultUi(this@CameraFragment, result)
                            }

                    }

                    // No locking AE but updating labels anyway
                    else if (!getBinding().lockCheckBox!!.isChecked && (elapsedTime > 0 || iso > 0)){
                        // Using lifecycleScope
                        if (this@CameraFragment.view != null)
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                getBinding().statusText?.text = "ISO: ${result.get(CaptureResult.SENSOR_SENSITIVITY)}\nShutter: ${result.get(CaptureResult.SENSOR_EXPOSURE_TIME)}\nExposure: ${result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)}"
                            }

                    }
                    // Once AWB converges under the lock, its gains, mode and transform are stored
                    // for captureFrame's locked branch. The checkbox is then cleared on the main
                    // thread. Setting isChecked in code does not fire its click listener, so
                    // onAutoExposureToggled does not run.
                    if(getBinding().lockCheckBox!!.isChecked && result.get(CaptureResult.CONTROL_AWB_STATE) != null &&
                        result.get(CaptureResult.CONTROL_AWB_STATE) == CaptureResult.CONTROL_AWB_STATE_CONVERGED){
                        colorCorrectionGains = result.get(CaptureResult.COLOR_CORRECTION_GAINS)!!
                        colorCorrectionMode = result.get(CaptureResult.COLOR_CORRECTION_MODE)!!
                        colorTransform = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM)!!
                        var awb =  result.get(CaptureResult.CONTROL_AWB_MODE) ;
                        Log.d(TAG, "awb= $awb");

                        var ccg =  result.get(CaptureResult.COLOR_CORRECTION_GAINS) ;
                        Log.d(TAG, "ccg= $ccg");

                        var ccm =  result.get(CaptureResult.COLOR_CORRECTION_MODE) ;
                        Log.d(TAG, "ccm= $ccm");

                        var cct =  result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM) ;
                        Log.d(TAG, "cct= $cct");
                        // Using lifecycleScope
                        if (this@CameraFragment.view != null)
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                getBinding().lockCheckBox!!.isChecked = false
                                UpdateWhiteBalanceLock(this@CameraFragment)()
                            }

                    }


                    super.onCaptureCompleted(session, request, result)
                }

            })
    }

    lateinit var billingClient: BillingClient

    /**
     * Acts only when the result is OK and the list is non-null. A purchased item whose first SKU
     * is "4k" sets the "tem4k" preference that onResolutionSelected checks, and any unacknowledged
     * purchased item is acknowledged on an IO coroutine. Pending purchases change nothing here.
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                Log.d("Purchase", purchase.purchaseState.toString())
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    Log.d("PURCHASE", purchase.skus[0])
                    if (purchase.skus[0] == "4k") {
                        sharedPreferences.edit().putBoolean("tem4k", true).apply()
                    }
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                        lifecycleScope.launch(Dispatchers.IO) {
                            billingClient.acknowledgePurchase(
                                acknowledgePurchaseParams.build()
                            )
                        }
                    }
                }
            }
        }
    }



    /**
     * Stores the run length and refreshes the stats text. The timer in initializeCamera ends the
     * run when elapsedSeconds equals this value.
     */
    private fun setCaptureDurationSeconds(i: Int) {
        captureDurationSeconds = i
        updatePreviewStats()
    }

    /**
     * Shows the slider value times 100 with a K suffix, so 55 appears as "WB: 5500K". Nothing is
     * shown while a run is active.
     */
    private fun showWhiteBalanceValue(cameraFragment: CameraFragment) {
        if (!cameraFragment.isAutoMode) {
            cameraFragment.getBinding().whiteBalanceText?.visibility = VISIBLE
            cameraFragment.getBinding().whiteBalanceText?.text =
                "WB: ${cameraFragment.whiteBalance * 100}K"
        }
    }

    private var isWhiteBalanceAuto: Boolean = false

    private fun showWhiteBalanceAuto(cameraFragment: CameraFragment) {
        if (!cameraFragment.isAutoMode) {
            cameraFragment.getBinding().whiteBalanceText?.visibility = VISIBLE
            cameraFragment.getBinding().whiteBalanceText?.text = "WB: AUTO"
        }
    }

    /**
     * Writes AUTO for all three labels, but only outside a run and only on manual-sensor cameras,
     * whose labels are visible.
     */
    private fun showAllAutoLabels(cameraFragment: CameraFragment) {
        if (!cameraFragment.isAutoMode) {
            if (cameraFragment.currentCameraCapabilities.manualSensor) {
                cameraFragment.getBinding().isoText?.visibility = VISIBLE
                cameraFragment.getBinding().shutterSpeedText?.visibility = VISIBLE
                cameraFragment.getBinding().whiteBalanceText?.visibility = VISIBLE
                cameraFragment.getBinding().isoText?.text = "ISO: AUTO"
                cameraFragment.getBinding().shutterSpeedText?.text = "SS: AUTO"
                cameraFragment.getBinding().whiteBalanceText?.text = "WB: AUTO"
            }
        }
    }

    /**
     * Works like showAllAutoLabels but leaves the white balance text alone, because exposure
     * compensation returns only ISO and shutter to automatic.
     */
    private fun showIsoAndShutterAuto(cameraFragment: CameraFragment) {
        if (!cameraFragment.isAutoMode) {
            if (cameraFragment.currentCameraCapabilities.manualSensor) {
                cameraFragment.getBinding().isoText?.visibility = VISIBLE
                cameraFragment.getBinding().shutterSpeedText?.visibility = VISIBLE
                cameraFragment.getBinding().whiteBalanceText?.visibility = VISIBLE
                cameraFragment.getBinding().isoText?.text = "ISO: AUTO"
                cameraFragment.getBinding().shutterSpeedText?.text = "SS: AUTO"
            }
        }
    }

    /**
     * isAutoMode is set at once, so the capture button and onPause see the run as active before
     * the posted view changes run.
     */
    private fun setUIRecording() {
        isAutoMode = true
        Handler(Looper.getMainLooper()).post {
            getBinding().focusSeekBar.visibility = INVISIBLE
            getBinding().focusMinLabel.visibility = INVISIBLE
            getBinding().focusMaxLabel.visibility = INVISIBLE

            getBinding().intervalButton?.visibility = INVISIBLE
            getBinding().menuButton?.visibility = INVISIBLE

            getBinding().progressBar?.visibility = VISIBLE
            getBinding().isoText?.visibility = INVISIBLE
            getBinding().shutterSpeedText?.visibility = INVISIBLE
            getBinding().whiteBalanceText?.visibility = INVISIBLE

            getBinding().isoButton?.visibility = INVISIBLE
            getBinding().shutterSpeedButton?.visibility = INVISIBLE
            getBinding().thumbnailGroup?.visibility = INVISIBLE
            getBinding().gridButton?.visibility = INVISIBLE

            getBinding().captureButton.background =
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    R.drawable.stop_recording_button,
                    null
                )
        }

    }

    /**
     * Clears isAutoMode at once. The view changes are posted to the main thread because
     * runPauseAction also calls this from the Timer thread. Controls come back through
     * hideFeaturesNotSupported, and the thumbnail reloads on an IO coroutine.
     */
    private fun setUINormal() {
        isAutoMode = false
        Handler(Looper.getMainLooper()).post {
            hideFeaturesNotSupported()
            getBinding().progressBar?.visibility = INVISIBLE
            lifecycleScope.launch(Dispatchers.IO) {
                getLatestTimelapseVideo()
            }
            getBinding().captureButton.background =
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    R.drawable.recording_button,
                    null
                )
        }

    }

    /**
     * Shows only the controls the current camera supports. The view check keeps viewLifecycleOwner
     * from being read without a view. Manual-sensor cameras get the white balance, lock, ISO and
     * shutter controls; the exposure button needs a FULL or LEVEL_3 device whose compensation
     * range is not 0..0.
     */
    private fun hideFeaturesNotSupported() {
        view?.let {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                val characteristics = currentCameraCapabilities
                if (characteristics.manualFocusAdjustSupported) {
                    getBinding().focusSeekBar.visibility = VISIBLE
                    getBinding().focusMinLabel.visibility = VISIBLE
                    getBinding().focusMaxLabel.visibility = VISIBLE
                } else {
                    getBinding().focusSeekBar.visibility = INVISIBLE
                    getBinding().focusMinLabel.visibility = INVISIBLE
                    getBinding().focusMaxLabel.visibility = INVISIBLE
                }
                getBinding().intervalButton?.visibility = VISIBLE
                getBinding().menuButton?.visibility = VISIBLE
                getBinding().gridButton?.visibility = VISIBLE
                getBinding().shutterSpeedText?.visibility = VISIBLE
                getBinding().isoText?.visibility = VISIBLE
                getBinding().whiteBalanceText?.visibility = VISIBLE
                if (characteristics.manualSensor) {
                    getBinding().whiteBalanceButton?.visibility = VISIBLE
                    getBinding().lockCheckBox?.visibility = VISIBLE
                    getBinding().isoButton?.visibility = VISIBLE
                    getBinding().shutterSpeedButton?.visibility = VISIBLE
                } else {
                    getBinding().whiteBalanceButton?.visibility = GONE
                    getBinding().lockCheckBox?.visibility = GONE
                    getBinding().isoButton?.visibility = INVISIBLE
                    getBinding().shutterSpeedButton?.visibility = INVISIBLE
                }
                val hardwareLevel =
                    characteristics.supportedHardwareLevel
                if (hardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 &&
                    hardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                ) {
                    getBinding().exposureButton?.visibility = GONE
                } else {
                    val aeRange = characteristics.aeRange
                    // Range.equals compares both bounds, so this matches a device that reports a
                    // compensation range of exactly 0..0.
                    if (aeRange == Range(0, 0)) {
                        getBinding().exposureButton?.visibility = GONE
                    } else {
                        getBinding().exposureButton?.visibility = VISIBLE
                    }
                }
            }
        }
    }

    private fun onOrientationChanged(orientation: Int) {
        Log.d(TAG, "Device Orientation changed: $orientation")
        deviceOrientation = orientation
    }

    private fun updateElapsedSeconds(seconds: Int) {
        this.elapsedSeconds = seconds
        updatePreviewStats()
    }

    fun updateCapturedCount(count: Int) {
        this.capturedCount = count
        updatePreviewStats()
    }

    /**
     * Passes a fixed orientation of 270 and the three exact-size support flags from the current
     * capabilities.
     */
    private fun openResolutionChooser(cameraFragment: CameraFragment, view: View) {
        val fragment = ResolutionPickerFragment()
        val args = Bundle()
        args.putInt("orientation", 270)
        args.putBoolean("support720p", cameraFragment.currentCameraCapabilities.support720p)
        args.putBoolean(
            "support1080p", cameraFragment.currentCameraCapabilities.support1080p
        )
        args.putBoolean("support4K", cameraFragment.currentCameraCapabilities.support4K)
        fragment.arguments = args
        fragment.show(cameraFragment.parentFragmentManager, "ChooseDurationInterval")
    }

    private fun openOverflowMenu(cameraFragment: CameraFragment, view: View) {
        val fragment = OverflowMenuFragment()
        val args = Bundle()
        args.putInt("orientation", 270)
        fragment.arguments = args
        fragment.show(cameraFragment.parentFragmentManager, "Overflow")
    }

    /**
     * Seeds the dialog with the current duration and interval, both in seconds.
     */
    private fun openDurationIntervalChooser(cameraFragment: CameraFragment, view: View) {
        val fragment = DurationIntervalFragment()
        val args = Bundle()
        args.putInt("orientation", 270)
        args.putInt(
            "duration",
            cameraFragment.captureDurationSeconds
        )
        args.putInt("interval", cameraFragment.intervalSeconds)

        fragment.arguments = args
        fragment.show(cameraFragment.parentFragmentManager, "ChooseDurationInterval")
    }

    private fun openLensChooser(cameraFragment: CameraFragment, view: View) {
        val fragment = ChooseLensFragment()
        val args = Bundle()
        args.putInt("orientation", 270)
        fragment.arguments = args
        fragment.show(cameraFragment.parentFragmentManager, "ChooseLens")
    }

    /**
     * Flips the stored "showGridLines" flag and the grid's visibility together. The event
     * parameter is the new value as text, for example "true" when the grid is turned on.
     */
    private fun toggleGridLines(cameraFragment: CameraFragment, view: View) {
        val visibleG =
            cameraFragment.sharedPreferences.getBoolean("showGridLines", false)
        val editor = cameraFragment.sharedPreferences.edit()
        (cameraFragment.activity as CameraActivity).firebaseAnalytics.logEvent("toggle_gridlines") {
            param(
                "item_name",
                "${!visibleG}"
            )
        }
        if (visibleG) {
            cameraFragment.getBinding().gridLines?.visibility = INVISIBLE
            editor.putBoolean("showGridLines", !visibleG)
            editor.apply()
        } else if (!visibleG) {
            cameraFragment.getBinding().gridLines?.visibility = VISIBLE
            editor.putBoolean("showGridLines", !visibleG)
            editor.apply()
        }
    }

    private fun applySystemBarInsetsA(view: View, insets: WindowInsets): WindowInsets {
        // Shift the view away from the system bars
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()

        // Consume the insets
        return WindowInsets.CONSUMED
    }

    private fun applySystemBarInsetsB(view: View, insets: WindowInsets): WindowInsets {
        // Shift the view away from the system bars
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()

        // Consume the insets
        return WindowInsets.CONSUMED
    }

    private fun applySystemBarInsetsC(view: View, insets: WindowInsets): WindowInsets {
        // Shift the view away from the system bars
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()

        // Consume the insets
        return WindowInsets.CONSUMED
    }

    private fun applySystemBarInsetsD(view: View, insets: WindowInsets): WindowInsets {
        // Shift the view away from the system bars
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()

        // Consume the insets
        return WindowInsets.CONSUMED
    }

    private fun applySystemBarInsetsE(view: View, insets: WindowInsets): WindowInsets {
        // Shift the view away from the system bars
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()

        // Consume the insets
        return WindowInsets.CONSUMED
    }

    private fun applySystemBarInsetsF(view: View, insets: WindowInsets): WindowInsets {
        // Shift the view away from the system bars
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()

        // Consume the insets
        return WindowInsets.CONSUMED
    }

    private fun applySystemBarInsetsG(view: View, insets: WindowInsets): WindowInsets {
        // Shift the view away from the system bars
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()

        // Consume the insets
        return WindowInsets.CONSUMED
    }

    private fun applySystemBarInsetsH(view: View, insets: WindowInsets): WindowInsets {
        // Shift the view away from the system bars
        view.translationX = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).right.toFloat()
        view.translationY = -insets.getInsets(
            WindowInsets.Type.systemBars()
        ).bottom.toFloat()

        // Consume the insets
        return WindowInsets.CONSUMED
    }

    /**
     * Stores the size in defaultSize, which configurePreview uses for the preview aspect ratio and
     * initializeCamera uses for the still ImageReader. The label then shows Size's text, such as
     * "1920x1080".
     */
    private fun updateResolutionLabel(size: Size) {
        defaultSize = size
        getBinding().resolutionText?.text = "${size}"
        getBinding().resolutionText?.invalidate()
    }
    /**
     * JPEG reader for stills at defaultSize, holding up to IMAGE_BUFFER_SIZE images.
     * initializeCamera creates a new one each time the camera opens.
     */
    lateinit var imageReader: ImageReader

    /**
     * White balance slider value; 0 means automatic AWB. Any positive value turns AWB off and
     * derives the red and blue gains from 110 - whiteBalance.
     */
    var whiteBalance: Int = 0


    /**
     * Sizes the focus-peak and flash overlays to the viewfinder and sets a matrix that turns the
     * preview frame upright. The camera is opened only on the first configuration.
     */
    private fun adjustPreviewSurface(
        fragment: CameraFragment,
        firstConfig: Boolean
    ) {
        if (fragment.view != null) {
            fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                with(fragment.getBinding()) {
                    focusPeakImage?.layoutParams!!.width = viewFinder.measuredWidth
                    focusPeakImage?.layoutParams!!.height = viewFinder.measuredHeight
                    focusPeakImage?.requestLayout()
                    flashOverlay?.layoutParams!!.width = viewFinder.width
                    flashOverlay?.layoutParams!!.height = viewFinder.height
                    flashOverlay?.requestLayout()
                    // The matrix rotates 90 degrees about (width/2, width/2) and scales by view
                    // width over preview height, because after rotation the frame's height lies
                    // across the view. A 1080 px wide view with a 1920x1080 preview gets a scale
                    // of 1.0.
                    val matrix = focusPeakImage?.matrix
                    val center = focusPeakImage?.width!! / 2
                    matrix?.postRotate(90f, center.toFloat(), center.toFloat())
                    val scaleWidth = focusPeakImage?.width!!.toFloat() / fragment.previewSize.height
                    matrix?.preScale(scaleWidth, scaleWidth)
                    focusPeakImage?.scaleType = ImageView.ScaleType.MATRIX
                    focusPeakImage?.imageMatrix = matrix
                }
            }
        }
        // Only the surfaceCreated path passes true. onResolutionSelected passes false and closes
        // the camera instead.
        if (firstConfig) {
            fragment.initializeCamera(fragment.cameraId)
        }
    }

    /**
     * Takes one still. It drains the reader, queues new images, and sends a STILL_CAPTURE request
     * built from the current exposure fields. On completion it passes the queue, the result's
     * sensor timestamp and a timeout runnable to matchingImage. The runnable fails the
     * continuation with TimeoutException when it runs.
     */
    suspend fun captureFrame(): CameraData.CombinedCaptureResult =
        suspendCoroutine { continuation ->
            // Flush any images left in the image reader
            while (imageReader.acquireNextImage() != null) {}

            // Start a new image queue
            val imageQueue = ArrayBlockingQueue<Image>(IMAGE_BUFFER_SIZE)
            // The queue holds up to IMAGE_BUFFER_SIZE images. add throws IllegalStateException on
            // the backgroundHandler thread if a fourth image arrives before any has been taken.
            imageReader.setOnImageAvailableListener({ reader ->
                val image = reader.acquireNextImage()

                // Ensure the image is not null
                if (image != null) imageQueue.add(image)
            }, backgroundHandler)

            // Start a new CaptureRequest
            val captureBuilder = captureSession!!.device
                .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    // Only the JPEG reader is targeted, so the still does not draw to the
                    // viewfinder.
                    addTarget(imageReader.surface)

                    if (currentCameraCapabilities.manualFocusAdjustSupported) {
                        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                        set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance)
                    } else {
                        if (currentCameraCapabilities.availableAFModes.contains(CaptureRequest.CONTROL_AF_MODE_OFF)) {
                            set(
                                CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_OFF
                            )
                        } else if (currentCameraCapabilities.availableAFModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                            set(
                                CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                            )
                        }
                    }

                    // Locked: AE and AWB are turned off and the stored exposure fields are sent.
                    // The gains and transform saved by the preview callback are added only when
                    // they exist, since those lateinit fields stay unset until AWB has converged
                    // under the lock once.
                    if (getBinding().lockCheckBox?.isChecked == true) {
                        set(
                            CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_OFF
                        )
                        set(
                            CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_OFF
                        )
                        set(CaptureRequest.SENSOR_EXPOSURE_TIME, elapsedTime)
                        set(CaptureRequest.SENSOR_SENSITIVITY, iso)
                        if (this@CameraFragment::colorCorrectionGains.isInitialized)
                            set(CaptureRequest.COLOR_CORRECTION_GAINS, colorCorrectionGains)
                        if (this@CameraFragment::colorTransform.isInitialized)
                            set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, colorTransform)
                        set(
                            CaptureRequest.COLOR_CORRECTION_MODE,
                            CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX
                        )
                    } else {
                        // Unlocked: full auto applies only when all three values are at their
                        // defaults, and both sensor values are sent only when both are positive.
                        // After applyCaptureSettings has run with one manual value, it has filled
                        // in the other, so both are positive.
                        if (iso == -1 && elapsedTime == -1L && whiteBalance == 0) {
                            set(
                                CaptureRequest.CONTROL_AE_MODE,
                                CaptureRequest.CONTROL_AE_MODE_ON
                            )
                            set(
                                CaptureRequest.CONTROL_AWB_MODE,
                                CaptureRequest.CONTROL_AWB_MODE_AUTO
                            )
                        } else if (iso > 0 && elapsedTime > 0) {
                            set(
                                CaptureRequest.CONTROL_AE_MODE,
                                CaptureRequest.CONTROL_AE_MODE_OFF
                            )
                            set(CaptureRequest.SENSOR_EXPOSURE_TIME, elapsedTime)
                            set(CaptureRequest.SENSOR_SENSITIVITY, iso)
                        }
                    }

                    // Set seekbar manual control
                    if (whiteBalance > 0) {
                        set(
                            CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_OFF
                        )
                        // Red gain rises and blue gain falls as the slider goes down. With
                        // whiteBalance = 10, seekInv = 100, so red ≈ 2.718 and blue ≈ 0.864. With
                        // whiteBalance = 110, seekInv = 0, so red = 0.635 and blue ≈ 3.742.
                        // Red and blue gains follow the inverted slider value
                        val seekInv: Float = 110 - whiteBalance.toFloat()
                        val whiteBalanceGain =
                            RggbChannelVector(
                                0.0208333F * seekInv + 0.635F,
                                1F,
                                1F,
                                seekInv * -0.0287829F + 3.7420394F
                            )
                        set(CaptureRequest.COLOR_CORRECTION_GAINS, whiteBalanceGain)
                        set(
                            CaptureRequest.COLOR_CORRECTION_TRANSFORM,
                            ColorSpaceTransform(intArrayOf(1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1))
                        )
                        set(
                            CaptureRequest.COLOR_CORRECTION_MODE,
                            CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX
                        )
                    }
                    // Comes last, so a non-zero compensation turns AE back on even after a manual
                    // branch switched it off.
                    if (exposureCompensation != 0) {
                        set(
                            CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON
                        )
                        set(
                            CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                            exposureCompensation
                        )
                    }
                }

            // Listen for the capture result
            captureSession!!.captureSingleRequest(captureBuilder.build(), executor,
                object : CameraCaptureSession.CaptureCallback() {

                    override fun onCaptureStarted(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        timestamp: Long,
                        frameNumber: Long
                    ) {
                        super.onCaptureStarted(session, request, timestamp, frameNumber)
                    }

                    override fun onCaptureCompleted(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        result: TotalCaptureResult
                    ) {
                        super.onCaptureCompleted(session, request, result)

                        // The capture callbacks run on executor, not on the image listener's
                        // handler thread. The sensor timestamp is passed to matchingImage together
                        // with the queue.
                        val resultTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP)
                        Log.d(TAG, "Capture result received: $resultTimestamp")

                        // Set a timeout in case image captured is dropped from the pipeline
                        val exc = TimeoutException("Image dequeuing took too long")
                        val timeoutRunnable = Runnable { continuation.resumeWithException(exc) }
                        // Posted on backgroundHandler. When it runs after 3000 ms, it fails the
                        // continuation with the TimeoutException created above.
                        backgroundHandler.postDelayed(timeoutRunnable, 3000L)
                        val stopPolling = Ref.BooleanRef()
                        stopPolling.element = true
                        // The coroutine starts on lifecycleScope with the continuation's context,
                        // so it is tied to the fragment's lifecycle.
                        lifecycleScope.launch(continuation.context) {
                            matchingImage(
                                stopPolling,
                                imageQueue,
                                resultTimestamp,
                                this@CameraFragment,
                                timeoutRunnable,
                                result,
                                continuation
                            )
                        }
                    }
                }
            )
        }


    /**
     * Rounds the slider value, so 54.6 becomes 55, and rebuilds the preview request at once.
     */
    private fun onWhiteBalanceChanged(
        fragment: CameraFragment,
        rangeSlider: Slider,
        progress: Float,
        fromUser: Boolean
    ) {
        fragment.whiteBalance = progress.roundToInt();
        fragment.applyCaptureSettings()
    }

    /**
     * 0 returns white balance to AWB auto on the next request.
     */
    private fun onAutoWhiteBalanceClick(fragment: CameraFragment, view: View) {
        fragment.whiteBalance = 0;
        fragment.applyCaptureSettings()
    }

    /**
     * Uses the same window as the ISO dialog: 200 by 100 dp, transparent, with its top 290 dp
     * above the bottom edge.
     */
    private fun showWhiteBalanceDialog(
        fragment: CameraFragment,
        view: View
    ) {
        val dialogBuilder = AlertDialog.Builder(fragment.requireActivity())
        dialogBuilder.setView(R.layout.white_balance_layout)
        val dialog = dialogBuilder.create()

        // Set the dialog window attributes
        val params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window?.attributes)
        val dpWidth = 200f      // width in dp
        val widthInPixels =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpWidth,
                fragment.resources.displayMetrics
            )
        val dpHeight = 100f      // height in dp
        val heightInPixels =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpHeight,
                fragment.resources.displayMetrics
            )
        val dpMargin = 290f      // distance from the bottom in dp
        val marginInPixels =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin, fragment.resources.displayMetrics)
        params.width = widthInPixels.roundToInt()
        params.height = heightInPixels.roundToInt()
        dialog.show()

        // Move slider upwards
        dialog.window?.setAttributes(params)
        val layoutParams = dialog.window?.attributes
        layoutParams?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        layoutParams?.y =
            (Resources.getSystem().displayMetrics.heightPixels - marginInPixels).roundToInt()

        val layout = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        layout.gravity = Gravity.CENTER

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // Assign dialog view objects
        val seekBar = dialog.findViewById<Slider>(R.id.wb_seekbar)!!
        val autoBtn = dialog.findViewById<FrameLayout>(R.id.wb_auto_button)!!
        autoBtn.setOnClickListener {
            onAutoWhiteBalanceClick(
                fragment,
                it
            )
        }

        val mode = fragment.whiteBalance
        // The slider keeps its layout default while AWB is automatic. The change listener is added
        // after the preset, so setting the value does not trigger onWhiteBalanceChanged.
        if (mode > 0) seekBar.value = mode.toFloat()
        seekBar.addOnChangeListener { rangeSlider, value, fromUser ->
            onWhiteBalanceChanged(fragment, rangeSlider, value, fromUser)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updatePreviewStats() {
        val hours = floor(captureDurationSeconds / 3600.0).toInt()
        val mins = floor((captureDurationSeconds - (hours * 60.0 * 60.0)) / 60.0).toInt()
        val secs = captureDurationSeconds - (hours * 60 * 60) - (mins * 60)
        var hours2 = floor(elapsedSeconds / 3600.0).toInt()
        if (hours2 < 0) hours2 = 0
        var mins2 = floor((elapsedSeconds - (hours2 * 60.0 * 60.0)) / 60.0).toInt()
        if (mins2 < 0) mins2 = 0
        var secs2 = elapsedSeconds - (hours2 * 60 * 60) - (mins2 * 60)
        if (secs2 < 0) secs2 = 0
        if (view != null) {
            // The text is set on the main dispatcher because the timer calls this from its own
            // thread.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                getBinding().previewStatsText?.text =
                    "${String.format("%02d", hours2)}:${
                        String.format(
                            "%02d",
                            mins2
                        )
                    }:${String.format("%02d", secs2)} \u0387 " +
                            "${String.format("%02d", hours)}:${String.format("%02d", mins)}:${
                                String.format(
                                    "%02d",
                                    secs
                                )
                            } \u0387 $capturedCount"
                getBinding().previewStatsText?.invalidate()
            }
        }
    }

    /**
     * Shows the completion dialog only when the activity is resumed and the run saved images into
     * currentParentDir, then zeroes the counters. When the activity is not resumed, the counters
     * are zeroed without a dialog. A resumed activity with no images keeps its counters.
     */
    private fun finishTimelapse() {
        activity?.apply {
            if (this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (this@CameraFragment::currentParentDir.isInitialized && capturedCount > 0) {
                    val timeLapseDialog =
                        TimeLapseCompleteDialog()
                    val args = Bundle()
                    args.putInt("orientation", 270)
                    args.putInt("imgCount", capturedCount)
                    args.putString("folder", currentParentDir.uri.toString())
                    timeLapseDialog.arguments = args
                    timeLapseDialog.show(parentFragmentManager, "TimeLapseComplete")
                    updateCapturedCount(0)
                    updateElapsedSeconds(0)
                    updatePreviewStats()
                }
            } else {
                updateCapturedCount(0)
                updateElapsedSeconds(0)
                updatePreviewStats()
            }
        }
    }


    private fun openVideo(fragment: CameraFragment, view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(fragment.outputUri, "video/*")
        fragment.startActivity(intent)
    }


    /**
     * Finds the newest timelapse video on the primary root and, when mounted and writable, the
     * secondary root, and shows its 120x120 thumbnail. It does file I/O and is launched on
     * Dispatchers.IO; every view change is posted to the main dispatcher.
     */
    fun getLatestTimelapseVideo() {
        var mostRecentDate:Long? = null

        val storage = StorageHelper(requireContext())

        for (i in 0..1) {
            val rootContainer= if (i == 0) {
                storage.getPrimaryRoot()
            } else if (storage.getSecondaryRoot() != null && storage.isSecondaryMounted() && storage.isSecondaryWritable()) {
                storage.getSecondaryRoot()
            } else {
                null
            }

            if (rootContainer == null) {
                continue
            }

            val timelapseDir = rootContainer.findFile("Timelapse")

            if (timelapseDir == null) {
                if (view != null) {
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        binding!!.thumbnailGroup?.visibility = View.INVISIBLE
                    }
                }
                continue
            }

            val files = timelapseDir.listFiles()

            if (files.isNullOrEmpty()) {
                if (view != null) {
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        binding!!.thumbnailGroup?.visibility = View.INVISIBLE
                    }
                }
                continue
            }

            val containerList = ArrayList(files.asList())

            if (containerList.size > 1) {
                // Sorts newest first, so the first match in the loop below is the most recent
                // video.
                containerList.sortWith(compareByDescending<DocumentFile> { it.lastModified() })
            }

            var documentFile:DocumentFile? = null

            // First file that is not in the trash and is a video
            for (file in containerList) {
                // Skips entries whose name contains "trash" and takes the first entry with a video
                // MIME type.
                if (file.name?.contains("trash")!!) {
                    continue
                } else if (file.type?.contains("video") == true) {
                    documentFile = file
                    break
                }
            }


            if (documentFile == null || context == null) {
                if (view != null) {
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        binding!!.thumbnailGroup?.visibility = View.INVISIBLE
                    }
                }
                continue
            }

            // A video from the second root replaces the first root's only when it is not older;
            // with equal times the second root wins.
            if (mostRecentDate != null && mostRecentDate > documentFile.lastModified()) {
                continue
            }

            mostRecentDate = documentFile.lastModified()

            try {
                // loadThumbnail and the ACTION_VIEW in openVideo both use this MediaStore URI. A
                // FileNotFoundException leaves the previous outputUri in place.
                outputUri = MediaStore.getMediaUri(requireContext(), documentFile.uri)
            } catch (ex: FileNotFoundException) {
                ex.printStackTrace()
            }

            var bytes: Bitmap? = null

            try {
                if (outputUri != null && context != null) {
                    bytes = requireContext().contentResolver.loadThumbnail(
                        outputUri!!,
                        Size(120, 120),
                        null
                    )
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            if (view != null && bytes != null) {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    binding!!.thumbnailGroup?.visibility = View.VISIBLE
                    binding!!.thumbnailImage?.setImageBitmap(bytes)
                }
            }
        }
    }

    /**
     * Each resume refreshes the thumbnail, re-enables RenderingService, syncs the render dialog,
     * stops a running CameraService and starts a new billing connection.
     */
    override fun onResume() {
        super.onResume()

        lifecycleScope.launch(Dispatchers.IO) {
            getLatestTimelapseVideo()
        }

        RenderingService.isEnabled = true

        // Three cases: rendering but not started dismisses an existing dialog, rendering and
        // started shows a new dialog, and not rendering dismisses an existing dialog.
        if (RenderingService.isRendering && !RenderingService.isStarted) {
            Log.d(TAG, "RENDER SERVICE WAS RUNNING")
            val renderDialog = childFragmentManager.findFragmentByTag("renderDialog")
            if (renderDialog is RenderDialog) {
                renderDialog.dismiss()
            }
        }
        else if (RenderingService.isRendering && RenderingService.isStarted) {
            val renderDialog = RenderDialog()
            renderDialog.showDialog(childFragmentManager, "renderDialog", true)
        }
        else if (!RenderingService.isRendering){
            val renderDialog = childFragmentManager.findFragmentByTag("renderDialog")
            if (renderDialog is RenderDialog) {
                renderDialog.dismiss()
            }
        }

        if (CameraService.isRunning()) {
            Log.d("isServiceAlreadyRunning", CameraService.isRunning().toString())
            Log.d("Stopping Camera Service", "Stopping")
            CameraService.stopService()
        }

        // When setup returns OK, builds a query for the "4k" and "recordwhileoff" in-app products
        // and an in-app purchase history query, and passes both to billingSetup on an IO
        // coroutine. A disconnect is ignored, and the next onResume connects again.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val billingResponseCode = billingResult.responseCode
                Log.v("idx", billingResponseCode.toString())
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready.
                    // You can query product details and purchases here.

                    val productList = ArrayList<QueryProductDetailsParams.Product>()

                    productList.add(
                        QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId("4k")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )

                    productList.add(
                        QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId("recordwhileoff")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )

                    val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    queryProductDetailsParams.setProductList(productList)

                    val params = QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()

                    lifecycleScope.launch(Dispatchers.IO) {
                        billingSetup(
                            this@CameraFragment,
                            queryProductDetailsParams,
                            params
                        )
                    }
                }
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * During a run, the timer is cancelled first so that no further tick fires; then the UI is
     * restored, the run is finished and the camera is closed. Outside a run, only the camera is
     * closed. Any throwable is logged.
     */
    override fun onPause() {
        super.onPause()
        try {
            if (::camera.isInitialized && isAutoMode) {
                timer.cancel()

                setUINormal()

                finishTimelapse()
                camera.close()
            } else if (::camera.isInitialized && !isAutoMode) {
                camera.close()
            }

        } catch (e: Throwable) {
            Log.e(TAG, "Error closing camera", e)
        }

        RenderingService.isEnabled = false
    }



    /**
     * quitSafely lets messages that are already due finish, and shutdown lets submitted tasks
     * finish, before the threads end.
     */
    override fun onDestroy() {
        super.onDestroy()
        backgroundThread.quitSafely()
        imageReaderThread.quitSafely()
        previewHandlerThread.quitSafely()
        executor.shutdown()
        previewExecutor.shutdown()
    }

    /**
     * Matches the registerReceiver call in onViewCreated, so the receiver stops updating its
     * binding once the view is gone.
     */
    override fun onDestroyView() {
        binding = null
        context?.unregisterReceiver(batteryReceiver)
        super.onDestroyView()
    }

    lateinit var relativeOrientation: PendingCaptureLiveData
    private lateinit var orientationLiveData: OrientationLiveData

    private var aeTargetFps = 0

    private lateinit var previewSize: Size
    private var capturedFrame: CameraData.CombinedCaptureResult? = null

    var productDetails:  List<ProductDetails>? = null

    /**
     * Throws NullPointerException when no view exists.
     */
    fun getBinding() = binding!!

    private val navController: NavController by lazy {
        Navigation.findNavController(requireActivity(), R.id.fragment_container)
    }
    /**
     * Target resolution for stills. configurePreview looks for a preview size with the same aspect
     * ratio, and initializeCamera sizes imageReader from it.
     */
    private var defaultSize = Size(1920, 1080)


    /**
     * Sets up insets, preferences, the image processor, billing, the camera choice, the surface
     * callback, the orientation observers, the battery receiver and the button listeners. The
     * camera is not opened here; it opens once the viewfinder surface is created.
     */
    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // controlPanel's bottom margin is replaced by the inset, while the listeners below add the
        // inset to their current margin. Each listener returns the insets unconsumed, so siblings
        // still receive them.
        getBinding().controlPanel.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin = barHeight
            }
            insets                                                                                                                                                  }
        getBinding().thumbnailGroup?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets                                                                                                                                                  }
        getBinding().focusPeakImage?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets                                                                                                                                                  }
        getBinding().progressBar.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets                                                                                                                                                  }
        getBinding().topPanel.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets                                                                                                                                                  }
        getBinding().bottomPanel.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets
                                                                                                                                                  }
        getBinding().exposureButton?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets
                                                                                                                                                  }
        getBinding().whiteBalanceButton?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets
                                                                                                                                                  }
        getBinding().resolutionText?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets
                                                                                                                                                  }
        getBinding().shutterSpeedButton?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets
                                                                                                                                                  }
        getBinding().isoButton?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets
                                                                                                                                                 }
        getBinding().lockCheckBox?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets
                                                                                                                                                   }
        getBinding().infoText?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets
                                                                                                                                                   }

        // Per-activity preferences; !! throws if the fragment has no activity.
        sharedPreferences = activity?.getPreferences(Context.MODE_PRIVATE)!!

        // Without a primary DCIM root, storage is forced to "sdcard". onRenderRequested relies
        // on this, since its "internal" branch dereferences getPrimaryRoot() with !!.
        if (StorageHelper(requireContext()).getPrimaryRoot() == null) {
            sharedPreferences.edit().putString("storage", "sdcard")
                .apply()
        }
        // Both flags come from preferences and set the starting visibility of the overlays.
        focusPeakEnabled = sharedPreferences.getBoolean("showFocusPeak", false)
        gridLinesEnabled = sharedPreferences.getBoolean("showGridLines", false)
        if(focusPeakEnabled)
        {
           getBinding().focusPeakImage?.visibility = View.VISIBLE
        } else {
            getBinding().focusPeakImage?.visibility = View.INVISIBLE
            getBinding().statusText?.visibility = View.INVISIBLE
        }
        if(gridLinesEnabled)
        {
            getBinding().gridLines?.visibility = View.VISIBLE
        }
        else
        {
            getBinding().gridLines?.visibility = View.INVISIBLE
        }
        try
        {
            imageProcessor = VulkanImageProcessor(requireContext())
        }
        catch(e: RuntimeException)
        {
            // The processor stays null when it cannot be created
        }
        // Purchases reach onPurchasesUpdated through this listener. The billing client is built
        // once per view and connected on each onResume.
        purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases -> onPurchasesUpdated(billingResult, purchases) }
        billingClient = activity?.let {
            BillingClient.newBuilder(it)
                .setListener(purchasesUpdatedListener).enablePendingPurchases().build()
        }!!

        val cameraFormats = CameraList.listFormats(cameraManager)
        // "50" is the default that means no camera was saved. A saved id must still appear in
        // cameraFormats, because its format lookup is dereferenced with !!.
        if (sharedPreferences.getString("cameraID", "50") != "50") {
            cameraId = sharedPreferences
                .getString("cameraID", "50")?.toString()!!
            getBinding().lensButton.text =
                "LENS\n" + (cameraFormats.find { it.id == cameraId })!!.format
        } else {
            // With nothing saved, every format whose description contains "Rear" is assigned in
            // turn, so the last such entry becomes cameraId and is saved.
            for (format in cameraFormats) {
                if(format.description.contains("Rear")) {
                    cameraId = format.id
                    getBinding().lensButton.text = "LENS\n" + format.format
                    sharedPreferences.edit().putString("cameraID", cameraId)
                        .apply()
                }
            }
        }

        // isProcessing tracks whether the viewfinder surface exists; initializeCamera builds the
        // session only while it is true.
        getBinding().viewFinder.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                isProcessing = true
                // Without camera permission, navigation goes to the permissions screen instead of
                // opening the camera.
                if (PermissionsFragment.hasCameraPermissions(requireContext())) {
                    configurePreview(true)
                } else {
                    Navigation.findNavController(requireActivity(), R.id.fragment_container)
                        .navigate(CameraFragmentDirections.actionCameraFragmentToPermissionsFragment())
                }
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                isProcessing = false
            }
        })

        // The characteristics are those of the cameraId chosen above, so the id selection must stay
        // before this line.
        relativeOrientation = PendingCaptureLiveData(requireContext(), cameraCharacteristics)

        relativeOrientation.observe(viewLifecycleOwner, androidx.lifecycle.Observer { orientation -> onRelativeOrientationChanged(orientation) })

        orientationLiveData = OrientationLiveData(requireContext())

        orientationLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer { deg -> onOrientationChanged(deg) })

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering also delivers the current
        // level at once. onDestroyView unregisters the receiver.
        batteryReceiver = BatteryReceiver(getBinding())
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        context?.registerReceiver(batteryReceiver, ifilter)

        // Most views are nullable in the binding, so their listeners are set only when the current
        // layout contains them.
        getBinding().lensButton.setOnClickListener { v: View -> openLensChooser(this, v) }
        getBinding().resolutionText?.setOnClickListener{ v: View -> openResolutionChooser(this, v) }
        getBinding().intervalButton?.setOnClickListener{ v: View -> openDurationIntervalChooser(this, v) }
        getBinding().menuButton?.setOnClickListener{ v: View -> openOverflowMenu(this, v) }
        getBinding().gridButton?.setOnClickListener{ v: View -> toggleGridLines(this, v) }
        getBinding().thumbnailGroup?.setOnClickListener{ v: View -> openVideo(this, v) }
        getBinding().whiteBalanceButton?.setOnClickListener { v: View -> showWhiteBalanceDialog(this, v) }
        getBinding().exposureButton?.setOnClickListener { v: View -> showExposureDialog(this, v) }
        getBinding().isoButton?.setOnClickListener { v: View -> showIsoPicker(v) }
        getBinding().shutterSpeedButton?.setOnClickListener { v: View -> showShutterSpeedPicker(this, v) }


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCameraBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    /**
     * Stores the step count at once and posts the EV label update to the main thread, where the
     * text reads the field when it runs.
     */
    fun setExposureCompensation(compensation: Int) {
        exposureCompensation = compensation
        Handler(Looper.getMainLooper()).post {  updateExposureText(this) }
    }

    /**
     * Shows the completion dialog for an image count and folder passed in by the caller.
     */
    fun showTimeLapseComplete(imgCount: Int, folder: DocumentFile) {
        val fragment = TimeLapseCompleteDialog()
        val bundle = Bundle()
        bundle.putInt("orientation", 270)
        bundle.putInt("imgCount", imgCount)
        bundle.putString("folder", folder.uri.toString())
        fragment.arguments = bundle
        fragment.show(parentFragmentManager, "TimeLapseComplete")
    }

    /**
     * null and unchanged values do nothing. A change is saved, logged and reflected in the overlay
     * visibility; then capturePending is set and the camera is closed.
     */
    override fun onFocusPeakChanged(enabled: Boolean?) {
        val editor = sharedPreferences.edit()
        if (enabled != null) {
            if (enabled != focusPeakEnabled) {
                editor.putBoolean("showFocusPeak", enabled)
                editor.apply()
                focusPeakEnabled = enabled

                (activity as CameraActivity).firebaseAnalytics.logEvent("toggle_focuspeaking") { param("item_name", iso.toString()) }

                if(!enabled)
                {
                    getBinding().focusPeakImage?.visibility = View.INVISIBLE
                    getBinding().statusText?.visibility = View.INVISIBLE
                }
                else
                {
                    getBinding().focusPeakImage?.visibility = View.VISIBLE
                }
                capturePending = true

                try
                {
                    camera.close()
                }
                catch(exc: Throwable)
                {
                    Log.e(TAG, "Error closing camera", exc)
                }
            }

        }
    }

    /**
     * A 4K choice without the "tem4k" flag starts the purchase flow for the "4k" product once
     * productDetails has loaded; while it is null, nothing happens. Any other choice sets the
     * size, reconfigures the preview and closes the camera.
     */
    override fun onResolutionSelected(mResolution: String) {
        (activity as CameraActivity).firebaseAnalytics.logEvent("change_resolution") { param("item_name", mResolution) }

        val is4KUnlocked = sharedPreferences.getBoolean("tem4k", false)
        if (mResolution == "4K" && !is4KUnlocked) {
            val productList = mutableListOf<BillingFlowParams.ProductDetailsParams>()
            if (productDetails != null) {
                for (i in 0 until productDetails!!.size) {
                    if (productDetails!![i].productId == "4k") {
                        val productDetailsParams =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails!![i]).build()
                        productList.add(productDetailsParams)
                    }
                }
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList).build()
                billingClient.launchBillingFlow(requireActivity(), billingFlowParams).responseCode
            }
        } else {
            capturePending = true
            // An unrecognised string leaves defaultSize unchanged.
            when(mResolution)
            {
                "4K" -> updateResolutionLabel(Size(3840, 2160))
                "720P" -> updateResolutionLabel(Size(1280, 720))
                "1080P" -> updateResolutionLabel(Size(1920, 1080))
            }

            configurePreview(false)
            try
            {
                camera.close()
            }
            catch(exc: Throwable)
            {
                Log.e(TAG, "Error closing camera", exc)
            }
            // Overwrites the size text from updateResolutionLabel, so the label shows the choice
            // itself, for example "1080P" rather than "1920x1080".
            getBinding().resolutionText?.text = mResolution
        }
    }

    /**
     * Only a finished request opens the render dialog. It gets the fps, the source folder, the
     * codec and the DCIM root chosen by the "storage" preference.
     */
    override fun onRenderRequested(
        finished: Boolean,
        fps: Int,
        folderDir: DocumentFile,
        codec: String
    ) {
        if (finished) {
            val fragment = RenderDialog()
            val bundle = Bundle()
            bundle.putInt("fps", fps)
            bundle.putString("folderDir", folderDir.uri.toString())

            if (sharedPreferences.getString(
                    "storage",
                    "internal"
                ) == "internal"
            ) {
                bundle.putString(
                    "dcimDir",
                    StorageHelper(requireContext()).getPrimaryRoot()!!.uri
                        .toString()
                )
            } else {
                bundle.putString(
                    "dcimDir",
                    StorageHelper(requireContext()).getSecondaryRoot()!!.uri
                        .toString()
                )
            }
            bundle.putInt("orientation", 270)
            bundle.putString("codec", codec)
            fragment.arguments = bundle

            fragment.show(childFragmentManager, "renderDialog")
        }
    }

    /**
     * Saves the lens, updates its label, clears the progress bar and closes the current camera.
     */
    override fun onLensSelected(mCameraId: String, lensformattext: String) {
        (activity as CameraActivity).firebaseAnalytics.logEvent("change_lens") { param("item_name", lensformattext) }
        getBinding().progressBar.progress = 0
        isPaused = true
        cameraId = mCameraId
        sharedPreferences.edit().putString("cameraID", cameraId)
            .apply()
        getBinding().lensButton.text = "LENS\n$lensformattext"
        try
        {
            camera.close()
        }
        catch(exc: Throwable)
        {
            Log.e(TAG, "Error closing camera", exc)
        }
    }

    /**
     * Converts the chosen time to seconds, so 1 h 30 min 0 s gives 5400, and stores the interval
     * as given.
     */
    override fun onTimeSelected(interval: Int, hours: Int, minutes: Int, seconds: Int) {
        val duration = hours * 60 * 60 + minutes * 60 + seconds
        setCaptureDurationSeconds(duration)
        intervalSeconds = interval
    }

    /**
     * Picks the preview size and sets the viewfinder's aspect ratio. adjustPreviewSurface is
     * posted so it runs after the view is laid out with that ratio.
     */
    fun configurePreview(firstConfig: Boolean) {
        previewSize = getPreviewOutputSize(getBinding().viewFinder.display,
            cameraCharacteristics, SurfaceHolder::class.java)
        val previews = getPreviewOutputSizes(getBinding().viewFinder.display, cameraCharacteristics, SurfaceHolder::class.java)
        // If the default preview's ratio differs from defaultSize's, the first listed size with
        // the same ratio is used. Division is correctly rounded, so equal ratios such as 1920/1080
        // and 3840/2160 give the same double and the exact comparison matches them. A 4:3 choice
        // is replaced by the first 16:9 entry; if there is none, it stays.
        if (previewSize.width.toDouble() / previewSize.height != defaultSize.width.toDouble() / defaultSize.height) {
            for (index in previews.indices) {
                if (previews[index].size.width.toDouble() / previews[index].size.height == defaultSize.width.toDouble() / defaultSize.height) {
                    previewSize = previews[index].size
                    break
                }
            }
        }
        Log.d(TAG, "View finder size: ${getBinding().viewFinder.width} x ${getBinding().viewFinder.height}")
        Log.d(TAG, "Selected preview size: $previewSize")
        getBinding().viewFinder.setAspectRatio(previewSize.width, previewSize.height)
        view?.post { adjustPreviewSurface(this, firstConfig) }
    }

    private var focusPeakEnabled = false
    private var gridLinesEnabled = false

    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    var isProcessing = false
    var isTimelapseRunning = false
        private set

    /**
     * Gate checked by the preview reader listener; it is cleared and set again within one
     * callback.
     */
    var isImageAvailable = true

    var startTime = System.currentTimeMillis()           // session start timestamp

    lateinit var sharedPreferences: SharedPreferences
    lateinit var parentDir: DocumentFile                   // output directory

    lateinit var ColourCorrectionGain: RggbChannelVector    // color correction gain (RGGB)
    lateinit var ColourSpaceTransform: ColorSpaceTransform  // color space transform matrix
    var purchases: List<ProductDetails>? =
        null

    /**
     * Sent as LENS_FOCUS_DISTANCE when manual focus is supported. Camera2 reads that value in
     * diopters, where 0 means infinity.
     */
    var focusDistance = 0f
    lateinit var batteryReceiver: BatteryReceiver       // receiver for battery status changes
    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener // callback for billing purchase updates
    var delayTime = 0

    // State variables
    private var isACNPR = false
    private var isBusy = false

    /** Initializes camera settings */
    fun initializeCamera(cameraId: String) = lifecycleScope.launch(Dispatchers.Main) {
        // initializeCamera runs on the main dispatcher, so each await resumes on the main thread.
        // It opens the camera, reads its capabilities, applies the resolution fallback and control
        // visibility, creates the readers, builds the session only while the viewfinder surface
        // exists, and wires the capture button and the focus-peaking frame listener.
        camera = openCameraAwait(cameraManager, cameraId, executor)

        // Largest output size for the pixel format
        val largestSize = cameraCharacteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            .getOutputSizes(pixelFormat)
            .maxByOrNull { it.height * it.width }!!

        readCameraCapabilities(cameraManager, cameraId)

        // Fall back to 720p when neither 4K nor 1080p is supported
        if (!currentCameraCapabilities.support4K && !currentCameraCapabilities.support1080p) {
            // This changes defaultSize before imageReader is created below, so on such cameras the
            // reader is 1280x720.
            updateResolutionLabel(Size(1280, 720))
            getBinding().resolutionText?.text = "720P"
        }

        //feature compatibility
        hideFeaturesNotSupported()
        // Same exposure-button rule as hideFeaturesNotSupported, applied here at once instead of
        // in a launched coroutine.
        if (currentCameraCapabilities.supportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 ||
            currentCameraCapabilities.supportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
        ) {
            if (currentCameraCapabilities.aeRange == Range(0, 0)) {
                getBinding().exposureButton?.visibility = View.GONE
            } else {
                getBinding().exposureButton?.visibility = View.VISIBLE
            }
        } else {
            getBinding().exposureButton?.visibility = View.GONE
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
            // Every session includes the viewfinder and the JPEG reader. The preview reader,
            // PRIVATE frames with GPU-sampled usage so each Image carries a HardwareBuffer, is
            // added only under the focus-peaking condition that applyCaptureSettings repeats.
            val targets = if (focusPeakEnabled && imageProcessor != null) {
                listOf(
                    OutputConfiguration(getBinding().viewFinder.holder.surface),
                    OutputConfiguration(imageReader.surface),
                    OutputConfiguration(previewImageReader.surface)
                )
            } else {
                listOf(
                    OutputConfiguration(getBinding().viewFinder.holder.surface),
                    OutputConfiguration(imageReader.surface)
                )
            }
            // Create a capture session using the predefined targets
            captureSession = createCaptureSession(camera, targets, executor)
            // The first repeating request follows at once, so the viewfinder starts receiving
            // frames.
            applyCaptureSettings()
        }

        // During a run a click stops it; otherwise a click starts one. The Ref is created per
        // click, and the timer task keeps the Ref of the click that started it, using it to allow
        // only one capture in flight.
        getBinding().captureButton.setOnClickListener {
            // true while a capture started by the timer is running
            val resultReceived = Ref.BooleanRef()
            // Stopping: cancel the timer, restore the normal UI, reset elapsed time and progress
            // if nothing was captured, then post finishTimelapse.
            if (isAutoMode) {
                timer.cancel()
                runPauseAction()
                if (capturedCount == 0) {
                    updateElapsedSeconds(0)
                    runResetAction()
                }
                if (resultReceived.element) {
                    while (resultReceived.element) {
                    }
                    runStopAction()
                } else {
                    runStopAction()
                }
            } else {
                // Starting: zero the counters, switch to the recording UI, then run the task every
                // 1000 ms after a first delay of 1000 ms.
                runCaptureAction()
                timer = Timer()
                // schedule a timer task that will be executed every second
                timer.scheduleAtFixedRate(object : TimerTask() {
                    // Runs once per second. When intervalSeconds is 5, a capture is attempted at
                    // elapsedSeconds 5, 10, 15 and so on, never at 0. intervalSeconds must be
                    // positive, because a zero interval makes the modulo throw
                    // ArithmeticException inside the timer thread.
                    override fun run() {
                        updateElapsedSeconds(elapsedSeconds + 1)

                        // if elapsed seconds is a multiple of the capture interval, take a capture attempt
                        if (elapsedSeconds != 0 && elapsedSeconds % intervalSeconds == 0) {
                            // take capture only if no other capture is pending
                            if (!resultReceived.element) {
                                // The flag is set before launching, so the next tick cannot start
                                // a second capture. The Ref is passed to resultReceived.
                                resultReceived.element = true
                                // launch a background coroutine to handle the frame result
                                lifecycleScope.launch(Dispatchers.IO) {
                                    resultReceived(this@CameraFragment, resultReceived)
                                }
                            }
                        }
                        // Moves the progress bar to the new elapsed second.
                        runResetAction()

                        // The run ends on the tick where elapsedSeconds reaches
                        // captureDurationSeconds, provided no capture is in flight at that moment.
                        if (elapsedSeconds == captureDurationSeconds && !resultReceived.element) {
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
            // Runs on previewHandler. acquireLatestImage skips older queued frames, the buffer
            // goes to a new processing thread, and the image is closed at once to free one of the
            // reader's two slots.
            previewImageReader.setOnImageAvailableListener({ reader ->
                // Ensure we have permission to process a new frame before acquiring it
                if (isImageAvailable) {
                    // Acquire the most recent image from the reader
                    val image = reader.acquireLatestImage()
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
            }, previewHandler)
        }
    }
    /** Starts a timelapse: counters back to zero and the recording controls shown */
    private fun runCaptureAction() {
        // progressBar.max equals the duration, so progress counts seconds; in a 30 s run, 15
        // elapsed seconds fill half the bar.
        updateCapturedCount(0)
        updateElapsedSeconds(0)
        getBinding().progressBar.max = captureDurationSeconds
        setUIRecording()
    }

    /** Shows the elapsed part of the duration on the progress bar */
    private fun runResetAction() {
        // Called on every tick and when a run stops without any captures.
        getBinding().progressBar.progress = elapsedSeconds
    }

    /**
     * Restores the normal UI. It can be called from the timer thread because setUINormal posts its
     * view work.
     */
    fun runPauseAction() = setUINormal()

    /**
     * Planned frame count by integer division: 30 / 3 = 10 and 31 / 3 = 10. An interval of 0
     * throws ArithmeticException.
     */
    fun getMaxFrames() = captureDurationSeconds / intervalSeconds

    /**
     * Posts finishTimelapse to the main thread, because the timer task calls this from its own
     * thread and finishTimelapse shows a dialog.
     */
    fun runStopAction() {
        Handler(Looper.getMainLooper()).post { finishTimelapse() }
    }

    private fun onRelativeOrientationChanged(value: Int) {
        Log.d(TAG, "Relative orientation: $value")
    }

    private var currentValue: Float = 0f
    lateinit var colorGains: RggbChannelVector
    private var selectedWidth: Int = 0
    private var selectedHeight: Int = 0
    lateinit var cameraSettings: CameraSettings
    private var isCapturing: Boolean = false
    private var frameCount: Int = 0

    // Shows the battery percentage and a matching battery icon.
    class BatteryReceiver(private val binding: FragmentCameraBinding) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val level: Int = intent.getIntExtra("level", 0)
            val scale: Int = intent.getIntExtra("scale", 0)
            val health: Int = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN)
            // level / scale gives the charge fraction, so level 45 of scale 100 is 45%. The icon
            // changes at 10, 30, 50 and 80 percent, each lower bound inclusive. The receiver keeps
            // the binding it was built with.
            val batteryPct: Float = level / scale.toFloat() * 100
            binding.batteryText?.text = "${batteryPct.roundToInt()}%"

            if (batteryPct < 10) {
                // low battery
                binding.batteryIcon?.setImageResource(R.drawable.batt_low)
            } else if (batteryPct >= 10 && batteryPct < 30) {
                binding.batteryIcon?.setImageResource(R.drawable.batt_25)
                // 25
            } else if (batteryPct >= 30 && batteryPct < 50) {
                binding.batteryIcon?.setImageResource(R.drawable.batt_50)
                // 50
            } else if (batteryPct >= 50 && batteryPct < 80) {
                binding.batteryIcon?.setImageResource(R.drawable.batt_75)
                // 75
            } else if (batteryPct >= 80) {
                binding.batteryIcon?.setImageResource(R.drawable.batt_100)
                // 100
            }

        }
    }

    /**
     * Holds the shutter-speed and exposure helpers, which take the fragment as a parameter, and
     * the nested result and capabilities types.
     */
    companion object CameraData {
        val TAG = CameraFragment::class.java.simpleName
        /**
         * Used both as the JPEG ImageReader's maxImages and as the capacity of the queue in
         * captureFrame.
         */
        private const val IMAGE_BUFFER_SIZE = 3

        /**
         * Runs when the companion is first initialized. System.loadLibrary throws
         * UnsatisfiedLinkError if rs_migration_jni cannot be found.
         */
        init {
            System.loadLibrary("rs_migration_jni")
        }


        /**
         * Turns "1/x" into nanoseconds: "1/125" gives 1e9 / 125 = 8000000, and "1/13" gives
         * 76923076.9, which rounds to 76923077. That is the same value the shutter picker tests
         * against the sensor range.
         */
        private fun parseShutterSpeed(speed: String): Long {
            val denominator = speed.substringAfter("/").toDouble()
            return ((1.0 / denominator) * 1_000_000_000).roundToLong()
        }

        /**
         * Shutter dialog with the same window setup as the ISO picker; yOffset is 300 - 10 = 290
         * dp.
         */
        private fun showShutterSpeedPicker(fragment: CameraFragment, view: View) {
            val builder = AlertDialog.Builder(fragment.requireActivity())
            builder.setView(R.layout.ss_layout)
            val dialog = builder.create()
            val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
            params.copyFrom(dialog.window?.attributes)
            val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                200F,
                fragment.resources.displayMetrics
            )
            val height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                100F,
                fragment.resources.displayMetrics
            )
            val yOffset = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                300F - 10F,
                fragment.resources.displayMetrics
            )
            params.width = width.roundToInt()
            params.height = height.roundToInt()
            dialog.show()
            dialog.window?.setAttributes(params)
            dialog.window?.attributes?.apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                this.width = width.roundToInt()
                y = (Resources.getSystem().displayMetrics.heightPixels - yOffset).roundToInt()
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            lp.gravity = Gravity.CENTER
            dialog.window?.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val picker = dialog.findViewById<NumberPicker>(R.id.ssPicker)!!
            picker.layoutParams = lp
            picker.typeface = fragment.resources.getFont(R.font.nunito_medium)

            val valueList = ArrayList<String>()
            valueList.add("AUTO")
            // Each speed is offered only if the sensor's exposure range includes its exact
            // nanosecond value, the one parseShutterSpeed returns for that label.
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(76923077L) == true) {
                valueList.add("1/13")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(50000000L) == true) {
                valueList.add("1/20")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(40000000L) == true) {
                valueList.add("1/25")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(20000000L) == true) {
                valueList.add("1/50")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(12500000L) == true) {
                valueList.add("1/80")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(8000000L) == true) {
                valueList.add("1/125")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(6250000L) == true) {
                valueList.add("1/160")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(4000000L) == true) {
                valueList.add("1/250")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(2500000L) == true) {
                valueList.add("1/400")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(1250000L) == true) {
                valueList.add("1/800")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(800000L) == true) {
                valueList.add("1/1250")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(500000L) == true) {
                valueList.add("1/2000")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(312500L) == true) {
                valueList.add("1/3200")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(200000L) == true) {
                valueList.add("1/5000")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(156250L) == true) {
                valueList.add("1/6400")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(125000L) == true) {
                valueList.add("1/8000")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(100000L) == true) {
                valueList.add("1/10000")
            }
            if (fragment.currentCameraCapabilities.sensorExposureTimeRange?.contains(83333L) == true) {
                valueList.add("1/12000")
            }
            picker.maxValue = valueList.size
            picker.minValue = 1
            picker.displayedValues = valueList.toTypedArray()
            // Preselects only when formatShutterSpeed of the current time equals a listed label.
            // For example, 8000000 ns is 0.008 s, which formats as "1/125".
            if (fragment.elapsedTime > 0) {
                val ss = fragment.formatShutterSpeed(fragment.elapsedTime / 1_000_000_000.toDouble())
                if (valueList.contains(ss)) {
                    picker.value = valueList.indexOf(ss) + 1
                }
            }
            val onValChgCounter = Ref.IntRef()
            val localCounter = Ref.IntRef()
            // Same 250 ms debounce as the ISO picker, with Ref.IntRef counters shared by every
            // delayed applyShutterSpeed call.
            picker.setOnValueChangedListener { picker, oldVal, newVal ->
                if (newVal == picker.value && newVal != oldVal) {
                    onValChgCounter.element++
                }
                // Apply the value only once the picker has stopped moving for 250 ms
                Handler(Looper.getMainLooper()).postDelayed({
                    applyShutterSpeed(
                        localCounter,
                        newVal,
                        picker,
                        onValChgCounter,
                        fragment
                    )
                }, 250)
            }
        }

        /**
         * Applies the choice only for the last delayed task of a burst. It zeroes exposure
         * compensation; then AUTO clears ISO and exposure time, while a speed sets only
         * elapsedTime and keeps any manual ISO.
         */
        private fun applyShutterSpeed(
            localCounter: Ref.IntRef,
            newVal: Int,
            picker: NumberPicker,
            onValChgCounter: Ref.IntRef,
            fragment: CameraFragment,
        ) {
            localCounter.element++
            if (newVal == picker.value && localCounter.element == onValChgCounter.element) {

                fragment.setExposureCompensation(
                    0
                )

                if (picker.displayedValues[newVal - 1].toString() == "AUTO") {
                    fragment.iso = -1
                    fragment.elapsedTime = -1L
                } else {
                    val ss = picker.displayedValues[newVal - 1]
                    fragment.elapsedTime = parseShutterSpeed(ss)
                }
                Log.d("new SS", "${fragment.elapsedTime}")
                // This runs on the main thread, as the picker does; the label update follows it
                // there.
                Handler(Looper.getMainLooper()).post {
                    updateIsoShutterLabels(fragment)
                }
                localCounter.element = 0
                onValChgCounter.element = 0
            }
        }

        /**
         * Unchecks the lock, writes the labels and rebuilds the request. A manual shutter with ISO
         * still at -1 shows "ISO: 100", the value applyCaptureSettings then sends.
         */
        private fun updateIsoShutterLabels(fragment: CameraFragment) {
            synchronized(Any()) {
                fragment.getBinding().lockCheckBox?.isChecked = false
                if (fragment.elapsedTime == -1L) {
                    fragment.getBinding().isoText?.text = "ISO: AUTO"
                    fragment.getBinding().shutterSpeedText?.text = "SS: AUTO"
                } else {
                    fragment.getBinding().shutterSpeedText?.text =
                        "SS: ${
                            fragment.formatShutterSpeed(
                                fragment.elapsedTime / 1_000_000_000.toDouble()
                            )
                        }"
                    if (fragment.iso < 0) {
                        fragment.getBinding().isoText?.text = "ISO: 100"
                    } else {
                        fragment.getBinding().isoText?.text =
                            "ISO: ${
                                fragment.iso
                            }"
                    }
                }
                fragment.applyCaptureSettings()
            }
        }

        /**
         * Shows compensation in EV as steps times aeStep, with one decimal in the default locale.
         * 3 steps of 1/3 show "+1.0" and -2 steps of 1/6 show "-0.3"; positive values get an
         * explicit plus sign.
         */
        private fun updateExposureText(fragment: CameraFragment) {
            synchronized(Any()) {
                if (fragment.exposureCompensation > 0) {
                    fragment.getBinding().exposureButton!!.text = "EV\n+" + String.format("%.1f",
                            (fragment.exposureCompensation * ((fragment.currentCameraCapabilities.aeStep!!.numerator
                                .toDouble()
                            / fragment.currentCameraCapabilities.aeStep!!.denominator
                                .toDouble()))
                    ))
                } else if (fragment.exposureCompensation < 0) {
                    fragment.getBinding().exposureButton!!.text = "EV\n" + String.format("%.1f",
                        (fragment.exposureCompensation * ((fragment.currentCameraCapabilities.aeStep!!.numerator
                            .toDouble()
                                / fragment.currentCameraCapabilities.aeStep!!.denominator
                            .toDouble()))
                    ))
                } else {
                    fragment.getBinding().exposureButton!!.text = "EV\n±0"
                }
            }
        }


        /**
         * The slider runs from 0 to upper - lower steps, and slider value v maps to compensation v
         * - upper. With a range of -12..12, the slider spans 0..24 and starts at 12, which is
         * compensation 0; a stored compensation of 3 starts it at 15.
         */
        private fun showExposureDialog(cameraFragment: CameraFragment, v: View) {
            val builder = AlertDialog.Builder(cameraFragment.requireContext())
            builder.setView(R.layout.ev_layout)

            val dialog = builder.create()

            val lp = WindowManager.LayoutParams()
            val window = dialog.window
            lp.copyFrom(window?.attributes)
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                  200f,
                                                  cameraFragment.resources.displayMetrics)
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                  100f,
                                                   cameraFragment.resources.displayMetrics)
            var marginBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                  290f,
                                                  cameraFragment.resources.displayMetrics)
            lp.width = width.roundToInt()
            lp.height = height.roundToInt()

            dialog.show()
            window?.attributes = lp

            val params = window?.attributes
            params?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL

            marginBottom = Resources.getSystem().displayMetrics.heightPixels - marginBottom

            params?.y = marginBottom.roundToInt()

            val layout = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            layout.gravity = Gravity.CENTER

            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            val seekBar = dialog.findViewById<Slider>(R.id.ev_seekbar)!!

            // Number of exposure steps between the lower and upper bound
            val evRange = cameraFragment.currentCameraCapabilities.aeRange!!.upper - cameraFragment.currentCameraCapabilities.aeRange!!.lower
            seekBar.valueTo = evRange.toFloat()
            seekBar.value = (evRange / 2).toFloat()

            if (cameraFragment.exposureCompensation != 0){
                seekBar.value = (cameraFragment.exposureCompensation + cameraFragment.currentCameraCapabilities.aeRange!!.upper).toFloat()
            }

            // set listener to see on change
            seekBar.addOnChangeListener { rangeSlider, value, fromUser ->
                onExposureSliderChanged(cameraFragment, rangeSlider, value, fromUser)
            }
        }

        /**
         * Converts the slider value back to steps (15 - 12 = 3 in the example above) and clears
         * manual ISO and shutter, so AE applies the compensation, then rebuilds the request.
         */
        private fun onExposureSliderChanged(
            cameraFragment: CameraFragment,
            rangeSlider: Slider,
            value: Float,
            fromUser: Boolean
        ) {
            cameraFragment.setExposureCompensation((value - cameraFragment.currentCameraCapabilities.aeRange!!.upper).toInt())
            cameraFragment.iso = -1
            cameraFragment.elapsedTime = -1
            cameraFragment.applyCaptureSettings()
        }


        /**
         * Pairs a still Image with its capture metadata. close() releases the image back to its
         * ImageReader, so callers can wrap it in use { }.
         */
        class CombinedCaptureResult(
            val image: Image,
            private val metadata: CaptureResult,
            private val orientation: Int,
            val format: Int
        ) : Closeable {

            override fun close() = image.close()

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is CombinedCaptureResult) return false

                if (image != other.image) return false
                if (metadata != other.metadata) return false
                if (orientation != other.orientation) return false
                if (format != other.format) return false

                return true
            }

            override fun hashCode(): Int {
                var result = image.hashCode()
                result = 31 * result + metadata.hashCode()
                result = 31 * result + orientation.hashCode()
                result = 31 * result + format.hashCode()
                return result
            }

            override fun toString(): String {
                return "CombinedCaptureResult(image=$image, metadata=$metadata, orientation=$orientation, format=$format)"
            }


        }

        /**
         * Unchanging snapshot of one camera's characteristics, built by readCameraCapabilities.
         * The nullable ranges and step are null when the characteristics do not contain those
         * keys.
         */
        class CameraCapabilities(
            private val capabilities: IntArray,
            val supportedHardwareLevel: Int?,
            val manualSensor: Boolean,
            private val minFocusDistance: Float,
            val manualFocusAdjustSupported: Boolean,
            private val maxImageSize: Size,
            val support4K: Boolean,
            val support1080p: Boolean,
            val support720p: Boolean,
            private val imageSizes: Array<Size>,
            val availableAFModes: IntArray,
            private val availableModes: IntArray,
            private val availableAWBModes: IntArray,
            val sensitivityRange: Range<Int>?,
            val sensorExposureTimeRange: Range<Long>?,
            val aeRange: Range<Int>?,
            val aeStep: Rational?
        ) {
            // Arrays are compared by reference here, while hashCode and toString use their contents.
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is CameraCapabilities) return false

                if (capabilities != other.capabilities) return false
                if (supportedHardwareLevel != other.supportedHardwareLevel) return false
                if (manualSensor != other.manualSensor) return false
                if (minFocusDistance != other.minFocusDistance) return false
                if (manualFocusAdjustSupported != other.manualFocusAdjustSupported) return false
                if (maxImageSize != other.maxImageSize) return false
                if (support4K != other.support4K) return false
                if (support1080p != other.support1080p) return false
                if (support720p != other.support720p) return false
                if (imageSizes != other.imageSizes) return false
                if (availableAFModes != other.availableAFModes) return false
                if (availableModes != other.availableModes) return false
                if (availableAWBModes != other.availableAWBModes) return false
                if (sensitivityRange != other.sensitivityRange) return false
                if (sensorExposureTimeRange != other.sensorExposureTimeRange) return false
                if (aeRange != other.aeRange) return false
                if (aeStep != other.aeStep) return false

                return true
            }

            /**
             * Null ranges and steps hash as 0, and arrays hash by content.
             */
            override fun hashCode(): Int {
                var result = capabilities.contentHashCode()
                result = 31 * result + (supportedHardwareLevel ?: 0)
                result = 31 * result + (if (manualSensor) 1 else 0)
                result = 31 * result + minFocusDistance.hashCode()
                result = 31 * result + (if (manualFocusAdjustSupported) 1 else 0)
                result = 31 * result + maxImageSize.hashCode()
                result = 31 * result + (if (support4K) 1 else 0)
                result = 31 * result + (if (support1080p) 1 else 0)
                result = 31 * result + (if (support720p) 1 else 0)
                result = 31 * result + imageSizes.contentHashCode()
                result = 31 * result + availableAFModes.contentHashCode()
                result = 31 * result + availableModes.contentHashCode()
                result = 31 * result + availableAWBModes.contentHashCode()
                result = 31 * result + (sensitivityRange?.hashCode() ?: 0)
                result = 31 * result + (sensorExposureTimeRange?.hashCode() ?: 0)
                result = 31 * result + (aeRange ?.hashCode() ?: 0)
                result = 31 * result + (aeStep ?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String {
                return "CameraCapabilities(" +
                        "capabilities=${capabilities.contentToString()}, " +
                        "supportedHardwareLevel=$supportedHardwareLevel, " +
                        "isManualSensor=$manualSensor, " +
                        "minFocusDistance=$minFocusDistance, " +
                        "isManualFocusAdjustSupported=$manualFocusAdjustSupported, " +
                        "maxImageSize=$maxImageSize, " +
                        "support4K=$support4K, " +
                        "support1080p=$support1080p, " +
                        "support720p=$support720p, " +
                        "imageSizes=${imageSizes.contentToString()}, " +
                        "availableAFModes=${availableAFModes.contentToString()}, " +
                        "availableModes=${availableModes.contentToString()}, " +
                        "availableAWBModes=${availableAWBModes.contentToString()}, " +
                        "sensitivityRange=$sensitivityRange, " +
                        "exposureTimeRange=$sensorExposureTimeRange, " +
                        "aeRange=$aeRange, " +
                        "aeStep=$aeStep" +
                        ")"
            }
        }


    }
}
