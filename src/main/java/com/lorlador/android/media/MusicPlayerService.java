/*
 * Runs music playback as a started and bound Android service. Intents reaching onStartCommand
 * either control the current player (stop, next, play, pause) or request a playlist, which
 * LoadplaylistTask builds off the main thread from a database cursor and installs through
 * setPlaylist. To load a track, prepareMusicPlayer picks a local file or a network URL, resets the
 * player and calls prepareAsync; onPrepared then starts playback, and onCompletion advances
 * according to the repeat state. A main-looper Handler carries both the once-per-second position
 * broadcast and the deferred prepare. Phone calls, audio focus loss and video playback pause the
 * player, while an ongoing notification mirrors its state and sends control intents back here.
 */
package com.lorlador.android.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseBooleanArray;
import android.widget.RemoteViews;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NetworkUtil;
import com.lorlador.android.utils.NotificationUtil;

import java.io.File;
import java.util.Map;

/**
 * Implements the MediaPlayer listener interfaces so the single player created in onCreate reports
 * back here. Handler.Callback lets handleMessage serve the main-looper handler.
 */
public class MusicPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Handler.Callback {
	/**
	 * onStartCommand treats these four actions as controls and any other non-null action as a
	 * playlist request. ACTION_TRACK_INFO_UPDATE is instead sent as a local broadcast from
	 * handleMessage.
	 */
	public static final String ACTION_NEXT_TRACK = "com.lorlador.android.ACTION_NEXT_TRACK";
	public static final String ACTION_PAUSE = "com.lorlador.android.ACTION_PAUSE";
	public static final String ACTION_PLAY = "com.lorlador.android.ACTION_PLAY";
	public static final String ACTION_STOP_PLAYBACK = "com.lorlador.android.ACTION_STOP_PLAYBACK";
	public static final String ACTION_TRACK_INFO_UPDATE = "com.lorlador.android.ACTION_TRACK_INFO_UPDATE";
	public static final String EXTRA_TRACK_DURATION = "extra_track_duration";
	public static final String EXTRA_TRACK_POSITION = "extra_track_position";
	public static final String EXTRA_TRACK = "extra_track";
	/**
	 * Message codes for mHandler. handleMessage acts on MESSAGE_UPDATE_TRACK_INFO and
	 * MESSAGE_PREPARE_MUSIC_PLAYER.
	 */
	public static final int MESSAGE_UPDATE_TRACK_INFO = 1000;
	public static final int MESSAGE_PREPARE_MUSIC_PLAYER = 1001;
	public static final int MESSAGE_ALBUM_COVER_READY = 1002;
	private static final String TAG = MusicPlayerService.class.getSimpleName();
	/**
	 * Action of the most recent playlist request. loadPlaylist compares the next request against
	 * it to decide whether the playlist can be reused.
	 */
	private String mCurrentAction;
	private NewInfraFileMetaData mCurrentTrack;
	private PlayList mPlaylist;
	private LorladorMusicPlayer mMusicPlayer;
	/**
	 * True from the start of a playlist load or track prepare until onPrepared, a failed prepare
	 * or a null playlist result. loadingTrack() exposes it.
	 */
	private boolean mLoadingTrack = false;
	/**
	 * Favorite toggles made while the current playlist is loaded, keyed by playlist position. They
	 * take precedence over the track's mIsFavorite, and setPlaylist clears them because the
	 * positions belong to the old list.
	 */
	private SparseBooleanArray mFavoritesArray = new SparseBooleanArray();
	private final Binder mBinder = new MusicPlayerBinder();
	/**
	 * Shared by the phone-state and audio-focus listeners, so a pause caused by one can be undone
	 * by the other.
	 */
	private boolean mPlayingBeforeInterrupt = false; /* Did we pause the music player due to an interrupt */

