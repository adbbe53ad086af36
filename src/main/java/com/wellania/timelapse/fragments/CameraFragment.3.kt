package com.wellania.timelapse.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.widget.CheckBox
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.wellania.timelapse.CameraActivity
import com.wellania.timelapse.processor.VulkanImageProcessor
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import listeners.BatteryListener
import listeners.CameraActionListener
import listeners.CameraStateListener
import listeners.CaptureListener
import listeners.PreviewListener
import storage.StorageHelper

class CameraFragment : Fragment(), CaptureListener, CameraStateListener, PreviewListener, CameraActionListener, BatteryListener {

    private val TAG = CameraFragment::class.java.simpleName
    private lateinit var previewImageReader: ImageReader
    private lateinit var camera: CameraDevice
    private lateinit var session: CameraCaptureSession
    private var previewExecutor: ExecutorService? = null

    private var focusPeakEnabled = false
    private lateinit var mCurrentProcessor: VulkanImageProcessor
    private var processingThread: Thread? = null
    private var bufferIndex = 0

    private lateinit var currentCameraCapabilities: CameraCapabilities

    private val lock = Any()
    private var capturedCount = 0
    lateinit var currentParentDir: DocumentFile

    private var iso = -1
    private var elapsedTime = -1L
    private var exposureMode = 0
    private var exposureCompensation = 0
    private var focusDistance = 0f

    lateinit var colorCorrectionGains: RggbChannelVector
    var colorCorrectionMode = 0

    /**
     * Turns the openCamera callbacks into a single result for the suspended caller. onOpened
     * resumes with the device, and a disconnect or error closes the device and fails the call.
     */
    class DeviceStateCallback(cont: CancellableContinuation<CameraDevice>, cameraId: String, cameraFragment: CameraFragment) : CameraDevice.StateCallback() {
        private val cont = cont
        private val cameraId = cameraId

        override fun onOpened(device: CameraDevice) {
            cont.resume(device)
        }

