package com.pelvemex.MacDonald;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it (action START) to read its
 * state and send it PLAY, PAUSE and STOP intents; every change goes out as a broadcast. A remote
 * track plays from the audio cache when the cache holds a downloaded copy, and is streamed
 * otherwise.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}
	
	// the kind of screen that set the playlist (the podcast episode screen uses 2)
	public int playerType;
	
	public State state = State.Stopped;
	
	// index of currentItem in the playlist, -1 before the first track
	public int trackIndex = -1;
	
	private Playlist playlist;
	
	// the item last handed to the player
	private AudioItem currentItem;
	
	private MediaPlayer player;
	
	private boolean prepared;
	
	// whether the player reads the remote URL rather than a local copy
	private boolean streaming;
	
	// position to seek to once the player is prepared
	private int pendingSeek;
	
	// whether playback should keep the service running once no client is bound
	private boolean active;
	
	private AudioCacheService cacheService;
	
	private boolean cacheBound;
	
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// the cache tells whether a downloaded copy of a track exists
		cacheBound = bindService(new Intent("com.pelvemex.MacDonald.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// the START intent of a binding screen needs nothing more than the binder
		return new ServiceBinder<AudioService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		if (!active)
		{
			stopSelf();
		}
		return false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if ("com.pelvemex.MacDonald.audio.action.PLAY".equals(action))
		{
			playerType = intent.getIntExtra("com.pelvemex.MacDonald.extra.PLAYER_TYPE", playerType);
			int index = intent.getIntExtra("com.pelvemex.MacDonald.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
			int seekTo = intent.getIntExtra("com.pelvemex.MacDonald.extra.SEEK_TO", 0);
			if (player != null && index == trackIndex && state == State.Paused)
			{
				// resume where it was paused
				player.start();
				endPlaybackStatus(currentItem);
				setState(State.Playing);
			}
			else if (!(player != null && index == trackIndex && (state == State.Playing || state == State.Preparing)))
			{
				playTrack(index, seekTo);
			}
		}
		else if ("com.pelvemex.MacDonald.audio.action.PAUSE".equals(action))
		{
			if (state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
				broadcastPosition(player.getCurrentPosition());
			}
		}
		else if ("com.pelvemex.MacDonald.audio.action.STOP".equals(action))
		{
			stop();
		}
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		super.onDestroy();
	}
	
	// starts preparing the track at index; the player starts once prepared
	private void playTrack(int index, int seekTo)
	{
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		if (item == null)
		{
			return;
		}
		releasePlayer();
		playlist.selectTrack(index);
		if (index != trackIndex)
		{
			endPlaybackStatus(currentItem);
			trackIndex = index;
			Intent trackIntent = newBroadcast("com.pelvemex.MacDonald.broadcast.TRACK_CHANGED");
			trackIntent.putExtra("com.pelvemex.MacDonald.extra.TRACK_INDEX", index);
			sendBroadcast(trackIntent);
		}
		currentItem = item;
		pendingSeek = seekTo;
		
		// a remote track is streamed unless the cache holds a downloaded copy
		boolean cached = (item.isRemote() && cacheService != null && cacheService.isCached(item.url));
		streaming = (item.isRemote() && !cached);
		String source = (cached ? cacheService.getFilePath(item.url) : item.url);
		
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			player.setDataSource(this, Uri.parse(source));
			player.prepareAsync();
			setState(State.Preparing);
		}
		catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e)
		{
			// the source cannot be played
			fail();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		if (pendingSeek > 0)
		{
			mediaPlayer.seekTo(pendingSeek);
		}
		pendingSeek = 0;
		mediaPlayer.start();
		setState(State.Playing);
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// go on with the next track; after the last one, stop
		if (playlist != null && playlist.getItem(trackIndex + 1) != null)
		{
			playTrack(trackIndex + 1, 0);
		}
		else
		{
			stop();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail();
		return true;
	}
	
	// stops on a source that cannot be played; ERROR follows STOPPED so the screen ends on the error
	private void fail()
	{
		stop();
		sendBroadcast(newBroadcast("com.pelvemex.MacDonald.broadcast.ERROR"));
	}
	
	private void stop()
	{
		releasePlayer();
		endPlaybackStatus(currentItem);
		setState(State.Stopped);
		active = false;
		stopSelf();
	}
	
	// the screen writes PLAYING or PAUSED into an item's cache entry, where it wins over this
	// service's state; once that playback resumes, ends or moves on, the entry gets back the
	// status of its download
	private void endPlaybackStatus(AudioItem item)
	{
		CacheItem.DownloadStatus status = (item != null && cacheService != null ? cacheService.getStatus(item.url) : null);
		if (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.PAUSED)
		{
			cacheService.setStatus(item.url, cacheService.isCached(item.url) ? CacheItem.DownloadStatus.DOWNLOADED : CacheItem.DownloadStatus.NONE);
		}
	}
	
	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}
	
	// sets the state in the service and the playlist, and tells the screens
	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playbackState = newState;
		}
		Intent stateIntent = newBroadcast("com.pelvemex.MacDonald.broadcast.STATE_CHANGED");
		stateIntent.putExtra("com.pelvemex.MacDonald.extra.STATE", newState.name());
		stateIntent.putExtra("com.pelvemex.MacDonald.extra.PLAYER_TYPE", playerType);
		stateIntent.putExtra("com.pelvemex.MacDonald.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(stateIntent);
	}
	
	private void broadcastPosition(int position)
	{
		Intent positionIntent = newBroadcast("com.pelvemex.MacDonald.broadcast.POSITION_CHANGED");
		positionIntent.putExtra("com.pelvemex.MacDonald.extra.FILE", currentItem.url);
		positionIntent.putExtra("com.pelvemex.MacDonald.extra.SEEK_POSITION", position);
		sendBroadcast(positionIntent);
	}
	
	private static Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playbackState = state;
		}
	}
	
	public int getPlayerType()
	{
		return playerType;
	}
	
	public State getState()
	{
		return state;
	}
	
	// the item being played; before the first track, the playlist's current item
	public AudioItem getCurrentItem()
	{
		return (currentItem != null ? currentItem : (playlist != null ? playlist.getCurrentItem() : null));
	}
	
	// milliseconds, or -1 when no track is prepared
	public int getCurrentPosition()
	{
		return (prepared ? player.getCurrentPosition() : -1);
	}
	
	// milliseconds, or 0 when no track is prepared
	public int getDuration()
	{
		return (prepared ? player.getDuration() : 0);
	}
	
	public boolean isPlaying()
	{
		return state == State.Playing;
	}
	
	public boolean isPaused()
	{
		return state == State.Paused;
	}
	
	public boolean isPrepared()
	{
		return prepared;
	}
	
	public boolean isStreaming()
	{
		return player != null && streaming;
	}
	
	public boolean isPlayingLocalFile()
	{
		return player != null && !streaming;
	}
	
	// seeks the prepared track, or sets where the track being prepared starts
	public void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
			broadcastPosition(position);
		}
		else
		{
			pendingSeek = position;
		}
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
}
