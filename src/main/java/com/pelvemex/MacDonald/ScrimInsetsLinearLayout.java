/*
 * A LinearLayout counterpart of the inset scrim. It reads the same ScrimInsetsFrameLayout
 * styleable, stores the insets passed to fitSystemWindows, and paints the insetForeground drawable
 * over the four edge bands after the children are drawn.
 */
package com.pelvemex.MacDonald;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private InsetsCallback insetsCallback;
    /**
     * Shared across draws so no Rect is created per frame.
     */
    private Rect tempBounds = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(
            Context context, AttributeSet attrs, int defStyle) {
        // getDrawable is null when insetForeground is unset. The read must come before recycle.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray != null) {
            scrimDrawable = typedArray.getDrawable(
                    R.styleable.ScrimInsetsFrameLayout_insetForeground);
            typedArray.recycle();

            // Drawing stays disabled until fitSystemWindows supplies insets and finds a drawable,
            // since there is nothing to paint before then.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Skips painting until both the insets and a drawable are present.
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();


            // Translating by the scroll offset pins the bands to the view's visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top, order doesn't matter.
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // With height 1280 and a bottom inset of 96, the bottom band runs from y 1184 to 1280.
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // The side bands run between the top and bottom insets, so no corner area is drawn
            // twice.
            tempBounds.set(0, insets.top, insets.left,
                    height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the insets and reports them as consumed by returning true.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);

        // Requests a redraw on the next animation frame so the new bands are painted.
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets an animated or changing drawable invalidate this view; the callback is removed
            // in onDetachedFromWindow.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface InsetsCallback {

    }
}
