package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for the image library's module interface (shortened names): the host hands its
 * builder to each module declared in the manifest meta-data.
 */
public interface a {

    /** Applies the module's options to the builder. */
    void a(GlideBuilder builder);
}
