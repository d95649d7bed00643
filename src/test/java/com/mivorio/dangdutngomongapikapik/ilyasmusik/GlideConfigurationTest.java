/*
 * Checks that starting Glide on the application applies the app's module, seen through its
 * ARGB_8888 decode format.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** Glide's own start finds the module through the manifest meta-data; its default would be PREFER_RGB_565. */
    @Test
    public void glideStartAppliesTheManifestModule() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is called by reflection.
        DecodeFormat format = ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }
}
