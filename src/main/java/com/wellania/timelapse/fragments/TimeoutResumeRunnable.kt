/*
 * Fails the waiting capture coroutine with the stored TimeoutException when run. The continuation
 * must not have been resumed already.
 */
package com.wellania.timelapse.fragments

import java.util.concurrent.TimeoutException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/** Resumes a coroutine with a timeout exception */
internal class TimeoutResumeRunnable(
    val continuation:
            Continuation<CameraFragment.CameraData.CombinedCaptureResult>,
    val exception: TimeoutException
) : Runnable {
    override fun run() = continuation.resumeWithException(exception)
}
