/*
 * Renders ffmpeg-made frame folders into videos through RenderingService, the completion dialog
 * and UploadWork, and checks each result with ffprobe. Footage builds the folders and their
 * document URIs under the host DCIM tree. render() starts the service and waits for it to stop
 * itself, and work() runs UploadWork on a synchronous WorkManager. Both delete earlier videos
 * first, so exactly one video is left to probe.
 */
package com.wellania.timelapse

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.NumberPicker
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.work.*
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.wellania.timelapse.Footage.docUri
import com.wellania.timelapse.Footage.frames
import com.wellania.timelapse.Footage.sh
import host.Host
import host.HostDocuments.Companion.DCIM_TREE
import java.io.File
import java.nio.file.Files
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/** Frames and videos made with ffmpeg in the host's storage */
object Footage {
    /**
     * Runs a command with stderr merged into stdout and returns the output; a non-zero exit throws
     * with that output as the message. Reading the output before waitFor keeps a full pipe from
     * stalling the process.
     */
    fun sh(vararg cmd: String) = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        .run { inputStream.bufferedReader().readText().also { check(waitFor() == 0) { it } } }

    /** Frame folder DCIM/Timelapse/[name]: a .nomedia, then [n] JPEGs; modified at [time] */
    fun frames(name: String, n: Int, time: Long = System.currentTimeMillis()) = File(Host.dcim, "Timelapse/$name").apply {
        mkdirs()
        File(this, ".nomedia").apply { createNewFile(); setLastModified(time - 1000) }
        sh("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=1", "-frames:v", "$n", "$this/f%d.jpg")
        // Set last, since writing the frames updates the folder's time.
        setLastModified(time)
    }

    /**
     * The document id is "primary:" plus the path relative to Host.dcim's parent, so it begins
     * with the DCIM folder's own name.
     */
    fun docUri(f: File): Uri = DocumentsContract.buildDocumentUriUsingTree(DCIM_TREE, "primary:" + f.relativeTo(Host.dcim.parentFile).path)
}

class RenderTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private fun videos() = File(Host.dcim, "Timelapse").listFiles { f -> f.name.endsWith(".mp4") }.orEmpty().toList()
    /**
     * Prints "codec,frames", for example "hevc,4" for an H.265 video with four frames.
     */
    private fun probe(f: File) = sh("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
        "-show_entries", "stream=codec_name,nb_read_frames", "-of", "csv=p=0", f.path).trim()

    private fun intent(dir: File, codec: String) = Intent(app, RenderingService::class.java).putExtra("fps", 5).putExtra("codec", codec)
        .putExtra("inputFolder", docUri(dir).toString()).putExtra("dcimFolder", DCIM_TREE.toString())

    private fun render(intent: Intent): String {
        videos().forEach { it.delete() }
        val s = Robolectric.buildService(RenderingService::class.java, intent).create().startCommand(0, 1).get()
        // Waits up to 60 s for the service to stop itself; the rendering flag must be clear
        // afterwards.
        check(Host.idle(60_000) { shadowOf(s).isStoppedBySelf }) { "Render didn't finish" }
        assertFalse(RenderingService.isRendering)
        return probe(videos().single())
    }

    /**
     * Set up on first use, so tests that never run work leave WorkManager alone; the synchronous
     * executor runs work on the enqueuing thread.
     */
    private val wm by lazy {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        WorkManager.getInstance(app)
    }

    /** Runs UploadWork on [dir]'s frames at 10 fps; its final state */
    private fun work(dir: File): WorkInfo.State {
        videos().forEach { it.delete() }
        val req = OneTimeWorkRequestBuilder<RenderingWorkManager.UploadWork>().setInputData(workDataOf(
            "FOLDER_URI" to docUri(dir).toString(), "DCIM_URI" to DCIM_TREE.toString(), "fps" to 10)).build()
        wm.enqueue(req)
        // On timeout, the failure message is the WorkInfo as text.
        check(Host.idle(60_000) { wm.getWorkInfoById(req.id).get()?.state?.isFinished == true }) { wm.getWorkInfoById(req.id).get().toString() }
        return wm.getWorkInfoById(req.id).get()!!.state
    }

    @Test
    fun completionDialogRendersFramesIntoVideo() {
        val c = Host.launchToCamera()
        val dir = frames("20260101_120000", 4)
        c.camera.showTimeLapseComplete(4, DocumentFile.fromTreeUri(app, docUri(dir))!!)
        Host.idle()
        val done = c.dialog("TimeLapseComplete")!!.dialog!!
        assertEquals("4 images", done.findViewById<TextView>(R.id.dialogImageCount).text.toString())
        done.findViewById<NumberPicker>(R.id.dialogFps).value = 12
        // Choosing H.265 and 12 fps must reach both the render dialog's arguments and the service
        // intent's extras.
        done.findViewById<TextView>(R.id.dialogH265).performClick()
        Host.clickDialog()

        val args = c.dialog("renderDialog")!!.requireArguments()
        val intent = shadowOf(app).nextStartedService
        assertEquals(RenderingService::class.java.name, intent.component!!.className)
        assertEquals(listOf(12, "h265", docUri(dir).toString(), docUri(Host.dcim).toString()),
            listOf(args.getInt("fps"), args.getString("codec"), args.getString("folderDir"), args.getString("dcimDir")))
        assertEquals(listOf(12, "h265", args.getString("folderDir"), args.getString("dcimDir")),
            listOf(intent.getIntExtra("fps", 0), intent.getStringExtra("codec"), intent.getStringExtra("inputFolder"), intent.getStringExtra("dcimFolder")))

        // "h265" renders as hevc with all four frames.
        assertEquals("hevc,4", render(intent))
        Host.idle()
        val shown = c.dialog("renderDialog")!!.dialog!!
        assertEquals("Render complete", shown.findViewById<TextView>(R.id.dialogRenderStatus).text.toString())
        assertEquals("100%", shown.findViewById<TextView>(R.id.dialogRenderPercent).text.toString())
        c.pause().resume()
        Host.idle()
        // Resuming after completion dismisses the finished render dialog.
        assertNull(c.dialog("renderDialog"))
        c.pause().stop().destroy()
    }

    @Test
    fun codecNamesMapToEncoders() {
        val dir = frames("20260101_120000", 3)
        assertEquals("h264,3", render(intent(dir, "h264")))
        // Codec names pass through to encoders of the same name: h264 as h264, mpeg4 as mpeg4.
        assertEquals("mpeg4,3", render(intent(dir, "mpeg4")))
    }

    @Test
    fun uploadWorkRendersFolderAsWorkManagerWork() {
        val dir = frames("20260101_120000", 5)
        assertEquals(WorkInfo.State.SUCCEEDED, work(dir))
        assertEquals("hevc,5", probe(videos().single()))
        // UploadWork also starts the service in the foreground, and it renders HEVC without being
        // given a codec.
        assertEquals("ACTION_START_FOREGROUND", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun framesThatCannotBeReadAreSkippedAndNoFramesIsNoVideo() {
        // A listed frame whose file was deleted, and one that doesn't decode (to no bitmap, as on a phone)
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val dir = frames("20260101_120000", 3)
        // f0.jpg is a link to a file that does not exist, and f9.jpg is text; both are skipped, so
        // the video keeps the three good frames.
        Files.createSymbolicLink(File(dir, "f0.jpg").toPath(), File(dir, "deleted.jpg").toPath())
        File(dir, "f9.jpg").writeText("not a JPEG")
        assertEquals("h264,3", render(intent(dir, "h264")))
        assertEquals(WorkInfo.State.SUCCEEDED, work(dir))
        assertEquals("hevc,3", probe(videos().single()))

        val empty = File(Host.dcim, "Timelapse/20260102_120000").apply { mkdirs() }
        // A folder with no frames still lets the service stop itself, but the work ends FAILED.
        val s = Robolectric.buildService(RenderingService::class.java, intent(empty, "h264")).create().startCommand(0, 1).get()
        assertTrue("Render didn't finish", Host.idle(20_000) { shadowOf(s).isStoppedBySelf })
        assertEquals(WorkInfo.State.FAILED, work(empty))
    }
}
