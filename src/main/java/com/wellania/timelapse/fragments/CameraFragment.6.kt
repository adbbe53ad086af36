package com.wellania.timelapse.fragments

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraDevice
import android.net.Uri
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.material.slider.Slider
import com.wellania.timelapse.R
import com.wellania.timelapse.RenderingService
import com.wellania.timelapse.processor.VulkanImageProcessor
import common.CameraService
import common.StorageHelper
import databinding.FragmentCameraBinding
import ui.BatteryListener
import ui.CameraActionListener
import ui.CameraStateListener
import ui.CaptureListener
import ui.PreviewListener
import ui.RenderDialog
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.Timer
import java.util.concurrent.ExecutorService
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CameraFragment : Fragment(),
                       CaptureListener,
                       CameraStateListener,
                       PreviewListener,
                       CameraActionListener,
                       BatteryListener
{
    private lateinit var backgroundThread: HandlerThread
    private lateinit var executor: ExecutorService
    private lateinit var cameraHandlerThread: HandlerThread
    private lateinit var previewHandlerThread: HandlerThread

    private lateinit var camera: CameraDevice
    private var imageProcessor: VulkanImageProcessor? = null

    private var isAutoMode = false
    private lateinit var currentCameraCapabilities: CameraCapabilities
    private var focusDistance = 0f
    private var exposureCompensation = 0
    private var outputUri: Uri?= null
    lateinit var receiver: BatteryReceiver

    private var binding:FragmentCameraBinding? = null

    private var recording = false


    private lateinit var billingClient: BillingClient

    private lateinit var timer: Timer

    private var elapsedTime = 0L

    private var iso = 0

    fun getLatestTimelapseVideo() {
        var mostRecentDate:Long? = null

        val storage = StorageHelper(requireContext())

        // Index 0 is the primary root; index 1 is the secondary root, used only when it exists, is
        // mounted and is writable, else skipped.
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

            // Each root posts its own visibility change to the main thread. getViewLifecycleOwner
            // throws when there is no view, hence the view checks.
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

            // Sorted newest first, so the first matching file below is the newest video in this
            // folder.
            if (containerList.size > 1) {
                containerList.sortWith(compareByDescending<DocumentFile> { it.lastModified() })
            }

            var documentFile:DocumentFile? = null

            // First file that is not in the trash and is a video
            for (file in containerList) {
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

            // Keeps the newest video across both roots. An older one is skipped; an equal
            // timestamp replaces the earlier pick.
            if (mostRecentDate != null && mostRecentDate > documentFile.lastModified()) {
                continue
            }

            mostRecentDate = documentFile.lastModified()

            try {
                // loadThumbnail is given the MediaStore form of the document URI, not the document
                // URI itself.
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

            // The bitmap is decoded on the calling IO thread; only the view update is posted to
            // the main thread.
            if (view != null && bytes != null) {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    binding!!.thumbnailGroup?.visibility = View.VISIBLE
                    binding!!.thumbnailImage?.setImageBitmap(bytes)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Storage listing and thumbnail decoding run off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            getLatestTimelapseVideo()
        }

        RenderingService.enabled = true

        // Three cases: rendering but not started calls R1 on an existing dialog, rendering and
        // started shows a new dialog, and not rendering calls R1 on an existing dialog.
        if (RenderingService.rendering && !RenderingService.started) {
            Log.d(TAG, "RENDER SERVICE WAS RUNNING")
            val renderDialog = childFragmentManager.findFragmentByTag("renderDialog")
            if (renderDialog is RenderDialog) {
                renderDialog.R1()
            }
        }
        else if (RenderingService.rendering && RenderingService.started) {
            val renderDialog = RenderDialog()
            renderDialog.showDialog(childFragmentManager, "renderDialog", true)
        }
        else if (!RenderingService.rendering){
            val renderDialog = childFragmentManager.findFragmentByTag("renderDialog")
            if (renderDialog is RenderDialog) {
                renderDialog.R1()
            }
        }

        val serviceState = CameraService.Companion
        // A running CameraService is stopped whenever this fragment resumes.
        if (serviceState.isRunning()) {
            Log.d("isServiceAlreadyRunning", serviceState.isRunning().toString())
            Log.d("Stopping Camera Service", "Stopping")
            serviceState.stopService()
        }

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val billingResponseCode = billingResult.responseCode
                Log.v("idx", billingResponseCode.toString())
                // Only an OK result leads to a product query; other codes and a disconnect do
                // nothing.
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

                    // This builder is passed to billingSetup without build() being called.
                    val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    queryProductDetailsParams.setProductList(productList)

                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()

                    // billingSetup runs on the IO dispatcher, not on the billing callback thread.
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

    override fun onPause() {
        super.onPause()
        try {
            // camera is lateinit, so it is checked before use. In auto mode the timer is cancelled
            // and the timelapse finished before the camera closes.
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

        RenderingService.enabled = false
    }


    companion object {
        private val TAG = CameraFragment::class.java.simpleName

        private fun showExposureDialog(cameraFragment: CameraFragment, v: View) {
            val builder = AlertDialog.Builder(cameraFragment.requireContext())
            builder.setView(R.layout.ev_layout)

            val dialog = builder.create()

            val lp = WindowManager.LayoutParams()
            val window = dialog.window
            lp.copyFrom(window?.attributes)
            // Dialog size is 200 x 100 dp; at density 3.0 that is 600 x 300 px.
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                  200.toFloat(),
                                                  cameraFragment.resources.displayMetrics)
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                  100.toFloat(),
                                                   cameraFragment.resources.displayMetrics)
            var marginBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                  290.toFloat(),
                                                  cameraFragment.resources.displayMetrics)
            lp.width = width.roundToInt()
            lp.height = height.roundToInt()

            dialog.show()
            window?.attributes = lp

            val window2 = dialog.window
            val params = window2?.attributes
            params?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL

            // Vertical offset from the top of the full display (system metrics, not the window):
            // on a 2400 px screen at density 3.0, 2400 - 870 = 1530 px.
            marginBottom = Resources.getSystem().displayMetrics.heightPixels - marginBottom

            params?.y = marginBottom.roundToInt()

            val layout = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            layout.gravity = Gravity.CENTER

            dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            dialog.window?.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            val seekBar = dialog.findViewById<Slider>(R.id.ev_seekbar)!!

            // Number of exposure steps between the lower and upper bound
            val evRange = cameraFragment.currentCameraCapabilities.aeRange!!.upper - cameraFragment.currentCameraCapabilities.aeRange!!.lower
            seekBar.valueTo = evRange.toFloat()
            seekBar.value = (evRange / 2).toFloat()

            if (cameraFragment.exposureCompensation != 0){
                // Only a nonzero compensation moves the slider from the midpoint, to compensation
                // + upper.
                seekBar.value = (cameraFragment.exposureCompensation + cameraFragment.currentCameraCapabilities.aeRange!!.upper).toFloat()
            }

            // set listener to see on change
            seekBar.addOnChangeListener { rangeSlider, value, fromUser ->
                onExposureSliderChanged(cameraFragment, rangeSlider, value, fromUser)
            }
        }

        private fun onExposureSliderChanged(
            cameraFragment: CameraFragment,
            rangeSlider: Slider,
            value: Float,
            fromUser: Boolean
        ) {
            // The slider value is converted by subtracting aeRange.upper: with upper 12, a value
            // of 15 gives 3.
            cameraFragment.applyDisplayRotation((value - cameraFragment.currentCameraCapabilities.aeRange!!.upper).toInt())
            // iso and elapsedTime are set to -1 before capture settings are reapplied.
            cameraFragment.iso = -1
            cameraFragment.elapsedTime = -1
            cameraFragment.applyCaptureSettings()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets queued messages finish; shutdown lets running tasks complete but accepts
        // no new ones.
        backgroundThread.quitSafely()
        cameraHandlerThread.quitSafely()
        executor.shutdown()
    }

    override fun onDestroyView() {
        // Coroutines on viewLifecycleOwner.lifecycleScope are cancelled when the view lifecycle is
        // destroyed, which happens before onDestroyView.
        binding = null
        // receiver is unregistered once per view; a second call for a receiver that is not
        // registered throws IllegalArgumentException.
        context?.unregisterReceiver(receiver)
        super.onDestroyView()
    }

}
