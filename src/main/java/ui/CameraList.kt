/*
 * Builds one lens-dialog entry per camera id from CameraManager, labelling each camera by its
 * facing and its first focal length.
 */
package ui

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import java.util.Locale

class CameraList {
    companion object {
        /** One item per camera; [FormatItem.format] is its label on the lens button */
        fun listFormats(cameraManager: CameraManager): List<FormatItem> =
            cameraManager.cameraIdList.map { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                // Any facing other than back or front, including a missing value, counts as
                // external.
                val description = when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_BACK -> "Rear camera"
                    CameraCharacteristics.LENS_FACING_FRONT -> "Front camera"
                    else -> "External camera"
                }
                val focalLength = characteristics
                    .get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
                // The label is the first focal length to one decimal place, so 4.38 gives 4.4mm;
                // when no focal length is listed, the camera id is used.
                FormatItem(id, focalLength?.let { String.format(Locale.US, "%.1fmm", it) } ?: id, description)
            }

        class FormatItem(val id: String, val format: String, val description: String)
    }
}
