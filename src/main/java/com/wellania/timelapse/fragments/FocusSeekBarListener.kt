/*
 * Maps a seek bar position linearly onto the lens focus range and applies it to the fragment's
 * capture settings. This runs on every change, whether the user moved the bar or code did.
 */
package com.wellania.timelapse.fragments

import android.util.Log
import android.widget.SeekBar
import com.wellania.timelapse.fragments.CameraFragment.CameraData.TAG

class FocusSeekBarListener(
    private val focusRange: Float,
    private val fragment: CameraFragment,
) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seek: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        // Scale the progress (0 - 100) to the focus range
        val distance: Float = progress * focusRange / 100f
        Log.d(TAG, "Setting focus=" + distance)
        fragment.focusDistance = distance
        fragment.applyCaptureSettings()
    }

    override fun onStartTrackingTouch(seek: SeekBar) {

    }

    override fun onStopTrackingTouch(seek: SeekBar) {

    }

}
