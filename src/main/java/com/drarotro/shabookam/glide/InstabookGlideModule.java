package com.drarotro.shabookam.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * GlideModule implementation that adds support for the Glide generated API
 */
@GlideModule
public final class InstabookGlideModule extends AppGlideModule {
    // leave empty
}
