package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that detaches the adapter when it is no longer attached to the window.
 */
@SuppressWarnings("WeakerAccess")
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true keeps the recycled views in the pool, and clearing the adapter here lets it
        // drop its observers when the view leaves the window.
        swapAdapter(null, true);
    }
}
