package com.wellania.timelapse.fragments

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.util.Log
import com.wellania.timelapse.fragments.CameraFragment.CameraData.TAG
import java.util.concurrent.ArrayBlockingQueue
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import utils.ExifUtils

internal fun matchingImage(
    running: Ref.BooleanRef,
    queue: ArrayBlockingQueue<Image>,
    timestamp: Long?,
    fragment: CameraFragment,
    timeoutRunnable: Runnable,
    result: TotalCaptureResult,
    continuation: Continuation<CameraFragment.CameraData.CombinedCaptureResult>,
) {
    while (running.element) {
        val image = queue.take()

        // Compare the image timestamp to the TotalCaptureResult timestamp
        if (image.format != ImageFormat.DEPTH_JPEG &&
            (timestamp != image.timestamp)
        ) {
            // A skipped image goes back to the reader, whose buffers are few.
            image.close()
            continue
        }
        Log.d(TAG, "Matching image dequeued: ${image.timestamp}")

        // Cancel the timeout and unset the image reader listener
        fragment.backgroundHandler.removeCallbacks(timeoutRunnable)
        val imageReader =
            fragment.imageReader
        imageReader.setOnImageAvailableListener(null, null)

        // Clear the queue of images, if there are left
        while (queue.size > 0) {
            Log.d("free","freeimg")
            queue.take().close()
        }
        // Compute EXIF orientation metadata
        val rotation: Int = fragment.relativeOrientation.value ?: 0
        val frontLens =
            fragment.cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_FRONT
        val orientation = ExifUtils.computeExifOrientation(rotation, frontLens)

        // Build the result and resume progress
        val format = imageReader.imageFormat
        val combinedResult = CameraFragment.CameraData.CombinedCaptureResult(
            image,result, orientation, format)

        running.element = false
        continuation.resume(combinedResult)
    }
}
