package com.pelvemex.MacDonald;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast30911_Episode extends AndromoActivity
{
	// key used to save the track index
	private static final String STATE_TRACK_KEY = "Track";
	
	// name of the file the audio cache is saved to
	private static final String CACHE_FILENAME_STRING = "Podcast30911_cache.dat";
	
	// context menu item ids
	private static final int GLOBAL_ID_CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int GLOBAL_ID_CONTEXT_DOWNLOAD = 12;
	private static final int GLOBAL_ID_CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int GLOBAL_ID_CONTEXT_STREAM = 14;
	private static final int GLOBAL_ID_CONTEXT_PLAY = 15;
	private static final int GLOBAL_ID_CONTEXT_PAUSE = 16;
	private static final int GLOBAL_ID_CONTEXT_STOP = 17;
	private static final int GLOBAL_ID_CONTEXT_REWIND = 18;
	private static final int GLOBAL_ID_CONTEXT_DELETE = 19;
	
	// whether to include the download menu items
	private static boolean autoDownloadEnabled = true;
	
	// navigation helper to handle the differences between material design navigation and non-material design navigation
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	// service that handles the audio playback
	private AudioService audioService;
	
	// receives messages from the audio service
	private AudioServiceReceiver audioReceiver;
	
	// receives progress messages from the file downloader
	private FileDownloaderReceiver downloadReceiver;
	
	// whether the audio cache service is bound
	private boolean cacheBound;
	
	// whether we initiated binding to the audio cache service
	private boolean cacheBindRequested;
	
	// reference to the audio cache service
	private AudioCacheService cacheService;
	
	// receives progress messages from the cache service
	private AudioCacheServiceReceiver cacheReceiver;
	
	// index of this activity in the parent class names array
	int parentClassIndex = -1;
	
	// index of the current track in the playlist
	private int trackIndex = -1;
	
	// control whether the share button is shown
	private boolean shareEnabled = true;
	
	// mode to use for playing, unless overridden by a context menu option
	private PlayMode playMode = PlayMode.STREAM;
	
	// whether the current time is shown on the next blink
	private boolean blinkVisible;
	
	// handles some UI actions on the UI thread
	private final Handler uiHandler = new Handler();
	
	// menu item to go to the current track
	private MenuItem gotoCurrentMenuItem;
	
	// menu item to download
	private MenuItem downloadMenuItem;
	
	// menu item to cancel download
	private MenuItem cancelDownloadMenuItem;
	
	// menu item to delete
	private MenuItem deleteMenuItem;
	
	// toolbar swatch color
	private int toolbarColor;
	
	// color applied to the playback controls
	private int themeColor = 0xDFFFFFFF;
	
	// download progress bar
	private ProgressBar downloadProgress;
	
	// seek bar
	private SeekBar seekBar;
	
	// current playlist
	private Playlist playlist;
	
	// current time
	private TextView currentTimeView;
	
	// total time
	private TextView totalTimeView;
	
	// status
	private TextView statusView;
	
	// play button
	private ImageButton playButton;
	
	// play listener, shared by the play button and the buttons view
	private PlayClickListener playClickListener = new PlayClickListener();
	
	// pause button
	private ImageButton pauseButton;
	
	// pause listener, shared by the pause button and the buttons view
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	// buttons view
	private View buttonsView;
	
	// whether the audio service is bound
	private boolean serviceBound;
	
	// whether we initiated binding to the audio service
	private boolean serviceStartRequested;
	
	// connects the activity to the audio service
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService != null)
			{
				serviceBound = true;
				syncPlaybackUi();
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						// When the service already holds this same playlist, the activity adopts
						// the service's instance so that the current index and playback state it
						// reads are the live ones.
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							// same playlist as service playlist
							playlist = servicePlaylist;
						}
						else if (servicePlaylist.playbackState == AudioService.State.Preparing || servicePlaylist.playbackState == AudioService.State.Playing || servicePlaylist.playbackState == AudioService.State.Paused)
						{
							// a different playlist is active in the service; leave it alone
						}
						else
						{
							// An idle service with a different playlist is taken over. Every play
							// intent sent from this activity carries the same player type, 2.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						// An empty or missing service playlist is replaced by this one.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					
					if (audioService != null)
					{
						// The time blinks only when the service is paused on the very item this
						// screen shows. Matching the index alone is not enough; the items must
						// also match.
						if (playlist.getCurrentIndex() == trackIndex)
						{
							if (audioService.state == AudioService.State.Paused)
							{
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null)
								{
									if (currentItem.isSameAs(audioService.getCurrentItem()))
									{
										startBlink();
									}
								}
							}
						}
					}
				}
				else
				{
					// With no playlist yet, the service's playlist is adopted only when it was set
					// by this player type and names this activity class, either exactly or through
					// activityName.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						String className = Podcast30911_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName))
						{
							playlist = servicePlaylist;
							
							// load the track; this will also sync the playback UI
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};
	
	// connects the activity to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// cacheBound is set before the null check, so onStop still unbinds even when the
			// reference came back null.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			if (cacheService != null)
			{
				// load the saved cache
				cacheService.loadCache(CACHE_FILENAME_STRING);
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.url);
						if (audioService != null)
						{
							// only show the cached progress if the service isn't on this track
							if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))
							{
								updateCachedProgress(item.url);
							}
						}
						else
						{
							updateCachedProgress(item.url);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};
	
	// determines the cache status, based on cacheService.getStatus() and the fallbackStatus
	private CacheItem.DownloadStatus resolveCacheStatus(String fileUri, CacheItem.DownloadStatus fallbackStatus)
	{
		// The cache status wins unless it is NONE. For example, DOWNLOADED with fallback PLAYING
		// gives DOWNLOADED, and NONE with fallback PLAYING gives PLAYING. Without a cache service,
		// the fallback is always used.
		CacheItem.DownloadStatus cacheStatus = (cacheService != null ? cacheService.getStatus(fileUri) : CacheItem.DownloadStatus.NONE);
		return ((cacheStatus == CacheItem.DownloadStatus.NONE) ? fallbackStatus : cacheStatus);
	}
	
	// applies the theme color to the playback controls; -1 uses the color from the toolbar theme
	private void applyThemeColor(int explicitThemeColor)
	{
		// -1 takes the color from the toolbar theme. If that attribute does not resolve,
		// themeColor keeps its previous value.
		if (explicitThemeColor == -1)
		{
			int toolbarThemeResourceId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0)
			{
				themeColor = ThemeUtils.getThemeColor(this, toolbarThemeResourceId);
				themeColor = ThemeUtils.adjustColor(themeColor);
			}
		}
		else
		{
			themeColor = explicitThemeColor;
		}
		
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
		{
			// SRC_IN keeps the icon shape and alpha and replaces its color.
			playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(themeColor);
		}
		
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(themeColor);
		}
		
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(themeColor);
		}
		
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(themeColor);
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(themeColor);
		}
	}
	
	// receives messages from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only a load of this screen's cache file matters. Loads of other cache files are
			// ignored.
			if ("com.pelvemex.MacDonald.AudioCache.broadcast.LOADED".equals(action))
			{
				// get the filename
				String filenameExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILENAME");
				if (filenameExtra != null && filenameExtra.equals(CACHE_FILENAME_STRING))
				{
					// update the menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.pelvemex.MacDonald.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// get the from URI
				String fromUriExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				// An empty URI extra is rejected here because getCurrentUri() returns "" when
				// there is no playlist, and the two would otherwise match.
				if ((fromUriExtra != null) && (fromUriExtra.length() > 0))
				{
					// see if this applies to the current file
					if (fromUriExtra.equals(getCurrentUri()))
					{
						// update the menu items
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.pelvemex.MacDonald.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.pelvemex.MacDonald.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// get the from URI
				String fromUriExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if ((fromUriExtra != null) && (fromUriExtra.length() > 0))
				{
					// see if this applies to the current file
					if (fromUriExtra.equals(getCurrentUri()))
					{
						// hide the download progress
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)Podcast30911_Episode.this.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setVisibility(View.GONE);
						}
						
						// update the menu items
						updateDownloadMenuItems();
						
						// get the autoplay
						boolean autoplayExtra = intent.getBooleanExtra("com.pelvemex.MacDonald.extra.AUTOPLAY", false);
						// With autoplay set, playback starts as soon as the file is in the cache.
						// The status is written before the service starts so the screen shows
						// PLAYING at once.
						if (autoplayExtra)
						{
							// play
							Intent playIntent = new Intent("com.pelvemex.MacDonald.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							
							// set the status to playing
							showCacheStatus(CacheItem.DownloadStatus.PLAYING);
							
							if (cacheService != null && playlist != null)
							{
								// get the current progress
								int progress = (audioService != null ? audioService.getCurrentPosition() : -1);
								// -1 means there is no audio service to ask. In that case only the
								// status is stored and any saved progress is kept as it is.
								if (progress != -1)
								{
									cacheService.setItemState(fromUriExtra, progress, CacheItem.DownloadStatus.PLAYING);
								}
								else
								{
									cacheService.setStatus(fromUriExtra, CacheItem.DownloadStatus.PLAYING);
								}
							}
							
							// add the track index
							playIntent.putExtra("com.pelvemex.MacDonald.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.pelvemex.MacDonald.extra.PLAYER_TYPE", 2);
							
							startAudioService(playIntent);
						}
						else
						{
							// just mark the file as downloaded
							showCacheStatus(CacheItem.DownloadStatus.DOWNLOADED);
							
							if (cacheService != null && playlist != null)
							{
								// get the current progress
								int progress = (audioService != null ? audioService.getCurrentPosition() : -1);
								if (progress != -1)
								{
									cacheService.setItemState(fromUriExtra, progress, CacheItem.DownloadStatus.DOWNLOADED);
								}
								else
								{
									cacheService.setStatus(fromUriExtra, CacheItem.DownloadStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("com.pelvemex.MacDonald.AudioCache.broadcast.DELETED".equals(action))
			{
				// get the from URI
				String fromUriExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if ((fromUriExtra != null) && (fromUriExtra.length() > 0))
				{
					// see if this applies to the current file
					if (fromUriExtra.equals(getCurrentUri()))
					{
						// show the status
						showStatus(context.getString(R.string.status_deleted));
						
						// replace the deleted status after a certain amount of time
						if (uiHandler != null)
						{
							// The "deleted" text stays for 4.5 seconds. After that, the state at
							// that moment replaces it: playing, paused, or whatever the cache
							// reports.
							uiHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// set the cache status
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheItem.DownloadStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showCacheStatus(CacheItem.DownloadStatus.PAUSED);
										}
										else if (cacheService != null)
										{
											showCacheStatus(cacheService.getStatus(getCurrentUri()));
										}
									}
									else if (cacheService != null)
									{
										showCacheStatus(cacheService.getStatus(getCurrentUri()));
									}
									
									// update the menu items
									updateDownloadMenuItems();
								}
							}, 4500L);
						}
						
						// show a toast message
						Toast.makeText(Podcast30911_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.pelvemex.MacDonald.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// get the from URI
				String fromUriExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if ((fromUriExtra != null) && (fromUriExtra.length() > 0))
				{
					// see if this applies to the current file
					if (fromUriExtra.equals(getCurrentUri()))
					{
						// set the cache status
						showCacheStatus(CacheItem.DownloadStatus.CANCELLED);
						
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.pelvemex.MacDonald.AudioCache.broadcast.ERROR".equals(action))
			{
				// get the from URI
				String fromUriExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if ((fromUriExtra != null) && (fromUriExtra.length() > 0))
				{
					// see if this applies to the current file
					if (fromUriExtra.equals(getCurrentUri()))
					{
						// get the error message
						String errorMessageExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.ERROR_MESSAGE");
						if ((errorMessageExtra != null) && (errorMessageExtra.length() > 0))
						{
							// show the status message
							showStatus(context.getString(R.string.error_message, errorMessageExtra));
						}
						else
						{
							// set the cache status
							showCacheStatus(CacheItem.DownloadStatus.ERROR);
						}
						
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.pelvemex.MacDonald.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// get the filename
				String fileExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILE");
				if ((fileExtra != null) && (fileExtra.length() > 0))
				{
					// see if this applies to the current file
					if (fileExtra.equals(getCurrentUri()))
					{
						// get the status
						String statusExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.STATUS");
						// Enum.valueOf throws NullPointerException on a null name, so null is
						// rejected first. An unknown name throws IllegalArgumentException and is
						// ignored as well.
						if (statusExtra != null)
						{
							CacheItem.DownloadStatus status;
							try
							{
								// A status name this build does not know leaves the display
								// unchanged.
								status = CacheItem.DownloadStatus.valueOf(statusExtra);
							}
							catch (IllegalArgumentException e)
							{
								status = null;
							}
							if (status != null)
							{
								showCacheStatus(status);
								updateDownloadMenuItems();
							}
						}
					}
				}
			}
		}
	}
	
	// receives progress messages from the file downloader
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelvemex.MacDonald.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// get the from URI
				String fromUriExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if ((fromUriExtra != null) && (fromUriExtra.length() > 0))
				{
					// see if this applies to the current file
					if (fromUriExtra.equals(getCurrentUri()))
					{
						// get the progress
						long progressBytesExtra = intent.getLongExtra("com.pelvemex.MacDonald.extra.PROGRESS_BYTES", 0L);
						long totalBytesExtra = intent.getLongExtra("com.pelvemex.MacDonald.extra.TOTAL_BYTES", 0L);
						// A total of 0 or less means the size is unknown. Only the byte count is
						// shown then, and the progress bar is left as it was.
						if (totalBytesExtra > 0L)
						{
							// show the status message
							showStatus(TimeFormat.formatByteProgress(context, progressBytesExtra, totalBytesExtra, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// scale the byte counts for the progress bar
							int progress = TimeFormat.scaleByteCount(progressBytesExtra);
							int total = TimeFormat.scaleByteCount(totalBytesExtra);
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar)Podcast30911_Episode.this.findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								// set the progress
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								
								// show the progress bar if we haven't reached 100%
								downloadProgress.setVisibility(progress >= total ? View.GONE : View.VISIBLE);
							}
						}
						else
						{
							// show the status message
							showStatus(TimeFormat.formatByteCount(context, progressBytesExtra, context.getString(R.string.downloading_x_bytesize)));
						}
						
						// update the menu items
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.pelvemex.MacDonald.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// get the from URI
				String fromUriExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if ((fromUriExtra != null) && (fromUriExtra.length() > 0))
				{
					// see if this applies to the current file
					if (fromUriExtra.equals(getCurrentUri()))
					{
						// set the cache status
						showCacheStatus(CacheItem.DownloadStatus.CANCELLED);
						
						// hide the download progress
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)Podcast30911_Episode.this.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.pelvemex.MacDonald.FileDownloader.broadcast.ERROR".equals(action))
			{
				// get the from URI
				String fromUriExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FROM_URI");
				if ((fromUriExtra != null) && (fromUriExtra.length() > 0))
				{
					// see if this applies to the current file
					if (fromUriExtra.equals(getCurrentUri()))
					{
						// get the error message
						String errorMessageExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.ERROR_MESSAGE");
						if ((errorMessageExtra != null) && (errorMessageExtra.length() > 0))
						{
							// show the status message
							showStatus(context.getString(R.string.error_message, errorMessageExtra));
						}
						else
						{
							// set the cache status
							showCacheStatus(CacheItem.DownloadStatus.ERROR);
						}
						
						// hide the download progress
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)Podcast30911_Episode.this.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	// parses a playback state name, returning null if it isn't a known state
	private static AudioService.State parseState(String stateExtra)
	{
		if (stateExtra == null)
		{
			return null;
		}
		try
		{
			return AudioService.State.valueOf(stateExtra);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
	
	// registers a receiver for broadcasts sent within this app
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		// RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU). It keeps other apps from delivering
		// these actions. Earlier versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, intentFilter);
		}
	}
	
	// add a menu item, if the menu doesn't already contain it
	private static void addMenuItem(ContextMenu menu, int id, int titleResourceId)
	{
		// An item is added only when its id is absent, so the same entry never appears twice in
		// one menu.
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
		}
	}

	// shows a status message, based on the cache status
	private void showCacheStatus(CacheItem.DownloadStatus status)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			// STOPPED and READY clear the status line instead of showing text.
			if (status == CacheItem.DownloadStatus.STOPPED || status == CacheItem.DownloadStatus.READY)
			{
				statusView.setText("");
			}
			else
			{
				statusView.setText(status.getDisplayText(this));
			}
		}
	}
	
	// plays the current track, streaming or downloading it first according to the play mode
	private void playCurrentTrack(PlayMode playMode)
	{
		// selectTrack must accept the index before anything else happens. The service then gets
		// the playlist and player type before the play intent arrives.
		if (playlist != null)
		{
			if (playlist.selectTrack(trackIndex))
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// Local files and resources always play directly. Remote items depend on the
					// cache and the play mode. A remote live stream matches neither branch, so
					// nothing is started for it.
					if (item.isLocalFile() || item.isResource())
					{
						// play
						Intent playIntent = new Intent("com.pelvemex.MacDonald.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						
						// add the track index
						playIntent.putExtra("com.pelvemex.MacDonald.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.pelvemex.MacDonald.extra.PLAYER_TYPE", 2);
						
						// add the seek position
						int seekPosition = getSeekPosition();
						// Playback starts from the seek bar position, and the same position is
						// stored in the cache so the two agree.
						playIntent.putExtra("com.pelvemex.MacDonald.extra.SEEK_TO", seekPosition);
						
						// set the seek position
						if (cacheService != null)
						{
							cacheService.setProgress(item.url, seekPosition);
						}
						
						showCacheStatus(CacheItem.DownloadStatus.PLAYING);
						
						startAudioService(playIntent);
					}
					else if (!item.isLiveStream() && item.isRemote())
					{
						// check if the file is cached
						if (cacheService != null)
						{
							if (cacheService.isCached(item.url))
							{
								// play
								Intent playIntent = new Intent("com.pelvemex.MacDonald.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								
								// add the track index
								playIntent.putExtra("com.pelvemex.MacDonald.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.pelvemex.MacDonald.extra.PLAYER_TYPE", 2);
								
								// add the seek position
								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.pelvemex.MacDonald.extra.SEEK_TO", seekPosition);
								
								// set the seek position
								cacheService.setProgress(item.url, seekPosition);
								
								// If the service is already streaming this file, the status stays
								// STREAMING even though a cached copy exists.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
								{
									// show streaming
									showCacheStatus(CacheItem.DownloadStatus.STREAMING);
								}
								else
								{
									// show playing
									showCacheStatus(CacheItem.DownloadStatus.PLAYING);
								}
								startAudioService(playIntent);
							}
							else
							{
								// check if we should stream or download
								if (playMode == PlayMode.STREAM)
								{
									// play
									Intent playIntent = new Intent("com.pelvemex.MacDonald.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									
									// add the track index
									playIntent.putExtra("com.pelvemex.MacDonald.extra.TRACK_INDEX", trackIndex);
									playIntent.putExtra("com.pelvemex.MacDonald.extra.PLAYER_TYPE", 2);
									
									// add the seek position
									int seekPosition = getSeekPosition();
									playIntent.putExtra("com.pelvemex.MacDonald.extra.SEEK_TO", seekPosition);
									
									// set the seek position
									cacheService.setProgress(item.url, seekPosition);
									
									// If the service is already playing this file from a local
									// copy, the status stays PLAYING even though play mode is
									// STREAM.
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile())
									{
										// show playing
										showCacheStatus(CacheItem.DownloadStatus.PLAYING);
									}
									else
									{
										// show streaming
										showCacheStatus(CacheItem.DownloadStatus.STREAMING);
									}
									startAudioService(playIntent);
								}
								else
								{
									// check if the file can be downloaded
									if (canDownload(item.url))
									{
										// download
										String fromUri = item.url;
										if (fromUri != null && fromUri.length() > 0)
										{
											// Downloads need external storage. Without it, only a
											// toast is shown and nothing is queued.
											if (NetworkChecker.isStorageAvailable())
											{
												// set the seek position to the current seek position
												cacheService.setProgress(item.url, getSeekPosition());
												
												// These are the same arguments the download-and-play
												// menu item uses, so playback follows from the
												// DOWNLOADED broadcast with autoplay set.
												if (!cacheService.downloadFile(fromUri, false, true))
												{
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											}
											else
											{
												// show toast
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						}
						else
						{
							// show a toast message
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	// updates the shared play and pause buttons
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// get the play button
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		// get the pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		// get the buttons view
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			// clicking the area around the buttons triggers the action of the button that is shown
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
		{
			// set the play button visibility
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			// set the pause button visibility
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	// returns whether a file can be downloaded
	private boolean canDownload(String fileUri)
	{
		boolean canDownload = false;
		if (cacheService != null)
		{
			CacheItem.DownloadStatus status = cacheService.getStatus(fileUri);
			// Downloading is blocked while the file is queued, downloading, downloaded or playing.
			// Any other status allows a new download, and no cache service means false.
			canDownload = !(status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING || status == CacheItem.DownloadStatus.DOWNLOADED || status == CacheItem.DownloadStatus.PLAYING);
		}
		return canDownload;
	}
	
	// starts the audio service and binds to it if not bound yet
	private void startAudioService(Intent playIntent)
	{
		// start the audio service
		startService(playIntent);
		
		// serviceStartRequested stops onStart from binding a second time while this bind is
		// pending.
		if (!serviceBound)
		{
			// set that we've requested binding to the service
			serviceStartRequested = true;
			
			// bind to the service
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// just sync the playback UI
			syncPlaybackUi();
		}
	}
	
	// loads the current track
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// trackIndex changes only when the item exists. A missing item leaves the whole
				// screen on the previous track.
				trackIndex = index;
				
				// get the title
				String title = item.title;
				
				// get the description
				String description = item.description;
				
				// get the date text
				String pubDate = "";
				if (item.pubDate != null && item.pubDate.length() > 0)
				{
					Date date = DateParser.parse(item.pubDate);
					Date today = new Date();
					if (date != null)
					{
						// use a relative date time span
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else
					{
						// fall back to using the date as-is
						pubDate = item.pubDate;
					}
				}
				
				// set the title
				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}
				
				// hide or show the track number
				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// get the track label (for example, "2 of 10")
					String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					
					if (trackView != null)
					{
						trackView.setText(trackString);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null)
					{
						trackView.setVisibility(View.GONE);
					}
				}
				
				// hide or show the date
				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(pubDate);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateView != null)
					{
						dateView.setVisibility(View.GONE);
					}
				}
				
				// show the description
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					if (description != null)
					{
						descriptionView.setText(description);
					}
					else
					{
						descriptionView.setText(getString(R.string.no_description));
					}
				}
				
				// hide or show the artist
				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(artistName);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				
				// show the cache status of this file
				updateCacheStatus(item.url);
				
				updateCachedProgress(item.url);
				
				if (item.duration > 0)
				{
					// show the total time
					setTotalTime(TimeFormat.formatSeconds(item.duration));
					
					if (getSeekBar() != null)
					{
						// The item duration is in seconds and the service reports milliseconds.
						// For example, 125 s gives a max of 125000, the unit later positions are
						// set in.
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				// update the go to current menu item
				updateGotoMenuItem();
				
				// update the download menu items
				updateDownloadMenuItems();
				
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
					
					AudioService.State state = audioService.getState();
					if (state == AudioService.State.Playing)
					{
						syncPlaybackUi();
						// While playing, the time stays visible. Paused blinks, and stopped resets
						// the progress to 0.
						stopBlink();
						
						// set the cache status
						showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.DownloadStatus.PLAYING));
					}
					else if (state == AudioService.State.Paused)
					{
						startBlink();
						
						// set the cache status
						showCacheStatus(CacheItem.DownloadStatus.PAUSED);
					}
					else if (state == AudioService.State.Stopped)
					{
						resetProgress();
						stopBlink();
						
						// set the cache status
						showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.DownloadStatus.STOPPED));
					}
					else if (state == AudioService.State.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null)
							{
								if (playlistItem.isRemote())
								{
									// show buffering
									boolean cached = (cacheService != null ? cacheService.isCached(playlistItem.url) : false);
									if (!cached)
									{
										showStatus(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
				
				// get the analytics title
				getActivityTitleForAnalytics();
				
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("Podcast");
				stringBuilder.append(" (");
				stringBuilder.append(AdHelper.getParentName(this, parentClassIndex));
				stringBuilder.append(")");
			}
		}
	}

	// gets the seek bar
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	// shows a status
	private void showStatus(String status)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(status);
		}
	}

	// resets the progress
	private void resetProgress()
	{
		// get the seek bar
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// blinks the current time text
	private Blinker blinkTimer = new Blinker(new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						if (blinkVisible)
						{
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else
						{
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						// Each tick flips the flag, so the time alternates between visible and
						// invisible.
						blinkVisible = !blinkVisible;
					}
				}
			});

	// updates the current time
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater runs on the seek bar's thread and reposts itself every second only while
			// playing. Pausing ends the loop, and syncPlaybackUi starts it again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// check if the service is in the current playlist, and that it's on the current track
				if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))
				{
					int progress = audioService.getCurrentPosition();
					// Zero or negative positions show as "0:00" rather than going through the
					// formatter.
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.formatMilliseconds(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// sets the current time
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	// sets the total time
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	// synchronizes the playback UI with the audio service
	private void syncPlaybackUi()
	{
		// The seek bar is looked up again on every sync because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isPlayingCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isServiceOnCurrentTrack = (audioService.trackIndex == trackIndex);
				// The live position and duration are used only when the player is prepared, on
				// this playlist, and on this track. Otherwise the progress saved in the cache for
				// this item is shown.
				if (audioService.isPrepared() && isPlayingCurrentPlaylist && isServiceOnCurrentTrack)
				{
					// set the max duration
					seekBar.setMax(audioService.getDuration());
					
					// set the current progress
					int progress = audioService.getCurrentPosition();
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.formatMilliseconds(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					// set the total time
					int duration = audioService.getDuration();
					if (duration > 0)
					{
						setTotalTime(TimeFormat.formatMilliseconds(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					// update the progress
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
					
					// get the in-memory cache progress
					if (cacheService != null && item != null)
					{
						int cacheProgress = cacheService.getProgress(item.url);
						if (cacheProgress > 0)
						{
							seekBar.setProgress(cacheProgress);
							setCurrentTime(TimeFormat.formatMilliseconds(cacheProgress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								// setProgress() from the updater and the receivers also calls this
								// listener, with fromUser false. Only a drag by the user may seek
								// the service, or every progress tick would trigger a seek.
								if (fromUser && audioService != null)
								{
									// check if the service is in the current playlist, and that it's on the current track
									boolean isPlayingCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
									boolean isServiceOnCurrentTrack = (audioService.trackIndex == trackIndex);
									if (isPlayingCurrentPlaylist && isServiceOnCurrentTrack)
									{
										// seek to the progress position
										audioService.seekTo(progress);
									}
									
									// set the current time
									setCurrentTime(TimeFormat.formatMilliseconds(progress));
									
									// set the progress
									if (cacheService != null)
									{
										// The dragged position is stored even when nothing is
										// playing, so the next play starts from it through
										// getSeekPosition().
										cacheService.setProgress(getCurrentUri(), progress);
									}
								}
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						}

						);
				// audioService is known to be non-null here. The pause button shows only when this
				// exact track is playing.
				updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentPlaylist && isServiceOnCurrentTrack);
			}
		}
	}

	// gets the seek position
	private int getSeekPosition()
	{
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	// applies a swatch color
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		// -1 means no swatch is available. The backgrounds are then left unchanged, but the theme
		// color is still applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			
			// set the layout background color
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null)
			{
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColor(themeColor);
	}
	
	// receives messages from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.pelvemex.MacDonald.broadcast.STATE_CHANGED".equals(action))
			{
				// get the state
				String stateExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.STATE");
				
				// get the player type
				int playerTypeExtra = intent.getIntExtra("com.pelvemex.MacDonald.extra.PLAYER_TYPE", 0);
				
				// get the current item
				AudioItem currentItemExtra = (AudioItem)intent.getParcelableExtra("com.pelvemex.MacDonald.extra.CURRENT_ITEM");
				
				AudioService.State state = parseState(stateExtra);
				
				// The broadcast is applied only when it comes from player type 2 and names the
				// item this screen shows as the playlist's current item. Any other state change
				// resets the controls to idle.
				if (state != null && playerTypeExtra == 2 && playlist != null && currentItemExtra != null && playlist.getCurrentIndex() == trackIndex && currentItemExtra.isSameAs(playlist.getCurrentItem()))
				{
					// update the pause button state
					updatePlayPauseButtons(state == AudioService.State.Playing);
					
					if (state == AudioService.State.Playing)
					{
						syncPlaybackUi();
						stopBlink();
						
						// set the cache status
						showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.DownloadStatus.PLAYING));
					}
					else if (state == AudioService.State.Paused)
					{
						startBlink();
						
						// set the cache status
						showCacheStatus(CacheItem.DownloadStatus.PAUSED);
					}
					else if (state == AudioService.State.Stopped)
					{
						resetProgress();
						stopBlink();
						
						// set the cache status
						showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.DownloadStatus.STOPPED));
					}
					else if (state == AudioService.State.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null)
							{
								if (playlistItem.isRemote())
								{
									// show buffering
									boolean cached = (cacheService != null ? cacheService.isCached(playlistItem.url) : false);
									if (!cached)
									{
										showStatus(getString(R.string.buffering));
									}
								}
							}
						}
					}
					
					if (state == AudioService.State.Playing)
					{
						// update the go to current menu item
						updateGotoMenuItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.pelvemex.MacDonald.broadcast.POSITION_CHANGED".equals(action))
			{
				// get the currently playing file
				String fileExtra = intent.getStringExtra("com.pelvemex.MacDonald.extra.FILE");
				
				// see if this applies to the current file
				if (isCurrentFile(fileExtra))
				{
					// The same position also updates the cache, so it survives after this screen
					// closes.
					int seekPositionExtra = intent.getIntExtra("com.pelvemex.MacDonald.extra.SEEK_POSITION", 0);
					
					// set the progress
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPositionExtra);
						setCurrentTime(TimeFormat.formatMilliseconds(seekPositionExtra));
					}
					
					// set the progress, for the sake of the in-memory cache
					if (cacheService != null)
					{
						cacheService.setProgress(fileExtra, seekPositionExtra);
					}
				}
			}
			else if ("com.pelvemex.MacDonald.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// the now playing text isn't shown in this activity
			}
			else if ("com.pelvemex.MacDonald.broadcast.TRACK_CHANGED".equals(action))
			{
				// get the track index
				int trackIndexExtra = intent.getIntExtra("com.pelvemex.MacDonald.extra.TRACK_INDEX", -1);
				
				// load the new track
				if (trackIndexExtra != trackIndex && playlist != null && trackIndexExtra >= 0 && trackIndexExtra < playlist.size())
				{
					loadTrack(trackIndexExtra);
				}
			}
			else if ("com.pelvemex.MacDonald.broadcast.ERROR".equals(action))
			{
				// see if the service is connected
				if (audioService != null)
				{
					// show an error status
					showCacheStatus(CacheItem.DownloadStatus.ERROR);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30911_activity_title);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		// close the activity
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// set the title
		setToolbarTitle(R.string.Podcast30911_activity_title);
		
		// hook up the click listeners
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			
			// register the play button for context menus
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			
			// register the pause button for context menus
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// register the buttons view for context menus
			registerForContextMenu(buttonsView);
		}
		
		// find this activity's index in the parent class names if not already done
		if (parentClassIndex == -1)
		{
			// The lookup compares package-qualified names and stops both loops at the first match.
			// It stays -1 if the class is not listed.
			int[] parentClassNamesArrayIdArray = new int[] { R.array.activity_000_classes };
			int foundIndex = -1;
			search:
			for (int arrayIndex = 0; arrayIndex < parentClassNamesArrayIdArray.length; arrayIndex++)
			{
				String[] classNames = getResources().getStringArray(parentClassNamesArrayIdArray[arrayIndex]);
				String packagePrefix = getPackageName() + ".";
				for (int classIndex = 0; classIndex < classNames.length; classIndex++)
				{
					if ("com.pelvemex.MacDonald.Podcast30911".equals(packagePrefix + classNames[classIndex]))
					{
						foundIndex = classIndex;
						break search;
					}
				}
			}
			parentClassIndex = foundIndex;
		}
		
		if (savedInstanceState != null)
		{
			// load the state
			trackIndex = savedInstanceState.getInt(STATE_TRACK_KEY);
			
			if (playlist != null && trackIndex != -1)
			{
				// load the item
				loadTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// get the track index
				int trackIndexExtra = intent.getIntExtra("TRACK_INDEX", -1);
				
				// use the loaded playlist
				playlist = Podcast30911_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndexExtra);
			}
		}
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper2.showAd(this, contentAdLayout);
		
		// set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// apply the theme color
		applyThemeColor(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (cacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// Download, cancel and stream options apply only to remote items that are not
				// cached yet. Other items get play controls.
				if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri()))
				{
					// add the download + play menu option
					if (autoDownloadEnabled && canDownload(getCurrentUri()))
					{
						// add the download and play option
						addMenuItem(menu, GLOBAL_ID_CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						
						// add the download menu option
						addMenuItem(menu, GLOBAL_ID_CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentUri()))
					{
						// add the cancel download option
						addMenuItem(menu, GLOBAL_ID_CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					
					// add the stream menu option
					String targetUri = getCurrentUri();
					
					boolean canStream = false;
					if (cacheService != null)
					{
						CacheItem.DownloadStatus status = cacheService.getStatus(targetUri);
						// Stream is offered unless the file is already streaming, downloading,
						// downloaded, playing or paused.
						canStream = (status != CacheItem.DownloadStatus.STREAMING && status != CacheItem.DownloadStatus.DOWNLOADING && status != CacheItem.DownloadStatus.DOWNLOADED && status != CacheItem.DownloadStatus.PLAYING && status != CacheItem.DownloadStatus.PAUSED);
					}
					if (canStream)
					{
						addMenuItem(menu, GLOBAL_ID_CONTEXT_STREAM, R.string.audio_context_menu_stream);
					}
					
					if (isServiceOnCurrentTrack() && audioService.isPlaying())
					{
						// add the pause menu option
						addMenuItem(menu, GLOBAL_ID_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						// add the stop menu option
						addMenuItem(menu, GLOBAL_ID_CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null)
				{
					if (!isServiceOnCurrentTrack() || !audioService.isPlaying())
					{
						// add the play menu option
						addMenuItem(menu, GLOBAL_ID_CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
					
					if (isServiceOnCurrentTrack() && audioService.isPlaying())
					{
						// add the pause menu option
						addMenuItem(menu, GLOBAL_ID_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						// add the stop menu option
						addMenuItem(menu, GLOBAL_ID_CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// audioService is null in this branch, so isServiceOnCurrentTrack() is false
					// and Play is always added. The short-circuit keeps isPlaying() from being
					// called.
					if (!isServiceOnCurrentTrack() || !audioService.isPlaying())
					{
						// add the play menu option
						addMenuItem(menu, GLOBAL_ID_CONTEXT_PLAY, R.string.audio_context_menu_play);
					}
				}
				
				// seekBar is null after onStop until it is looked up again. Rewind is offered only
				// past position 0.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					// add the rewind menu option
					addMenuItem(menu, GLOBAL_ID_CONTEXT_REWIND, R.string.audio_context_menu_rewind);
				}
				
				// add the delete menu option
				if (cacheService.isCached(getCurrentUri()))
				{
					// add a delete menu item
					addMenuItem(menu, GLOBAL_ID_CONTEXT_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate the menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		
		// get the download/cancel download menu items
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// The playlist is replaced only when the manager has one loaded. An intent without
		// TRACK_INDEX keeps the current track.
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist loadedPlaylist = Podcast30911_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
			}
			
			// get the track index
			int trackIndexExtra = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndexExtra != -1)
			{
				loadTrack(trackIndexExtra);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.share:
				{
					String shareText = "";
					
					// get the site title
					String siteTitle = getTitle().toString();
					
					if (playlist != null)
					{
						AudioItem episodeItem = playlist.getItem(trackIndex);
						if (episodeItem != null)
						{
							// get the episode details
							String episodeTitle = episodeItem.title;
							String episodeArtist = episodeItem.artist;
							String episodeAlbum = episodeItem.album;
							String episodeDate = episodeItem.pubDate;
							
							// check for artist, album and date
							boolean hasArtist = (episodeArtist != null && episodeArtist.length() > 0);
							boolean hasAlbum = (episodeAlbum != null && episodeAlbum.length() > 0);
							boolean hasDate = (episodeDate != null && episodeDate.length() > 0);
							if (hasArtist || hasAlbum || hasDate)
							{
								// Details go in parentheses after the title. Artist "A" and album
								// "B" give "Ep (A, B)", and artist "A" alone gives "Ep (A)". A
								// parsed date is appended abbreviated.
								String detailsText = episodeTitle + " (";
								if (hasArtist)
								{
									detailsText = detailsText + episodeArtist;
									
									if (hasAlbum)
									{
										detailsText = detailsText + ", " + episodeAlbum;
									}
									
									if (hasDate)
									{
										Date date = DateParser.parse(episodeDate);
										if (date != null)
										{
											// use the abbreviated date
											String dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
											
											detailsText = detailsText + ", " + dateString;
										}
									}
								}
								else if (hasAlbum)
								{
									detailsText = detailsText + episodeAlbum;
									
									if (hasDate)
									{
										Date date = DateParser.parse(episodeDate);
										if (date != null)
										{
											// use the abbreviated date
											String dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
											
											detailsText = detailsText + ", " + dateString;
										}
									}
								}
								else if (hasDate)
								{
									// If the date is the only detail and cannot be parsed, the
									// parentheses stay empty: "Ep ()".
									Date date = DateParser.parse(episodeDate);
									if (date != null)
									{
										// use the abbreviated date
										String dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										
										detailsText = detailsText + dateString;
									}
								}
								episodeTitle = detailsText + ")";
							}
							
							// add the URL after a space
							shareText = episodeTitle + " " + episodeItem.url;
						}
					}
					else
					{
						// Without a playlist, the shared text is the screen title and no URL is
						// added.
						shareText = siteTitle;
					}
					
					// open the share activity chooser
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					startActivity(shareIntent);
					
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int playlistTrackIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track.
					if (playlistTrackIndex != -1)
					{
						loadTrack(playlistTrackIndex);
					}
					else
					{
						Toast.makeText(Podcast30911_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Podcast30911_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.download:
				{
					if (cacheService != null)
					{
						// download without autoplay
						cacheService.downloadFile(getCurrentUri(), false, false);
					}
					else
					{
						// create an intent
						Intent downloadIntent = new Intent("com.pelvemex.MacDonald.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						
						// add the download URI
						downloadIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", getCurrentUri());
						
						// set autoplay to false
						downloadIntent.putExtra("com.pelvemex.MacDonald.extra.AUTOPLAY", false);
						
						// start downloading the file
						startService(downloadIntent);
					}
				}
				handled = true;
				break;
			case R.id.cancel_download:
				{
					// cancel the download
					if (cacheService != null)
					{
						cacheService.cancelDownload(getCurrentUri());
					}
				}
				handled = true;
				break;
			case R.id.delete:
				{
					// delete
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(getCurrentUri());
					}
					else
					{
						// create an intent
						Intent deleteIntent = new Intent("com.pelvemex.MacDonald.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						
						// add the download URI
						deleteIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", getCurrentUri());
						
						// delete the file
						startService(deleteIntent);
					}
				}
				handled = true;
				break;
			case R.id.rewind:
				// rewind the currently playing file
				if (isPlayingCurrentPlaylist())
				{
					// Rewind acts only when the service holds this playlist. The cached progress
					// is cleared for the playlist's current item, and the seek bar is reset only
					// when this screen shows that track.
					audioService.seekTo(0);
					
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								cacheService.setProgress(currentItem.url, 0);
							}
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isServiceOnCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				handled = true;
				break;
			case R.id.stop:
				// stop the playback
				if (isPlayingCurrentPlaylist())
				{
					// create an intent
					Intent stopIntent = new Intent("com.pelvemex.MacDonald.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					
					// stop the playback
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.preferences:
				{
					// open the preferences activity
					Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
					startActivity(preferencesIntent);
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	// plays the current track when clicked
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playCurrentTrack(playMode);
			
			// get the analytics title
			getActivityTitleForAnalytics();
		}
	}
	
	// pauses the playback when clicked
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	// returns whether we're currently playing the current playlist
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when bound and the service holds this same playlist, whatever track it is on.
		return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	
	// returns whether the current service is on the current track
	private boolean isServiceOnCurrentTrack()
	{
		// Also requires the service to be on the track this screen shows.
		return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
	}
	
	// pauses playback
	private void pausePlayback()
	{
		// Pause applies only when the service is on this playlist and on this track. PAUSED is
		// stored in the cache before the service is told to pause.
		if (audioService != null && (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.trackIndex == trackIndex))
		{
			// mark the file as paused in the in-memory cache
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentUri(), CacheItem.DownloadStatus.PAUSED);
			}
			
			// pause the current playback
			Intent pauseIntent = new Intent("com.pelvemex.MacDonald.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every listed context id counts as handled, even when its action does nothing.
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case GLOBAL_ID_CONTEXT_DOWNLOAD_AND_PLAY:
				if (cacheService != null)
				{
					// download and play
					cacheService.downloadFile(getCurrentUri(), false, true);
				}
				else
				{
					// create an intent
					Intent downloadIntent = new Intent("com.pelvemex.MacDonald.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					// add the download URI
					downloadIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", getCurrentUri());
					
					// set autoplay to true
					downloadIntent.putExtra("com.pelvemex.MacDonald.extra.AUTOPLAY", true);
					
					// start downloading the file
					startService(downloadIntent);
				}
				
				// get the analytics title
				getActivityTitleForAnalytics();
				break;
			case GLOBAL_ID_CONTEXT_PLAY:
				playCurrentTrack(playMode);
				
				// get the analytics title
				getActivityTitleForAnalytics();
				break;
			case GLOBAL_ID_CONTEXT_DOWNLOAD:
				if (cacheService != null)
				{
					// download without autoplay
					cacheService.downloadFile(getCurrentUri(), false, false);
				}
				else
				{
					// create an intent
					Intent downloadIntent = new Intent("com.pelvemex.MacDonald.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					// add the download URI
					downloadIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", getCurrentUri());
					
					// set autoplay to false
					downloadIntent.putExtra("com.pelvemex.MacDonald.extra.AUTOPLAY", false);
					
					// start downloading the file
					startService(downloadIntent);
				}
				break;
			case GLOBAL_ID_CONTEXT_CANCEL_DOWNLOAD:
				// cancel the download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case GLOBAL_ID_CONTEXT_PAUSE:
				if (isServiceOnCurrentTrack())
				{
					pausePlayback();
				}
				break;
			case GLOBAL_ID_CONTEXT_STOP:
				// stop the playback
				if (isPlayingCurrentPlaylist())
				{
					// create an intent
					Intent stopIntent = new Intent("com.pelvemex.MacDonald.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					
					// stop the playback
					startService(stopIntent);
				}
				break;
			case GLOBAL_ID_CONTEXT_REWIND:
				if (isPlayingCurrentPlaylist())
				{
					audioService.seekTo(0);
					
					// set the seek position
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								cacheService.setProgress(currentItem.url, 0);
							}
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isServiceOnCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			case GLOBAL_ID_CONTEXT_STREAM:
				// stream the track
				playCurrentTrack(PlayMode.STREAM);
				
				// get the analytics title
				getActivityTitleForAnalytics();
				break;
			case GLOBAL_ID_CONTEXT_DELETE:
				// delete
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					// create an intent
					Intent deleteIntent = new Intent("com.pelvemex.MacDonald.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					
					// add the download URI
					deleteIntent.putExtra("com.pelvemex.MacDonald.extra.FROM_URI", getCurrentUri());
					
					// delete the file
					startService(deleteIntent);
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	// returns whether the file is queued or being downloaded
	private boolean isQueued(String fileUri)
	{
		boolean queued = false;
		if (cacheService != null)
		{
			CacheItem.DownloadStatus status = cacheService.getStatus(fileUri);
			// Both QUEUED and DOWNLOADING count as queued. No cache service means false.
			queued = (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING);
		}
		return queued;
	}
	
	// returns whether the specified file is the current track's file
	private boolean isCurrentFile(String file)
	{
		// Null and empty names never match the current file.
		return (file != null && file.length() > 0 && file.equals(getCurrentUri()));
	}
	
	// updates the seek position to show the in-memory cached progress
	private void updateCachedProgress(String fileUri)
	{
		if (cacheService != null)
		{
			int cachedCurrentPosition = cacheService.getProgress(fileUri);
			// Zero or negative stored progress leaves the seek bar as it is.
			if (cachedCurrentPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(cachedCurrentPosition);
					setCurrentTime(TimeFormat.formatMilliseconds(cachedCurrentPosition));
				}
			}
		}
	}
	
	// shows the cache status of the specified file
	private void updateCacheStatus(String fileUri)
	{
		if (cacheService != null)
		{
			showCacheStatus(cacheService.getStatus(fileUri));
		}
	}
	
	// stops blinking
	private void stopBlink()
	{
		// Stopping needs the time view. The view is left visible in case the blink stopped on its
		// hidden phase.
		if (blinkTimer != null && currentTimeView != null)
		{
			Blinker blinker = blinkTimer;
			blinker.handler.removeCallbacks(blinker.blinkRunnable);
			blinker.isBlinking = false;
			
			// keep the text visible, in case we stopped the
			// blinking in the hidden state
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// return the URI of the current track
	private String getCurrentUri()
	{
		// With no playlist or no track, this returns "". The receivers reject empty URIs so that
		// it never matches a broadcast.
		String currentUri = "";
		if (playlist != null && playlist.getItem(trackIndex) != null)
		{
			currentUri = playlist.getItem(trackIndex).url;
		}
		return currentUri;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// update go to current menu item
		if (gotoCurrentMenuItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isServiceInPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				int playlistTrackIndex = playlist.getCurrentIndex();
				// "Go to current" shows only when the service holds this playlist, that playlist
				// has a current track, and that track is not the one shown.
				boolean gotoEnabled = (isServiceInPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
				gotoCurrentMenuItem.setVisible(gotoEnabled);
			}
			else
			{
				gotoCurrentMenuItem.setVisible(false);
			}
		}
		
		// update download/cancel download
		if (autoDownloadEnabled && cacheService != null && playlist != null)
		{
			String fileUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isVisible = (item != null && item.isRemote() && !cacheService.isCached(fileUri));
			
			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(isVisible && canDownload(fileUri));
			}
			if (cancelDownloadMenuItem != null)
			{
				cancelDownloadMenuItem.setVisible(isVisible && isQueued(fileUri));
			}
			if (deleteMenuItem != null)
			{
				deleteMenuItem.setVisible(cacheService.isCached(getCurrentUri()));
			}
		}
		else
		{
			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null)
			{
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null)
			{
				deleteMenuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	// starts blinking
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			Blinker blinker = blinkTimer;
			if (!blinker.isBlinking)
			{
				// The first toggle comes one interval after starting. isBlinking prevents stacking
				// a second chain of callbacks.
				blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
				blinker.isBlinking = true;
			}
		}
	}
	
	// updates the go to current menu item status
	private void updateGotoMenuItem()
	{
		if (gotoCurrentMenuItem != null)
		{
			boolean oldVisible = gotoCurrentMenuItem.isVisible();
			boolean currentVisible = (audioService != null
					&& trackIndex != -1
					&& isPlayingCurrentPlaylist() && (playlist != null && (playlist.getCurrentIndex() != trackIndex)));
			// The menu is invalidated only on a real change, so state broadcasts do not rebuild it
			// every time.
			if (oldVisible != currentVisible)
			{
				gotoCurrentMenuItem.setVisible(currentVisible);
				
				// refresh the menu
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	// updates the visibility of the download, cancel download and delete menu items
	private void updateDownloadMenuItems()
	{
		boolean changed = false;
		if (cacheService != null && playlist != null)
		{
			String fileUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteUncached = (item != null && item.isRemote() && !cacheService.isCached(fileUri));
			
			if (downloadMenuItem != null)
			{
				boolean visible = (isRemoteUncached && canDownload(fileUri));
				if (downloadMenuItem.isVisible() != visible)
				{
					downloadMenuItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadMenuItem != null)
			{
				// Cancel is shown only while the status is DOWNLOADING.
				boolean visible = (isRemoteUncached && (cacheService != null && cacheService.getStatus(fileUri) == CacheItem.DownloadStatus.DOWNLOADING));
				if (cancelDownloadMenuItem.isVisible() != visible)
				{
					cancelDownloadMenuItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteMenuItem != null)
			{
				boolean visible = cacheService.isCached(getCurrentUri());
				if (deleteMenuItem.isVisible() != visible)
				{
					deleteMenuItem.setVisible(visible);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				changed = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				changed = true;
			}
		}
		
		// One invalidate covers all three items, and only when at least one of them changed.
		if (changed)
		{
			// refresh the menu
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// save the track index
		outState.putInt(STATE_TRACK_KEY, trackIndex);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// if the playlist isn't loaded yet, load it
		if (playlist == null)
		{
			playlist = Podcast30911_PlaylistManager.getLoadedPlaylist();
		}
		
		// onStart reloads the shown track on every start, so the screen matches the service after
		// coming back.
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				// load the item
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					// get the track index
					int trackIndexExtra = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (trackIndexExtra != -1)
					{
						// load the track
						loadTrack(trackIndexExtra);
					}
				}
			}
		}
		
		// get the default play mode from the preferences
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Both flags are checked so that a bind still pending from startAudioService is not
		// repeated.
		if (!serviceBound && !serviceStartRequested)
		{
			// set that we've requested binding to the service
			serviceStartRequested = true;
			
			// bind to the audio service
			Intent intent = new Intent("com.pelvemex.MacDonald.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.pelvemex.MacDonald.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested)
		{
			// set that we've requested binding to the cache service
			cacheBindRequested = true;
			
			// bind to the cache service
			Intent intent = new Intent("com.pelvemex.MacDonald.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// A non-null receiver field marks it as registered. onStop unregisters it and clears the
		// field, so each onStart registers exactly once.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelvemex.MacDonald.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelvemex.MacDonald.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelvemex.MacDonald.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelvemex.MacDonald.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelvemex.MacDonald.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerAppReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (downloadReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelvemex.MacDonald.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pelvemex.MacDonald.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.pelvemex.MacDonald.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.pelvemex.MacDonald.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				registerAppReceiver(downloadReceiver, intentFilter);
			}
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelvemex.MacDonald.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pelvemex.MacDonald.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.pelvemex.MacDonald.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.pelvemex.MacDonald.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.pelvemex.MacDonald.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.pelvemex.MacDonald.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.pelvemex.MacDonald.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.pelvemex.MacDonald.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				registerAppReceiver(cacheReceiver, intentFilter);
			}
		}
		
		// sync the playback UI
		syncPlaybackUi();
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The cache is written to the same file loadCache read. Without a bound service, a
		// SAVE_CACHE intent asks the service to do it.
		if (cacheService != null)
		{
			cacheService.saveCache(CACHE_FILENAME_STRING);
		}
		else
		{
			// create an intent
			Intent saveCacheIntent = new Intent("com.pelvemex.MacDonald.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			
			// add the filename
			saveCacheIntent.putExtra("com.pelvemex.MacDonald.extra.FILENAME", CACHE_FILENAME_STRING);
			
			// save the cache
			startService(saveCacheIntent);
		}
		
		// Unbinding also clears the request flags so the next onStart binds again.
		if (serviceBound || serviceStartRequested)
		{
			// unbind from the service
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
			
			audioService = null;
		}
		
		if (cacheBound || cacheBindRequested)
		{
			// unbind from the cache service
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null)
		{
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The view references are dropped here and found again lazily on next use.
		statusView = null;
		
		seekBar = null;
	}
}
