package listeners

import androidx.documentfile.provider.DocumentFile

/** Receives the interval ([value], seconds) and the duration (hours, minutes, seconds) of a timelapse */
interface CaptureListener {
    fun onTimeSelected(value: Int, time1: Int, time2: Int, time3: Int)
}

interface CameraStateListener {
    fun onLensSelected(mCameraId: String, lensformattext: String)
}

interface PreviewListener {
    fun onFocusPeakChanged(enabled: Boolean?)
    fun onResolutionSelected(mResolution: String)
}

interface CameraActionListener {
    /** [interval] is the frame rate of the video rendered from the frames in [folderDir] */
    fun onRenderRequested(finished: Boolean, interval: Int, folderDir: DocumentFile, codec: String)
}

/** Marks a screen that shows the battery state */
interface BatteryListener
