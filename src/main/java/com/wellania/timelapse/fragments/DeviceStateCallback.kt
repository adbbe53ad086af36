/*
 * Links the camera open callback to a suspended coroutine and handles the device's later lifecycle
 * events. onOpened resumes the continuation with the device, and onError fails it with an
 * exception if it is still active. When the device closes, the fragment's isPaused and
 * capturePending flags decide whether the camera is reopened; isPaused also resets the manual
 * settings and labels first. A disconnection finishes the host activity.
 */
package com.wellania.timelapse.fragments

import android.hardware.camera2.CameraDevice
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.wellania.timelapse.fragments.CameraFragment.CameraData.TAG
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Camera device callback that resumes the coroutine opening the camera */
class DeviceStateCallback(
    private val continuation: CancellableContinuation<CameraDevice>,
    private val cameraId: String,
    private val fragment: CameraFragment,
) : CameraDevice.StateCallback() {
    override fun onOpened(device: CameraDevice) = continuation.resume(device)

    override fun onClosed(camera: CameraDevice) {
        Log.d(TAG +  " Closing Camera", cameraId)

        // A close while paused triggers a reopen with fragment.cameraId. That id can differ from
        // the cameraId this callback was built with.
        if (fragment.isPaused) {
            Log.d(TAG, "Changing cameras to ${fragment.cameraId}")
            // Manual exposure, ISO, white balance, compensation and focus are cleared before
            // reopening, so the next camera does not inherit them.
            fragment.elapsedTime = -1L
            fragment.iso = -1
            fragment.whiteBalance = 0
            fragment.setExposureCompensation(0)
            fragment.focusDistance = 0f
            // Reset the manual control labels on the main thread
            Handler(Looper.getMainLooper()).post(
                ResetLabelsRunnable(fragment))
            // Reinitialize the camera with the selected id
            fragment.initializeCamera(fragment.cameraId)

            fragment.isPaused = false
        }
        // A pending capture reopens the camera without resetting settings, and the flag is cleared
        // after the call.
        if (fragment.capturePending) {
            // Reinitialize the camera with the selected id
            fragment.initializeCamera(fragment.cameraId)
            fragment.capturePending = false
        }
    }

    override fun onDisconnected(device: CameraDevice) {
        Log.w(TAG, "Camera $cameraId has been disconnected")
        fragment.requireActivity().finish()
    }

    override fun onError(device: CameraDevice, error: Int) {
        val msg = when (error) {
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            else -> "Unknown"
        }
        val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
        // viewLifecycleOwner can only be read while the fragment has a view, so the toast is
        // skipped when the view is gone.
        if (fragment.view != null) {
            fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                Toast.makeText(fragment.requireContext(),
                    "App is closing due to: " + error, Toast.LENGTH_LONG).show()

            }
        }

        Log.e(TAG, exc.message, exc)
        // If the device was already opened and handed over, the continuation is no longer active.
        // In that case the error is only logged and not resumed a second time.
        if (continuation.isActive) {
            continuation.resumeWithException(exc)
        }
    }
}
