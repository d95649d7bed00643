package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {

        // Bitmaps are decoded as ARGB_8888 for quality, at the cost of more memory per pixel than
        // the default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
