/*
 * Writes the ISO and shutter speed from a finished capture result into the fragment's labels.
 */
package com.wellania.timelapse.fragments

import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

internal class UpdateCaptureInfo (private val fragment: CameraFragment, private val result: TotalCaptureResult) {
    operator fun invoke() {
        fragment.getBinding().apply {
            isoText?.text = "ISO: ${result.get(CaptureResult.SENSOR_SENSITIVITY)}"
            // Exposure time is in nanoseconds; 33,333,333 becomes 0.0333 seconds.
            shutterSpeedText?.text = "SS: ${fragment.formatShutterSpeed(result.get(CaptureResult.SENSOR_EXPOSURE_TIME)!!.toDouble() / 1000000000)}"
        }
    }
}
