package com.bumptech.glide.load;

/**
 * Stand-in for the image library's DecodeFormat, naming the framework android.graphics.Bitmap.Config
 * that decoding prefers.
 */
public enum DecodeFormat {
    /** Bitmap.Config.ARGB_8888, four bytes per pixel. */
    PREFER_ARGB_8888,
    /** Bitmap.Config.RGB_565, two bytes per pixel. */
    PREFER_RGB_565;

    public static final DecodeFormat DEFAULT = PREFER_RGB_565;
}
