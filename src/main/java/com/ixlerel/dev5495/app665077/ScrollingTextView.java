/*
 * Text view that always reports itself as focused and passes only focus gains to TextView. Focus
 * losses never reach TextView, so a marquee keeps scrolling.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/* TextView that always reports that it has focus, and ignores focus losses,
 * so that an ellipsize marquee keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus is dropped here, so TextView never learns that focus went away and does
        // not stop the marquee.
        if (focused)
            super.onFocusChanged(true, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are dropped in the same way, so switching windows does not stop the
        // marquee either.
        if (focused)
            super.onWindowFocusChanged(true);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

}