        override fun onDisconnected(device: CameraDevice) {
            device.close()
            // A disconnect or error can arrive after onOpened has already resumed. Resuming a
            // finished continuation again throws, so it is only failed while still active; the
            // device is closed either way.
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

    @SuppressLint("MissingPermission")
    private suspend fun openCameraAwait(manager: CameraManager, cameraId: String, executor: Executor): CameraDevice = suspendCancellableCoroutine {
        try {
            // The coroutine waits until DeviceStateCallback resumes it. If openCamera throws
            // CameraAccessException, the dialog is shown instead, and its OK button ends the whole
            // process.
            manager.openCamera(cameraId, executor, DeviceStateCallback(it, cameraId, this))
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
     * Shifts the view left and up by the right and bottom system bar insets. For example, a 48 px
     * bottom bar gives translationY = -48. Returning CONSUMED stops the insets from reaching child
     * views.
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

    /**
     * Same offset and consumption as offsetByInsetsOne.
     */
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
     * Unchecking restores the -1 sentinels and exposureMode 0. applyCaptureSettings reads exactly
     * that combination as its full auto branch.
     */
    private fun onAutoExposureToggled(fragmentObj: CameraFragment, view: View) {
        val isAutoExposure = (view as CheckBox).isChecked
        if (!isAutoExposure) {
            // Reset default exposure values.
            fragmentObj.iso = -1
            fragmentObj.elapsedTime = -1L
            exposureMode = 0
        }

        fragmentObj.applyCaptureSettings()
    }

    /**
     * Starts frame processing with Vulkan
     */
    private fun startFrameProcessing(buffer: HardwareBuffer) {
        // Every frame starts a new thread and makes it the current processingThread, replacing the
        // previous one.
        processingThread = Thread { processFrame(buffer) }
        processingThread?.start()
    }

    /**
     * Processes one frame on the GPU and shows the result
     */
    private fun processFrame(buffer: HardwareBuffer) {
        synchronized(lock) {
            // Only the most recently started thread does any work. An older thread that gets the
            // lock after a newer frame has arrived finds processingThread changed and returns, so
            // stale frames are dropped.
            if (processingThread == Thread.currentThread()) {

                // Process with Vulkan
                mCurrentProcessor.processBuffers(
                    buffer,
                    2
                )

                // Get result
                lateinit var bitmapOut: Bitmap
                val startTime = System.nanoTime()
                bitmapOut = mCurrentProcessor.getOutputImage(0)
                // This times only getOutputImage; processBuffers is not included.
                val processingTime = (System.nanoTime() - startTime)
                // Update UI
                if (view != null) {
                    // viewLifecycleOwner throws when there is no view, so the UI update is skipped
                    // once the view is gone.
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        binding.focusPeakImage?.setImageBitmap(bitmapOut)
                        // Converts nanoseconds to milliseconds, rounded to two places. For
                        // example, 12345678 ns shows as "12.35 ms ".
                        binding.statusText?.setText(BigDecimal(processingTime / 1e6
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
    private fun saveCapturedImage(combinedResult: CombinedCaptureResult) {
        // Only JPEG and DEPTH_JPEG are written. Any other format is logged and the frame is not
        // saved.
        when (combinedResult.format) {
            // When the format is JPEG or DEPTH JPEG we can simply save the bytes as-is
            ImageFormat.JPEG, ImageFormat.DEPTH_JPEG -> {
                val buffer = combinedResult.image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining()).apply { buffer.get(this) }

                // A new parent directory is created only while capturedCount is 0. Later captures
                // reuse currentParentDir, so it must already hold a directory by the time the
                // count is nonzero.
                if(capturedCount == 0){
                    currentParentDir = StorageHelper(requireContext()).createParentDir()
                }
                val file = StorageHelper(requireContext()).createFile(currentParentDir)
                // If openFileDescriptor returns null, the use block is skipped and nothing is
                // written.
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
    private fun applyCaptureSettings() {
        // The request is rebuilt from the preview template on every call, so each setting must be
        // reapplied here. The new request replaces the previous repeating one.
        val captureRequest = camera.createCaptureRequest(
            CameraDevice.TEMPLATE_PREVIEW
        ).apply {
            // Surface source depends on whether focus peaking is enabled
            val target = if(focusPeakEnabled && this@CameraFragment::mCurrentProcessor.isInitialized) {
                previewImageReader.surface
            } else {
                binding.previewSurface.holder.surface
            }
            addTarget(target)

            // Set manual focus mode if supported and set focal distance
            if (currentCameraCapabilities.manualFocusAdjustSupported) {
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

            // While locked, the manual values are cleared to -1, so the auto branch applies once
            // the lock is released. The AE and AWB locks hold the values the camera has already
            // reached.
            if(binding.lockCheckBox?.isChecked == true){
                Log.d("SHUTTER:", elapsedTime.toString())
                Log.d("ISO:", iso.toString())
                iso = -1
                elapsedTime = -1

                set(CaptureRequest.CONTROL_AWB_LOCK, true)
                set(CaptureRequest.CONTROL_AE_LOCK, true)
                set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
            }

            // Exposure compensation only applies with AE on. The manual branch further down can
            // still turn AE off in the same request.
            if(exposureCompensation != 0) {
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                set(
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    exposureCompensation
                )

                // Label updates are posted to the main looper so they run on the UI thread,
                // whatever thread builds the request.
                Handler(Looper.getMainLooper()).post {
                    showIsoAndShutterAuto(this@CameraFragment);
                }
            }

            // If lockCheckBox is null, neither the locked nor the unlocked block runs.
            if(binding.lockCheckBox?.isChecked == false) {

                set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)

                set(CaptureRequest.CONTROL_AWB_LOCK, false)
                set(CaptureRequest.CONTROL_AE_LOCK, false)

                // Red and blue gains for a given exposureMode. At 10, red = 0.0208333*100 + 0.635
                // = 2.71833 and blue = 100*-0.0287829 + 3.7420394 = 0.86375. At 110 they are 0.635
                // and 3.74204.
                if(exposureMode > 0) {
                    set(
                        CaptureRequest.CONTROL_AWB_MODE,
                        CaptureRequest.CONTROL_AWB_MODE_OFF
                    )
                    // Red and blue gains follow linearly from the white balance slider value
                    val rggb = RggbChannelVector(
                        0.0208333f * (110 - exposureMode) + 0.635f,
                        1.0f,
                        1.0f,
                        (110 - exposureMode) * -0.0287829f + 3.7420394f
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


                // With AE off, the camera needs both sensitivity and exposure time. Whichever one
                // the user has not set is filled with a default and stored back, so the next call
                // takes the branch where both are set.
                if(iso > 0 || elapsedTime > 0)
                {
                    set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                    if (iso > 0 && elapsedTime <= 0) {
                        // Sets iso value if the iso slider listener event occurs
                        set(CaptureRequest.SENSOR_SENSITIVITY, iso)
                        // 50000000 ns is 50 ms, that is 1/20 s.
                        if (currentCameraCapabilities.exposureTimeRange?.contains(50000000L) == true) {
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
                        // The stored 100 counts as user set from now on, so a later call keeps ISO
                        // 100 instead of applying a default again.
                        iso = 100
                    } else {
                        // Sets iso and exposure time if the iso and shutter speed slider listener events occur
                        set(CaptureRequest.SENSOR_SENSITIVITY, iso)
                        set(CaptureRequest.SENSOR_EXPOSURE_TIME, elapsedTime)
                    }
                } else if (iso == -1 && elapsedTime == -1L)
                {
                    // Full auto, with AE on and both locks released, applies only when neither
                    // manual value nor exposureMode is set.
                    if(exposureMode == 0) {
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
        session.setSingleRepeatingRequest(captureRequest, previewExecutor,
            object : CameraCaptureSession.CaptureCallback() {
                // Runs on previewExecutor for every repeated frame, so all UI changes are sent to
                // the main dispatcher.
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {

                    // use result callback with locked settings to show info
                    if(binding.lockCheckBox!!.isChecked &&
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
                                binding.statusText?.text = "ISO: ${result.get(CaptureResult.SENSOR_SENSITIVITY)}\nShutter: ${result.get(CaptureResult.SENSOR_EXPOSURE_TIME)}\nExposure: ${result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)}"
                                binding.statusText?.visibility = View.VISIBLE
                            }

                    }

                    // No locking AE but updating labels anyway
                    else if (!binding.lockCheckBox!!.isChecked && (startTimer > 0 || zoomValue > 0)){
                        // Using lifecycleScope
                        if (this@CameraFragment.view != null)
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                binding.statusText?.text = "ISO: ${result.get(CaptureResult.SENSOR_SENSITIVITY)}\nShutter: ${result.get(CaptureResult.SENSOR_EXPOSURE_TIME)}\nExposure: ${result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)}"
                            }

                    }
                    // Under lock, the gains, mode and transform are captured once AWB converges,
                    // and then the checkbox is cleared. This makes the lock act as a one-shot
                    // capture of the white balance.
                    if(binding.lockCheckBox!!.isChecked && result.get(CaptureResult.CONTROL_AWB_STATE) != null &&
                        result.get(CaptureResult.CONTROL_AWB_STATE) == CaptureResult.CONTROL_AWB_STATE_CONVERGED){
                        colorCorrectionGains = result.get(CaptureResult.COLOR_CORRECTION_GAINS)!!
                        colorCorrectionMode = result.get(CaptureResult.COLOR_CORRECTION_MODE)!!
                        colourCorrectionTransform = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM)!!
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
                                binding.lockCheckBox!!.isChecked = false
                            }

                    }


                    super.onCaptureCompleted(session, request, result)
                }

            })
    }

}
