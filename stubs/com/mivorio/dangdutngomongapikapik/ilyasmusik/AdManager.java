package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.content.Context;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * STAND-IN for the ad service, which is not part of this build: it loads nothing. The screen's
 * ad slot ({@code R.id.contentAdLayout}) stays in the layout, empty.
 */
public final class AdManager {

    private static WeakReference<LinearLayout> slot = new WeakReference<>(null);

    private AdManager() {
    }

    /** Would request an ad into {@code container}; here it only empties the slot and remembers it. */
    public static void loadAd(Context context, LinearLayout container) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        slot = new WeakReference<>(container);
    }

    /** Drops the remembered slot, as the ad service forgets its last request. */
    public static void reset() {
        LinearLayout container = slot.get();
        if (container != null) {
            container.removeAllViews();
        }
        slot = new WeakReference<>(null);
    }
}
