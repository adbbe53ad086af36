/*
 * Unit tests for the app's custom views and its comparator: each one measures or draws a view
 * under Robolectric and compares the sizes or drawn lines with expected numbers. measured() runs
 * one measure pass with the same spec mode for width and height and returns [measuredWidth,
 * measuredHeight].
 */
package com.wellania.timelapse

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.View.MeasureSpec.*
import com.example.android.camera.utils.AutoFitSurfaceView
import com.wellania.timelapse.fragments.DescendingComparator
import model.RankedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class ViewsTest : AppTest() {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun View.measured(w: Int, h: Int, mode: Int = UNSPECIFIED) =
        measure(makeMeasureSpec(w, mode), makeMeasureSpec(h, mode)).let { listOf(measuredWidth, measuredHeight) }

    @Test
    fun descendingComparatorOrdersNewestFirst() {
        class Item(val t: Long) : RankedItem { override fun sortKey() = t }
        // Keys 20, 10, 30 must come out 30, 20, 10.
        assertEquals(listOf(30L, 20L, 10L), listOf(Item(20), Item(10), Item(30)).sortedWith(DescendingComparator<Item>()).map { (it as Item).t })
    }

    @Test
    fun verticalTextViewSwapsSizeForVerticalDirections() {
        // Built with direction 2 from XML; the loop below sets every direction in turn.
        val v = VerticalTextView(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.direction, "2").build())
        v.text = "Timelapse complete"
        v.setPadding(10, 1, 10, 1)
        val (w, h) = v.measured(0, 0)
        assertTrue("$w x $h", w > h && h > 0)
        for (d in 0..3) {
            v.setDirection(d)
            // Per the asserts, directions 0 and 1 swap width and height, while 2 and 3 keep the
            // horizontal size.
            val size = if (d < 2) listOf(h, w) else listOf(w, h)
            assertEquals("direction $d", size, v.measured(0, 0))
            // AT_MOST w-1 caps each side, e.g. in direction 0 the size (h, w) becomes (h, w-1)
            // because h is below w-1.
            assertEquals("direction $d", size.map { minOf(it, w - 1) }, v.measured(w - 1, w - 1, AT_MOST))
            // EXACTLY wins over the content size in every direction.
            assertEquals(listOf(7, 9), v.measured(7, 9, EXACTLY))
        }
    }

    @Test
    fun gridLineViewDrawsThirds() {
        val lines = mutableListOf<List<Float>>()
        val canvas = object : Canvas() {
            override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, p: Paint) { lines += listOf(x0, y0, x1, y1) }
        }
        GridLineView(ctx, null).apply { layout(0, 0, 900, 600); draw(canvas) }
        // On 900x600 the thirds are x = 300 and 600, then y = 200 and 400, with the vertical lines
        // drawn first.
        assertEquals(listOf(listOf(300f, 0f, 300f, 600f), listOf(600f, 0f, 600f, 600f), listOf(0f, 200f, 900f, 200f), listOf(0f, 400f, 900f, 400f)), lines)
    }

    @Test
    fun autoFitSurfaceViewCropsToAspectRatio() {
        val v = AutoFitSurfaceView(ctx, null)
        // With no ratio set, the exact spec is kept as given.
        assertEquals(listOf(1080, 1920), v.measured(1080, 1920, EXACTLY))
        v.setAspectRatio(4, 3)
        // 4:3 in 1080x1920 gives 1080 wide by 1080*4/3 = 1440 high; in 1920x1080 the height 1440
        // goes beyond the spec, so the view is cropped rather than shrunk.
        assertEquals(listOf(1080, 1440), v.measured(1080, 1920, EXACTLY))
        assertEquals(listOf(1920, 1440), v.measured(1920, 1080, EXACTLY))
        v.setAspectRatio(21, 9)
        // 1920*9/21 = 822.86, so the height comes out as 823.
        assertEquals(listOf(1920, 823), v.measured(1920, 1080, EXACTLY))
        // Zero or negative sides are rejected.
        assertThrows(IllegalArgumentException::class.java) { v.setAspectRatio(0, 3) }
        assertThrows(IllegalArgumentException::class.java) { v.setAspectRatio(3, -1) }
    }
}
