/*
 * A RecyclerView that drops its adapter when it leaves the window, so the detached list stops
 * holding the adapter and its item views.
 */
package com.ixlerel.dev5495.app665077;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true asks RecyclerView to remove and recycle the current item views while the
        // adapter is cleared.
        swapAdapter(null, true);
    }

}
