package com.pelvemex.MacDonald;

import android.os.Handler;

/**
 * Runs a runnable every interval while isBlinking is set. The caller starts it by posting
 * blinkRunnable on handler and setting isBlinking, and stops it by removing the callbacks and
 * clearing the flag.
 */
public class Blinker
{
	public final Handler handler = new Handler();
	
	// the posted runnable: runs the caller's runnable, then reposts itself while blinking
	public final Runnable blinkRunnable;
	
	// milliseconds between two runs
	public long interval = 500L;
	
	public boolean isBlinking;
	
	public Blinker(final Runnable runnable)
	{
		blinkRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				if (isBlinking)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
