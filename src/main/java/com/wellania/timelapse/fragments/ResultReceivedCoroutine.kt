package com.wellania.timelapse.fragments

import android.util.Log
import com.wellania.timelapse.fragments.CameraFragment.Companion.TAG
import kotlin.jvm.internal.Ref

internal suspend fun resultReceived(fragment: CameraFragment, running: Ref.BooleanRef) {
    // Take a photo and handle the result
    fragment.takePhoto().use { session ->
        Log.d(TAG, "Result received: $session")
        fragment.handleCapabilitiesChanged(session)

        fragment.applyZoomStep(fragment.getCountdownValue() + 1)

        running.element = false

        if (fragment.getFrameCount() >= fragment.getMaxFrames()) {
            fragment.getTimelapseTimer().cancel()
            fragment.runPauseAction()
            fragment.runStopAction()
        }

    }
}
