package com.wellania.timelapse

import android.view.View
import android.view.View.*
import android.widget.ProgressBar
import android.widget.TextView
import com.wellania.timelapse.fragments.CameraFragment
import com.wellania.timelapse.fragments.matchingImage
import host.Host
import host.HostCamera
import host.HostImageReader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class TimelapseTest : AppTest() {
    private lateinit var c: ActivityController<CameraActivity>
    private fun <T : View> v(id: Int): T = c.get().requireViewById(id)
    private fun stats() = v<TextView>(R.id.previewStatsText).text.toString()
    private fun button() = shadowOf(v<View>(R.id.captureButton).background).createdFromResId
    /**
     * Empty when no Timelapse folder exists yet, through orEmpty.
     */
    private val folders get() = File(Host.dcim, "Timelapse").listFiles().orEmpty().toList()
    /**
     * Null while the TimeLapseComplete dialog is absent, otherwise its image-count text.
     */
    private val images get() = c.dialog("TimeLapseComplete")?.dialog?.requireViewById<TextView>(R.id.dialogImageCount)?.text?.toString()

    /** Sets [interval] s and [duration] s and starts the timelapse with the capture button */
    private fun start(interval: Int, duration: Int) {
        // A second call in the same test keeps the activity, so one test can run two timelapses
        // back to back.
        if (!::c.isInitialized) c = Host.launchToCamera()
        c.camera.onTimeSelected(interval, 0, 0, duration)
        v<View>(R.id.captureButton).performClick()
        Host.idle()
    }

    @After fun finish() { c.pause().stop().destroy() }

    @Test fun timelapseSavesFramesUntilItsDuration() {
        // Rounded down to a whole second because the folder name has only seconds, e.g.
        // 12:00:05.700 becomes 12:00:05.000, so a folder stamped 12:00:05 still falls in range.
        val t0 = System.currentTimeMillis() / 1000 * 1000
        start(1, 3)
        assertEquals(R.drawable.stop_recording_button, button())
        assertEquals(listOf(INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE), listOf(R.id.isoButton, R.id.shutterSpeedButton, R.id.gridButton, R.id.progressBar).map { v<View>(it).visibility })
        assertTrue(Host.idle(8000) { images != null })
        // A 1 s interval over 3 s gives three frames.
        assertEquals("3 images", images)
        val dir = folders.single()
        assertTrue(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(dir.name).time in t0..System.currentTimeMillis())
        val files = dir.listFiles()!!.map { it.name }.sorted()
        // .nomedia sorts first because '.' comes before the digits and letters of the image names.
        assertEquals(".nomedia", files[0])
        assertEquals(3, files.count { it.endsWith(".jpg") })
        assertEquals(4, files.size)
        // Each saved image must begin with the JPEG start-of-image marker FF D8.
        assertTrue(dir.listFiles()!!.filter { it.name.endsWith(".jpg") }.all { it.readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()) })
        // Gives the UI time to reset after the dialog appears.
        Host.idle(300)
        assertEquals(R.drawable.recording_button, button())
        assertEquals(listOf(VISIBLE, VISIBLE, VISIBLE, INVISIBLE), listOf(R.id.isoButton, R.id.shutterSpeedButton, R.id.gridButton, R.id.progressBar).map { v<View>(it).visibility })
        // After completion the stats line goes back to zero elapsed, the set 3 s duration and a
        // count of 0.
        assertEquals("00:00:00 \u0387 00:00:03 \u0387 0", stats())
    }

    @Test fun stopButtonEndsTimelapse() {
        start(3, 30)
        // Stops about one second into a 3 s interval; the asserts that follow require no dialog,
        // no folder and a reset stats line.
        assertTrue(Host.idle(3000) { stats().startsWith("00:00:01") })
        v<View>(R.id.captureButton).performClick()
        Host.idle(500)
        assertNull(images)
        assertEquals("00:00:00 \u0387 00:00:30 \u0387 0", stats())
        assertEquals(R.drawable.recording_button, button())
        assertEquals(emptyList<File>(), folders)

        start(2, 10)
        // Waits until the count reads 1, then stops; that single frame must still be saved and
        // reported.
        assertTrue(Host.idle(5000) { stats().endsWith("\u0387 1") })
        v<View>(R.id.captureButton).performClick()
        assertTrue(Host.idle(1000) { images != null })
        assertEquals("1 images", images)
        assertEquals(1, folders.single().list()!!.count { it.endsWith(".jpg") })
    }

    @Test fun imageNotMatchingTheResultGoesBackToTheReader() {
        c = Host.launchToCamera()
        val f = c.camera
        // Two frames with timestamps 100 and 200 go into the preview reader.
        HostImageReader.of(f.imageReader.surface)!!.apply { deliver(1, 100); deliver(2, 200) }
        // Acquired in delivery order, so stray carries timestamp 100 and match carries 200.
        val (stray, match) = List(2) { f.imageReader.acquireNextImage()!! }
        var got: Result<CameraFragment.CameraData.CombinedCaptureResult>? = null
        // Called with a hand-made Continuation that stores whatever result matchingImage resumes
        // with; the result built by HostCamera.result has timestamp 200, frame 2 and sequence 0.
        matchingImage(Ref.BooleanRef().apply { element = true }, ArrayBlockingQueue(3, false, listOf(stray, match)), 200L, f, {},
            HostCamera.result(HostCamera.repeating!!, 200, 2, 0), Continuation(EmptyCoroutineContext) { got = it })
        assertSame(match, got!!.getOrThrow().image)
        // Reading planes throws once an image is closed, so this proves the stray was closed
        // rather than kept.
        assertThrows(IllegalStateException::class.java) { stray.planes }
    }

    @Test fun maxFramesEndTheTimelapse() {
        // A 2 s duration with a 3 s interval must end with no frame saved, no dialog and no
        // folder.
        start(3, 2)
        assertTrue(Host.idle(4000) { v<View>(R.id.progressBar).visibility == INVISIBLE })
        Host.idle(1500)
        assertNull(images)
        assertEquals(emptyList<File>(), folders)

        // 5 s at a 2 s interval must end at 2 images, with the progress bar left at 4.
        start(2, 5)
        assertTrue(Host.idle(8000) { images != null })
        assertEquals("2 images", images)
        assertEquals(4, v<ProgressBar>(R.id.progressBar).progress)
    }
}
