package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.content.Context;
import android.content.res.Resources;

/** The name the app shows for what the user listens to (used in "Listening to %s"). */
public final class DisplayNames {

    private DisplayNames() {
    }

    /** String resource id of the app's name: the manifest label, else {@code R.string.app_name}. */
    public static int getNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The text of {@code id}; an unknown id gives the app's label. */
    public static String getName(Context context, int id) {
        try {
            return context.getString(id);
        } catch (Resources.NotFoundException e) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
    }
}
