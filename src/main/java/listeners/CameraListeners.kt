package listeners

import androidx.documentfile.provider.DocumentFile

/** Receives the interval (seconds) and the duration ([hours], [minutes], [seconds]) of a timelapse */
interface CaptureListener {
    fun onTimeSelected(interval: Int, hours: Int, minutes: Int, seconds: Int)
}

interface CameraStateListener {
    fun onLensSelected(mCameraId: String, lensformattext: String)
}

interface PreviewListener {
    fun onFocusPeakChanged(enabled: Boolean?)
    fun onResolutionSelected(mResolution: String)
}

interface CameraActionListener {
    /** [fps] is the frame rate of the video rendered from the frames in [folderDir] */
    fun onRenderRequested(finished: Boolean, fps: Int, folderDir: DocumentFile, codec: String)
}

/** Marks a screen that shows the battery state */
interface BatteryListener
