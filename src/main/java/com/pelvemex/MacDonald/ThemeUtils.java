package com.pelvemex.MacDonald;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from themes for the playback controls.
 */
public final class ThemeUtils
{
	// brightest color (0-255, perceived) that still reads well on the light background
	private static final int MAX_BRIGHTNESS = 128;
	
	private ThemeUtils()
	{
	}
	
	// the resource id the attribute points to in the context's theme, or 0 when it is not set
	public static int resolveAttributeResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}
	
	// the accent color of the theme style; a style without one gives the context theme's accent
	public static int getThemeColor(Context context, int themeResId)
	{
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorAccent });
		int color = typedArray.getColor(0, Color.BLACK);
		typedArray.recycle();
		return color;
	}
	
	// darkens a color brighter than MAX_BRIGHTNESS to that brightness, keeping its hue and alpha;
	// darker colors are returned as they are
	public static int adjustColor(int color)
	{
		int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		if (brightness <= MAX_BRIGHTNESS)
		{
			return color;
		}
		float factor = (float)MAX_BRIGHTNESS / brightness;
		return Color.argb(Color.alpha(color), (int)(Color.red(color) * factor), (int)(Color.green(color) * factor), (int)(Color.blue(color) * factor));
	}
}
