/*
 * Renders its text along a straight Path centred in the view, so it can read top to bottom, bottom
 * to top, or horizontally in either direction. onMeasure first caches the text's pixel bounds, and
 * both measure helpers and onDraw depend on them. For the two vertical directions the width and
 * height are swapped, so the view is as wide as the text is tall. Changing the direction or the
 * text triggers both a new layout and a redraw, because the size and the path depend on them.
 */
package com.wellania.timelapse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public final class VerticalTextView extends AppCompatTextView {

    // The bounds of a rectangle that enclosing the text.
    private Rect textBounds;
    // The direction of vertical text.
    private int direction;

    // For vertical text rotated to the left.
    private static final int DIRECTION_LEFT = 1;
    // For vertical text rotated to the right.
    private static final int DIRECTION_RIGHT = 0;


    {
        // Allocated once and refilled by every onMeasure, so onDraw never reads a null rectangle.
        textBounds = new Rect();
    }

    public VerticalTextView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta =
                context.obtainStyledAttributes(
                        attrs,
                        R.styleable.VerticalTextView
                );
        // Text runs top to bottom when the attribute is unset.
        direction = ta.getInt(R.styleable.VerticalTextView_direction, DIRECTION_RIGHT);
        // A TypedArray must be recycled once its values have been read.
        ta.recycle();
        requestLayout();
        invalidate();
    }

    /**
     * Resolves a size from the text width plus horizontal padding. EXACTLY keeps the spec size.
     * AT_MOST caps the desired size at the spec, so desired 120 with limit 80 gives 80.
     * UNSPECIFIED returns the desired size.
     */
    private final int measureWidth(int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        if (specMode != View.MeasureSpec.EXACTLY) {
            int desiredSize = textBounds.width() + getPaddingLeft() + getPaddingRight();
            if (specMode == View.MeasureSpec.AT_MOST) {
                specSize = Math.min(desiredSize, specSize);
            } else {
                specSize = desiredSize;
            }
        }
        return specSize;
    }

    /**
     * Same resolution as measureWidth, but from the text height plus vertical padding; for
     * vertical directions it is applied to the width spec.
     */
    private final int measureHeight(int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        if (specMode != View.MeasureSpec.EXACTLY) {
            int desiredSize = textBounds.height() + getPaddingTop() + getPaddingBottom();
            if (specMode == View.MeasureSpec.AT_MOST) {
                specSize = Math.min(desiredSize, specSize);
            } else {
                specSize = desiredSize;
            }
        }
        return specSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        Path textPath = new Path();
        if (direction == DIRECTION_RIGHT) {
            // Shift binds looser than subtraction, so this halves the difference. In a 100-px-wide
            // view with 20-px-tall text, x = (100 - 20) / 2 = 40. The path runs downward from y =
            // (height - textWidth) / 2 to (height + textWidth) / 2, centring the text's length.
            int startX = getWidth() - textBounds.height() >> 1;
            int startY = getHeight() - textBounds.width() >> 1;
            int endX = getWidth() - textBounds.height() >> 1;
            int endY = getHeight() + textBounds.width() >> 1;
            textPath.moveTo(startX, startY);
            textPath.lineTo(endX, endY);
        } else if (direction == DIRECTION_LEFT) {
            // Mirror of the right case: the path starts low and runs upward at x = (width +
            // textHeight) / 2, so the glyphs read bottom to top.
            int startX = getWidth() + textBounds.height() >> 1;
            int startY = getHeight() + textBounds.width() >> 1;
            int endX = getWidth() + textBounds.height() >> 1;
            int endY = getHeight() - textBounds.width() >> 1;
            textPath.moveTo(startX, startY);
            textPath.lineTo(endX, endY);
        } else if (direction == 2) {
            // Horizontal, left to right
            int startX = getWidth() - textBounds.width() >> 1;
            int startY = getHeight() + textBounds.height() >> 1;
            int endX = getWidth() + textBounds.width() >> 1;
            int endY = getHeight() + textBounds.height() >> 1;
            textPath.moveTo(startX, startY);
            textPath.lineTo(endX, endY);
        } else if (direction == 3) {
            // Horizontal, right to left
            int startX = getWidth() + textBounds.width() >> 1;
            int startY = getHeight() - textBounds.height() >> 1;
            int endX = getWidth() - textBounds.width() >> 1;
            int endY = getHeight() - textBounds.height() >> 1;
            textPath.moveTo(startX, startY);
            textPath.lineTo(endX, endY);
        }
        // drawTextOnPath draws with this paint, so the current text colour, including
        // state-dependent colours, is copied in first.
        getPaint().setColor(getCurrentTextColor());
        canvas.drawTextOnPath(getText().toString(), textPath, 0.0f, 0.0f, getPaint());
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cache the measured text bounds
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), textBounds);
        // Directions 2 and 3 resolve width from the width spec; 0 and 1 swap the specs, and
        // measureHeight sizes the width.
        if (direction != 2 && direction != 3) {
            if (direction == DIRECTION_RIGHT || direction == DIRECTION_LEFT) {
                setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
            }
        } else {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        }
    }

    public final void setDirection(int direction) {
        this.direction = direction;
        requestLayout();
        invalidate();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        requestLayout();
        invalidate();
    }
}
