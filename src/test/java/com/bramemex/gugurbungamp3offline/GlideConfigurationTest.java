/*
 * Checks under Robolectric that the Glide instance built for the test application decodes with
 * PREFER_ARGB_8888, reading the setting by reflection because Glide exposes no public getter for
 * it.
 */
package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Glide finds the app's GlideConfiguration in the manifest and applies it when it starts. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glidePrefersArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Glide.get builds the singleton on its first call, which is when the app's module gets
        // applied; later calls return that same instance.
        Glide glide = Glide.get(context);
        // Glide 3.8.0 keeps its decode format behind a package-private getter; its default is
        // PREFER_RGB_565, so only the module can have set this.
        Method getter = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The getter is not public, so without this invoke would throw IllegalAccessException.
        getter.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getter.invoke(glide));
    }
}
