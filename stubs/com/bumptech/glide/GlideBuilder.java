package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the image library's builder: holds the settings a module sets. Its decode format
 * names the framework android.graphics.Bitmap.Config that decoding uses.
 */
public class GlideBuilder {

    /** The decode format; DecodeFormat.DEFAULT unless a module changes it. */
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