	private NewInfraLorladorDatabase mDB;
	private ApplicationPreferences mPrefs;
	private TelephonyManager mTelephonyManager;
	private NotificationManager mNotificationManager;
	private WifiManager.WifiLock mWifiLock;
	private VideoPlayerStateReceiver mVideoPlayerStateReceiver;
	private IntentFilter mVideoPlayerStateFilter;
	private Handler mHandler;
	private LoadplaylistTask mLoadplaylistTask;
	private Bitmap mAlbumCover;
	/**
	 * Optional single client. Every callback is null-checked, and setting a new client replaces
	 * the previous one.
	 */
	private IMusicPlayerServiceClient mMusicPlayerServiceClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Listeners are attached before any data source is set, so each prepareAsync later ends in
		// onPrepared, onError or onCompletion here.
		mMusicPlayer = new LorladorMusicPlayer();
		mMusicPlayer.setOnBufferingUpdateListener(this);
		mMusicPlayer.setOnInfoListener(this);
		mMusicPlayer.setOnPreparedListener(this);
		mMusicPlayer.setOnCompletionListener(this);
		mMusicPlayer.setOnErrorListener(this);
		// Because the handler is built on the main looper with this as its callback, messages sent
		// from any thread run handleMessage on the main thread.
		mHandler = new Handler(getMainLooper(), this);
		mDB = NewInfraLorladorDatabase.getInstance(this);
		mPrefs = new ApplicationPreferences(this);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getSystemService can return null here; call-state pausing is then simply not set up.
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		/* Initialize the Notification Manager since we will show a notification while playing music */
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		/* Keep the wifi on if streaming music while screen is off */
		mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
		// Acquired when the service is created and released only in onDestroy, so the lock is held
		// for the service's whole lifetime.
		mWifiLock.acquire();

