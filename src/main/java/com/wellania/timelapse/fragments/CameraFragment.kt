package com.wellania.timelapse.fragments

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.media.ImageReader
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.shawnlin.numberpicker.NumberPicker
import com.wellania.timelapse.R
import com.wellania.timelapse.processor.VulkanImageProcessor
import databinding.FragmentCameraBinding
import listeners.BatteryListener
import listeners.CameraActionListener
import listeners.CameraStateListener
import listeners.CaptureListener
import listeners.PreviewListener
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.roundToInt
import p0.b0_2
import u2.e_2

class CameraFragment : Fragment(), CaptureListener, CameraStateListener, PreviewListener, CameraActionListener,
    BatteryListener {

    companion object {
        private val TAG = CameraFragment::class.java.simpleName

        init {
            // The native library is loaded once, when the companion object is first initialised.
            System.loadLibrary("rs_migration_jni")
        }
    }

    private var binding: FragmentCameraBinding? = null
    var cameraId: String = "0"
    private val navController by lazy { b0_2.b(requireActivity(), R.id.fragment_container) }
    private val cameraManager: CameraManager by lazy {
        requireContext().applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    private val cameraCharacteristics: CameraCharacteristics by lazy {
        cameraManager.getCameraCharacteristics(cameraId)
    }

    private val pixelFormat = ImageFormat.JPEG

    private var defaultSize = Size(1920, 1080)

    private lateinit var sensorSize: Size

    private var backgroundThread = HandlerThread("CameraThread").apply { start() }
    private var cameraHandler2 = Handler(backgroundThread.looper)
    private var imageReader: ImageReader? = null
    private var previewImageReader: ImageReader? = null
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var capturePending = false
    private var deviceOrientation = 270
    private var imageAvailable = true
    private val lock = Any()
    private var elapsedTime = -1L
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var pendingCapture: e_2? = null
    private var focusController: u2.b_2? = null
    private var focusPeakEnabled = false
    private var gridLinesEnabled = false
    private var isPaused = false
    private var captureDurationSeconds = 30
    private var burstCount = 3
    private var recording = false
    private var timer = Timer()
    private var processingThread: Thread? = null
    private var imageProcessor: VulkanImageProcessor? = null
    private var iso = -1
    /**
     * The lazy delegate creates one Runnable and reuses that same instance on every access.
     */
    private val cameraIdLazy by lazy { Runnable { flashOn() } }
    private var cameraHandlerThread = HandlerThread("imageReaderThread").apply { start() }
    private var backgroundHandler = Handler(cameraHandlerThread.looper)
    private var previewHandlerThread = HandlerThread("previewimageReaderThread").apply { start() }
    private var cameraHandler = Handler(previewHandlerThread.looper)
    private var bufferIndex = 0
    private var isAutoMode = false
    private lateinit var currentCameraCapabilities: CameraCapabilities
    private var billingClient: com.android.billingclient.api.a_2? = null
    private var elapsedSeconds = 0
    private var capturedCount = 0
    lateinit var preferences: SharedPreferences
    lateinit var currentFolder: e0.a_2
    private var focusDistance = 0f
    private var productDetails: MutableList<com.android.billingclient.api.e_2>? = null
    lateinit var settings: q1.i_2

    lateinit var colorCorrectionGains: RggbChannelVector
    lateinit var colorTransform: ColorSpaceTransform
    private var colorCorrectionMode = 0
    private var exposureMode = 0
    private var exposureCompensation = 0
    private var outputUri: Uri? = null
    lateinit var receiver: BatteryReceiver


    private fun showIsoPicker(view: View) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(R.layout.iso_layout)
        val alertDialog = builder.create()

        val wmlp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        wmlp.copyFrom(alertDialog.window?.attributes)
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

        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        // With TOP gravity, this y offset places the dialog's top edge 290 dp above the bottom of
        // the screen.
        val additionalY = screenHeight - startHeightDp
        windowParams?.y = additionalY.roundToInt()

        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParams.gravity = Gravity.CENTER

        // The background is made transparent and the dim is removed, so the preview stays visible
        // behind the picker.
        alertDialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        alertDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        val picker = alertDialog.findViewById<NumberPicker>(R.id.isoPicker)
        picker!!.layoutParams = layoutParams
        picker.typeface = resources.getFont(R.font.nunito_medium)
        // Index 0 holds -1 for AUTO. It is followed by the lower bound, every multiple of 100
        // strictly between the bounds, and then the upper bound. A range of 50..3200 gives AUTO,
        // 50, 100, ..., 3100, 3200.
        val array = ArrayList<Int>()
        array.add(-1)
        array.add(currentCameraCapabilities.getSensitivityRange()?.lower!!)
        for (i in currentCameraCapabilities.getSensitivityRange()?.lower!! + 1..<currentCameraCapabilities.getSensitivityRange()?.upper!!) {
            if (i % 100 == 0)
                array.add(i)
        }
        array.add(currentCameraCapabilities.getSensitivityRange()?.upper!!)
        val adjustedList = array.map { it.toString() }.toTypedArray()
        adjustedList[0] = "AUTO"

        // Picker values run from 1 to size, so picker value v maps to array index v - 1.
        picker.maxValue = adjustedList.size
        picker.minValue = 1
        picker.displayedValues = adjustedList

        // A stored ISO is preselected only if it is one of the listed steps.
        if (iso > 0 && array.contains(iso))
            picker.value = array.indexOf(iso) + 1

        // The new value is only applied once the picker has stopped changing for 250 ms.
        var onValChgCounter = 0
        var localCounter = 0
        picker.setOnValueChangedListener { picker, oldVal, newVal ->
            if (newVal == (picker.value) && newVal != oldVal) {
                // Only a real change to the current value counts.
                onValChgCounter++
            }
            // Every change schedules its own delayed task, and each task bumps localCounter when
            // it runs. The counters match only in the task scheduled for the latest change, so
            // earlier tasks do nothing.
            Executors.newSingleThreadScheduledExecutor().schedule({
                localCounter++
                Log.d("localC", localCounter.toString())
                Log.d("onvalC", onValChgCounter.toString())
                if (newVal == (picker.value) && localCounter == onValChgCounter) {
                    if (picker.displayedValues[newVal - 1].toString() == "AUTO") {
                        iso = -1
                        // Returning to AUTO also drops the manual exposure time, so a later manual
                        // ISO starts from the default shutter label.
                        elapsedTime = -1
                    } else {
                        iso = picker.displayedValues[newVal - 1].toInt()
                    }
                    Log.d("new ISO", iso.toString())

                    // This runs on the scheduler thread, so the label update is posted to the main
                    // thread.
                    Handler(Looper.getMainLooper()).post {
                        updateExposureLabels()
                    }
                    // Both counters are reset so the next round of changes starts counting from
                    // zero.
                    onValChgCounter = 0
                    localCounter = 0
                }
            }, 250, TimeUnit.MILLISECONDS)
        }
    }

    private fun updateExposureLabels() {
        synchronized(Any()) {
            getBinding().checkBox?.isChecked = false
            applyDisplayRotation(0)

            if (iso == -1) {
                getBinding().isoText?.text = "ISO: AUTO"
                getBinding().shutterSpeedText?.text = "SS: AUTO"
            } else {
                getBinding().isoText?.text = "ISO: $iso"
                // A manual ISO with no exposure time yet shows 1/20 as its label.
                if (elapsedTime < 0) {
                    getBinding().shutterSpeedText?.text = "SS: 1/20"
                } else getBinding().shutterSpeedText?.text =
                    "SS: " + formatShutterSpeed(elapsedTime / 1E9)
            }

            applyCaptureSettings()
        }
    }


    private fun applyBottomInsets(view: View, insets: WindowInsets): WindowInsets {
        // The view is shifted left and up by the system bar insets on the right and bottom.
        view.translationX = -insets.getInsets(WindowInsets.Type.systemBars()).right.toFloat()
        view.translationY = -insets.getInsets(WindowInsets.Type.systemBars()).bottom.toFloat()
        // The insets are returned as consumed, so they are not dispatched further down the
        // hierarchy.
        return WindowInsets.CONSUMED
    }

    private fun flashOn() {
        // A white overlay at alpha 150 is shown, and it is cleared 50 ms later.
        getBinding().flashOverlay.background = ColorDrawable(Color.argb(150, 255, 255, 255))
        getBinding().flashOverlay.postDelayed({ flashOff() }, 50)
    }

    private fun flashOff() {
        getBinding().flashOverlay.background = null
    }

    // Approximates the exposure time in seconds by a continued fraction and shows it as "1/x"
    // for short exposures, otherwise as seconds with one decimal.
    private fun formatShutterSpeed(speed: Double): String {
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
        do {
            val m = Math.floor(x)
            n = a * m + b
            d = c * m + dX
            // Each pass takes the next continued-fraction convergent n/d of speed. The loop stops
            // once it is within 1e-8 of speed, relative to speed.
            x = 1 / (x - m)
            b = a
            dX = c
            a = n
            c = d
        } while (Math.abs(speed - n / d) > speed * 1e-8)
        // For example, 0.05 s gives 1/20 after two passes and shows "1/20", while 1.5 s shows
        // "1.5". The "1/x" form is used only below 0.4 s.
        return when {
            n / d < 0.4 -> "1/" + (d / n).roundToInt()
            else -> {
                // A scale of 10 rounds the value to one decimal place.
                val scale = 10.0.pow(1.toDouble()).toInt()
                (Math.round(n / d * scale) / scale.toDouble()).toString()
            }
        }
    }
}
