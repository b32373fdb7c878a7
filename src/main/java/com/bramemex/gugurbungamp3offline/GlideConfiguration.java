package com.bramemex.gugurbungamp3offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is changed here; every other builder setting is left as it was.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefer the higher quality ARGB_8888 decoding format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
