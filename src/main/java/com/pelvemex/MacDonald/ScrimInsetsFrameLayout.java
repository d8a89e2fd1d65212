/*
 * A FrameLayout that paints a drawable over the window-inset bands along its edges. The drawable
 * comes from the insetForeground attribute, the insets arrive through fitSystemWindows, and draw
 * then paints four bands on top of the children.
 */
package com.pelvemex.MacDonald;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private InsetsCallback insetsCallback;
    /**
     * Reused on every draw, so no rectangle is allocated per frame.
     */
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(
            Context context, AttributeSet attrs, int defStyle) {
        // getDrawable returns null when insetForeground is unset. The read must happen before
        // recycle.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray != null) {
            scrimDrawable = typedArray.getDrawable(
                    R.styleable.ScrimInsetsFrameLayout_insetForeground);
            typedArray.recycle();

            // Drawing stays off until fitSystemWindows delivers insets and turns it on when a
            // drawable exists; with willNotDraw set, the framework can skip this view's own draw
            // pass.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is painted until insets have arrived or when no drawable was configured.
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();

            // Shifting by the scroll offset keeps the bands fixed to the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // draw bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // draw left
            tempBounds.set(0, insets.top, insets.left,
                    height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // draw right
            tempBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a copy of the insets; returning true tells the framework they have been consumed
        // here.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);

        // Schedules a redraw on the next frame so the new bands appear.
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Setting the callback lets invalidations from the drawable redraw this view; clearing
            // it on detach drops the drawable's reference to the view.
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
