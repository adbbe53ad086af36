/*
 * Draws a grid overlay: with both counts at 3, two vertical and two horizontal cyan lines split
 * the view into a 3 by 3 grid. onLayout records the view's frame. onDraw places lines at equal
 * fractions of its width and height. The two setters change the paint and request a redraw.
 */
package com.wellania.timelapse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public final class GridLineView extends View {
    private Rect bounds;
    private Paint paint;
    private Rect paddedBounds;
    private float columnCount;
    private float rowCount;

    public GridLineView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public GridLineView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.paint = new Paint();
        this.bounds = new Rect();
        this.paddedBounds = new Rect();
        this.paint.setColor(Color.CYAN);
        this.paint.setStrokeWidth(3.0f);
        this.paint.setStyle(Paint.Style.STROKE);
        this.columnCount = 3.0f;
        this.rowCount = 3.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        int row = 1;
        // Vertical lines between the columns
        for (int column = 1; column < columnCount; column++) {
            // Each line sits at column/columnCount of the width. For example, a 900-px-wide view
            // with 3 columns gets lines at x = 300 and 600. There are none at the edges because
            // the loop stops before columnCount.
            float x = bounds.width() * column / columnCount;
            canvas.drawLine(x, 0.0f, x, bounds.bottom - bounds.top, paint);
        }
        // Horizontal lines between the rows
        for (; row < rowCount; row++) {
            float y = bounds.height() * row / rowCount;
            canvas.drawLine(0.0f, y, bounds.width(), y, paint);
        }
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // These are parent-relative layout coordinates, but onDraw reads only the width and height
        // of this rectangle, so the offset does not shift the lines.
        bounds.set(left, top, right, bottom);
        paddedBounds.set(left, top, right, bottom);
        paddedBounds.left += getPaddingLeft();
        paddedBounds.top += getPaddingTop();
        paddedBounds.right -= getPaddingRight();
        paddedBounds.bottom -= getPaddingBottom();
    }

    public final void setStrokeColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public final void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
        invalidate();
    }
}
