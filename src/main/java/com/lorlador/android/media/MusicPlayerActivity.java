/*
 * Drives playback that runs inside MusicPlayerService and mirrors the service's state on screen.
 * onCreate starts the service using the launching intent's data and wires up the controls.
 * onResume registers a local broadcast receiver for position updates and binds to the service.
 * Once connected, the activity registers itself as the service's IMusicPlayerServiceClient and
 * redraws its views. onPause reverses all three steps. Controls forward to the service only while
 * bound and not loading a track. Progress arrives through onProgressChanged, either directly or
 * from the broadcast receiver, and updates the seek bar percentage and the elapsed time text.
 */
package com.lorlador.android.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.R;
import com.lorlador.android.activities.NavMenuActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.flurry.android.FlurryAgent;

public class MusicPlayerActivity extends NavMenuActivity implements
        IMusicPlayerServiceClient,
        View.OnClickListener {
    private static final String TAG = MusicPlayerActivity.class.getSimpleName();

    public static final String EXTRA_FILE = "extra_file";
    public static final String EXTRA_FILE_RENAMED = "extra_file_renamed";
    public static final String EXTRA_FILE_INDEX = "extra_track_index";
    public static final String EXTRA_FILE_SHUFFLE = "extra_file_shuffle";

    private MusicPlayerService mMusicPlayerService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or shutdownActivity.
     * Every control handler checks it before touching mMusicPlayerService.
     */
    private boolean mBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that onPause unbinds
     * exactly once per bind.
     */
    private boolean mBindRequested;

    private TextView mTitle;
    private ToggleButton mFavorite;
    private ToggleButton mPlayPause;
    private ImageButton mNext;
    private ImageButton mPrevious;
    private ToggleButton mShuffle;
    private RepeatButton mRepeat;
    private ToggleButton mShare;
    private SeekBar mSeekBar;
    private TextView mProgress;
    private TextView mDuration;

    private FrameLayout mRemoteControl;
    private ImageButton mRemotePlay;
    private ImageButton mRemotePause;
    private TextView mRemoteDeviceName;
    private TextView mRemoteStatusText;

    /**
     * Milliseconds of playing position. On the first track, the previous button stays disabled
     * until this is passed, for example until 3 seconds in.
     */
    public static final long PREVIOUS_BUTTON_ENABLE_TIME = 3000;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts only
     * update a visible screen.
     */
    private TrackInfoUpdateReceiver mTrackInfoUpdateReceiver;
    private IntentFilter mIntentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView. It enables the indeterminate progress indicator that
        // showProgressDialog and dismissProgressDialog toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player_screen);

        createNavigationDrawer();

        // Start the MusicPlayerService
        Intent intent = new Intent(this, MusicPlayerService.class);
        // fillIn with flags 0 merges the launching intent's extras and copies its action and data
        // only where they are unset. The component is not copied, so the intent still targets
        // MusicPlayerService.
        intent.fillIn(getIntent(), 0);
        // Starting the service, and not only binding to it, keeps it running after onPause
        // unbinds. It is stopped only through shutdownActivity.
        this.startService(intent);

        initializeButtons();

        // Enable Volume Controls for the activity
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Writes the current music volume back with no flags, so the level does not change and no
        // volume UI is shown.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);

        mTrackInfoUpdateReceiver = new TrackInfoUpdateReceiver();
        mIntentFilter = new IntentFilter();
        // Register the intent of sending track info update from
        // MusicPlayerService
        mIntentFilter.addAction("com.lorlador.android.ACTION_TRACK_INFO_UPDATE");

        // Logs an analytics event each time the activity is created.
        FlurryAgent.logEvent("Music_songs_play_v1");

        final NewInfraFileMetaData trackMetaData = (NewInfraFileMetaData) getIntent().getParcelableExtra(
                "file_metadata");

        if (getIntent() != null) {
            getIntent().getAction();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregisterReceiver call in onPause. Registering twice without that call
        // would deliver each broadcast twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mTrackInfoUpdateReceiver, mIntentFilter);

        // when app resume, we bind to the MusicPlayerService with the
        // ServiceConnection
        bindToService();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMusicPlayerService != null) {
            // Stops the service from calling back into a paused activity. onServiceConnected
            // registers this activity again after the next bind.
            mMusicPlayerService.setMusicServiceClient(null);
        }

        // unbindService throws for a connection that was never bound, so the call is guarded by
        // mBindRequested.
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mTrackInfoUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        // Hides the action bar's indeterminate progress indicator before the activity is torn
        // down.
        dismissProgressDialog();

        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_music_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Visibility of the media route item follows TurnkeyConfig each time the menu is prepared.
        final MenuItem chromeCast = menu.findItem(R.id.action_mediaroute);

        chromeCast.setVisible(TurnkeyConfig
                .getSupportChromeCast(MusicPlayerActivity.this));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_share: {
                // Show the share link dialog for the current track
                final NewInfraFileMetaData fileData = mBound ? mMusicPlayerService
                        .getCurrentTrack() : null;

                if (fileData != null) {
                    final GenerateShareLinkFragment shareDialog = GenerateShareLinkFragment
                            .newInstance(fileData);

                    shareDialog.show(mFragmentManager, null);
                }
            }
            break;

            default: {
                // Items not handled here, such as navigation drawer items, fall through to
                // NavMenuActivity.
                handled = super.onOptionsItemSelected(item);
            }
            break;
        }

        return handled;
    }

    private void dismissProgressDialog() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while a track is loading
        if (mBound && !mMusicPlayerService.loadingTrack()) {
            int id = view.getId();

            switch (id) {
                case R.id.music_player_previous:
                    // Track changes go straight to the service. The views are redrawn later, when
                    // the service reports back through onTrackChanged or onUiUpdate.
                    mMusicPlayerService.changeTrackToPrevious();

                    break;

                case R.id.music_player_next:
                    mMusicPlayerService.changeToNextTrack();

                    break;

                // Same share flow as the menu item, reached through the share toggle button.
                case R.id.music_player_share_button: {
                    final NewInfraFileMetaData fileData = mMusicPlayerService
                            .getCurrentTrack();

                    if (fileData != null) {
                        final GenerateShareLinkFragment shareDialog = GenerateShareLinkFragment
                                .newInstance(fileData);

                        shareDialog.show(mFragmentManager, null);
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    public void bindToService() {
        // bind to the MusicPlayerService
        Intent startMusicPlayerServiceIntent = new Intent(this,
                MusicPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection is delivered
        // asynchronously to mConnection.
        bindService(startMusicPlayerServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mBindRequested = true;
    }

    private void initializeButtons() {
        mTitle = (TextView) findViewById(R.id.music_player_title);

        // Play/pause has its own listener below instead of the shared onClick, because it must
        // read the toggle's checked state.
        mPlayPause = (ToggleButton) findViewById(R.id.music_player_play_pause);

        mNext = (ImageButton) findViewById(R.id.music_player_next);
        mNext.setOnClickListener(this);

        mPrevious = (ImageButton) findViewById(R.id.music_player_previous);
        mPrevious.setOnClickListener(this);

        mShuffle = (ToggleButton) findViewById(R.id.music_player_shuffle_button);

        mRepeat = (RepeatButton) findViewById(R.id.music_player_repeat_button);

        mSeekBar = (SeekBar) findViewById(R.id.music_playback_seek_bar);

        mProgress = (TextView) findViewById(R.id.music_player_progress);
        mDuration = (TextView) findViewById(R.id.music_player_duration);

        mShare = (ToggleButton) findViewById(R.id.music_player_share_button);

        mFavorite = (ToggleButton) findViewById(R.id.music_player_favorite_button);

        mRemoteControl = (FrameLayout) findViewById(R.id.remote_controller);

        mRemotePlay = (ImageButton) findViewById(R.id.remote_play);

        mRemotePause = (ImageButton) findViewById(R.id.remote_pause);

        mRemoteDeviceName = (TextView) findViewById(R.id.remote_message_text);

        mRemoteStatusText = (TextView) findViewById(R.id.remote_status);

        String devicename = getString(R.string.chromecast_remote_text, TurnkeyConfig.getAppName(this));

        mRemoteDeviceName.setText(devicename);

        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mBound && !mMusicPlayerService.loadingTrack()) {

                    // By the time onClick runs, the ToggleButton has already flipped. Unchecked
                    // means the user asked to pause, and checked means the user asked to play. If
                    // neither branch runs, the button keeps its new state until updateViews resets
                    // it from the service.
                    if (!mPlayPause.isChecked()) {
                        if (mMusicPlayerService.isStarted()) {
                            mMusicPlayerService.pauseMusicPlayer();
                        }
                    } else if (mPlayPause.isChecked() && (mMusicPlayerService.isPrepared() || mMusicPlayerService.isPaused())) {
                        mMusicPlayerService.startMusicPlayer();
                    }
                } else {
                    LogUtil.d("MusicPlayer",
                            "Loading ignore the play/pause button");
                }
            }
        });

        mRepeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If music player loading for the current track, ignore the
                // click
                if (mBound && !mMusicPlayerService.loadingTrack()) {
                    // nextState advances the button's own repeat cycle, and the service is then
                    // given the resulting state.
                    LorladorMusicPlayer.RepeatStates nextState = mRepeat.nextState();
                    mMusicPlayerService.setRepeatState(nextState);
                }
            }

        });

        mShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // when loading info for next track, everthing should be
                // disabled
                if (mBound && !mMusicPlayerService.loadingTrack()) {
                    // isChecked already reflects the click, so the service receives the shuffle
                    // state the user just chose.
                    mMusicPlayerService.setShuffleState(mShuffle.isChecked());
                }
            }
        });

        mShare.setOnClickListener(this);

        // A checked-change listener fires on programmatic setChecked calls too, which is why
        // updateViews detaches it while syncing the star.
        mFavorite.setOnCheckedChangeListener(mFavoriteStarToggleListener);

        // A range of 0 to 100 matches the percentage produced by getProgressPercentage.
        mSeekBar.setMax(100);

        mSeekBar.setProgress(0);

        mSeekBar.setThumbOffset(0);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // fromUser filters out the setProgress calls made in onProgressChanged, so
                // position updates never trigger a seek.
                if (mBound && fromUser && !mMusicPlayerService.loadingTrack()) {

                    if (progress == 0) {
                        mMusicPlayerService.seekTo(0);
                    } else if (progress > 0) {
                        // Converts the bar percentage into milliseconds. For example, a 200000 ms
                        // track at progress 25 seeks to 200000 * 25 / 100 = 50000 ms.
                        mMusicPlayerService.seekTo(mMusicPlayerService.getDuration() * progress / 100);
                    }
                }

            }
        });
    }

    @Override
    public void onInitializePlayerSuccess() {
        dismissProgressDialog();

        // Shows the toggle as playing once the service reports that the player is ready.
        mPlayPause.setChecked(true);
    }

    @Override
    public void onInitializePlayerStart(String message) {
        showProgressDialog(message);
    }

    @Override
    public void onError(int what, int extra) {
        LogUtil.d(TAG, "There is error: " + what + ", extra: " + extra);

        // Only logs the error codes and hides the progress indicator. No dialog is shown for this
        // callback.
        dismissProgressDialog();
    }

    @Override
    public void onErrorMessage(String message) {
        showErrorMessage(message);
    }

    @Override
    public void onComplete() {
        // The service calls this after every track it was given has played, and the screen closes.
        finish();
    }

    private void showErrorMessage(String message) {
        ErrorAlertDialogFragment errorDialog = ErrorAlertDialogFragment.newInstance(
                null,
                message,
                true,
                android.R.style.Theme_Holo_Light_Dialog);

        // Shown through the activity's fragment manager, so it survives as a dialog fragment and
        // not as a plain dialog.
        errorDialog.show(mFragmentManager, null);
    }

    public void shutdownActivity() {
        // Unbind from the service
        if (mBound) {
            // Unbinding first leaves no bound client, so the stopService call below can actually
            // destroy the started service.
            unbindService(mConnection);
            mBound = false;
            mBindRequested = false;
        }

        Intent shutdownMusicPlayerServiceIntent = new Intent(this,
                MusicPlayerService.class);

        stopService(shutdownMusicPlayerServiceIntent);

        finish();
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtil.d(TAG, "service connected");

            // We've bound to MusicPlayerService, cast the IBinder and get
            // MusicPlayerService instance
            MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder) service;
            // The cast only succeeds because the service returns its local MusicPlayerBinder in
            // the same process.
            mMusicPlayerService = binder.getService();

            // Set the client of the MusicPlayerService provide the MusicPlayer
            // callbacks. This object will be
            // NULL'ed out during the onPause().
            mMusicPlayerService.setMusicServiceClient(MusicPlayerActivity.this);

            // mBound is set before updateViews so that later clicks are accepted. updateViews
            // itself uses the service reference directly.
            mBound = true;

            updateViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            LogUtil.d(TAG, "service disconnected");

            // Called when the connection is lost unexpectedly. mMusicPlayerService keeps its old
            // reference, but all click handlers check mBound first.
            mBound = false;
        }
    };

    private void showProgressDialog(String message) {
        // The Thread object serves only as a Runnable. runOnUiThread calls its run method on the
        // UI thread and never starts a new thread. The message argument is not displayed.
        Thread progressDialogHandler = new Thread() {
            @Override
            public void run() {
                MusicPlayerActivity.this.setSupportProgressBarIndeterminateVisibility(true);
            }
        };

        MusicPlayerActivity.this.runOnUiThread(progressDialogHandler);
    }

    /**
     * Pulls the whole screen state from the service. It must run on the UI thread with
     * mMusicPlayerService set, which is why onUiUpdate posts it and onServiceConnected calls it
     * directly.
     */
    private void updateViews() {
        final NewInfraFileMetaData track = mMusicPlayerService.getCurrentTrack();

        if (track != null) {
            // if mMusicPlayerService is loading the track
            // show loading dialog
            if (mMusicPlayerService.loadingTrack()) {
                showProgressDialog(getString(
                        R.string.music_player_loading_music,
                        track.mName));
            } else {
                dismissProgressDialog();
            }

            mTitle.setText(track.mName);

            // Update the title in Actionbar
            getSupportActionBar().setTitle(track.mName);

            // We have to deregister the mFavoriteStarToggleListener while
            // updating UI to ignore the extra check/unchecked events.
            mFavorite.setOnCheckedChangeListener(null);

            // Set while the listener is detached, so syncing the star does not favorite or
            // unfavorite the track again.
            boolean isFavorited = mMusicPlayerService.isCurrentTrackFavorited();
            mFavorite.setChecked(isFavorited);

            // Don't forget re-register the toggle listener here
            mFavorite.setOnCheckedChangeListener(mFavoriteStarToggleListener);

            boolean isPlaying = mMusicPlayerService.isPlaying();
            // The play/pause toggle follows the real playing state, which undoes any toggle flip
            // that the service did not act on.
            mPlayPause.setChecked(isPlaying);

            // Duration and elapsed time are refreshed only when paused or playing. Otherwise the
            // texts keep their previous values.
            if (mMusicPlayerService.isPaused() || mMusicPlayerService.isPlaying()) {
                String durationTimeString = MusicUtil.getTimeString(mMusicPlayerService.getDuration());

                mDuration.setText(durationTimeString);

                int currentTime = mMusicPlayerService.getCurrentPosition();

                mProgress.setText(MusicUtil.getTimeString(currentTime));
            }

            mRepeat.setRepeatState(mMusicPlayerService.getRepeatState());

            // Any shuffle state other than SHUFFLE_NONE checks the toggle.
            if (mMusicPlayerService.getShuffleState() == LorladorMusicPlayer.ShuffleStates.SHUFFLE_NONE) {
                mShuffle.setChecked(false);

            } else {
                mShuffle.setChecked(true);
            }

            // Next and previous are enabled according to whether the playlist has a neighbouring
            // track. On the first track, updatePreviousButtonForFirstTrack may override this as
            // playback advances.
            if (mMusicPlayerService.hasNext()) {
                mNext.setEnabled(true);
            } else {
                mNext.setEnabled(false);
            }

            if (mMusicPlayerService.hasPrevious()) {
                mPrevious.setEnabled(true);
            } else {
                mPrevious.setEnabled(false);
            }

        }
        // the mMusicPlayerService's track is null,
        // it indicates that the mMusicPlayerService is stopping.
        else if (track == null && !mMusicPlayerService.loadingTrack()) {
            // A null track while nothing is loading closes the screen. A null track while loading
            // leaves it open for the next update.
            finish();
        }
    }

    /**
     * Function to update seekbar
     */
    @Override
    public void onProgressChanged(int progress, int max) {
        // Updating progress bar
        mSeekBar.setProgress(getProgressPercentage(progress, max));

        // Displaying time completed progress
        mProgress.setText(MusicUtil.getTimeString(progress));

        // Runs on every progress update, so the first-track rule for the previous button is
        // re-evaluated as the position moves.
        updatePreviousButtonForFirstTrack(progress);
    }

    /**
     * On the first track of the playlist, the "previous" button is enabled
     * only once the playing position is past PREVIOUS_BUTTON_ENABLE_TIME.
     *
     * @param currentProgress
     */
    public void updatePreviousButtonForFirstTrack(long currentProgress) {
        // Applies only at playlist position 0. At other positions, the state set by updateViews is
        // left untouched.
        if (mMusicPlayerService.getPositionInPlaylist() == 0) {
            // The comparison is strict. 2500 ms disables the button, 3000 ms still disables it,
            // and 3200 ms enables it.
            if (currentProgress > PREVIOUS_BUTTON_ENABLE_TIME) {
                mPrevious.setEnabled(true);
            } else {
                mPrevious.setEnabled(false);
            }
        }
    }

    /**
     * Function to convert the playing position to a percentage
     *
     * @param currentDuration current position in milliseconds
     * @param totalDuration   total duration in milliseconds
     * @return percentage from 0 to 100
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;

        LogUtil.d("Music Player",
                "Current progress: " + currentDuration + ", total time: " + totalDuration);

        // Both values are truncated to whole seconds before dividing. For example, 95500 of 200900
        // ms gives 95 / 200 = 47.5, which is returned as 47.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Simple toggle listener for a favorite
     */
    private CompoundButton.OnCheckedChangeListener mFavoriteStarToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton star,
                                     final boolean isStarred) {

            // The only guard is a non-null service, so a toggle received after a disconnect still
            // reaches the old service reference.
            if (mMusicPlayerService != null) {
                if (isStarred) {
                    mMusicPlayerService.favoriteCurrentTrack();
                } else {
                    mMusicPlayerService.unfavoriteCurrentTrack();
                }
            }
        }
    };

    @Override
    public void onBufferingUpdate(MediaPlayer aPlayer, int aPercent) {
        // Buffering progress is only logged. It does not affect the seek bar.
        LogUtil.d(TAG, "Buffering progress: " + aPercent);

    }

    @Override
    public void onTrackChanged(NewInfraFileMetaData track, int positionInList) {
        // Unlike onUiUpdate, this calls updateViews directly, so it relies on being called on the
        // UI thread.
        updateViews();
    }

    @Override
    public void onLoadingPlayList() {
        showProgressDialog(this
                .getString(R.string.music_player_loading_generic));
    }

    @Override
    public void onUiUpdate() {
        // Posted through runOnUiThread because this callback may arrive off the UI thread, and
        // updateViews touches views.
        Runnable updateUIRunnable = new Thread() {
            @Override
            public void run() {
                updateViews();
            }
        };

        MusicPlayerActivity.this.runOnUiThread(updateUIRunnable);
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so it can call
     * onProgressChanged directly.
     */
    private class TrackInfoUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int position = intent.getIntExtra("extra_track_position", 0);
            // Missing extras default to 0. A 0 duration gives a NaN percentage, which intValue
            // turns into 0, so the bar resets to empty.
            int duration = intent.getIntExtra("extra_track_duration", 0);

            onProgressChanged(position, duration);
        }
    }
}
