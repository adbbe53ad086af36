package com.wellania.timelapse.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.slider.Slider
import com.wellania.timelapse.R
import ui.BatteryListener
import ui.CameraActionListener
import ui.CameraStateListener
import ui.CaptureListener
import ui.PreviewListener
import ui.TimeLapseCompleteDialog
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CameraFragment : Fragment(), CaptureListener, CameraStateListener, PreviewListener,
    CameraActionListener, BatteryListener {

    private lateinit var session: CameraCaptureSession
    private lateinit var currentCameraCapabilities: CameraData.CameraCapabilities

    private lateinit var executor: ExecutorService
    private lateinit var imageReader: ImageReader
    private var captureDurationSeconds: Int = 0
    private var cameraId: String = "0"
    private lateinit var backgroundHandler: Handler
    private var capturedCount: Int = 0
    private var elapsedSeconds: Int = 0
    /**
     * Sent as SENSOR_EXPOSURE_TIME in nanoseconds. When this and iso are both -1, captureFrame can
     * select auto exposure.
     */
    private var elapsedTime: Long = 0      // ns
    private var iso: Int = 0        // ISO
    lateinit var colorCorrectionGains: RggbChannelVector
    lateinit var colorTransform: ColorSpaceTransform

    /**
     * Rounded white-balance slider value. 0 means auto white balance, and positive values switch
     * AWB off in captureFrame.
     */
    private var exposureMode: Int = 0
    private var exposureCompensation: Int = 0

    private var focusDistance: Float = 0F

    private var recording = false
    private var outputUri: Uri? = null
    lateinit var receiver: BatteryReceiver

    private var billingClient: com.android.billingclient.api.a? = null

    lateinit var currentFolder: e0.a

    private fun adjustPreviewSurface(
        r: CameraFragment,
        z1: Boolean
    ) {
        // viewLifecycleOwner throws while there is no view, so the layout work is skipped then.
        if (r.view != null) {
            r.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                with(getBindingFor(r)) {
                    overlayImage?.layoutParams!!.width = viewFinder.measuredWidth
                    overlayImage?.layoutParams!!.height = viewFinder.measuredHeight
                    overlayImage?.requestLayout()
                    overlayView?.layoutParams!!.width = viewFinder.width
                    overlayView?.layoutParams!!.height = viewFinder.height
                    overlayView?.requestLayout()
                    val matrix = overlayImage?.matrix
                    val center = overlayImage?.width!! / 2
                    matrix?.postRotate(90f, center.toFloat(), center.toFloat())
                    // After the 90° rotation, the preview's height lies across the overlay's
                    // width, so the overlay is scaled by width divided by preview height.
                    val scaleWidth = overlayImage?.width!!.toFloat() / getPreviewSize(r).height
                    matrix?.preScale(scaleWidth, scaleWidth)
                    overlayImage?.scaleType = ImageView.ScaleType.MATRIX
                    overlayImage?.imageMatrix = matrix
                }
            }
        }
        // initializeCamera runs right away and does not wait for the layout block launched above.
        if (z1) {
            r.initializeCamera(r.cameraId)
        }
    }

    /**
     * Suspends until one still frame is captured. It resumes with TimeoutException if the 3000 ms
     * timer posted after the capture result fires first.
     */
    private suspend fun captureFrame(): CameraData.CombinedCaptureResult =
        suspendCoroutine { continuation ->
            // Flush any images left in the image reader
            while (imageReader.acquireNextImage() != null) {}

            // Start a new image queue
            val imageQueue = ArrayBlockingQueue<Image>(3)
            // Setting a listener replaces the one from any earlier call, so only this call's queue
            // receives new images. ArrayBlockingQueue.add throws IllegalStateException if the
            // queue already holds 3 images.
            imageReader.setOnImageAvailableListener({ reader ->
                val image = reader.acquireNextImage()

                // Ensure the image is not null
                if (image != null) imageQueue.add(image)
            }, backgroundHandler)

            // Start a new CaptureRequest
            val captureBuilder = session.device
                .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(imageReader.surface)

                    // With manual focus, autofocus is switched off and the stored focusDistance is
                    // used. Otherwise AF is turned off if supported, or set to continuous video.
                    // If neither mode is available, the template default stays.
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

                    // The locked state reuses the stored exposure time, ISO and colour settings,
                    // so consecutive frames keep the same exposure and colour.
                    if (getBinding().lockCheckbox?.isChecked == true) {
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
                        // Skipping an uninitialized lateinit avoids
                        // UninitializedPropertyAccessException. The request then keeps the
                        // template's gains or transform.
                        if (this@CameraFragment::colorCorrectionGains.isInitialized)
                            set(CaptureRequest.COLOR_CORRECTION_GAINS, colorCorrectionGains)
                        if (this@CameraFragment::colorTransform.isInitialized)
                            set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, colorTransform)
                        set(
                            CaptureRequest.COLOR_CORRECTION_MODE,
                            CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX
                        )
                    } else {
                        // Auto exposure and auto white balance are set only when iso and
                        // elapsedTime are both -1 and the white-balance slider is at 0. When only
                        // one of iso or elapsedTime is positive, neither branch sets AE, so the
                        // still-capture template default applies.
                        if (iso == -1 && elapsedTime == -1L && exposureMode == 0) {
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
                    if (exposureMode > 0) {
                        set(
                            CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_OFF
                        )
                        // Here exposureMode holds the white-balance slider value. Red gain rises
                        // and blue gain falls as the slider goes down. With k = 10, seekInv = 100,
                        // so red ≈ 2.718 and blue ≈ 0.864. With k = 110, seekInv = 0, so red =
                        // 0.635 and blue ≈ 3.742.
                        val k = exposureMode
                        // Red and blue gains follow the inverted slider value
                        val seekInv: Float = 110 - k.toFloat()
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
                    // This block runs last, so a nonzero compensation turns AE back on even after
                    // the lock or manual branches turned it off. The camera only applies
                    // compensation while AE is on.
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
            session.captureSingleRequest(captureBuilder.build(), executor,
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

                        val resultTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP)
                        Log.d(TAG, "Capture result received: $resultTimestamp")

                        // Set a timeout in case image captured is dropped from the pipeline
                        val exc = TimeoutException("Image dequeuing took too long")
                        // If this runnable fires, the continuation resumes with TimeoutException
                        // 3000 ms after the capture result arrives.
                        val timeoutRunnable = Runnable { continuation.resumeWithException(exc) }
                        backgroundHandler.postDelayed(timeoutRunnable, 3000L)
                        val stopPolling = Ref.BooleanRef()
                        stopPolling.element = true
                        // The coroutine runs in the fragment's lifecycleScope with the suspended
                        // caller's context, so it ends if the fragment is destroyed.
                        lifecycleScope.launch(continuation.context) {
                            matchingImageCoroutine(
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


    private fun onWhiteBalanceChanged(
        w: CameraFragment,
        rangeSlider: Slider,
        progress: Float,
        fromUser: Boolean
    ) {
        w.exposureMode = progress.roundToInt();
        w.applyCaptureSettings()
    }

    private fun onAutoWhiteBalanceClick(w: CameraFragment, view: View) {
        w.exposureMode = 0;
        w.applyCaptureSettings()
    }

    private fun showWhiteBalanceDialog(
        w: CameraFragment,
        view: View
    ) {
        val dialogBuilder = AlertDialog.Builder(w.requireActivity())
        dialogBuilder.setView(R.layout.white_balance_layout)
        val dialog = dialogBuilder.create()

        // Set the dialog window attributes
        val params = WindowManager.LayoutParams()
        // Width and height are applied after show(), because the window's attributes are only
        // final once the dialog is shown.
        params.copyFrom(dialog.window?.attributes)
        val dpWidth = 200f      // width in dp
        val widthInPixels =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpWidth,
                w.resources.displayMetrics
            )
        val dpHeight = 100f      // height in dp
        val heightInPixels =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpHeight,
                w.resources.displayMetrics
            )
        val dpMargin = 290f      // distance from the bottom in dp
        val marginInPixels =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin, w.resources.displayMetrics)
        params.width = widthInPixels.roundToInt()
        params.height = heightInPixels.roundToInt()
        dialog.show()

        // Move slider upwards
        dialog.window?.setAttributes(params)
        val layoutParams = dialog.window?.attributes
        layoutParams?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        // With TOP gravity, this offset places the dialog's top 290 dp above the screen bottom.
        // For a 2400 px screen at density 3, y = 2400 − 870 = 1530.
        layoutParams?.y =
            (Resources.getSystem().displayMetrics.heightPixels - marginInPixels).roundToInt()

        val layout = LinearLayout.LayoutParams(-1, -1)
        layout.gravity = Gravity.CENTER

        // A transparent background and no dimming keep the camera preview visible behind the
        // slider.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // Assign dialog view objects
        val seekBar = dialog.findViewById<Slider>(R.id.wb_seekbar)!!
        val autoBtn = dialog.findViewById<FrameLayout>(R.id.wb_auto_button)!!
        autoBtn.setOnClickListener {
            onAutoWhiteBalanceClick(
                w,
                it
            )
        }

        val mode = w.exposureMode
        // Mode 0 means auto, so the slider keeps its layout default instead of showing 0.
        if (mode > 0) seekBar.value = mode.toFloat()
        seekBar.addOnChangeListener { rangeSlider, value, fromUser ->
            onWhiteBalanceChanged(w, rangeSlider, value, fromUser)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updatePreviewStats() {
        // Splits seconds into h:m:s. For example, 3725 gives 1:02:05. Hours above 99 print with
        // more than two digits.
        val hours = floor(captureDurationSeconds / 3600.0).toInt()
        val mins = floor((captureDurationSeconds - (hours * 60.0 * 60.0)) / 60.0).toInt()
        val secs = captureDurationSeconds - (hours * 60 * 60) - (mins * 60)
        // Elapsed parts are clamped at 0, so a negative elapsedSeconds shows 00:00:00.
        // captureDurationSeconds is not clamped.
        var hours2 = floor(elapsedSeconds / 3600.0).toInt()
        if (hours2 < 0) hours2 = 0
        var mins2 = floor((elapsedSeconds - (hours2 * 60.0 * 60.0)) / 60.0).toInt()
        if (mins2 < 0) mins2 = 0
        var secs2 = elapsedSeconds - (hours2 * 60 * 60) - (mins2 * 60)
        if (secs2 < 0) secs2 = 0
        if (view != null) {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                getBindingFor(this@CameraFragment).previewStatsText?.text =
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
                            } \u0387 ${getCountdownValue(this@CameraFragment)}"
                getBindingFor(this@CameraFragment).previewStatsText?.invalidate()
            }
        }
    }

    private fun finishTimelapse() {
        activity?.apply {
            // DialogFragment.show commits a fragment transaction, which throws once state is
            // saved, so the dialog is shown only while the activity is resumed.
            if (this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // When the activity is resumed but there is no folder or no capture, nothing is
                // reset or shown.
                if (this@CameraFragment::currentFolder.isInitialized && capturedCount > 0) {
                    val timeLapseDialog =
                        TimeLapseCompleteDialog()
                    val args = Bundle()
                    args.putInt("orientation", 270)
                    args.putInt("imgCount", capturedCount)
                    args.putString("folder", currentFolder.i().toString())
                    timeLapseDialog.arguments = args
                    timeLapseDialog.show(parentFragmentManager, "TimeLapseComplete")
                    setZoomIndex2(0)
                    setSelectedLensIndex(0)
                    updatePreviewStats()
                }
            } else {
                setZoomIndex2(0)
                setSelectedLensIndex(0)
                updatePreviewStats()
            }
        }
    }


    private fun openVideo(f: CameraFragment, view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(f.outputUri, "video/*")
        f.startActivity(intent)
    }

}
