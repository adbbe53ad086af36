/*
 * Draws a divider drawable under each visible RecyclerView child and reserves the divider's height
 * as bottom space in every item's offsets, so the line does not overlap the next item.
 */
package adapters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/** Draws the given drawable as a line under each item */
class LineDividerDecoration(context: Context, @DrawableRes drawableId: Int) : RecyclerView.ItemDecoration() {
    /**
     * Throws when the resource gives no drawable.
     */
    private val divider = ContextCompat.getDrawable(context, drawableId)!!
    /**
     * An intrinsic height of 0 or -1 still reserves and draws a one-pixel line.
     */
    private val height = divider.intrinsicHeight.coerceAtLeast(1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, height)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (child in parent.children) {
            // Adds the bottom margin and translationY so the line follows items while they
            // animate.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin +
                child.translationY.roundToInt()
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + height)
            divider.draw(c)
        }
    }
}
