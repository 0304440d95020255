/*
 * Frame layout that paints a drawable over the edge strips covered by system window insets, after
 * its children are drawn. The constructors read the drawable from styled attributes.
 * fitSystemWindows stores a copy of the insets, turns drawing on only when a drawable exists, and
 * asks for a redraw. draw then paints the top, bottom, left and right strips. Attach and detach
 * register and clear this view as the drawable's callback.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that allows for a drawable scrim to be drawn under the system bars.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Read from the first attribute of the ScrimInsetsFrameLayout styleable; it is null when the
     * attribute is not set.
     */
    private Drawable background;
    /**
     * Null until the first fitSystemWindows call, and draw paints no scrim while it is null.
     */
    private Rect insets;
    /**
     * Reused for every strip on every frame, so draw allocates nothing.
     */
    private Rect scrimRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (array == null) {
            return;
        }
        background = array.getDrawable(0);
        array.recycle();
        // Drawing stays off until insets arrive; fitSystemWindows turns it on only when a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // make a copy of the rect because the original instance
        // is mutable and may be altered after the method is invoked
        final Rect rect = new Rect(insets);
        this.insets = rect;
        setWillNotDraw(background == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // super is not called, so the insets do not change this view's padding. Returning true
        // marks them as consumed.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets != null && this.background != null) {
            final int sc = canvas.save();
            // Translating by the scroll offset keeps the strips at the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, this.insets.top);
            background.setBounds(scrimRect);
            background.draw(canvas);

            // Bottom
            scrimRect.set(0, height - this.insets.bottom, width, height);
            background.setBounds(scrimRect);
            background.draw(canvas);

            // Left
            scrimRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            background.setBounds(scrimRect);
            background.draw(canvas);

            // Right
            scrimRect.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            background.setBounds(scrimRect);
            background.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.background != null) {
            // The drawable needs this view as its callback to trigger redraws; detach clears it.
            background.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.background != null) {
            background.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public static interface OnInsetsCallback {}

}
