/*
 * A Glide module that makes ARGB_8888 the preferred bitmap decode format and registers no
 * components of its own.
 */
package com.bramemex.gugurbungamp3offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer the higher quality ARGB_8888 decoding format
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // No components are replaced.
    }

}
