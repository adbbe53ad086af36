package com.wellania.timelapse.fragments

import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.view.View

internal fun captureResultUi(fragment: CameraFragment, result: TotalCaptureResult) {
    if (!fragment.isTimelapseRunning()) {
        fragment.binding().isoText?.visibility = View.VISIBLE
        fragment.binding().ssText?.visibility = View.VISIBLE
        // ISO
        val isoData = result.get(CaptureResult.SENSOR_SENSITIVITY)
        if (isoData != null) {
            fragment.binding().isoText?.text = "ISO: $isoData"
            fragment.setZoomIndex(isoData)
        } else {
            fragment.binding().isoText?.text = "ISO: Lock"
        }
        // SS
        val ssData = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
        if (ssData != null) {
            fragment.binding().ssText?.text = "SS: ${fragment.formatValue(ssData.toDouble() /
                    1000000000)}"
            fragment.setStartTime(ssData)
        } else {
            fragment.binding().ssText?.text = "SS: Lock"
        }
    }
}
