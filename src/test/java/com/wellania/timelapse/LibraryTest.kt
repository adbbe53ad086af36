/*
 * Checks the screens that show stored footage: the manage-renders list of frame folders, the
 * thumbnail of the newest video, and the image viewer. Folders and media are written by ffmpeg
 * into the host's DCIM storage, with modification times set in the past so that their order is
 * known.
 */
package com.wellania.timelapse

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.wellania.timelapse.fragments.ImageViewerFragment
import com.wellania.timelapse.Footage.docUri
import com.wellania.timelapse.Footage.frames
import com.wellania.timelapse.Footage.sh
import host.Host
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LibraryTest : AppTest() {
    @Test
    fun manageTimelapsesListsDeletesAndOpensFolders() {
        val c = Host.launchToCamera()
        val t = System.currentTimeMillis() - 60_000
        // Modification times 10 s apart make a the oldest folder and n the newest.
        val (a, b, n) = listOf(frames("20260101_120000", 2, t - 20_000), frames("20260102_120000", 3, t - 10_000), frames("20260103_120000", 4, t))
        // Reaches the manage-renders dialog through the overflow menu and returns its window's
        // root view.
        fun open(): View {
            c.get().findViewById<View>(R.id.menuButton).performClick()
            Host.idle()
            c.dialog("Overflow")!!.dialog!!.findViewById<View>(R.id.dialogManageRenders).performClick()
            Host.idle()
            return c.dialog("ManageRenders")!!.dialog!!.window!!.decorView
        }
        var v = open()
        val list = v.findViewById<RecyclerView>(R.id.timelapse_folderlist)
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        fun names() = rows().map { it.findViewById<TextView>(R.id.folderName).text.toString() }
        assertTrue(Host.idle(5000) { list.childCount == 4 })
        // A Select all row comes first, then the folders newest first, each with its image count.
        assertEquals(listOf("Select all", "${n.name} (4 images)", "${b.name} (3 images)", "${a.name} (2 images)"), names())

        val delete = v.findViewById<View>(R.id.deleteRenders)
        assertFalse(delete.isEnabled)
        // Row 2 is b; the delete button stays disabled until some row is checked.
        rows()[2].findViewById<CheckBox>(R.id.folderCheck).performClick()
        assertTrue(delete.isEnabled)
        delete.performClick()
        assertTrue(Host.idle(5000) { list.childCount == 3 })
        assertEquals(listOf("Select all", "${n.name} (4 images)", "${a.name} (2 images)"), names())
        // Only b's folder is removed from disk; a and n remain.
        assertEquals(listOf(a, n), File(Host.dcim, "Timelapse").listFiles()!!.sorted())

        // Opening a folder closes the list and offers to render it, with n's four images.
        rows()[1].performClick()
        Host.idle()
        assertNull(c.dialog("ManageRenders"))
        val done = c.dialog("TimeLapseComplete")!!
        assertEquals("4 images", done.dialog!!.findViewById<TextView>(R.id.dialogImageCount).text.toString())
        done.dismiss()

        v = open()
        val list2 = v.findViewById<RecyclerView>(R.id.timelapse_folderlist)
        assertTrue(Host.idle(5000) { list2.childCount == 3 })
        // Row 0 is the Select all row, so ticking it and deleting removes every folder, leaves an
        // empty Timelapse directory and shows the empty-list notice.
        list2.getChildAt(0).findViewById<CheckBox>(R.id.folderCheck).performClick()
        v.findViewById<View>(R.id.deleteRenders).performClick()
        assertTrue(Host.idle(5000) { v.findViewById<View>(R.id.no_timelapses).visibility == View.VISIBLE })
        assertEquals(0, list2.childCount)
        assertEquals(0, File(Host.dcim, "Timelapse").list()!!.size)
        c.pause().stop().destroy()
    }

    @Test
    fun newestVideoShowsAsThumbnailAndOpens() {
        val c = Host.launchToCamera()
        val dir = File(Host.dcim, "Timelapse").apply { mkdirs() }
        val t = System.currentTimeMillis() - 60_000
        // Modification times rise in list order, so the newest files are the trashed video and
        // then the text file; the thumbnail must skip both and pick b.mp4.
        listOf("a.mp4", "b.mp4", "c.txt", ".trashed-1-d.mp4").forEachIndexed { i, name ->
            val f = File(dir, name)
            if (name.endsWith(".txt")) f.writeText("x")
            else sh("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=5", "-frames:v", "2", "-pix_fmt", "yuv420p", f.path)
            f.setLastModified(t + i * 10_000)
        }
        // Pausing and resuming makes the screen look for the newest video again after the files
        // were written.
        c.pause().resume()
        val thumb = c.get().findViewById<ImageView>(R.id.thumbnailImage)
        assertTrue(Host.idle(10_000) { c.get().findViewById<View>(R.id.thumbnailGroup).visibility == View.VISIBLE })
        assertNotNull((thumb.drawable as BitmapDrawable).bitmap)
        c.get().findViewById<View>(R.id.thumbnailGroup).performClick()
        val open = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("video/*", open.type)
        // The viewer intent points at b.mp4's media store URI, derived from its document URI.
        assertEquals(MediaStore.getMediaUri(c.get(), docUri(File(dir, "b.mp4"))), open.data)
        c.pause().stop().destroy()
    }

    @Test
    fun imageViewerShowsTheOrientedImage() {
        val jpg = File(Host.root, "img.jpg").apply { parentFile.mkdirs() }
        sh("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=2400x1800", "-frames:v", "1", jpg.path)
        val ac = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val a = ac.get()
        val viewer = ImageViewerFragment().apply {
            // ROTATE_90 turns the landscape 2400x1800 JPEG to portrait, and the shown bitmap must
            // be portrait.
            arguments = bundleOf("filePath" to jpg.path, "orientation" to ExifInterface.ORIENTATION_ROTATE_90, "depth" to false)
        }
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, viewer).commitNow()
        val pager = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager2
        val page = { ((pager.getChildAt(0) as RecyclerView).getChildAt(0) as? ImageView)?.drawable }
        assertTrue(Host.idle(10_000) { page() != null })
        assertEquals(1, pager.adapter!!.itemCount)
        val bmp = (page() as BitmapDrawable).bitmap
        assertTrue("${bmp.width}x${bmp.height}", bmp.height > bmp.width)
        // A 2400x1800 photo is decoded at a reduced size, not in full
        val decoded = (ImageViewerFragment::class.java.getDeclaredField("bitmaps").apply { isAccessible = true }.get(viewer) as List<Bitmap>).single()
        assertTrue("${decoded.width}x${decoded.height}", decoded.height in 800..1200 && decoded.width < decoded.height)
        ac.pause().stop().destroy()
    }
}
