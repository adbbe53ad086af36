/*
 * Moves each image the reader reports as available into a shared bounded queue.
 */
package com.wellania.timelapse.fragments

import android.media.Image
import android.media.ImageReader
import android.util.Log
import java.util.concurrent.ArrayBlockingQueue

class ImageQueueListener(private val queue: ArrayBlockingQueue<Image>): ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        val mImage = reader.acquireNextImage()
        Log.d(CameraFragment.TAG, "Image available in queue: ${mImage.timestamp}")
        // add throws IllegalStateException when the queue is full, unlike offer.
        queue.add(mImage)
    }
}
