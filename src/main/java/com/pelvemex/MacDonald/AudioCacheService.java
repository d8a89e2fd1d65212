/*
 * Runs as an Android service around a swappable cache store. Most CacheStore calls pass through to
 * that store. Download, save and load requests go to other started services as intents, and
 * deletion goes to a FileDeleteTask. Three inner receivers, registered in onCreate, catch the
 * results, update the store and re-broadcast them under AudioCache action names. The fields
 * loadedFile, pendingFile, savingFile and loadingFile order cache switching: selecting another
 * item saves the loaded cache first, and the pending one is loaded only after the saver reports
 * back. Status changes in the current store are sent both as a broadcast and to an optional
 * listener.
 */
package com.pelvemex.MacDonald;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pelvemex.MacDonald.CacheItem.DownloadStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * Name of the cache file whose contents are in cache. It is set only when the loader reports
	 * LOADED, and while it is empty selectItem loads directly instead of saving first.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the running save reports back. The saver receiver uses it on SAVED,
	 * CANCELLED or ERROR, and it is cleared when that file is loaded or reselected.
	 */
	private String pendingFile = "";
	/**
	 * Starts as a fresh map and is replaced whole by the map the loader sends back. It is set to
	 * null in onDestroy, which is why the delegating methods check for null and fall back to empty
	 * values.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * Extra observer told about status changes after the STATUS_CHANGE broadcast is sent. It may
	 * be null.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();
	
	//Receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Name of the save in progress. saveCache uses it to refuse a second save of the same file,
	 * and the saver receiver uses it to ignore results for any other file. It is reset to an empty
	 * string once a result arrives.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Name of the load in progress. It plays the same role for loadCache and the loader receiver
	 * that savingFile plays for saving.
	 */
	private String loadingFile;
	
	/**
	 * With no store (after onDestroy) this returns CacheItem.empty() rather than null, so callers
	 * need no null check.
	 */
	@Override
	public final CacheItem getCacheItem(final String fromURI)
	{
		if( this.cache != null )
		{
			return this.cache.getCacheItem(fromURI);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath()
	{
		if( this.cache != null )
		{
			return this.cache.getCacheDirPath();
		}
		return "";
	}

	/**
	 * Stores the listener on the service, not in the store. The store's own listener is always the
	 * forwarding one installed in onCreate or after a load, and it calls this listener.
	 */
	@Override
	public final void setListener(final CacheListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Progress updates are dropped without notice when there is no store.
	 */
	@Override
	public final void setProgress(final String fromURI, final int amount)
	{
		if( this.cache != null )
		{
			this.cache.setProgress(fromURI, amount);
		}
	}

	@Override
	public final void setItemState(final String fromURI, final int amount, final DownloadStatus status)
	{
		if( this.cache != null )
		{
			this.cache.setItemState(fromURI, amount, status);
		}
	}

	@Override
	public final void setStatus(final String fromURI, final DownloadStatus status)
	{
		if( this.cache != null )
		{
			this.cache.setStatus(fromURI, status);
		}
	}

	@Override
	public final void setFilePath(final String fromURI, final String filePath)
	{
		if( this.cache != null )
		{
			this.cache.setFilePath(fromURI, filePath);
		}
	}

	@Override
	public final void setCompleted(final String fromURI, final boolean isCompleted)
	{
		if( this.cache != null )
		{
			this.cache.setCompleted(fromURI, isCompleted);
		}
	}

	/**
	 * Returns true when a download was started or the file is already on disk. Returns false for
	 * no store, an empty URI or no network. Example: a cached URI whose file exists, with
	 * overwrite false, gets READY plus an ALREADY_IN_CACHE broadcast, and the network is never
	 * checked. If the cached entry's file is gone from disk, the method falls through and
	 * downloads it again.
	 */
	public final boolean downloadFile(final String fromURI, final boolean overwrite, final boolean autoPlay)
	{
		if( this.cache == null )
		{
			return false;
		}
		if( fromURI == null || fromURI.length() <= 0 )
		{
			return false;
		}
		// The cache shortcut is skipped entirely when overwrite is true, even if the file exists.
		if( !overwrite && this.cache.isCached(fromURI) )
		{
			final String filePath = this.cache.getFilePath(fromURI);
			final File file = new File(filePath);
			if( file.exists() )
			{
				this.cache.setStatus(fromURI, DownloadStatus.READY);
				//always broadcast
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", fromURI);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.TO_PATH", filePath);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.AUTOPLAY", autoPlay);
				this.sendBroadcast(broadcastIntent);
				return true;
			}
		}
		// The network is checked only after the cache hit path, so cached files are still reported
		// while offline.
		if( !NetworkChecker.isAvailable() )
		{
			return false;
		}
		// Status goes to QUEUED before the downloader starts. The receiver below then moves it to
		// DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
		this.cache.setStatus(fromURI, DownloadStatus.QUEUED);
		// Creates the cache directory first so the path built next can be written.
		new File(this.cache.getCacheDirPath()).mkdirs();
		final String filePath = this.cache.createFilePath(fromURI);
		this.cache.setFilePath(fromURI, filePath);
		final Intent serviceIntent = new Intent(this, FileDownloader.class);
		serviceIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", fromURI);
		// The path is read back from the store, so the downloader writes where the store points.
		serviceIntent.putExtra("com.pelvemex.MacDonald.extra.TO_PATH", this.cache.getFilePath(fromURI));
		serviceIntent.putExtra("com.pelvemex.MacDonald.extra.ACCEPT_HEADER", "audio/*");
		serviceIntent.putExtra("com.pelvemex.MacDonald.extra.AUTOPLAY", autoPlay);
		// The downloader always gets OVERWRITE false. The overwrite argument only decides whether
		// the cache shortcut above is skipped.
		serviceIntent.putExtra("com.pelvemex.MacDonald.extra.OVERWRITE", false);
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		serviceIntent.putStringArrayListExtra("com.pelvemex.MacDonald.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		this.startService(serviceIntent);
		return true;	
	}

	/**
	 * Generic error broadcast with an empty FILE extra. It is used when no specific message or
	 * file is known.
	 */
	final void broadcastError()
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FILE", "");
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is sent as the enum name string. A receiver can turn it back into a
	 * DownloadStatus with valueOf.
	 */
	final void broadcastStatusChange(final String fromURI,
			final DownloadStatus status)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FILE", fromURI);
		this.sendBroadcast(broadcastIntent);
	}

	@Override
	public final boolean hasItem(final String fromURI)
	{
		if( this.cache != null )
		{
			return this.cache.hasItem(fromURI);
		}
		return false;
	}

	@Override
	public final boolean isCached(final String fromURI)
	{
		if( this.cache != null )
		{
			return this.cache.isCached(fromURI);
		}
		return false;
	}

	@Override
	public final int getProgress(final String fromURI)
	{
		if( this.cache != null )
		{
			return this.cache.getProgress(fromURI);
		}
		return -1;
	}

	@Override
	public final DownloadStatus getStatus(final String fromURI)
	{
		if( this.cache != null )
		{
			return this.cache.getStatus(fromURI);
		}
		return DownloadStatus.NONE;
	}

	@Override
	public final String getFilePath(final String fromURI)
	{
		if( this.cache != null )
		{
			return this.cache.getFilePath(fromURI);
		}
		return "";
	}

	@Override
	public final String getTempPath(final String fromURI)
	{
		if( this.cache != null )
		{
			return this.cache.getTempPath(fromURI);
		}
		return "";
	}

	@Override
	public final String createFilePath(final String fromURI)
	{
		if( this.cache != null )
		{
			return this.cache.createFilePath(fromURI);
		}
		return "";
	}

	/**
	 * Sends the whole current map to AudioCacheSaver as an extra. Empty names and a repeat of the
	 * file already being saved are ignored. Example: calling saveCache("a") twice before SAVED
	 * arrives starts only one save. The outcome comes back through AudioCacheSaverReceiver.
	 */
	final void saveCache(final String fileName)
	{
		if( fileName == null || fileName.length() <= 0 || this.cache == null ||
				fileName.equals(this.savingFile) )
		{
			return;
		}
		final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// Requires cache to be an AudioCacheMap; any other CacheStore makes this cast throw.
		saveIntent.putExtra("com.pelvemex.MacDonald.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
		saveIntent.putExtra("com.pelvemex.MacDonald.extra.FILENAME", fileName);
		this.saving = true;
		this.savingFile = fileName;
		this.startService(saveIntent);
	}

	/**
	 * Starts AudioCacheLoader for the file. The loaded map comes back through
	 * AudioCacheLoaderReceiver, which replaces cache.
	 */
	final void loadCache(final String fileName)
	{
		if( fileName == null || fileName.length() <= 0 || this.cache == null ||
				fileName.equals(this.loadingFile) )
		{
			return;
		}
		final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.pelvemex.MacDonald.extra.FILENAME", fileName);
		this.loading = true;
		this.loadingFile = fileName;
		this.startService(loadIntent);
		// Clears pendingFile when it names this file, so the saver receiver will not start the
		// same load again.
		if( fileName.equals(this.pendingFile) )
		{
			this.pendingFile = "";
		}
	}

	/**
	 * Each of the three outcomes is matched against savingFile, and results for any other file are
	 * ignored. After any outcome, including cancel and error, a waiting pendingFile is loaded, so
	 * a cache switch still goes ahead when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if( "com.pelvemex.MacDonald.AudioCacheSaver.broadcast.SAVED".equals(action) )
			{
				final String fileName = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILENAME");
				if( fileName == null || !fileName.equals(AudioCacheService.this.savingFile) )
				{
					return;
				}
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FILENAME", fileName);
				AudioCacheService.this.sendBroadcast(broadcastIntent);
				// The save state is cleared before loadCache runs, so a later save of the same
				// file is no longer refused.
				AudioCacheService.this.saving = false;
				AudioCacheService.this.savingFile = "";
				if( AudioCacheService.this.pendingFile == null ||
						AudioCacheService.this.pendingFile.length() <= 0 )
				{
					return;
				}
				// loadCache already clears pendingFile when the names match; the next line clears
				// it in every case.
				AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
				AudioCacheService.this.pendingFile = "";
			}
			else if( "com.pelvemex.MacDonald.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
			{
				final String fileName = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILENAME");
				if( fileName == null || !fileName.equals(AudioCacheService.this.savingFile) )
				{
					return;
				}
				// A cancelled save is re-broadcast under the AudioCache CANCELLED action with its
				// file name.
				AudioCacheService.this.broadcastCancelled(fileName);
				AudioCacheService.this.saving = false;
				AudioCacheService.this.savingFile = "";
				if( AudioCacheService.this.pendingFile == null ||
						AudioCacheService.this.pendingFile.length() <= 0 )
				{
					return;
				}
				AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
				AudioCacheService.this.pendingFile = "";
			}
			else if( "com.pelvemex.MacDonald.AudioCacheSaver.broadcast.ERROR".equals(action) )
			{
				final String fileName = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILENAME");
				if( fileName == null || !fileName.equals(AudioCacheService.this.savingFile) )
				{
					return;
				}
				// A failed save is reported with the generic error broadcast, which carries no
				// file name.
				AudioCacheService.this.broadcastError();
				AudioCacheService.this.saving = false;
				AudioCacheService.this.savingFile = "";
				if( AudioCacheService.this.pendingFile == null ||
						AudioCacheService.this.pendingFile.length() <= 0 )
				{
					return;
				}
				AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
				AudioCacheService.this.pendingFile = "";
			}
		}	
	}
	
	/**
	 * Switches the cache file for the given item. fromURI must not be null. Example: with "a"
	 * loaded, selecting "b" sets pendingFile to "b" and saves "a". When SAVED arrives, "b" is
	 * loaded, and LOADED makes "b" the loaded file. Selecting "a" while "a" is loaded only clears
	 * any pending switch.
	 */
	public final void selectItem(final String fromURI)
	{
		if( fromURI.length() <= 0 )
		{
			return;
		}
		//Save and load
		if( this.loadedFile == null || this.loadedFile.length() == 0 )
		{
			//Nothing loaded now
			this.loadCache(fromURI);
		}
		else
		{
			if( !fromURI.equals(this.loadedFile) )
			{
				this.pendingFile = fromURI;	
				this.saveCache(this.loadedFile);	
			}
			else
			{
				//If equal then clear pending since now is current
				this.pendingFile = "";	
			}
		}
	}
	
	/**
	 * Cancellation broadcast shared by the saver and loader receivers.
	 */
	final void broadcastCancelled(final String fileName)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FILENAME", fileName);
		this.sendBroadcast(broadcastIntent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	

	/**
	 * Replaces the store when it is null or the EMPTY_CACHE sentinel. It then installs a listener
	 * that forwards status changes as broadcasts and to the outer listener. Each receiver is
	 * registered only if its field is still null, which resets the matching saving or loading
	 * state.
	 */
	@Override
	public void onCreate()
	{
		if( this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE )
		{
			this.cache = new AudioCacheMap();
		}
		this.cache.setListener(new CacheListener()
		{		
			@Override
			public final void onStatusChanged(final String fromURI,
					final DownloadStatus status)
			{
				AudioCacheService.this.broadcastStatusChange(fromURI, status);
				if( AudioCacheService.this.listener != null )
				{
					AudioCacheService.this.listener.onStatusChanged(fromURI, status);
				}
			}
		});
		
		//Downloads receiver
		if( this.downloaderReceiver == null )
		{
			IntentFilter receiverFilter = new IntentFilter("com.pelvemex.MacDonald.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.pelvemex.MacDonald.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.pelvemex.MacDonald.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.pelvemex.MacDonald.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if( this.downloaderReceiver != null )
			{
				this.registerAppReceiver(this.downloaderReceiver, receiverFilter);
			}
		}
		//Cache Saver receiver
		if( this.saverReceiver == null )
		{
			IntentFilter receiverFilter = new IntentFilter("com.pelvemex.MacDonald.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.pelvemex.MacDonald.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.pelvemex.MacDonald.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if( this.saverReceiver != null )
			{
				this.registerAppReceiver(this.saverReceiver, receiverFilter);
				this.saving = false;
				this.savingFile = "";
			}
		}
		//Cache Loader receiver
		if( this.loaderReceiver == null )
		{
			IntentFilter receiverFilter = new IntentFilter("com.pelvemex.MacDonald.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.pelvemex.MacDonald.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.pelvemex.MacDonald.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if( this.loaderReceiver != null )
			{
				this.registerAppReceiver(this.loaderReceiver, receiverFilter);
				this.loading = false;
				this.loadingFile = "";
			}
		}
	}
	
	/**
	 * All three receivers go through here, so the version check is in one place.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// From API 33, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
		// Older versions register without a flag.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			this.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Handles the loader's results for the file named in loadingFile. On LOADED the whole store is
	 * swapped for the map in the intent, and results for other files are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if( "com.pelvemex.MacDonald.AudioCacheLoader.broadcast.LOADED".equals(action) )
			{
				final String fileName = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILENAME");
				if( fileName == null || !fileName.equals(AudioCacheService.this.loadingFile) )
				{
					return;
				}
				// Recorded before the swap, so selectItem compares later selections against this
				// file.
				AudioCacheService.this.loadedFile = fileName;
				AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.pelvemex.MacDonald.extra.AUDIO_CACHE");
				if( fileName.equals(AudioCacheService.this.pendingFile) )
				{
					AudioCacheService.this.pendingFile = "";
				}
				
				// The forwarding listener was set on the previous map in onCreate, so it has to be
				// attached to the new map here.
				AudioCacheService.this.cache.setListener(new CacheListener()
				{		
					@Override
					public final void onStatusChanged(final String fromURI,
							final DownloadStatus status)
					{
						AudioCacheService.this.broadcastStatusChange(fromURI, status);
						if( AudioCacheService.this.listener != null )
						{
							AudioCacheService.this.listener.onStatusChanged(fromURI, status);
						}
					}
				});
				
				// Sent once the new map is in place, so listeners that react to LOADED can already
				// query it.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FILENAME", fileName);
				AudioCacheService.this.sendBroadcast(broadcastIntent);
				AudioCacheService.this.loading = false;
				AudioCacheService.this.loadingFile = "";
			}
			else if( "com.pelvemex.MacDonald.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
			{
				final String fileName = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILENAME");
				if( fileName == null || !fileName.equals(AudioCacheService.this.loadingFile) )
				{
					return;
				}
				// A cancelled load leaves the previous store and loadedFile as they were.
				AudioCacheService.this.broadcastCancelled(fileName);
				AudioCacheService.this.loading = false;
				AudioCacheService.this.loadingFile = "";
			}
			else if( "com.pelvemex.MacDonald.AudioCacheLoader.broadcast.ERROR".equals(action) )
			{
				final String fileName = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILENAME");
				if( fileName == null || !fileName.equals(AudioCacheService.this.loadingFile) )
				{
					return;
				}
				// A failed load also leaves the previous store in place and sends only the generic
				// error broadcast.
				AudioCacheService.this.broadcastError();
				AudioCacheService.this.loading = false;
				AudioCacheService.this.loadingFile = "";
			}
		}
		
	}
	
	/**
	 * Sends a CANCEL intent only when the item is DOWNLOADING. A QUEUED item, or one in any other
	 * state, gets none. The downloader's CANCELLED broadcast, handled in FileDownloaderReceiver,
	 * then sets the status.
	 */
	public final void cancelDownload(final String fromURI)
	{
		if( this.cache == null || fromURI == null || fromURI.length() <= 0 )
		{
			return;
		}
		final DownloadStatus status = this.cache.getStatus(fromURI);
		if( status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING )
		{
			Intent cancelIntent = new Intent("com.pelvemex.MacDonald.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", fromURI);
			startService(cancelIntent);
		}
	}
	
	/**
	 * Turns FileDownloader broadcasts into store updates and AudioCache broadcasts. URIs absent
	 * from the current store are ignored, for example downloads for items of a map that was
	 * swapped out by a load.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			//Downloading progress
			if( "com.pelvemex.MacDonald.FileDownloader.broadcast.DOWNLOADING".equals(action) )
			{
				final String fromURI = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if( fromURI == null || fromURI.length() <= 0 ||
						!AudioCacheService.this.cache.hasItem(fromURI) )
				{
					return;
				}
				final String toPath = intent.getStringExtra("com.pelvemex.MacDonald.extra.TO_PATH");
				
				// Set again on every DOWNLOADING broadcast, then re-broadcast with the target
				// path.
				AudioCacheService.this.cache.setStatus(fromURI, DownloadStatus.DOWNLOADING);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", fromURI);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.TO_PATH", toPath);
				AudioCacheService.this.sendBroadcast(broadcastIntent);
			}
			//Download finished
			if( "com.pelvemex.MacDonald.FileDownloader.broadcast.DOWNLOADED".equals(action) )
			{
				final String fromURI = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if( fromURI == null || fromURI.length() <= 0 ||
						!AudioCacheService.this.cache.hasItem(fromURI) )
				{
					return;
				}
				
				final String toPath = intent.getStringExtra("com.pelvemex.MacDonald.extra.TO_PATH");
				
				// Marks the item complete and then sets DOWNLOADED, in that order.
				AudioCacheService.this.cache.setCompleted(fromURI, true);
				AudioCacheService.this.cache.setStatus(fromURI, DownloadStatus.DOWNLOADED);

				// The autoplay flag passed to the downloader by downloadFile is sent on here, with
				// a default of false.
				final boolean autoPlay = intent.getBooleanExtra("com.pelvemex.MacDonald.extra.AUTOPLAY", false);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", fromURI);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.TO_PATH", toPath);
				broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.AUTOPLAY", autoPlay);
				AudioCacheService.this.sendBroadcast(broadcastIntent);
			}
			//Cancelled
			else if( "com.pelvemex.MacDonald.FileDownloader.broadcast.CANCELLED".equals(action) )
			{
				final String fromURI = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if( fromURI == null || fromURI.length() <= 0 ||
						!AudioCacheService.this.cache.hasItem(fromURI) )
				{
					return;
				}
				// A cancelled download only gets a status change; no AudioCache action is
				// broadcast here.
				AudioCacheService.this.cache.setStatus(fromURI, DownloadStatus.CANCELLED);
			}
			//Error
			else if( "com.pelvemex.MacDonald.FileDownloader.broadcast.ERROR".equals(action) )
			{
				final String fromURI = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if( fromURI == null || fromURI.length() <= 0 ||
						!AudioCacheService.this.cache.hasItem(fromURI) )
				{
					return;
				}
				AudioCacheService.this.cache.setStatus(fromURI, DownloadStatus.ERROR);
				// The downloader's message is sent in the FILE extra when present. Otherwise the
				// generic error is sent, whose FILE extra is empty.
				final String errorMessage = intent.getStringExtra("com.pelvemex.MacDonald.extra.ERROR_MESSAGE");
				if( errorMessage != null && errorMessage.length() > 0 )
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FILE", errorMessage);
					AudioCacheService.this.sendBroadcast(broadcastIntent);
				}
				else
				{
					AudioCacheService.this.broadcastError();		
				}
			}
		}
	}

	/**
	 * Unregisters the receivers, then saves the loaded cache. The save state is cleared first, so
	 * the final save is not refused. It must run before cache is nulled, because saveCache skips a
	 * null store. This service never sees the save result, since the saver receiver is already
	 * unregistered.
	 */
	@Override
	public void onDestroy()
	{
		if( this.downloaderReceiver != null )
		{
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if( this.saverReceiver != null )
		{
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}
		if( this.loaderReceiver != null )
		{
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}
		//Save the loaded cache onto disk async
		this.saveCache(this.loadedFile);
		if( this.cache != null )
		{
			// The listener is cleared so the detached map no longer calls back into this service.
			this.cache.setListener(null);
		}
		this.cache = null;
	}

	/**
	 * Routes command intents by action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
	 * fall back to a fixed file name when none is given. DOWNLOAD and DELETE read the URI and
	 * flags from extras. START_NOT_STICKY means Android will not restart the service after killing
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if( action.equals("com.pelvemex.MacDonald.AudioCache.action.START") )
		{
		}
		else if( action.equals("com.pelvemex.MacDonald.AudioCache.action.SAVE_CACHE") )
		{
			String fileName = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILENAME");
			if( fileName == null || fileName.length() == 0 )
			{
				fileName = "com.example.MacDonald_cache.dat";
			}
			this.saveCache(fileName);
		}
		else if( action.equals("com.pelvemex.MacDonald.AudioCache.action.LOAD_CACHE") )
		{
			String fileName = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILENAME");
			if( fileName == null || fileName.length() == 0 )
			{
				fileName = "com.example.MacDonald_cache.dat";
			}
			this.loadCache(fileName);
		}
		else if( action.equals("com.pelvemex.MacDonald.AudioCache.action.SET_ITEM") )
		{
			
		}
		else if( action.equals("com.pelvemex.MacDonald.AudioCache.action.DOWNLOAD") )
		{
			final String fromURI = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.pelvemex.MacDonald.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.pelvemex.MacDonald.extra.AUTOPLAY", false);
			this.downloadFile(fromURI, overwrite, autoPlay);
		}
		else if( action.equals("com.pelvemex.MacDonald.AudioCache.action.DELETE") )
		{
			final String fromURI = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
			this.deleteCachedFile(fromURI);
		}
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Returns false for no store, an empty URI or an uncached item, and true otherwise. True does
	 * not mean the file was deleted. An empty stored path changes nothing. A missing file resets
	 * the item to not completed and READY at once. An existing file is deleted in the background,
	 * and the outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String fromURI)
	{
		if( this.cache == null || fromURI == null || fromURI.length() <= 0 )
		{
			return false;
		}
		if( !this.cache.isCached(fromURI) )
		{
			return false;
		}
		final String path = this.cache.getFilePath(fromURI);
		if( path == null || path.length() <= 0 )
		{
			return true;
		}
		final File file = new File(path);
		if( !file.exists() )
		{
			this.cache.setCompleted(fromURI, false);
			this.cache.setStatus(fromURI, DownloadStatus.READY);
			return true;
		}
		// Deletion runs asynchronously. The callback writes through the service's own setters,
		// which skip the cache once the service is destroyed.
		new FileDeleteTask(new FileDeleteTask.DeleteListener() {
			@Override
			public final void onDeleted(boolean success)
			{
				if(success)
				{
					AudioCacheService.this.setCompleted(fromURI, false);
					AudioCacheService.this.setStatus(fromURI, DownloadStatus.READY);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.DELETED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", fromURI);
					broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.TO_PATH", path);
					AudioCacheService.this.sendBroadcast(broadcastIntent);
				}
				else
				{
					// The message is built from a string resource with the path filled in. Unlike
					// other error broadcasts, this one carries ERROR_MESSAGE and puts the URI in
					// FILE.
					final String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelvemex.MacDonald.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.ERROR_MESSAGE", errorMessage);
					broadcastIntent.putExtra("com.pelvemex.MacDonald.extra.FILE", fromURI);
					AudioCacheService.this.sendBroadcast(broadcastIntent);
				}	
			}
		}).execute(path);
		return true;
	}
}
