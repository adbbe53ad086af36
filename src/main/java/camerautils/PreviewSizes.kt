package camerautils

import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import android.view.Display
import kotlin.math.max
import kotlin.math.min

/** A camera output size with its long and short sides */
class OutputSize(val size: Size) {
    val long = max(size.width, size.height)
    val short = min(size.width, size.height)
}

/** Output sizes of [targetClass] that fit both the display and 1080p, largest first */
fun <T> getPreviewOutputSizes(
    display: Display, characteristics: CameraCharacteristics, targetClass: Class<T>
): List<OutputSize> {
    @Suppress("DEPRECATION")
    val screen = OutputSize(Point().also { display.getRealSize(it) }.let { Size(it.x, it.y) })
    val maxLong = min(screen.long, 1920)
    val maxShort = min(screen.short, 1080)
    return outputSizes(characteristics, targetClass)
        .filter { it.long <= maxLong && it.short <= maxShort }
        .sortedByDescending { it.size.width * it.size.height }
}

/** The largest of [getPreviewOutputSizes], or the smallest output size when none fits */
fun <T> getPreviewOutputSize(
    display: Display, characteristics: CameraCharacteristics, targetClass: Class<T>
): Size = getPreviewOutputSizes(display, characteristics, targetClass).firstOrNull()?.size
    ?: outputSizes(characteristics, targetClass).minBy { it.size.width * it.size.height }.size

private fun <T> outputSizes(characteristics: CameraCharacteristics, targetClass: Class<T>) =
    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        .getOutputSizes(targetClass).map { OutputSize(it) }
