package com.wellania.timelapse.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.media.Image
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.fragment.app.Fragment
import com.android.billingclient.api.a_2
import com.wellania.timelapse.R
import databinding.FragmentCameraBinding
import listeners.BatteryListener
import listeners.CameraActionListener
import listeners.CameraStateListener
import listeners.CaptureListener
import listeners.PreviewListener
import settings.CameraSettings
import java.io.Closeable
import java.util.Timer
import kotlin.math.roundToInt

class CameraFragment() : Fragment(), CaptureListener, CameraStateListener, PreviewListener,
    CameraActionListener, BatteryListener {

    private var currentValue: Float = 0f
    /**
     * Both are lateinit, so reading colorGains or colorTransform before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var colorGains: RggbChannelVector
    lateinit var colorTransform: ColorSpaceTransform
    private var selectedWidth: Int = 0
    private var selectedHeight: Int = 0
    lateinit var cameraSettings: CameraSettings
    private var isCapturing: Boolean = false
    private var billingClient: a_2? = null
    private var timer: Timer? = null
    private var elapsedTime: Long = 0
    private var frameCount: Int = 0

    // Shows the battery percentage and a matching battery icon.
    class BatteryReceiver(private val binding: FragmentCameraBinding) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val level: Int = intent.getIntExtra("level", 0)
            val scale: Int = intent.getIntExtra("scale", 0)
            val health: Int = intent.getIntExtra("health", 1)
            // Percentage from the raw extras; for example, level 45 of scale 50 gives 90.0. It is
            // rounded only for the text, never for the icon choice.
            val batteryPct: Float = level / scale.toFloat() * 100
            // The binding views are nullable; when the layout has no such view, that update is
            // skipped without error.
            binding.batteryText?.text = "${batteryPct.roundToInt()}%"

            // The bounds are checked on the unrounded value, so 29.6 shows "30%" as text but still
            // picks batt_25. Exactly 10, 30, 50 and 80 take the higher icon.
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
     * The named companion holds the capture data types, so callers reach them through
     * CameraFragment.CameraData.
     */
    companion object CameraData {

        /**
         * Keeps a captured image together with the metadata, orientation and format it came with,
         * so one close call covers the pair.
         */
        class CombinedCaptureResult(
            val image: Image,
            private val metadata: CaptureResult,
            private val orientation: Int,
            val format: Int
        ) : Closeable {

            /**
             * Only the Image holds buffers that need freeing; the metadata has nothing to close.
             */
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
                // Hashes the same four fields that equals compares, so equal results always hash
                // equally.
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
            val exposureTimeRange: Range<Long>?,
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
                if (exposureTimeRange != other.exposureTimeRange) return false
                if (aeRange != other.aeRange) return false
                if (aeStep != other.aeStep) return false

                return true
            }

            override fun hashCode(): Int {
                var result = capabilities.contentHashCode()
                // A null hardware level adds 0, the same as level 0; the nullable ranges and step
                // below also add 0 when null.
                result = 31 * result + (supportedHardwareLevel ?: 0)
                // Booleans add 1 or 0, so the hash depends only on their values.
                result = 31 * result + (if (manualSensor) 1 else 0)
                result = 31 * result + minFocusDistance.hashCode()
                result = 31 * result + (if (manualFocusAdjustSupported) 1 else 0)
                result = 31 * result + maxImageSize.hashCode()
                result = 31 * result + (if (support4K) 1 else 0)
                result = 31 * result + (if (support1080p) 1 else 0)
                result = 31 * result + (if (support720p) 1 else 0)
                // Hashing the array contents means separate arrays with the same elements hash
                // alike, even when equals treats them as different.
                result = 31 * result + imageSizes.contentHashCode()
                result = 31 * result + availableAFModes.contentHashCode()
                result = 31 * result + availableModes.contentHashCode()
                result = 31 * result + availableAWBModes.contentHashCode()
                result = 31 * result + (sensitivityRange?.hashCode() ?: 0)
                result = 31 * result + (exposureTimeRange?.hashCode() ?: 0)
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
                        "exposureTimeRange=$exposureTimeRange, " +
                        "aeRange=$aeRange, " +
                        "aeStep=$aeStep" +
                        ")"
            }
        }


    }
}
