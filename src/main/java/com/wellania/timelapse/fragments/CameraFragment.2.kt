package com.wellania.timelapse.fragments

import android.content.res.Resources
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.shawnlin.numberpicker.NumberPicker
import com.wellania.timelapse.R
import i6.BatteryListener
import i6.CameraActionListener
import i6.CameraStateListener
import i6.CaptureListener
import i6.PreviewListener
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.math.roundToLong

@Suppress("SameParameterValue", "UNCHECKED_CAST")
class CameraFragment: Fragment(), CaptureListener, CameraStateListener,
    PreviewListener, CameraActionListener, BatteryListener {
    private var outputUri: Uri? = null
    private var exposureCompensation: Int = 0
    private var exposureMode: Int = 0
    private var colorCorrectionMode = 0
    private lateinit var currentCameraCapabilities: CameraData.CameraCapabilities
    private var focusDistance: Float = 0f
    private val pixelFormat = ImageFormat.JPEG
    private var recording: Boolean = false
    private var billingItems: List<com.android.billingclient.api.e_2>? = null
    /**
     * Long.MAX_VALUE until a speed is chosen; -1 means AUTO.
     */
    private var elapsedTime: Long = Long.MAX_VALUE
    /**
     * -1 means AUTO ISO.
     */
    private var iso: Int = -1


    /**
     * Suspends until SessionStateCallback resumes the continuation with the configured session or
     * an error. Session callbacks run on the given executor.
     */
    private suspend fun createCaptureSession(
        cameraDevice: CameraDevice,
        targets: List<OutputConfiguration>,
        handler: Executor
    ): CameraCaptureSession = suspendCoroutine {
        cameraDevice.createCaptureSession(
            SessionConfiguration(
                0,
                targets,
                handler,
                SessionStateCallback(it, cameraDevice)
            )
        )
    }

    private fun readCameraCapabilities(
        cameraManager: CameraManager,
        cameraId: String,
    ) {
        Log.d(TAG, "getCamera Capabilities")
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        var minfocus = 0f
        val availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        val hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        // A missing capability list counts as no manual sensor.
        val manualMode = availableCapabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true
        if (manualMode) {
            // The minimum focus distance is read only for manual-sensor cameras. Otherwise it
            // stays 0 and manual focus is disabled.
            minfocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)!!
        }
        // A minimum focus distance of 0 means a fixed-focus lens, so the focus slider is hidden.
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
        // Throws if the camera offers no JPEG output size.
        val largestJPEGSize = sizes.maxByOrNull { it.height * it.width }!!
        val allSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(pixelFormat)
        // Size equality compares width and height, so each flag is true only for that exact
        // resolution.
        val UHD_SIZE = allSizes.contains(Size(3840, 2160))
        val FHD_SIZE = allSizes.contains(Size(1920, 1080))
        val HD_SIZE = allSizes.contains(Size(1280, 720))

        currentCameraCapabilities = CameraData.CameraCapabilities(
            availableCapabilities = availableCapabilities!!,
            hardwareLevel = hardwareLevel,
            manualMode = manualMode,
            minFocusDistance = minfocus,
            manualFocus = manualFocus,
            largestJPEGSize = largestJPEGSize,
            uhdSupport = UHD_SIZE,
            fhdSupport = FHD_SIZE,
            hdSupport = HD_SIZE,
            allSizes = allSizes,
            availableAfModes = availableAfModes,
            availableControlModes = availableControlModes,
            availableAwbModes = availableAwbModes,
            sensorSensitivityRange = sensorSensitivityRange,
            sensorExposureTimeRange = sensorExposureTimeRange,
            aeRange = aeRange,
            aeStep = aeStep
        )
        if (manualFocus) {
            binding.focusSeekBar.visibility = View.VISIBLE
            binding.focusMinLabel.visibility = View.VISIBLE
            binding.focusMaxLabel.visibility = View.VISIBLE
            Log.d(TAG,"minfocus=$minfocus")
            binding.focusSeekBar.setOnSeekBarChangeListener(FocusSeekBarListener(minfocus, this))
        } else {
            // INVISIBLE rather than GONE keeps the slider's layout space.
            binding.focusSeekBar.visibility = View.INVISIBLE
            binding.focusMinLabel.visibility = View.INVISIBLE
            binding.focusMaxLabel.visibility = View.INVISIBLE
        }
        binding.autoExposureCheckBox?.setOnClickListener {
            onAutoExposureToggled(this, it)
        }
    }


    companion object {
        private val TAG = CameraFragment::class.java.simpleName

        /**
         * Only the denominator is read, so "1/125" gives 1e9 / 125 = 8,000,000 ns; any numerator
         * other than 1 is ignored. "1/13" rounds 76,923,076.9 up to 76,923,077, the value the
         * picker table tests for.
         */
        private fun parseShutterSpeed(speed: String): Long {
            val denominator = speed.substringAfter("/").toDouble()
            return ((1.0 / denominator) * 1_000_000_000).roundToLong()
        }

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
            // The window size and position are set after show().
            dialog.show()
            dialog.window?.setAttributes(params)
            dialog.window?.attributes?.apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                this.width = width.roundToInt()
                // With TOP gravity, y places the dialog's top 290 dp above the bottom of the full
                // screen. For example, on a 2400 px screen at density 3 this gives y = 2400 - 870
                // = 1530. Resources.getSystem() supplies whole-display metrics, not the
                // fragment's.
                y = (Resources.getSystem().displayMetrics.heightPixels - yOffset).roundToInt()
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            lp.gravity = Gravity.CENTER
            // The transparent background and cleared dim flag leave only the picker visible over
            // the screen behind.
            dialog.window?.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The picker is looked up only after show() has inflated ss_layout. The !! throws if
            // ss_layout has no ssPicker.
            val picker = dialog.findViewById<NumberPicker>(R.id.ssPicker)!!
            picker.layoutParams = lp
            picker.typeface = fragment.resources.getFont(R.font.nunito_medium)

            // "AUTO" is always the first entry. Each shutter label is offered only if its
            // nanosecond value (1e9 / denominator, rounded) lies inside the sensor's exposure
            // range. If that range is null, only AUTO is listed.
            val valueList = ArrayList<String>()
            valueList.add("AUTO")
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
            // The picker is 1-based, so picker value n maps to valueList[n - 1].
            picker.maxValue = valueList.size
            picker.minValue = 1
            picker.displayedValues = valueList.toTypedArray()
            // -1 (AUTO) skips preselection. A formatted speed that is not in the list leaves the
            // picker at its default.
            if (fragment.elapsedTime > 0) {
                val ss = fragment.formatShutterSpeed(fragment.elapsedTime / 1_000_000_000.toDouble())
                if (valueList.contains(ss)) {
                    picker.value = valueList.indexOf(ss) + 1
                }
            }
            val onValChgCounter = Ref.IntRef()
            val localCounter = Ref.IntRef()
            picker.setOnValueChangedListener { picker, oldVal, newVal ->
                if (newVal == picker.value && newVal != oldVal) {
                    onValChgCounter.element++
                }
                // Apply the value only once the picker has stopped moving for 250 ms
                Executors.newSingleThreadScheduledExecutor().schedule({
                    applyShutterSpeed(
                        localCounter,
                        newVal,
                        picker,
                        onValChgCounter,
                        fragment
                    )
                }, 250, TimeUnit.MILLISECONDS)
            }
        }

        /**
         * Debounce check: every scheduled task bumps localCounter, and only the task whose count
         * matches the number of counted value changes applies the value, so one quick spin applies
         * only its final position. Both counters are reset afterwards, so the next spin starts
         * counting from zero.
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

                fragment.applyDisplayRotation(
                    0
                )

                // -1 in both fields is the AUTO marker that updateIsoShutterLabels checks for.
                if (picker.displayedValues[newVal - 1].toString() == "AUTO") {
                    fragment.iso = -1
                    fragment.elapsedTime = -1L
                } else {
                    val ss = picker.displayedValues[newVal - 1]
                    fragment.elapsedTime = parseShutterSpeed(ss)
                }
                Log.d("new SS", "${fragment.elapsedTime}")
                // This runs on the scheduler thread, so view updates are posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    updateIsoShutterLabels(fragment)
                }
                localCounter.element = 0
                onValChgCounter.element = 0
            }
        }

        private fun updateIsoShutterLabels(fragment: CameraFragment) {
            synchronized(Any()) {
                fragment.binding.autoExposureCheckBox?.isChecked = false
                if (fragment.elapsedTime == -1L) {
                    fragment.binding.isoText?.text = "ISO: AUTO"
                    fragment.binding.shutterSpeedText?.text = "SS: AUTO"
                } else {
                    fragment.binding.shutterSpeedText?.text =
                        "SS: ${
                            fragment.formatShutterSpeed(
                                fragment.elapsedTime / 1_000_000_000.toDouble()
                            )
                        }"
                    // A negative ISO with a manual shutter speed is shown as 100.
                    if (fragment.iso < 0) {
                        fragment.binding.isoText?.text = "ISO: 100"
                    } else {
                        fragment.binding.isoText?.text =
                            "ISO: ${
                                fragment.iso
                            }"
                    }
                }
                fragment.applyCaptureSettings()
            }
        }

        private fun updateExposureText(fragment: CameraFragment) {
            synchronized(Any()) {
                // The value is the step count times the step size. For example, 3 steps of 1/3 EV
                // shows "+1.0". Negative values get their minus sign from the format, so only
                // positive values need an explicit "+". aeStep must be non-null here or this
                // throws.
                if (fragment.exposureCompensation > 0) {
                    fragment.binding.evButton!!.text = "EV\n+" + String.format("%.1f",
                            (fragment.exposureCompensation * ((fragment.currentCameraCapabilities.aeStep!!.numerator
                                .toDouble()
                            / fragment.currentCameraCapabilities.aeStep!!.denominator
                                .toDouble()))
                    ))
                } else if (fragment.exposureCompensation < 0) {
                    fragment.binding.evButton!!.text = "EV\n" + String.format("%.1f",
                        (fragment.exposureCompensation * ((fragment.currentCameraCapabilities.aeStep!!.numerator
                            .toDouble()
                                / fragment.currentCameraCapabilities.aeStep!!.denominator
                            .toDouble()))
                    ))
                } else {
                    fragment.binding.evButton!!.text = "EV\n±0"
                }
            }
        }
    }
}
