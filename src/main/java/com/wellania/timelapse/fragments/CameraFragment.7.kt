package com.wellania.timelapse.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import camerautils.OrientationLiveData
import camerautils.PendingCaptureLiveData
import camerautils.getPreviewOutputSize
import camerautils.getPreviewOutputSizes
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.firebase.analytics.ktx.logEvent
import com.wellania.timelapse.CameraActivity
import com.wellania.timelapse.R
import com.wellania.timelapse.processor.VulkanImageProcessor
import databinding.FragmentCameraBinding
import storage.StorageLocator
import ui.BatteryListener
import ui.CameraActionListener
import ui.CameraStateListener
import ui.CameraFragmentDirections
import ui.CaptureListener
import ui.PreviewListener
import ui.CameraList
import ui.RenderDialog
import ui.TimeLapseCompleteDialog
import java.util.concurrent.ExecutorService

class CameraFragment : Fragment(),
    CaptureListener,
    CameraStateListener,
    PreviewListener,
    CameraActionListener,
    BatteryListener {

    private lateinit var camera: CameraDevice

    private lateinit var pendingCapture: PendingCaptureLiveData
    private lateinit var focusController: OrientationLiveData

    private var isPaused = false
    private var capturePending = false

    private var aeTargetFps = 0

    private var imageProcessor: VulkanImageProcessor? = null

    private lateinit var previewSize: Size
    private var capturedFrame: Companion.CapturedFrame? = null

    private var exposureMode = 0
    private var exposureCompensation = 0
    private var productDetails:  List<ProductDetails>? = null
    private var binding : FragmentCameraBinding?=null

    private var recording= false

    private lateinit var billingClient : BillingClient
    /**
     * Throws if called before onCreateView has set binding or after it has been cleared.
     */
    private fun getBinding() = binding!!

    private lateinit var imageReader:ImageReader

    /**
     * Used only when no saved choice exists and no lens described as "Rear" is found.
     */
    private var cameraId = "0"
    private val navController: NavController by lazy {
        Navigation.findNavController(requireActivity(), R.id.fragment_container)
    }
    private val cameraManager: CameraManager by lazy {
        requireContext().applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    private val cameraCharacteristics: CameraCharacteristics by lazy {
        cameraManager.getCameraCharacteristics(cameraId)
    }
    private lateinit var executor: ExecutorService
    /**
     * Fixed to whatever cameraId holds on first read. Later assignments to cameraId do not change
     * it.
     */
    private val cameraIdLazy: String by lazy { cameraId }
    /**
     * A 16:9 target. configurePreview prefers preview sizes with exactly this width/height ratio.
     */
    private var defaultSize = Size(1920, 1080)

    private var burstCount=0
    private var iso = 0

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getBinding().controlPanel.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin = barHeight
            }
            insets                                                                                                                                                  }
        getBinding().videoButton?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
            val barHeight = insets.systemWindowInsetBottom
            v.layoutParams = (v.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin += barHeight
            }
            insets                                                                                                                                                  }
        getBinding().imageOverlay?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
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
        getBinding().checkBox?.setOnApplyWindowInsetsListener{ v: View, insets: WindowInsets ->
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

        // The !! throws if the fragment is no longer attached to an activity.
        sharedPreferences = activity?.getPreferences(Context.MODE_PRIVATE)!!

        // Without an internal directory, storage is forced to "sdcard". onRenderRequested relies
        // on this, since its "internal" branch dereferences internalDir() with !!.
        if (StorageLocator(requireContext()).internalDir() == null) {
            sharedPreferences.edit().putString("storage", "sdcard")
                .apply()
        }
        focusPeakEnabled = sharedPreferences.getBoolean("showFocusPeak", false)
        gridLinesEnabled = sharedPreferences.getBoolean("showGridLines", false)
        // When focus peaking is on, only the image is shown here. The text stays hidden only in
        // the disabled branch.
        if(focusPeakEnabled)
        {
           getBinding().focusPeakImage?.visibility = View.VISIBLE
        } else {
            getBinding().focusPeakImage?.visibility = View.INVISIBLE
            getBinding().focusPeakText?.visibility = View.INVISIBLE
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
            // If construction throws, imageProcessor stays null, so every use of it must handle
            // null.
            imageProcessor = VulkanImageProcessor(requireContext())
        }
        catch(e: RuntimeException)
        {
            // The processor stays null when it cannot be created
        }
        purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases -> onPurchasesUpdated(billingResult, purchases) }
        // The !! throws if the fragment has no activity at this point.
        billingClient = activity?.let {
            BillingClient.newBuilder(it)
                .setListener(purchasesUpdatedListener).b().build()
        }!!

        val cameraList = CameraList.listFormats(cameraManager)
        val cameraFormats = cameraList as MutableList<CameraList.Companion.FormatItem>
        // "50" acts as the "nothing saved" default, so any other stored value is taken as a chosen
        // camera id.
        if (sharedPreferences.getString("cameraID", "50") != "50") {
            cameraId = sharedPreferences
                .getString("cameraID", "50")?.toString()!!
            // The !! throws if the saved id is not among the listed formats.
            getBinding().lensButton.text =
                "LENS\n" + (cameraFormats.find { it.id == cameraId })!!.format
        } else {
            // There is no break, so the last format whose description contains "Rear" wins and is
            // saved. If none matches, cameraId and the lens label keep their previous values.
            for (format in cameraFormats) {
                if(format.description.contains("Rear")) {
                    cameraId = format.id
                    getBinding().lensButton.text = "LENS\n" + format.format
                    sharedPreferences.edit().putString("cameraID", cameraId)
                        .apply()
                }
            }
        }

        getBinding().viewFinder.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                setProcessing(true)
                // The preview is configured only once a surface exists. Without permissions the
                // user is sent to the permissions screen instead.
                if (PermissionsFragment.hasPermissions(requireContext())) {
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
                setProcessing(false)
            }
        })

        // This is the first read of the lazy cameraCharacteristics, which fixes it to the cameraId
        // chosen above. The id selection must therefore stay before this line.
        pendingCapture = PendingCaptureLiveData(requireContext(), cameraCharacteristics)

        pendingCapture.observe(viewLifecycleOwner, androidx.lifecycle.Observer { capture -> consumeInteger(capture) })

        focusController = OrientationLiveData(requireContext())

        focusController.observe(viewLifecycleOwner, androidx.lifecycle.Observer { deg -> onOrientationChanged(deg) })

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as
        // soon as it is registered.
        batteryReceiver = BatteryReceiver(getBinding())
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        context?.registerReceiver(batteryReceiver, ifilter)

        getBinding().lensButton.setOnClickListener { v: View -> openLensChooser(v) }
        getBinding().resolutionText?.setOnClickListener{ v: View -> openResolutionChooser(v) }
        getBinding().intervalButton?.setOnClickListener{ v: View -> openDurationIntervalChooser(v) }
        getBinding().menuButton?.setOnClickListener{ v: View -> openOverflowMenu(v) }
        getBinding().gridButton?.setOnClickListener{ v: View -> toggleGridLines(v) }
        getBinding().videoButton?.setOnClickListener{ v: View -> openVideo(v) }
        getBinding().whiteBalanceButton?.setOnClickListener { v: View -> showWhiteBalanceDialog(v) }
        getBinding().exposureButton?.setOnClickListener { v: View -> showExposureDialog(v) }
        getBinding().isoButton?.setOnClickListener { v: View -> showIsoPicker(v) }
        getBinding().shutterSpeedButton?.setOnClickListener { v: View -> showShutterSpeedPicker(v) }


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCameraBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    fun applyDisplayRotation(rotation: Int) {
        exposureCompensation = rotation
        // Posted to the main looper so the label update runs on the UI thread whatever thread
        // calls this.
        Handler(Looper.getMainLooper()).post {  updateExposureText() }
    }

    fun showTimeLapseComplete(imgCount: Int, folder: e0.a_2) {
        val fragment = TimeLapseCompleteDialog()
        val bundle = Bundle()
        // The dialog is always given 270 as its orientation, whatever the current device rotation.
        bundle.putInt("orientation", 270)
        bundle.putInt("imgCount", imgCount)
        bundle.putString("folder", folder.i().toString())
        fragment.arguments = bundle
        fragment.show(parentFragmentManager, "TimeLapseComplete")
    }

    override fun onFocusPeakChanged(enabled: Boolean?) {
        val editor = sharedPreferences.edit()
        // A null value is ignored, and so is a value equal to the current setting, which avoids a
        // camera close when nothing changed.
        if (enabled != null) {
            if (enabled != focusPeakEnabled) {
                editor.putBoolean("showFocusPeak", enabled)
                editor.apply()
                focusPeakEnabled = enabled

                (activity as CameraActivity).firebaseAnalytics.logEvent("toggle_focuspeaking") { param("item_name", iso.toString()) }

                if(!enabled)
                {
                    getBinding().focusPeakImage?.visibility = View.INVISIBLE
                    getBinding().focusPeakText?.visibility = View.INVISIBLE
                }
                else
                {
                    getBinding().focusPeakImage?.visibility = View.VISIBLE
                }
                // Set before the camera is closed, so the flag is already true when the close
                // takes effect.
                capturePending = true

                // camera is lateinit. If no camera was ever opened, the access throws
                // UninitializedPropertyAccessException, which is caught and logged here along with
                // close failures.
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

    override fun onResolutionSelected(mResolution: String) {
        (activity as CameraActivity).firebaseAnalytics.logEvent("change_resolution") { param("item_name", mResolution) }

        val sharedPref = sharedPreferences
        val is4KUnlocked = sharedPref.getBoolean("tem4k", false)
        // 4K is offered for purchase until the "tem4k" preference is true. If productDetails is
        // still null, selecting 4K does nothing.
        if (mResolution == "4K" && !is4KUnlocked) {
            val productList = mutableListOf<BillingFlowParams.ProductDetailsParams>()
            if (productDetails != null) {
                for (i in 0 until productDetails!!.size) {
                    // Only entries matching "4k" are added, so the list is empty when none match.
                    if (productDetails!![i].c() == "4k") {
                        val productDetailsParams =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails!![i]).build()
                        productList.add(productDetailsParams)
                    }
                }
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList).build()
                billingClient.launchBillingFlow(requireActivity(), billingFlowParams).a()
            }
        } else {
            capturePending = true
            // Any other string leaves the resolution label size unchanged, but the preview is
            // still reconfigured and the text still set.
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
            getBinding().resolutionText?.text = mResolution
        }
    }

    override fun onRenderRequested(
        finished: Boolean,
        interval: Int,
        folderDir: e0.a_2,
        codec: String
    ) {
        // Nothing happens unless finished is true.
        if (finished) {
            val fragment = RenderDialog()
            val bundle = Bundle()
            bundle.putInt("fps", interval)
            bundle.putString("folderDir", folderDir.i().toString())

            // The storage preference defaults to "internal". Either branch throws on !! if the
            // chosen directory is null.
            if (sharedPreferences.getString(
                    "storage",
                    "internal"
                ) == "internal"
            ) {
                bundle.putString(
                    "dcimDir",
                    StorageLocator(requireContext()).internalDir()!!.i()
                        .toString()
                )
            } else {
                bundle.putString(
                    "dcimDir",
                    StorageLocator(requireContext()).externalDir()!!.i()
                        .toString()
                )
            }
            bundle.putInt("orientation", 270)
            bundle.putString("codec", codec)
            fragment.arguments = bundle

            fragment.show(parentFragmentManager, "renderDialog")
        }
    }

    override fun onLensSelected(mCameraId: String, lensformattext: String) {
        (activity as CameraActivity).firebaseAnalytics.logEvent("change_lens") { param("item_name", lensformattext) }
        // Progress is reset and capture paused before the switch. The new id is saved before the
        // current camera is closed.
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

    override fun onTimeSelected(value: Int, time1: Int, time2: Int, time3: Int) {
        // Converts hours, minutes and seconds to seconds, e.g. 1, 30, 15 gives 3600 + 1800 + 15 =
        // 5415.
        val seconds = time1 * 60 * 60 + time2 * 60 + time3
        setCaptureDurationSeconds(seconds)
        burstCount = value
    }

    /**
     * Picks a preview size for the view finder and then, on a later main-thread pass, adjusts the
     * surface. firstConfig is passed through unchanged.
     */
    fun configurePreview(firstConfig: Boolean) {
        previewSize = getPreviewOutputSize(getBinding().viewFinder.display,
            cameraCharacteristics, SurfaceHolder::class.java)
        val previews = getPreviewOutputSizes(getBinding().viewFinder.display, cameraCharacteristics, SurfaceHolder::class.java)
        // The ratios are compared as doubles with exact equality. 3840x2160 and 1280x720 both
        // divide to the same value as 1920/1080, while 1440x1080 (4:3) does not.
        if (previewSize.width.toDouble() / previewSize.height != defaultSize.width.toDouble() / defaultSize.height) {
            // The first 16:9 size in list order is taken. If none exists, the size from
            // getPreviewOutputSize is kept.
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
        // If the view is already gone, view is null and the adjustment is skipped.
        view?.post { adjustPreviewSurface(firstConfig) }
    }

    /**
     * Both flags are loaded from preferences in onViewCreated. onFocusPeakChanged keeps
     * focusPeakEnabled and its stored value in step.
     */
    private var focusPeakEnabled = false
    private var gridLinesEnabled = false

    companion object {
        private val TAG = CameraFragment::class.java.simpleName
    }

}
