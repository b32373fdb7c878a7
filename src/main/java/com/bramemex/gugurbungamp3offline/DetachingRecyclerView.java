/*
 * A RecyclerView that swaps its adapter for null when it leaves its window, removing and recycling
 * the views it already shows.
 */
package com.bramemex.gugurbungamp3offline;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass does its own detach work first; only then is the adapter swapped out.
        super.onDetachedFromWindow();
        // Drop the adapter so it no longer keeps a reference to this view
        swapAdapter(null, true);
    }
}
