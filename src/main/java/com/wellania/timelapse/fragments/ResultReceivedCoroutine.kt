/*
 * Takes one frame, saves it, increments the fragment's count and clears running. Once the count
 * reaches getMaxFrames, the timer is cancelled and the pause action runs, then the stop action.
 */
package com.wellania.timelapse.fragments

import android.util.Log
import com.wellania.timelapse.fragments.CameraFragment.CameraData.TAG
import kotlin.jvm.internal.Ref

internal suspend fun resultReceived(fragment: CameraFragment, running: Ref.BooleanRef) {
    // Take a photo and handle the result
    fragment.captureFrame().use { result ->
        Log.d(TAG, "Result received: $result")
        fragment.saveCapturedImage(result)

        fragment.updateCapturedCount(fragment.capturedCount + 1)

        running.element = false

        // Using >= means a count already past the limit also stops the sequence.
        if (fragment.capturedCount >= fragment.getMaxFrames()) {
            fragment.timer.cancel()
            fragment.runPauseAction()
            fragment.runStopAction()
        }

    }
}
