package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide's module for this app, found through the AndroidManifest meta-data
 * {@code <meta-data android:name="...GlideConfiguration" android:value="GlideModule"/>}.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {

        // Bitmaps are decoded as ARGB_8888 for quality, at the cost of more memory per pixel than
        // the default.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // The default model loaders (URLs, files, resources, streams) are all the app uses, so
        // nothing is registered beyond them.
    }
}
