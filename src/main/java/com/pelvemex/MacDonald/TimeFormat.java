package com.pelvemex.MacDonald;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes.
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}
	
	// "m:ss" below an hour, "h:mm:ss" from an hour on; 125 gives "2:05", 3725 gives "1:02:05"
	public static String formatSeconds(int seconds)
	{
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
	
	// the same format for milliseconds; the part below a second is dropped
	public static String formatMilliseconds(int milliseconds)
	{
		return formatSeconds(milliseconds / 1000);
	}
	
	// fills the single %1$s of format with the short size text, for example "1.2 MB"
	public static String formatByteCount(Context context, long byteCount, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, byteCount));
	}
	
	// fills %1$s with the progress size and %2$s with the total size
	public static String formatByteProgress(Context context, long progressBytes, long totalBytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, progressBytes), Formatter.formatShortFileSize(context, totalBytes));
	}
	
	// a byte count in KiB, so that file sizes fit a ProgressBar's int range; progress and total
	// are scaled alike
	public static int scaleByteCount(long byteCount)
	{
		return (int)(byteCount / 1024L);
	}
}
