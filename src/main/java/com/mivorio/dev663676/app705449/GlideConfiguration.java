package com.mivorio.dev663676.app705449;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        // Prefer 32-bit ARGB decoding; it uses more memory but keeps alpha and full colour.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
