/*
 * Plays one video file passed in the launching intent, either locally in the video view or by
 * handing it to a Cast receiver through the cast library's controller activity. onCreate reads the
 * file metadata, builds a MediaInfo and wires the view callbacks. It then either starts the media
 * URL at once, hands off to an already connected Cast device, or runs a background task that
 * chooses between an external app for a local copy and a streamed transcode URL. The fields
 * mPlaybackState and mPlaybackLocation steer togglePlayback, play and updatePlayButton. Two
 * Timers, one syncing the seekbar each second and one hiding the controls after five seconds, post
 * their work to the main-thread Handler.
 */
package com.lorlador.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.VideoTranscodingException;
import com.lorlador.android.fragments.dialogs.BaseProgressDialogFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.NoLocalVideoPlayerErrorFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.lorlador.android.views.LorladorVideoView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.utils.Utils;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LorladorVideoPlayerActivity extends CheckPasscodeLockFragmentActivity {

	private static final String TAG = LorladorVideoPlayerActivity.class
			.getSimpleName();
	private static final int MESSAGE_HIDE_BAR = 1000;

	// Player state.
	public enum PlaybackState {
		/**
		 * BUFFERING hides the play button and shows the loading dialog; IDLE means no source is
		 * playing, so togglePlayback loads a fresh source instead of resuming.
		 */
		PLAYING, PAUSED, BUFFERING, IDLE
	}

	/**
	 * LOCAL lets mVideoView drive playback and the controls auto-hide; REMOTE keeps the controls
	 * shown, and play/pause clicks are ignored.
	 */
	public enum PlaybackLocation {
		LOCAL, REMOTE
	}

	/**
	 * Created while the activity is constructed on the main thread, so timer tasks post UI work
	 * here instead of touching views from the Timer thread.
	 */
	private final Handler mHandler = new Handler();
	private LorladorVideoView mVideoView;
	private TextView mControllerStartText;
	private TextView mControllerEndText;
	private SeekBar mControllerSeekbar;
	private ImageView mPlayPause;

	/**
	 * Replaced by restartTrickplayTimer each time, because a cancelled Timer cannot take new
	 * tasks.
	 */
	private Timer mSeekbarTimer;

	private Timer mControllersTimer;
	/**
	 * Read by the touch listener to decide whether a touch must first reveal the controls;
	 * HideControllersTask clears it.
	 */
	private boolean mControllersVisible;

	private View mControllers;

	private Point mDisplaySize;
	private final float mAspectRatio = 72f / 128;

	/**
	 * Duration in milliseconds, set in onPrepared; it is the seekbar maximum, so seekbar progress
	 * is also in milliseconds.
	 */
	private int mDuration;

	private NewInfraFileMetaData mVideo;

	private boolean mShouldStartPlayback;

	/**
	 * Starts as the intent's start offset, is overwritten with the current position in onPause and
	 * is sought back to in onResume.
	 */
	private int mStartPosition = 0;

	/**
	 * Volume step handed to the cast manager for each volume key press while casting.
	 */
	public static final double VOLUME_INCREMENT = 0.05;

	private PlaybackState mPlaybackState;

	/**
	 * Cancelled when the loading dialog is cancelled and in onDestroy; onPostExecute sets it back
	 * to null.
	 */
	private CheckForFavoriteTask mCheckFavoriteTask;
	/**
	 * Stays null when Chromecast support is off, and the cast branches below check for that; the
	 * menu methods test the same config flag instead.
	 */
	private VideoCastManager mCastManager;
	private VideoCastConsumerImpl mCastConsumer;
	private MiniController mMini;
	/**
	 * Its content id is the URL used both for an immediate local start and for the remote handoff.
	 */
	private MediaInfo mSelectedMedia;
	/**
	 * Filled by the background task and loaded by togglePlayback when starting from IDLE in LOCAL.
	 */
	private String mTranscodedUrl;
	private PlaybackLocation mPlaybackLocation;
	protected MediaInfo mRemoteMediaInformation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player_screen);
		Intent intent = getIntent();
		// Without metadata there is nothing to build the media from, so the activity closes; the
		// return keeps the view setup below from reading a null mVideo.
		if (intent.hasExtra("file_metadata")) {
			mVideo = (NewInfraFileMetaData) intent
					.getParcelableExtra("file_metadata");
			mShouldStartPlayback = intent.getBooleanExtra("shouldStart", false);
			mStartPosition = intent.getIntExtra("startPosition", 0);
			mSelectedMedia = buildMediaInfo();
		} else {
			finish();
			return;
		}

		loadViews();
		setupActionBar();
		setupControllerCallbacks();
		// Cast wiring runs only when the config enables it, and that leaves mCastManager non-null
		// for every later cast check.
		if (TurnkeyConfig.getSupportChromeCast(this)) {
			mCastManager = VideoCastManager.getInstance();
			setupMiniController();
			setupCastListener();
		}

		// The shouldStart path plays the MediaInfo URL directly and skips the background lookup;
		// seeking before start resumes mid-video.
		if (mShouldStartPlayback) {
			mPlaybackState = PlaybackState.PLAYING;
			updatePlaybackLocation(PlaybackLocation.LOCAL);
			updatePlayButton(mPlaybackState);
			mVideoView.setVideoPath(mSelectedMedia.getContentId());
			if (mStartPosition > 0) {
				mVideoView.seekTo(mStartPosition);
			}
			mVideoView.start();
			startControllersTimer();
		} else {
			// With a live Cast connection, state IDLE plus location REMOTE makes togglePlayback
			// hand the media to the receiver from position 0 and close this activity.
			if (mCastManager != null && mCastManager.isConnected()) {
				// Continue playing remotely.
				updatePlaybackLocation(PlaybackLocation.REMOTE);
				mPlaybackState = PlaybackState.IDLE;

				updatePlayButton(mPlaybackState);
				togglePlayback();
			} else {
				// Play locally.
				updatePlaybackLocation(PlaybackLocation.LOCAL);

				mPlaybackState = PlaybackState.IDLE;
				updatePlayButton(mPlaybackState);
				// The loading dialog stays up until updatePlayButton(PLAYING) dismisses it or the
				// background task ends with an error or finishes the activity.
				showProgressDialog();

				mCheckFavoriteTask = new CheckForFavoriteTask();
				mCheckFavoriteTask.execute();

				// Tell system the video started.
				Intent videoStarted = new Intent(
						"com.lorlador.android.ACTION_MEDIA_VIDEO_START");
				// The start broadcast goes out only on this path, while onDestroy sends the
				// matching stop broadcast every time.
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(videoStarted);
			}
		}
		// Registered in onResume and unregistered in onPause.
		mReceiver = new VideoPlayerReceiver();
		mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		FlurryAgent.logEvent("Videos_play_v1");
	}

	/**
	 * Puts the title and two thumbnail sizes into movie metadata and picks the stream URL. A name
	 * with a supported suffix, such as "clip.mp4", uses the direct download URL. Other names, or a
	 * null download URL, use the transcode URL instead.
	 */
	private MediaInfo buildMediaInfo() {
		NewInfraLorladorApi lorladorApi = NewInfraLorladorApi.getInstance(this);
		MediaMetadata movieMetadata = new MediaMetadata(
				MediaMetadata.MEDIA_TYPE_MOVIE);
		movieMetadata.putString(MediaMetadata.KEY_TITLE, mVideo.mName);
		movieMetadata.addImage(new WebImage(Uri.parse(lorladorApi
				.getThumbnailUrl(mVideo, "large"))));
		movieMetadata.addImage(new WebImage(Uri.parse(lorladorApi
				.getThumbnailUrl(mVideo, "xlarge"))));
		String videoUrl = null;
		if (chromecastSupportedVideoFormat(mVideo)) {
			videoUrl = lorladorApi.getNebulaDownloadUrlForFile(mVideo);
		}
		if (videoUrl == null) {
			videoUrl = lorladorApi.getUserContentVideoTranscode(mVideo);
		}
		// Marked as a buffered stream with the file's own MIME type, which the Cast receiver uses
		// to pick a player.
		return new MediaInfo.Builder(videoUrl)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(mVideo.mMime).setMetadata(movieMetadata)
				.build();
	}

	private void loadViews() {
		mVideoView = (LorladorVideoView) findViewById(R.id.video_view);
		mControllerStartText = (TextView) findViewById(R.id.video_controller_start_text);
		mControllerEndText = (TextView) findViewById(R.id.video_controller_end_text);
		mControllerSeekbar = (SeekBar) findViewById(R.id.video_controller_seekbar);
		mPlayPause = (ImageView) findViewById(R.id.video_controller_play_pause);
		mControllers = findViewById(R.id.video_controller);
	}

	private void setupActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.video_toolbar);
		toolbar.setTitle(mVideo.mName);
		setSupportActionBar(toolbar);
	}

	private void setupControllerCallbacks() {
		// Logs the error, stops playback and drops to IDLE. Returning true tells MediaPlayer the
		// error was handled, so the completion listener, which would finish the activity, is not
		// called.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtil
						.e(
								TAG,
								"OnErrorListener.onError(): VideoView encountered an "
										+ "error, what: " + what + ", extra: "
										+ extra);
				mVideoView.stopPlayback();
				mPlaybackState = PlaybackState.IDLE;
				updatePlayButton(mPlaybackState);
				return true;
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Sets the seekbar maximum and end label from the prepared duration, then starts
				// the once-a-second seekbar sync.
				mDuration = mp.getDuration();
				mControllerEndText.setText(Utils.formatMillis(mDuration));
				mControllerSeekbar.setMax(mDuration);
				restartTrickplayTimer();
				LogUtil.d(TAG, "Video view is onPrepared!");
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopTrickplayTimer();
				mPlaybackState = PlaybackState.IDLE;
				updatePlayButton(mPlaybackState);
				// Reaching the end of the video closes the player.
				finish();
			}
		});

		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mControllersVisible) {
					updateControllersVisibility(true);
				}
				startControllersTimer();
				// Returning false leaves the touch unconsumed; every touch restarts the
				// five-second hide countdown.
				return false;
			}
		});

		mControllerSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Playing resumes at the dragged spot through play(). Paused or buffering
						// only seeks and stays paused. IDLE has no source loaded, so the drag is
						// dropped.
						if (mPlaybackState == PlaybackState.PLAYING) {
							play(seekBar.getProgress());
						} else if (mPlaybackState != PlaybackState.IDLE) {
							mVideoView.seekTo(seekBar.getProgress());
						}
						startControllersTimer();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Pausing and stopping both timers during a drag keeps the sync task from
						// moving the thumb and keeps the controls from hiding under the finger.
						stopTrickplayTimer();
						mVideoView.pause();
						stopControllersTimer();
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Fires for timer updates as well as drags, so the elapsed label always
						// follows the thumb.
						mControllerStartText
								.setText(Utils.formatMillis(progress));
					}
				});

		mPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlaybackLocation == PlaybackLocation.LOCAL) {
					togglePlayback();
				}
			}
		});
	}

	private void updatePlayButton(PlaybackState state) {
		// The whole controller bar is hidden while a Cast session is connected or connecting,
		// whatever the state.
		boolean isConnected = (mCastManager != null)
				&& (mCastManager.isConnected() || mCastManager.isConnecting());
		mControllers.setVisibility(isConnected ? View.GONE : View.VISIBLE);
		switch (state) {
		case PLAYING:
			// This dismissal is what removes the loading dialog shown in onCreate once local
			// playback begins.
			dismissProgressDialog();
			mPlayPause.setVisibility(View.VISIBLE);
			mPlayPause.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_av_pause_dark));
			break;
		case PAUSED:
			mPlayPause.setVisibility(View.VISIBLE);
			mPlayPause.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_av_play_dark));
			break;
		case BUFFERING:
			mPlayPause.setVisibility(View.INVISIBLE);
			// Reached from play() in REMOTE, where the dialog covers the wait for the receiver.
			showProgressDialog();
			break;
		case IDLE:
		default:
			break;
		}
	}

	private void updateSeekbar(int position, int duration) {
		mControllerSeekbar.setProgress(position);
		mControllerSeekbar.setMax(duration);
		mControllerStartText.setText(Utils.formatMillis(position));
		mControllerEndText.setText(Utils.formatMillis(duration));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys go to the cast manager first; only keys it does not consume reach normal
		// dispatch.
		if ((mCastManager != null)
				&& mCastManager.onDispatchVolumeKeyEvent(event,
						VOLUME_INCREMENT)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/********************
	 * Cast Section
	 ********************/

	/**
	 * Setup listener for Cast events that decide what to do for different
	 * events such as when the application is disconnected with CastManager.
	 */
	private void setupCastListener() {
		// Registered in onResume and removed in onPause, so cast events reach this activity only
		// while it is in the foreground.
		mCastConsumer = new VideoCastConsumerImpl() {

			@Override
			public void onApplicationConnected(ApplicationMetadata appMetadata,
					String sessionId, boolean wasLaunched) {
				Log.d(TAG, "onApplicationLaunched() is reached");
				if (null != mSelectedMedia) {

					// Active local playback moves to the receiver at the seekbar position in
					// milliseconds. For example, a thumb at 42000 resumes remotely at 42 s, and
					// this activity closes. A failed handoff shows an error dialog and keeps the
					// local player open.
					if (mPlaybackState == PlaybackState.PLAYING) {
						mVideoView.pause();
						try {
							loadRemoteMedia(mControllerSeekbar.getProgress(),
									true);
							finish();
							return;
						} catch (Exception e) {
							LorladorVideoPlayerActivity.this
									.handleException(e);
							return;
						}
					} else {
						// When nothing is playing, only the location switches, so the next toggle
						// performs the handoff.
						LorladorVideoPlayerActivity.this
								.updatePlaybackLocation(PlaybackLocation.REMOTE);
					}
				}
				invalidateOptionsMenu();
			}

			@Override
			public void onApplicationDisconnected(int errorCode) {
				Log.d(TAG,
						"onApplicationDisconnected() is reached with errorCode: "
								+ errorCode);
				// The playback state is kept; only the location and the controller timer behaviour
				// return to local.
				LorladorVideoPlayerActivity.this
						.updatePlaybackLocation(PlaybackLocation.LOCAL);
			}

			@Override
			public void onDisconnected() {
				Log.d(TAG, "onDisconnected() is reached");
				// Sets the fields directly instead of calling updatePlaybackLocation, so the hide
				// timer is left as it is; the next toggle reloads mTranscodedUrl from the start.
				mPlaybackState = PlaybackState.IDLE;
				mPlaybackLocation = PlaybackLocation.LOCAL;
				updatePlayButton(mPlaybackState);
				invalidateOptionsMenu();
			}

			@Override
			public void onRemoteMediaPlayerMetadataUpdated() {
				try {
					// Any failure keeps the previous value.
					mRemoteMediaInformation = mCastManager
							.getRemoteMediaInformation();
				} catch (Exception e) {
					// ignore
				}
			}

			@Override
			public void onFailed(int resourceId, int statusCode) {

			}

			@Override
			public void onConnectionSuspended(int cause) {
				Utils.showToast(LorladorVideoPlayerActivity.this,
						R.string.cast_connection_temp_lost);
			}

			@Override
			public void onConnectivityRecovered() {
				Utils.showToast(LorladorVideoPlayerActivity.this,
						R.string.cast_connection_recovered);
			}

		};
	}

	/**
	 * Find the MiniController and register it with the cast manager.
	 */
	private void setupMiniController() {
		mMini = (MiniController) findViewById(R.id.chromecast_mini_controller);
		// The mini controller lets the cast manager show remote playback inside this layout.
		mCastManager.addMiniController(mMini);
	}

	/**
	 * Update the playback location and its related UI accordingly
	 * 
	 * @param location
	 */
	private void updatePlaybackLocation(PlaybackLocation location) {
		mPlaybackLocation = location;
		// Locally, the hide countdown runs only while playing or buffering, so paused or idle
		// controls stay on screen. Remote playback keeps them visible permanently.
		if (location == PlaybackLocation.LOCAL) {
			if (mPlaybackState == PlaybackState.PLAYING
					|| mPlaybackState == PlaybackState.BUFFERING) {
				startControllersTimer();
			} else {
				stopControllersTimer();
			}
		} else {
			stopControllersTimer();
			updateControllersVisibility(true);
		}
	}

	private void play(int position) {
		// Armed before the switch, so it uses the current location, and it does nothing in REMOTE.
		startControllersTimer();
		switch (mPlaybackLocation) {
		case LOCAL:
			// The state is left unchanged here, because the only caller that reaches this branch
			// does so while already PLAYING.
			mVideoView.seekTo(position);
			mVideoView.start();
			break;
		case REMOTE:
			// Shows the loading dialog through updatePlayButton until the receiver reports
			// progress.
			mPlaybackState = PlaybackState.BUFFERING;
			updatePlayButton(mPlaybackState);
			try {
				mCastManager.play(position);
			} catch (Exception e) {
				handleException(e);
			}
			break;
		default:
			break;
		}
		// Restarted in both branches; the sync task itself ignores remote playback.
		restartTrickplayTimer();
	}

	/**
	 * Toggle playback between pause and play, or hand the media over when casting.
	 */
	private void togglePlayback() {
		LogUtil.d("Chromecast", "toggleplayback playbackstate: "
				+ mPlaybackState + ", location: " + mPlaybackLocation);
		// The controls stay visible during the change; each branch that resumes playback rearms
		// the countdown.
		stopControllersTimer();
		switch (mPlaybackState) {
		case PAUSED:
			switch (mPlaybackLocation) {
			case LOCAL:
				mVideoView.start();
				if (mCastManager != null && !mCastManager.isConnecting()) {
					Log.d(TAG, "Playing locally...");
					// Skipped while a Cast connection is still being set up.
					mCastManager.clearPersistedConnectionInfo(4);
				}
				mPlaybackState = PlaybackState.PLAYING;
				startControllersTimer();
				restartTrickplayTimer();
				updatePlaybackLocation(PlaybackLocation.LOCAL);
				break;
			case REMOTE:
				try {
					// Throws when no device is connected; the catch shows a dialog and returns
					// before updatePlayButton, leaving the state unchanged.
					mCastManager.checkConnectivity();
					loadRemoteMedia(0, true);
					finish();
				} catch (Exception e) {
					handleException(e);
					return;
				}
			default:
				break;
			}
			break;
		case PLAYING:
			mPlaybackState = PlaybackState.PAUSED;
			mVideoView.pause();
			break;
		case IDLE:
			switch (mPlaybackLocation) {
			case LOCAL:
				LogUtil.d("Chromecast",
						"Will be playing video locally with transcode url: "
								+ mTranscodedUrl);
				// Starting from IDLE always loads the transcode URL from position 0, even if a
				// stream was playing before.
				mVideoView.setVideoPath(mTranscodedUrl);
				mVideoView.seekTo(0);
				mVideoView.start();
				mPlaybackState = PlaybackState.PLAYING;
				restartTrickplayTimer();
				updatePlaybackLocation(PlaybackLocation.LOCAL);
				break;
			case REMOTE:
				try {
					mCastManager.checkConnectivity();
					loadRemoteMedia(0, true);
					finish();
				} catch (Exception e) {
					handleException(e);
					return;
				}
			default:
				break;
			}

			break;
		default:
			break;
		}
		// Reflects the new state; in particular, moving to PLAYING dismisses the loading dialog.
		updatePlayButton(mPlaybackState);

	}

	private void loadRemoteMedia(int position, boolean autoPlay) {

		// Opens the cast library's controller activity for mSelectedMedia at the given offset in
		// milliseconds.
		mCastManager.startVideoCastControllerActivity(this, mSelectedMedia,
				position, autoPlay);
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	public void dismissProgressDialog() {

		// Found by the shared tag rather than a held reference. Dismissal allows state loss
		// because async callbacks may arrive after the state is saved.
		BaseProgressDialogFragment progressDialog = (BaseProgressDialogFragment) mFragmentManager
				.findFragmentByTag(
						BaseProgressDialogFragment.PROGRESS_DIALOG_FRAGMENT_TAG);
		if (progressDialog != null && progressDialog.isAdded()) {
			progressDialog.dismissAllowingStateLoss();
		}
	}

	public void showProgressDialog() {
		BaseProgressDialogFragment progressDialog = BaseProgressDialogFragment
				.newInstance(mVideo.mName, getString(R.string.video_progress_dialog_loading),
						true);
		progressDialog.show(mFragmentManager,
				BaseProgressDialogFragment.PROGRESS_DIALOG_FRAGMENT_TAG);
		progressDialog
				.setOnCancleListener(new BaseProgressDialogFragment.OnProgressDialogCancelListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mCheckFavoriteTask != null) {
							mCheckFavoriteTask.cancel(true);
						}
						mVideoView.stopPlayback();
						finish();
					}
				});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only local playback is paused here; a remote session keeps playing on the receiver.
		if (mPlaybackLocation == PlaybackLocation.LOCAL) {
			if (mSeekbarTimer != null) {
				mSeekbarTimer.cancel();
				// Nulled so a later restart builds a new Timer.
				mSeekbarTimer = null;
			}
			if (mControllersTimer != null) {
				mControllersTimer.cancel();
			}
			mVideoView.pause();
			// IDLE stays IDLE so a later toggle still loads the source rather than resuming
			// nothing.
			if (mPlaybackState != PlaybackState.IDLE) {
				mPlaybackState = PlaybackState.PAUSED;
				updatePlayButton(PlaybackState.PAUSED);
			}
		}
		if (mCastManager != null) {
			// Pairs with incrementUiCounter and addVideoCastConsumer in onResume.
			mCastManager.decrementUiCounter();
			mCastManager.removeVideoCastConsumer(mCastConsumer);
		}
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(mReceiver);
		// Saved so onResume can seek back after the activity returns.
		mStartPosition = mVideoView.getCurrentPosition();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (mCheckFavoriteTask != null) {
			// Cancelling triggers the task's onCancelled, which also dismisses the dialog and
			// finishes.
			mCheckFavoriteTask.cancel(true);
		}
		if (mCastManager != null) {
			mCastManager.removeMiniController(mMini);
			mCastConsumer = null;
		}
		stopControllersTimer();
		stopTrickplayTimer();
		// Tell media manager the video stopped playing
		Intent videoStopped = new Intent(
				"com.lorlador.android.ACTION_MEDIA_VIDEO_STOP");
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(videoStopped);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mCastManager != null) {
			// Re-fetches the shared manager and re-registers the consumer removed in onPause.
			mCastManager = VideoCastManager.getInstance();
			mCastManager.addVideoCastConsumer(mCastConsumer);
			mMini.setOnMiniControllerChangedListener(mCastManager);
			mCastManager.incrementUiCounter();
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				mFilter);
		// Restores the position saved in onPause or taken from the intent.
		if (mStartPosition > 0) {
			mVideoView.seekTo(mStartPosition);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getWindow().getDecorView().setSystemUiVisibility(1);
			}
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getWindow().getDecorView().setSystemUiVisibility(0);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// mCastManager was set in onCreate under the same flag, so the media route button has a
		// manager to attach to.
		if (TurnkeyConfig.getSupportChromeCast(this)) {
			getMenuInflater().inflate(R.menu.video_player_activity_menu, menu);
			mCastManager.addMediaRouterButton(menu, R.id.action_mediaroute);
		}
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		if (TurnkeyConfig.getSupportChromeCast(this)) {
			super.onPrepareOptionsMenu(menu);
			MenuItem chromeCast = menu.findItem(R.id.action_mediaroute);
			chromeCast.setVisible(true);
		}
		return true;
	}

	/**
	 * Stop the seekbar sync task.
	 */
	private void stopTrickplayTimer() {
		Log.d(TAG, "Stopped TrickPlay Timer");
		// Cancels without clearing the reference; restartTrickplayTimer replaces it with a new
		// Timer.
		if (mSeekbarTimer != null) {
			mSeekbarTimer.cancel();
		}
	}

	/**
	 * Start the seekbar sync task.
	 */
	private void restartTrickplayTimer() {
		stopTrickplayTimer();
		mSeekbarTimer = new Timer();
		// First update after 100 ms, then one every 1000 ms, so the seekbar lags real time by
		// under a second.
		mSeekbarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100, 1000);
		Log.d(TAG, "Restarted TrickPlay Timer");
	}

	/**
	 * Timer task to hide the controller bar.
	 */
	private class HideControllersTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					updateControllersVisibility(false);
					mControllersVisible = false;
				}
			});
		}
	};

	/**
	 * Timer task to update seekbar.
	 */
	private class UpdateSeekbarTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Only local positions are read; remote progress is shown by the cast
					// controller instead.
					if (mPlaybackLocation == PlaybackLocation.LOCAL) {
						int currentPos = mVideoView.getCurrentPosition();
						updateSeekbar(currentPos, mDuration);
					}
				}
			});
		}
	}

	/**
	 * Stop the controller bar timer.
	 */
	private void stopControllersTimer() {
		if (mControllersTimer != null) {
			mControllersTimer.cancel();
		}
	};

	/**
	 * Restart the timer to hide the controller bar.
	 */
	private void startControllersTimer() {
		// Each call cancels any pending hide and schedules a new one 5000 ms out, on a new Timer
		// because a cancelled one cannot be reused. In REMOTE nothing is scheduled, so the
		// controls stay up.
		if (mControllersTimer != null) {
			mControllersTimer.cancel();
		}
		if (mPlaybackLocation != PlaybackLocation.REMOTE) {
			mControllersTimer = new Timer();
			mControllersTimer.schedule(new HideControllersTask(), 5000);
		}
	};

	/**
	 * Update the visibility of the controller bar at the bottom and the ActionBar at the top
	 * 
	 * @param visible
	 *            Whether to show the controllers.
	 */
	private void updateControllersVisibility(boolean visible) {

		if (visible) {
			getSupportActionBar().show();
			mControllers.setVisibility(View.VISIBLE);
		} else {
			getSupportActionBar().hide();
			// INVISIBLE keeps the bar's layout space, unlike GONE.
			mControllers.setVisibility(View.INVISIBLE);
		}
	}

	private void showErroDialog(String string) {
		ErrorAlertDialogFragment error = ErrorAlertDialogFragment
				.newInstance(null, string, true);
		error.show(getSupportFragmentManager(), null);
	}

	private void handleException(Exception e) {
		// TransientNetworkDisconnectionException gets a retry message and NoConnectionException a
		// connection-lost message. Every other exception gets the generic failure message, so a
		// dialog always appears.
		int errorMessageResource;
		if (e instanceof TransientNetworkDisconnectionException) {
			errorMessageResource = R.string.cast_connection_lost_retry;
		} else if (e instanceof NoConnectionException) {
			errorMessageResource = R.string.cast_connection_lost;
		} else if (e instanceof RuntimeException || e instanceof IOException
				|| e instanceof CastException) {
			errorMessageResource = R.string.cast_failed_to_perform_action;
		} else {
			errorMessageResource = R.string.cast_failed_to_perform_action;
		}
		if (errorMessageResource > 0) {
			showErroDialog(getString(errorMessageResource));
		}
	}

	private boolean chromecastSupportedVideoFormat(NewInfraFileMetaData video) {
		// A plain case-sensitive suffix test on the name: "clip.mp4" qualifies, while "clip.MP4"
		// falls back to the transcode URL.
		String[] supportedType = { "mp4", "mp3", "aac", "wav", "webm" };
		final String fileName = video.mName;
		for (int i = 0; i < supportedType.length; i++) {
			if (fileName.endsWith(supportedType[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides in the background how to play the file: open a local copy in an external app if one
	 * can handle it, or otherwise fetch a streaming URL. Its fields carry that outcome to
	 * onPostExecute on the main thread.
	 */
	private class CheckForFavoriteTask extends AsyncTask<Void, Void, Void> {
		private String mErrorMessage = null;
		private String mLocalPath = null;
		private boolean mIsTranscode = false;
		private boolean mFileIsLocal = true;

		@Override
		protected Void doInBackground(Void... params) {
			mLocalPath = null;
			File localFile = LorladorUtil.checkLocalPathForVideoFile(
					getApplicationContext(), mVideo);
			if (localFile != null) {
				mLocalPath = localFile.getAbsolutePath();
			}
			if (mLocalPath == null) {
				// mFileIsLocal starts true and turns false only when no local copy is found.
				mFileIsLocal = false;
			}

			if (mFileIsLocal) {
				Intent appChooser = new Intent(android.content.Intent.ACTION_VIEW);
				appChooser.setDataAndType(Uri.parse("file://" + mLocalPath), mVideo.mMime);
				// Returning early when an app can open the local file skips the network request;
				// onPostExecute runs the same check again before launching.
				if (LorladorUtil.isIntentSafe(LorladorVideoPlayerActivity.this, appChooser)) {
					return null;
				}
			}
			// Play as transcode in fullscreen
			NewInfraLorladorApi lorladorApi = NewInfraLorladorApi
					.getInstance(getApplicationContext());
			try {

				mTranscodedUrl = lorladorApi
						.getVideoUrlBaseOnNetwork(mVideo);
				if (mTranscodedUrl != null) {
					if (LorladorUtil.getSDKVersion() < 12) {
						mTranscodedUrl = mTranscodedUrl.replace("https",
								"httplive");
					}
					mIsTranscode = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				mErrorMessage = getString(R.string.general_network_error);
			} catch (VideoTranscodingException e) {
				e.printStackTrace();
				mErrorMessage = getString(R.string.video_transcode_error,
						mVideo.mName);
			} catch (SessionExpiredException e) {
				// Sets no error message, so with no URL onPostExecute takes the dismiss-and-finish
				// branch.
				LorladorUtil.sessionExpired(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled(Void result) {
			// Closes the player whenever the lookup is abandoned, whether from the dialog or from
			// onDestroy.
			dismissProgressDialog();
			finish();
		}

		@Override
		protected void onPostExecute(Void result) {
			LogUtil.d("Chromecast", "onPostExecute in check favorite");
			if (isCancelled()) {
				// Do Nothing
			} else if (mErrorMessage != null) {
				// The error dialog is added with state loss allowed, since the task may finish
				// after the activity's state is saved.
				dismissProgressDialog();
				ErrorAlertDialogFragment dialog = ErrorAlertDialogFragment
						.newInstance("video", mErrorMessage, true);
				mFragmentManager.beginTransaction().add(dialog, null)
						.commitAllowingStateLoss();
			} else {
				if (mLocalPath != null) {
					LogUtil.d(TAG, "video local path: " + mLocalPath);
				}
				if (mTranscodedUrl != null) {
					LogUtil.d(TAG, "video trancode path: " + mTranscodedUrl);
				}
				if (mFileIsLocal) {
					Intent appChooser = new Intent(
							android.content.Intent.ACTION_VIEW);
					appChooser.setDataAndType(
							Uri.parse("file://" + mLocalPath),
							mVideo.mMime);

					if (LorladorUtil.isIntentSafe(LorladorVideoPlayerActivity.this,
							appChooser)) {
						// The local copy opens in an external app, and this player closes.
						startActivity(appChooser);
						finish();
					} else {
						NoLocalVideoPlayerErrorFragment.NoLocalVideoPlayerHandler handler = new NoLocalVideoPlayerErrorFragment.NoLocalVideoPlayerHandler() {

							@Override
							public void stream() {
								// State is still IDLE and LOCAL here, so the toggle streams
								// mTranscodedUrl, which was fetched because no local viewer was
								// found.
								togglePlayback();
							}

							@Override
							public void cancel() {

							}
						};
						FragmentManager fm = getSupportFragmentManager();
						NoLocalVideoPlayerErrorFragment frag = NoLocalVideoPlayerErrorFragment
								.newInstance(handler, true);
						fm.beginTransaction().add(frag, null)
								.commitAllowingStateLoss();
					}

				} else if (mTranscodedUrl != null) {
					// Starts streaming from IDLE, and its PLAYING update dismisses the loading
					// dialog.
					togglePlayback();
				} else {
					// Reached when no URL was found and no error message was set, as after an
					// expired session.
					dismissProgressDialog();
					finish();
				}

			}
			// Cleared so later cancel calls in the dialog or onDestroy skip the finished task.
			mCheckFavoriteTask = null;
		}
	}

	private class VideoPlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				// Pauses the video view when a screen-off broadcast arrives.
				mVideoView.pause();
			}

		}

	}

	/**
	 * Created in onCreate; onResume registers it with mFilter.
	 */
	private VideoPlayerReceiver mReceiver;
	private IntentFilter mFilter;

}