		/* Register receiver to listen for video playback starting and stopping */
		mVideoPlayerStateReceiver = new VideoPlayerStateReceiver();
		mVideoPlayerStateFilter = new IntentFilter();
		mVideoPlayerStateFilter.addAction("com.lorlador.android.ACTION_MEDIA_VIDEO_START");
		mVideoPlayerStateFilter.addAction("com.lorlador.android.ACTION_MEDIA_VIDEO_STOP");
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
		// reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mVideoPlayerStateReceiver, mVideoPlayerStateFilter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY service can be restarted by the system with a null intent; this path
		// stops it again instead of resuming playback.
		if (intent == null) {
			stopSelf();
		} else {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_STOP_PLAYBACK)) {
					stopSelf();
				} else if (action.equals(ACTION_NEXT_TRACK)) {
					changeToNextTrack();
				} else if (action.equals(ACTION_PLAY)) {
					startMusicPlayer();
					if (mMusicPlayerServiceClient != null) {
						mMusicPlayerServiceClient.onUiUpdate();
					}
				} else if (action.equals(ACTION_PAUSE)) {
					pauseMusicPlayer();
					if (mMusicPlayerServiceClient != null) {
						mMusicPlayerServiceClient.onUiUpdate();
					}
				} else {
					// Two extra keys are accepted for the file, and "extra_file" wins when both
					// are present. The index defaults to 0 and both flags default to false.
					NewInfraFileMetaData fileMetaData = (NewInfraFileMetaData) intent.getParcelableExtra("extra_file");
					if (fileMetaData == null) {
						fileMetaData = (NewInfraFileMetaData) intent.getParcelableExtra("file_metadata");
					}
					int positionInPlaylist = intent.getIntExtra("extra_track_index", 0);
					boolean bRenamed = intent.getBooleanExtra("extra_file_renamed", false);
					boolean shuffle = intent.getBooleanExtra("extra_file_shuffle", false);
					loadPlaylist(action, fileMetaData, positionInPlaylist, bRenamed, shuffle);
				}
			}
		}

		return START_STICKY; // START_STICKY is used for services that are explicitly started and stopped as needed
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Position updates and pending handler messages are removed first, so no broadcast or
		// deferred prepare runs against the player after it is released below. Cancelling the task
		// makes AsyncTask call onCancelled instead of onPostExecute, so a late playlist is not
		// installed.
		stopTrackPositionUpdate();
		mHandler.removeCallbacksAndMessages(null);
		mWifiLock.release();
		if (mLoadplaylistTask != null) {
			mLoadplaylistTask.cancel(true);
		}
		if (mPlaylist != null) {
			mPlaylist.finish();
		}
		// Passing LISTEN_NONE with the same listener object unregisters the call-state listener
		// added in onCreate.
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mVideoPlayerStateReceiver);

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(mOnAudioFocusChangeListener);
		dismissNotification();
		if (mMusicPlayer != null) {
			mMusicPlayer.release();
		}
		// Nulling the player lets the null checks in pauseMusicPlayer and updateNotification see
		// that the service has been torn down.
		mMusicPlayer = null;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Each MESSAGE_UPDATE_TRACK_INFO sends one broadcast with the duration, the current
		// position in milliseconds and the current track. Returning false lets Handler also run
		// its own handleMessage.
		switch (msg.what) {
		case MESSAGE_UPDATE_TRACK_INFO:
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
			Intent updateTrackInfo = new Intent(ACTION_TRACK_INFO_UPDATE);
			updateTrackInfo.putExtra(EXTRA_TRACK_DURATION, mMusicPlayer.getDuration());
			updateTrackInfo.putExtra(EXTRA_TRACK_POSITION, mMusicPlayer.getCurrentPosition());
			updateTrackInfo.putExtra(EXTRA_TRACK, mCurrentTrack);
			broadcastManager.sendBroadcast(updateTrackInfo);
			break;
		case MESSAGE_PREPARE_MUSIC_PLAYER:
			prepareMusicPlayer();
			break;
		}
		return false;
	}

	/**
	 * Hands bound clients the service object itself, so they call its public methods directly
	 * rather than through IPC.
	 */
	public class MusicPlayerBinder extends Binder {
		public MusicPlayerService getService() {
			return MusicPlayerService.this;
		}
	}

	/**
	 * Only one client is held, and passing null detaches it.
	 */
	public void setMusicServiceClient(IMusicPlayerServiceClient client) {
		mMusicPlayerServiceClient = client;
	}

	/**
	 * The first tick comes after 1000 ms. mUpdateTimeTask then reposts itself every 1000 ms until
	 * stopTrackPositionUpdate removes it.
	 */
	private void startTrackPositionUpdate() {
		mHandler.postDelayed(mUpdateTimeTask, 1000);
	}

	private void stopTrackPositionUpdate() {
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	// Checks whether to create a new playlist or play a track within the current list
	private void loadPlaylist(String action, NewInfraFileMetaData fileMetaData, int positionInPlaylist, boolean bRenamed, boolean shuffle) {
		// Both flags start true, so the first request (no current track) or a change of action
		// always rebuilds the playlist. With the same action as before, ACTION_PLAY_MUSIC_TRACK
		// without rename or shuffle reuses the list. Example: repeating that action for another
		// file at index 5 calls changeTrackToPosition(5), while repeating it for the current file
		// does nothing and playback continues. Any other repeated action still rebuilds the
		// playlist.
		boolean loadNewPlaylist = true;
		boolean loadNewTrack = true;
		if ((mCurrentTrack != null) && (action.equals(mCurrentAction))) {
			// Check for same file
			if (mCurrentTrack.equals(fileMetaData)) {
				loadNewTrack = false;
			}

			// Keep the current all-tracks playlist unless the file was renamed or shuffle was requested
			if ((bRenamed == false) && (shuffle == false) && action.equals("com.lorlador.android.activities.ACTION_PLAY_MUSIC_TRACK")) {
				loadNewPlaylist = false;
			}
		}

		// Update playlist
		if (loadNewPlaylist) {
			// The reference is kept so onDestroy can cancel the load. The task clears it when it
			// finishes or is cancelled.
			mLoadplaylistTask = new LoadplaylistTask();
			mLoadplaylistTask.execute(action, fileMetaData, shuffle);

		} else if (loadNewTrack) {
			// Don't load new playlist but do load a new track
			changeTrackToPosition(positionInPlaylist);
		}

		// Updated even when nothing was reloaded, so the next request is compared against this
		// one.
		mCurrentAction = action;
	}

	/**
	 * Requires a loaded playlist, because mPlaylist is null before the first LoadplaylistTask
	 * completes.
	 */
	public int getPositionInPlaylist() {
		return mPlaylist.getPositionInPlaylist();
	}

	/**
	 * A null playlist is ignored. Otherwise the old list is finished before being replaced, the
	 * new list takes its shuffle flag from the player's current state, and the player is given the
	 * new list.
	 */
	private void setPlaylist(PlayList playlist) {
		if (playlist != null) {
			if (mPlaylist != null) {
				mPlaylist.finish();
			}
			mPlaylist = playlist;
			mFavoritesArray.clear();
			mPlaylist.setShuffle(isShuffling());
			mMusicPlayer.setPlaylist(mPlaylist);
		}
	}

	public NewInfraFileMetaData getCurrentTrack() {
		return mCurrentTrack;
	}

	/**
	 * indexOfKey is -1 when no toggle was made at this position. Example: after
	 * unfavoriteCurrentTrack at position 3, key 3 maps to false, so this returns false even though
	 * mCurrentTrack.mIsFavorite is still true.
	 */
	public boolean isCurrentTrackFavorited() {
		int currentTrackIndex = getPositionInPlaylist();
		return (mFavoritesArray.indexOfKey(currentTrackIndex) > -1) ? mFavoritesArray.get(currentTrackIndex) : mCurrentTrack.mIsFavorite;
	}

	/**
	 * Records the choice both in the session array and on the track object before asking
	 * LorladorFavoriteService to persist it.
	 */
	public void favoriteCurrentTrack() {
		mFavoritesArray.put(getPositionInPlaylist(), true);
		mCurrentTrack.mIsFavorite = true;
		LorladorFavoriteService.favoriteService(getApplicationContext(), mCurrentTrack);
		if (mMusicPlayerServiceClient != null) {
			mMusicPlayerServiceClient.onUiUpdate();
		}
	}

	/**
	 * Only the session array records the change, and isCurrentTrackFavorited reads that array
	 * first.
	 */
	public void unfavoriteCurrentTrack() {
		mFavoritesArray.put(getPositionInPlaylist(), false);
		LorladorFavoriteService.unfavoriteService(getApplicationContext(), mCurrentTrack);
		if (mMusicPlayerServiceClient != null) {
			mMusicPlayerServiceClient.onUiUpdate();
		}
	}

	public boolean hasNext() {
		return mPlaylist.hasNext();
	}

	public boolean hasPrevious() {
		return mPlaylist.hasPrevious();
	}

	/**
	 * Only SHUFFLE_ALL counts as shuffling; every other shuffle state reads as off.
	 */
	public boolean isShuffling() {
		LorladorMusicPlayer.ShuffleStates shuffleState = getShuffleState();
		return shuffleState == LorladorMusicPlayer.ShuffleStates.SHUFFLE_ALL;
	}

	public LorladorMusicPlayer.ShuffleStates getShuffleState() {
		return mMusicPlayer.getShuffleState();
	}

	public void setShuffleState(LorladorMusicPlayer.ShuffleStates shuffle) {
		mMusicPlayer.setShuffleMode(shuffle);
	}

	/**
	 * The boolean overload maps true to SHUFFLE_ALL and false to SHUFFLE_NONE.
	 */
	public void setShuffleState(boolean on) {
		if (on) {
			mMusicPlayer.setShuffleMode(LorladorMusicPlayer.ShuffleStates.SHUFFLE_ALL);
		} else {
			mMusicPlayer.setShuffleMode(LorladorMusicPlayer.ShuffleStates.SHUFFLE_NONE);
		}
	}

	public LorladorMusicPlayer.RepeatStates getRepeatState() {
		return mMusicPlayer.getRepeatState();
	}

	/**
	 * Looping is enabled only for FINISH_REPEAT_CURRENT, so the player replays the track itself.
	 * onCompletion's default branch does nothing for that state.
	 */
	public void setRepeatState(LorladorMusicPlayer.RepeatStates repeat) {
		if (LorladorMusicPlayer.RepeatStates.FINISH_REPEAT_CURRENT == repeat) {
			mMusicPlayer.setLooping(true);
		} else {
			mMusicPlayer.setLooping(false);
		}

		mMusicPlayer.setRepeatMode(repeat);
	}

	/**
	 * Called after every new playlist is installed, so each freshly loaded list starts with
	 * shuffle off and the FINISH_STOP repeat state.
	 */
	public void resetRepeatAndShuffle() {
		setShuffleState(false);
		setRepeatState(LorladorMusicPlayer.RepeatStates.FINISH_STOP);
		if (mMusicPlayerServiceClient != null) {
			mMusicPlayerServiceClient.onUiUpdate();
		}
	}

	public void seekTo(int position) {
		mMusicPlayer.seekTo(position);
	}

	public boolean isPrepared() {
		return mMusicPlayer.isPrepared();
	}

	public boolean isStarted() {
		return mMusicPlayer.isStarted();
	}

	public boolean isPlaying() {
		return mMusicPlayer.isPlaying();
	}

	public boolean isPaused() {
		return mMusicPlayer.isPaused();
	}

	public int getDuration() {
		return mMusicPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mMusicPlayer.getCurrentPosition();
	}

	/**
	 * Reads the track at the playlist's current position, so callers must move that position
	 * first, as changeToNextTrack and onCompletion do. The path lookup below can itself stop the
	 * service and return null.
	 */
	private void prepareMusicPlayer() {
		mLoadingTrack = true;
		mCurrentTrack = mPlaylist.getCurrentTrack();
		if (mMusicPlayerServiceClient != null) {
			mMusicPlayerServiceClient.onInitializePlayerStart(getString(R.string.music_player_loading_music, mCurrentTrack.mName));
		}
		String filePath = getCurrentMusicFilePath();
		NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(this);
		Map<String, String> defaultHTTPHeaders = api.getDefaultHTTPHeader();
		try {
			// A playing or paused player is stopped before reset, which also cancels the position
			// broadcasts.
			if (mMusicPlayer.isPlaying() || mMusicPlayer.isPaused()) {
				stopMusicPlayer();
			}
			mMusicPlayer.reset();
			// When the API supplies default headers, the path is parsed as a URI and sent with
			// those headers, whether it is a local path or a URL. Without headers, a non-empty
			// path is used directly. A null path stops the service, and so does an empty path when
			// no headers are available.
			if ((filePath != null) && (defaultHTTPHeaders != null)) {
				Uri fileUri = Uri.parse(filePath);
				mMusicPlayer.setDataSource(getApplicationContext(), fileUri, defaultHTTPHeaders);
			} else {
				if ((filePath != null) && (filePath.isEmpty() == false)) {
					mMusicPlayer.setDataSource(filePath);
				} else {
					stopSelf();
					return;
				}
			}
			mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMusicPlayer.setVolume(1.0f, 1.0f);
			mMusicPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			// prepareAsync returns immediately and onPrepared starts playback later. An exception
			// from setDataSource or the setup calls lands in the catch block, which clears the
			// loading flag and reports MEDIA_ERROR_UNKNOWN with extra 0.
			mMusicPlayer.prepareAsync();
			if (mMusicPlayerServiceClient != null) {
				mMusicPlayerServiceClient.onUiUpdate();
			}
			// While the player is preparing it is neither playing nor paused, so the notification
			// shows its default pause icon.
			updateNotification();
		} catch (Exception e) {
			e.printStackTrace();
			mLoadingTrack = false;
			if (mMusicPlayerServiceClient != null) {
				mMusicPlayerServiceClient.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	/**
	 * Audio focus is requested before each start, so mOnAudioFocusChangeListener receives later
	 * focus losses and gains.
	 */
	public void startMusicPlayer() {
		/* Set up the audio manager to play sound */
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		mMusicPlayer.start();
		startTrackPositionUpdate();
		updateNotification();
	}

	public void pauseMusicPlayer() {
		stopTrackPositionUpdate(); // clean up ui tasks
		// The player can be null here once onDestroy has run.
		if (mMusicPlayer != null) {
			mMusicPlayer.pause();
		}
		updateNotification();
	}

	public void stopMusicPlayer() {
		stopTrackPositionUpdate(); // clean up ui tasks
		mMusicPlayer.stop();
	}

	/**
	 * Only the position broadcasts are stopped; the player's own state is left unchanged.
	 */
	public void resetMusicPlayer() {
		stopTrackPositionUpdate();
	}

	/**
	 * A local copy is preferred when the track has a local path and the file is found. Otherwise
	 * the network must be available, or the client gets an error, the service stops and null is
	 * returned. URL candidates are tried in order until one is non-null: two transcode URLs when
	 * the track needs transcoding, then the download URL, then the music transcode URL. If all are
	 * null, prepareMusicPlayer stops the service.
	 */
	private String getCurrentMusicFilePath() {
		String filePath = null;
		File localFile = null;

		if (mCurrentTrack.mLocalPath != null) {
			localFile = LorladorUtil.checkLocalPathForAudioFile(getApplicationContext(), mCurrentTrack);
		}
		if (localFile != null) {
			filePath = localFile.getAbsolutePath();
		} else {
			if (NetworkUtil.checkNetwork(this) == false) {
				showErrorMessageAndStop(getString(R.string.general_network_error));
				return null;
			}
		}

		if (filePath == null) {
			NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(this);

			boolean transcodeRequired = FileUtil.requiresTranscoding(mCurrentTrack);
			if (transcodeRequired) {
				filePath = api.getNebulaMusicTranscodeUrl(mCurrentTrack);
				if (filePath == null) {
					// Fall back to the other transcode URL
					filePath = api.getMusicTranscodeUrl(mCurrentTrack);
				}
			}

			if (filePath == null) {
				filePath = api.getNebulaDownloadUrlForFile(mCurrentTrack);
			}

			if (filePath == null) {
				filePath = api.getMusicTranscodeUrl(mCurrentTrack);
			}
		}

		LogUtil.d(TAG, "File path: " + filePath);
		return filePath;
	}

	/**
	 * getTrackAt also moves the playlist's current position, which prepareMusicPlayer then reads.
	 * When getTrackAt returns null, the current track keeps playing.
	 */
	private void changeTrackToPosition(int position) {
		NewInfraFileMetaData track = mPlaylist.getTrackAt(position);
		if (null != track) {
			prepareMusicPlayer();
		}
	}

	/**
	 * Advances without checking hasNext. The notification only offers this action when hasNext is
	 * true.
	 */
	public void changeToNextTrack() {
		mPlaylist.getNext();
		prepareMusicPlayer();
	}

	/**
	 * Example: at 4500 ms the track restarts from 0, while at 2000 ms the previous track is
	 * loaded.
	 */
	public void changeTrackToPrevious() {
		/* Check if we are at least 3 seconds from beginning of track */
		if ((mMusicPlayer.getCurrentPosition() >= 3000L)) {
			/* If we're 3 seconds or more in, return to beginning of track */
			seekTo(0);
		} else {
			mPlaylist.getPrevious();
			prepareMusicPlayer();
		}
	}

	public boolean loadingTrack() {
		return mLoadingTrack;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// FINISH_STOP moves to the next track if there is one; otherwise it tells the client
		// playback is complete and stops the service. FINISH_REPEAT_ALL advances without that
		// hasNext check. Other states, including FINISH_REPEAT_CURRENT, do nothing here.
		LorladorMusicPlayer.RepeatStates repeat = mMusicPlayer.getRepeatState();
		switch (repeat) {
		case FINISH_STOP:
			stopMusicPlayer();
			if (hasNext()) {
				mPlaylist.getNext();
				prepareMusicPlayer();
			} else {
				if (mMusicPlayerServiceClient != null) {
					mMusicPlayerServiceClient.onComplete();
				}
				stopSelf();
			}
			break;
		case FINISH_REPEAT_ALL:
			stopMusicPlayer();
			mPlaylist.getNext();
			prepareMusicPlayer();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The client is told about the track from the playlist along with the duration, which is
		// only reliable once preparation has finished.
		mLoadingTrack = false;
		startMusicPlayer();
		if (mMusicPlayerServiceClient != null) {
			mMusicPlayerServiceClient.onInitializePlayerSuccess();
			mMusicPlayerServiceClient.onTrackChanged(mPlaylist.getCurrentTrack(), mMusicPlayer.getDuration());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mMusicPlayerServiceClient != null) {
			mMusicPlayerServiceClient.onError(what, extra);
		}
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	// Task which builds the playlist from the local database
	private class LoadplaylistTask extends AsyncTask<Object, Void, PlayList> {

		/**
		 * Written in doInBackground on the worker thread and read in onPostExecute on the main
		 * thread. AsyncTask makes writes made in the background visible in onPostExecute.
		 */
		private boolean mShuffle;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the client can show loading state
			// at once.
			mLoadingTrack = true;
			if (mMusicPlayerServiceClient != null) {
				mMusicPlayerServiceClient.onLoadingPlayList();
			}
		}

		@Override
		protected PlayList doInBackground(Object... params) {
			PlayList playlist = null;
			Cursor cursor = null;
			// The parameter order must match the execute call in loadPlaylist: action, file
			// metadata, then a Boolean shuffle flag.
			String action = (String) params[0];
			NewInfraFileMetaData fileMetaData = (NewInfraFileMetaData) params[1];
			mShuffle = (Boolean) params[2];
			// Each known action selects one query, and an unmatched action leaves the cursor null,
			// giving a null playlist. The folder and single-track actions read fields of
			// fileMetaData, so those requests need a file extra.
			if (action.equals("com.lorlador.android.activities.ACTION_PLAY_MUSIC_TRACK")) {
				// View All Music Titles
				cursor = mDB.getAllTracks(mPrefs.getMusicSortType());
			} else if (action.equals("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER")) {
				// Music within Folder
				cursor = mDB.getItemsInPathAsCursor(fileMetaData.mParent, null, mPrefs.getMyInfiniteDriveSortType(), "%audio%");
			} else if (action.equals("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES")) {
				// Music within Favorites
				cursor = mDB.getFileFromFavorites("%audio%", null, mPrefs.getFavoritesSortType());
			} else if (action.equals("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_RECENTLY_ADDED")) {
				cursor = mDB.getRecentlyAddedFiles("highlight/music");
			} else if (action.equals("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES_RECENTLY_ADDED")) {
				cursor = mDB.getTenFavorites("audio");
			} else if (action.equals("com.lorlador.android.activities.ACTION_PLAY_MUSIC_SINGLE_TRACK")) {
				cursor = mDB.getItemAsCursor(fileMetaData.mId);
			}

			// The index stays 0 when there is no file or no cursor, so the list then starts at its
			// first track.
			int index = 0;
			if ((fileMetaData != null) && (cursor != null)) {
				index = MusicUtil.getFileIndexInCursor(cursor, fileMetaData);
			}

			if (cursor != null) {
				playlist = new PlayList(cursor);
				playlist.getTrackAt(index); // updates/sets the current position
			}

			return playlist;
		}

		@Override
		protected void onPostExecute(PlayList result) {
			// A null result, which happens when the action matched no query, leaves the previous
			// playlist and the player as they are.
			if (result == null) {
				mLoadingTrack = false;
				mLoadplaylistTask = null;
				return;
			}
			MusicPlayerService.this.setPlaylist(result);
			// setPlaylist copies the old shuffle flag, but resetRepeatAndShuffle then turns
			// shuffle off. A shuffle request re-enables it and jumps to the playlist's shuffled
			// index before preparing.
			resetRepeatAndShuffle();

			if (mShuffle) {
				setShuffleState(mShuffle);
				result.getTrackAt(result.getShuffledTrackIndex());
			}

			// Removing any pending prepare before sending a new one means rapid successive loads
			// prepare only once, for the latest playlist.
			mHandler.removeMessages(MESSAGE_PREPARE_MUSIC_PLAYER);
			mHandler.sendEmptyMessage(MESSAGE_PREPARE_MUSIC_PLAYER);
			mLoadplaylistTask = null;
		}

		@Override
		protected void onCancelled() {
			// Clears the reference, since onPostExecute does not run after a cancel.
			mLoadplaylistTask = null;
		}
	}

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing pauses only when music is playing, and remembers to resume it once the call
			// state returns to idle. The off-hook state (an answered or outgoing call) changes
			// nothing here.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				/* Check if Media Player is active */
				if (mMusicPlayer.isPlaying()) {
					mPlayingBeforeInterrupt = true;
					pauseMusicPlayer();
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (mPlayingBeforeInterrupt) {
					startMusicPlayer();
					mPlayingBeforeInterrupt = false;
				}
			}

			super.onCallStateChanged(state, incomingNumber);
		}
	};

	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Transient and permanent losses are handled the same way. Focus changes not listed,
			// such as a loss where ducking is allowed, leave playback running.
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				if (mMusicPlayer.isPlaying()) {
					mPlayingBeforeInterrupt = true;
					pauseMusicPlayer();
				} else {
					mPlayingBeforeInterrupt = false;
				}
				break;

			case AudioManager.AUDIOFOCUS_GAIN:
				// Playback resumes on regained focus only if the earlier pause came from an
				// interrupt; a pause made by the user stays paused.
				if (mPlayingBeforeInterrupt) {
					startMusicPlayer();
					mPlayingBeforeInterrupt = false;
				}
				break;
			}
		}
	};

	/**************************
	 * NOTIFICATION FUNCTIONS *
	 **************************/

	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// Sends the update message and then reposts itself, so a broadcast goes out each
			// second until removeCallbacks breaks the chain.
			mHandler.sendEmptyMessage(MESSAGE_UPDATE_TRACK_INFO);
			mHandler.postDelayed(this, 1000);
		}
	};

	private void showErrorMessageAndStop(String errorMessage) {
		// Reports the network error string to the client, then stopSelf leads to onDestroy for the
		// teardown.
		if (mMusicPlayerServiceClient != null) {
			mMusicPlayerServiceClient.onErrorMessage(getString(R.string.general_network_error));
		}
		stopSelf();
	}

	private void updateNotification() {

		// Before the first track or after onDestroy there is nothing to show, so any existing
		// notification is cancelled.
		if ((mMusicPlayer == null) || (mCurrentTrack == null)) {
			dismissNotification();
		} else {
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_music_player);

			// Create the album cover
			if (mAlbumCover == null) {
				rv.setImageViewResource(R.id.album_cover, R.drawable.music_player_icon);
			} else {
				// The cover is scaled to 128 by 128 pixels on each notification update.
				Bitmap icon = Bitmap.createScaledBitmap(mAlbumCover, 128, 128, false);
				rv.setImageViewBitmap(R.id.album_cover, icon);
			}

			// Track Name
			rv.setTextViewText(R.id.track_name, mCurrentTrack.mName);

			// Stop button
			Intent stopPlayer = new Intent(MusicPlayerService.this, MusicPlayerService.class);
			stopPlayer.setAction(ACTION_STOP_PLAYBACK);
			// The distinct request codes, 100 to 103, keep the four PendingIntents apart.
			// FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a duplicate.
			PendingIntent stopPlayerPi = PendingIntent.getService(getApplicationContext(), 100, stopPlayer, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.stop_player, stopPlayerPi);

			// Play/pause button
			Intent playOrPause = new Intent(MusicPlayerService.this, MusicPlayerService.class);
			// When the player is neither playing nor paused, as while preparing, the button keeps
			// the pause icon but its intent has no action. onStartCommand ignores a null action,
			// so a tap then does nothing.
			int playOrPauseImageButton = R.drawable.ic_music_player_notification_pause;
			if (mMusicPlayer.isPlaying()) {
				playOrPause.setAction(ACTION_PAUSE);
				playOrPauseImageButton = R.drawable.ic_music_player_notification_pause;
			} else if (mMusicPlayer.isPaused()) {
				playOrPause.setAction(ACTION_PLAY);
				playOrPauseImageButton = R.drawable.ic_music_player_notification_play;
			}
			PendingIntent playOrPausePi = PendingIntent.getService(getApplicationContext(), 101, playOrPause, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setImageViewResource(R.id.playPause, playOrPauseImageButton);
			rv.setOnClickPendingIntent(R.id.playPause, playOrPausePi);

			// Next button
			if (hasNext()) {
				rv.setImageViewResource(R.id.next, R.drawable.ic_music_player_notification_next_enabled);
				Intent nextTrack = new Intent(MusicPlayerService.this, MusicPlayerService.class);
				nextTrack.setAction(ACTION_NEXT_TRACK);
				nextTrack.setClass(MusicPlayerService.this, MusicPlayerService.class);
				PendingIntent nextTrackPi = PendingIntent.getService(getApplicationContext(), 102, nextTrack, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.next, nextTrackPi);
			} else {
				rv.setImageViewResource(R.id.next, R.drawable.ic_music_player_notification_next_disabled);
			}

			// Pending intent to launch Music Player
			Intent musicPlayer = new Intent(MusicPlayerService.this, MusicPlayerActivity.class);
			PendingIntent musicPlayerPi = PendingIntent.getActivity(getApplicationContext(), 103, musicPlayer, 0);

			// Build notification
			Notification n = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification_media_play).setContent(rv).setContentIntent(musicPlayerPi)
					.setOngoing(true).build();

			mNotificationManager.notify(NotificationUtil.NOTIFICATION_MUSIC_PLAYING, n);
		}
	}

	private void dismissNotification() {
		mNotificationManager.cancel(NotificationUtil.NOTIFICATION_MUSIC_PLAYING);
	}

	private class VideoPlayerStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Video start pauses the music without setting mPlayingBeforeInterrupt, so the
			// call-state and focus listeners do not treat this pause as one to undo.
			if ("com.lorlador.android.ACTION_MEDIA_VIDEO_START".equals(action)) {
				pauseMusicPlayer();
			} else if ("com.lorlador.android.ACTION_MEDIA_VIDEO_STOP".equals(action)) {
			}
		}
	}
}
