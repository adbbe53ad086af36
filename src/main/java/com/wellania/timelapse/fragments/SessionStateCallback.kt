/*
 * Resumes the coroutine waiting for a capture session exactly once. On success it passes the
 * configured session; on failure it passes a RuntimeException naming the device id.
 */
package com.wellania.timelapse.fragments

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.util.Log
import com.wellania.timelapse.fragments.CameraFragment.CameraData.TAG
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class SessionStateCallback(
    private val continuation: Continuation<CameraCaptureSession>,
    private val device: CameraDevice,
) :
    CameraCaptureSession.StateCallback() {

    override fun onConfigured(session: CameraCaptureSession) =
        continuation.resume(session)

    override fun onConfigureFailed(session: CameraCaptureSession) {
        // The device is used only to put its id in this message.
        val exc = RuntimeException("Camera ${device.id} session configuration failed")
        Log.e(TAG, exc.message, exc)
        continuation.resumeWithException(exc)
    }
}
