/*
 * Converts a capture's rotation and mirroring into an EXIF orientation tag, and turns such a tag
 * into a Matrix that draws the image upright.
 */
package utils

import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface

object ExifUtils {
    /** EXIF orientation of an image to rotate by [rotationDegrees] and then, if [mirrored], flip horizontally */
    fun computeExifOrientation(rotationDegrees: Int, mirrored: Boolean): Int = when (rotationDegrees) {
        // Only exactly 0, 90, 180 and 270 are mapped, so 360 or -90 give ORIENTATION_UNDEFINED.
        0 -> if (mirrored) ExifInterface.ORIENTATION_FLIP_HORIZONTAL else ExifInterface.ORIENTATION_NORMAL
        90 -> if (mirrored) ExifInterface.ORIENTATION_TRANSPOSE else ExifInterface.ORIENTATION_ROTATE_90
        180 -> if (mirrored) ExifInterface.ORIENTATION_FLIP_VERTICAL else ExifInterface.ORIENTATION_ROTATE_180
        270 -> if (mirrored) ExifInterface.ORIENTATION_TRANSVERSE else ExifInterface.ORIENTATION_ROTATE_270
        else -> ExifInterface.ORIENTATION_UNDEFINED
    }
}

/** The transform that shows an image with [exifOrientation] upright */
fun orientationMatrix(exifOrientation: Int): Matrix = Matrix().apply {
    // NORMAL, UNDEFINED and any other value match no branch and leave the identity matrix.
    when (exifOrientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
        // TRANSPOSE is undone as a 90° rotation followed by a horizontal flip, the same order that
        // computeExifOrientation(90, true) describes.
        ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
    }
}
