package com.wellania.timelapse.fragments

import android.hardware.camera2.CameraCharacteristics
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.WindowInsets
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase
import com.google.firebase.analytics.ktx.logEvent
import com.wellania.timelapse.CameraActivity
import com.wellania.timelapse.R
import i6.BatteryListener
import i6.CameraActionListener
import i6.CameraStateListener
import i6.CaptureListener
import i6.ChooseLensFragment
import i6.DurationIntervalFragment
import i6.OverflowMenuFragment
import i6.PreviewListener
import i6.ResolutionPickerFragment
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CameraFragment : Fragment(), CaptureListener,
    CameraStateListener,
    PreviewListener,
    CameraActionListener,
    BatteryListener {

    companion object {
        private val TAG = CameraFragment::class.java.simpleName
    }

    private var deviceOrientation: Int = 0
    private var captureDurationSeconds = 0
    private var burstCount = 0

    private var focusDistance = 0f
    private var defaultSize: Size? = null

    private lateinit var currentCameraCapabilities: CameraCapabilities

    private var isAutoMode = false

    private lateinit var billingClient: BillingClient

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

    private var timer: Timer? = null

    private var exposureMode = 0

    private fun setCaptureDurationSeconds(i: Int) {
        captureDurationSeconds = i
        updatePreviewStats()
    }

    private fun showWhiteBalanceValue(cameraFragment: CameraFragment) {
        if (!cameraFragment.isAutoMode) {
            cameraFragment.binding.x?.visibility = VISIBLE
            cameraFragment.binding.x?.text =
                "WB: ${cameraFragment.exposureMode * 100}K"
        }
    }

    private var isWhiteBalanceAuto: Boolean = false

    private fun showWhiteBalanceAuto(cameraFragment: CameraFragment) {
        if (!cameraFragment.isAutoMode) {
            cameraFragment.binding.x?.visibility = VISIBLE
            cameraFragment.binding.x?.text = "WB: AUTO"
        }
    }

    private fun showAllAutoLabels(cameraFragment: CameraFragment) {
        if (!cameraFragment.isAutoMode) {
            if (cameraFragment.currentCameraCapabilities.manualSensor) {
                cameraFragment.binding.v?.visibility = VISIBLE
                cameraFragment.binding.w?.visibility = VISIBLE
                cameraFragment.binding.x?.visibility = VISIBLE
                cameraFragment.binding.v?.text = "ISO: AUTO"
                cameraFragment.binding.w?.text = "SS: AUTO"
                cameraFragment.binding.x?.text = "WB: AUTO"
            }
        }
    }

    private fun showIsoAndShutterAuto(cameraFragment: CameraFragment) {
        if (!cameraFragment.isAutoMode) {
            if (cameraFragment.currentCameraCapabilities.manualSensor) {
                cameraFragment.binding.v?.visibility = VISIBLE
                cameraFragment.binding.w?.visibility = VISIBLE
                cameraFragment.binding.x?.visibility = VISIBLE
                cameraFragment.binding.v?.text = "ISO: AUTO"
                cameraFragment.binding.w?.text = "SS: AUTO"
            }
        }
    }

    private fun setUIRecording() {
        isAutoMode = true
        Handler(Looper.getMainLooper()).post {
            binding.f.visibility = INVISIBLE
            binding.m.visibility = INVISIBLE
            binding.l.visibility = INVISIBLE

            binding.t?.visibility = INVISIBLE
            binding.G?.visibility = INVISIBLE

            binding.D?.visibility = VISIBLE
            binding.v?.visibility = INVISIBLE
            binding.w?.visibility = INVISIBLE
            binding.x?.visibility = INVISIBLE

            binding.b?.visibility = INVISIBLE
            binding.c?.visibility = INVISIBLE
            binding.z?.visibility = INVISIBLE
            binding.C?.visibility = INVISIBLE

            binding.g.background =
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    R.drawable.stop_recording_button,
                    null
                )
        }

    }

    private fun setUINormal() {
        isAutoMode = false
        Handler(Looper.getMainLooper()).post {
            hideFeaturesNotSupported()
            binding.D?.visibility = INVISIBLE
            lifecycleScope.launch(Dispatchers.IO) {
                loadLatestTimelapseThumbnail()
            }
            binding.g.background =
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    R.drawable.recording_button,
                    null
                )
        }

    }

    private fun hideFeaturesNotSupported() {
        view?.let {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                val characteristics = currentCameraCapabilities
                if (characteristics.manualFocusAdjustSupported) {
                    binding.f.visibility = VISIBLE
                    binding.m.visibility = VISIBLE
                    binding.l.visibility = VISIBLE
                } else {
                    binding.f.visibility = INVISIBLE
                    binding.m.visibility = INVISIBLE
                    binding.l.visibility = INVISIBLE
                }
                binding.t?.visibility = VISIBLE
                binding.G?.visibility = VISIBLE
                binding.w?.visibility = VISIBLE
                binding.v?.visibility = VISIBLE
                binding.x?.visibility = VISIBLE
                if (characteristics.manualSensor) {
                    binding.s?.visibility = VISIBLE
                    binding.H?.visibility = VISIBLE
                    binding.b?.visibility = VISIBLE
                    binding.c?.visibility = VISIBLE
                } else {
                    binding.s?.visibility = GONE
                    binding.H?.visibility = GONE
                    binding.b?.visibility = INVISIBLE
                    binding.c?.visibility = INVISIBLE
                }
                val hardwareLevel =
                    characteristics.supportedHardwareLevel
                if (hardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 &&
                    hardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                ) {
                    binding.L?.visibility = GONE
                } else {
                    val aeRange = characteristics.aeRange
                    if (aeRange == Range(0, 0)) {
                        binding.L?.visibility = GONE
                    } else {
                        binding.L?.visibility = VISIBLE
                    }
                }
            }
        }
    }

    private fun onOrientationChanged(orientation: Int) {
        Log.d(TAG, "Device Orientation changed: $orientation")
        deviceOrientation = orientation
    }

    private var elapsedSeconds = 0
    private fun setSelectedLensIndex(index: Int) {
        this.elapsedSeconds = index
        updatePreviewStats()
    }

    private var capturedCount = 0
    private fun setZoomIndex(index: Int) {
        this.capturedCount = index
        updatePreviewStats()
    }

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

    private fun openDurationIntervalChooser(cameraFragment: CameraFragment, view: View) {
        val fragment = DurationIntervalFragment()
        val args = Bundle()
        args.putInt("orientation", 270)
        args.putInt(
            "duration",
            cameraFragment.captureDurationSeconds
        )
        args.putInt("interval", cameraFragment.burstCount)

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
            cameraFragment.binding.p?.visibility = INVISIBLE
            editor.putBoolean("showGridLines", !visibleG)
            editor.apply()
        } else if (!visibleG) {
            cameraFragment.binding.p?.visibility = VISIBLE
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

    private fun updateResolutionLabel(size: Size) {
        defaultSize = size
        binding.F?.text = "${size}"
        binding.F?.invalidate()
    }
}
