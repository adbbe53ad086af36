/*
 * Shows the ISO and exposure time from each completed capture in two labels and copies them onto
 * the fragment. This happens only when isAutoMode is false; in auto mode the labels are left
 * untouched.
 */
package com.wellania.timelapse.fragments

import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.view.View

internal fun captureResultUi(fragment: CameraFragment, result: TotalCaptureResult) {
    if (!fragment.isAutoMode) {
        fragment.getBinding().isoText?.visibility = View.VISIBLE
        fragment.getBinding().shutterSpeedText?.visibility = View.VISIBLE
        // ISO
        val isoData = result.get(CaptureResult.SENSOR_SENSITIVITY)
        if (isoData != null) {
            fragment.getBinding().isoText?.text = "ISO: $isoData"
            fragment.iso = isoData
        } else {
            // When the result has no sensitivity value, fragment.iso keeps its previous value.
            fragment.getBinding().isoText?.text = "ISO: Lock"
        }
        // SS
        val ssData = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
        if (ssData != null) {
            // Exposure time arrives in nanoseconds. Dividing by 1e9 gives seconds, so 20000000 ns
            // becomes 0.02 before formatShutterSpeed formats it, while elapsedTime keeps the raw
            // nanoseconds.
            fragment.getBinding().shutterSpeedText?.text = "SS: ${fragment.formatShutterSpeed(ssData.toDouble() /
                    1000000000)}"
            fragment.elapsedTime = ssData
        } else {
            fragment.getBinding().shutterSpeedText?.text = "SS: Lock"
        }
    }
}
