/*
 * Drives the music player screen and its service end to end against a signed-up account whose
 * uploaded tracks are listed into the database, while Robolectric's shadow media player stands in
 * for the device's media framework and records every data source opened. Each test builds the
 * screen from a play intent, pulls the service command the screen queued, and creates, binds and
 * starts the service itself in device order, keeping the instance in mService. Assertions then
 * read the service's track, position and repeat state, the ongoing notification, and which URLs or
 * local paths reached the player. Static shadow state is installed before each test and reset
 * after it.
 */
package com.lorlador.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.R;
import com.lorlador.android.activities.LorladorVideoPlayerActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest extends MediaTestBase {

    /** Data sources the player opened, as the device's media framework sees them. */
    private final List<DataSource> mSources = new ArrayList<>();
    /**
     * Set by start() to the service built for the current screen; the notification and the service
     * checks all act on this instance.
     */
    private MusicPlayerService mService;

    @Before
    public void mediaFramework() {
        // Every data source the player opens is recorded and reported as a 200000 ms track with no
        // preparation delay, so track ends can be reached by idling the main looper for just over
        // 200 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(200000, 0);
        });
    }

    @After
    public void resetMediaFramework() {
        // The media info provider and any exceptions added with addException are static, so they
        // are cleared here or they would leak into the next test.
        ShadowMediaPlayer.resetStaticState();
    }

    /** The next command the app sent to the music service (other services and its binds are skipped). */
    private static Intent nextCommand() {
        Intent i;
        // Drains the started-service queue until an intent for MusicPlayerService carrying an
        // action turns up; intents with no action are skipped. A matching command must already be
        // queued.
        do {
            i = shadowOf(app()).getNextStartedService();
        } while (!MusicPlayerService.class.getName().equals(i.getComponent().getClassName()) || i.getAction() == null);
        return i;
    }

    /** Opens the player as the app's lists do and, as the host, starts and binds the service it asks for. */
    private MusicPlayerActivity open(Intent intent) throws Exception {
        MusicPlayerActivity screen = start(intent);
        // Returns only once the service reports playing, so callers can read its current track
        // straight away.
        waitFor(() -> mService.isPlaying());
        return screen;
    }

    private MusicPlayerActivity start(Intent intent) {
        // Creating the activity is what queues the start command read on the next line.
        ActivityController<MusicPlayerActivity> screen = Robolectric.buildActivity(MusicPlayerActivity.class, intent).create();
        Intent start = nextCommand();
        ServiceController<MusicPlayerService> sc = Robolectric.buildService(MusicPlayerService.class, start).create();
        mService = sc.get();
        // Registers the service's binder so that the screen's bindService call, made while it
        // starts, connects to this same instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicPlayerService.class), mService.onBind(start));
        // As on a device: the screen resumes (and binds) before the service gets the start command.
        screen.start().resume().visible();
        // The start command goes in only after the screen is visible; startId 1 is the first
        // command this service gets.
        sc.startCommand(0, 1);
        return screen.get();
    }

    private static Intent playIntent(String action, NewInfraFileMetaData file) {
        // Lists pick the playlist through the action and pass the chosen track as the
        // file_metadata extra.
        return new Intent(app(), MusicPlayerActivity.class).setAction(action).putExtra("file_metadata", file);
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 2001; it is null if none was posted.
        return shadowOf(nm).getNotification(2001);
    }

    private static String text(Notification n, int id) {
        // The notification's RemoteViews are inflated into a real view so its text can be read
        // back.
        View v = n.contentView.apply(app(), null);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the ongoing notification and, as the host, delivers the service command it sends. */
    private void clickNotification(int id) {
        View v = notification().contentView.apply(app(), null);
        v.findViewById(id).performClick();
        // The click only queues a service start; it is handed to the running instance here with
        // startId 2, as the host would deliver it.
        mService.onStartCommand(nextCommand(), 0, 2);
    }

    @Test
    public void playsAFoldersTracksWithNextPreviousAndSeek() throws Exception {
        signUp("folder");
        upload("a.mp3", new byte[] {1});
        upload("b.mp3", new byte[] {2});
        upload("c.mp3", new byte[] {3});
        listRoot();

        // Starting from b.mp3 in a folder of three tracks, b is the middle entry, so both next and
        // previous have somewhere to go.
        MusicPlayerActivity screen = open(playIntent("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER", file("b.mp3")));

        // It streams b.mp3 from the server, and the notification shows it.
        assertEquals("b.mp3", mService.getCurrentTrack().mName);
        // The URL is rebuilt from the same metadata and must be exactly the first data source
        // opened, and fetching it must return b.mp3's single byte.
        String url = api().getMusicTranscodeUrl(file("b.mp3"));
        assertTrue(url.startsWith(serverUrl()));
        assertEquals(DataSource.toDataSource(url), mSources.get(0));
        assertArrayEquals(new byte[] {2}, get(url));
        Notification n = notification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("b.mp3", text(n, R.id.track_name));

        // Next from the notification, then seek and previous on the screen.
        clickNotification(R.id.next);
        waitFor(() -> mService.isPlaying() && "c.mp3".equals(mService.getCurrentTrack().mName));
        // c.mp3 is the last of the three, so there is no next track.
        assertFalse(mService.hasNext());
        SeekBar seek = (SeekBar) screen.findViewById(R.id.music_playback_seek_bar);
        // Progress 50 is expected to land at or past 100000 ms, half of the 200000 ms each track
        // reports.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        // Lets the seek posted to the main looper reach the service before its position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mService.getCurrentPosition() >= 100000);
        screen.findViewById(R.id.music_player_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c.mp3", mService.getCurrentTrack().mName);
        // Previous at 100000 ms restarts c.mp3 from near the start instead of changing track; only
        // the second press, made within 3000 ms, moves back to b.mp3.
        assertTrue(mService.getCurrentPosition() < 3000);
        screen.findViewById(R.id.music_player_previous).performClick();
        waitFor(() -> mService.isPlaying() && "b.mp3".equals(mService.getCurrentTrack().mName));

        // Pause from the notification; the screen follows.
        clickNotification(R.id.playPause);
        assertTrue(mService.isPaused());
        // The screen's toggle picks up the pause only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ToggleButton) screen.findViewById(R.id.music_player_play_pause)).isChecked());
    }

    @Test
    public void favouritesPlayTheOfflineCopyAndStreamTheRest() throws Exception {
        signUp("favs");
        upload("a.mp3", new byte[] {1});
        upload("b.mp3", new byte[] {2});
        upload("c.mp3", new byte[] {3});
        listRoot();
        // a.mp3 and c.mp3 are favourites; c.mp3's offline copy is downloaded.
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(app());
        for (String name : new String[] {"a.mp3", "c.mp3"}) {
            NewInfraFileMetaData f = file(name);
            // Each downloadFile call here adds one track to favourites, so only a.mp3 and c.mp3
            // are in the favourites playlist.
            db.downloadFile(1, f.mId, f.mName, f.mMime, null);
        }
        NewInfraFileMetaData c = file("c.mp3");
        File copy = new File(app().getFilesDir(), "c.mp3");
        Files.write(copy.toPath(), new byte[] {3});
        c.mLocalPath = copy.getAbsolutePath();
        // Storing the local path as downloaded gives c.mp3 an offline copy, which the player must
        // open instead of a server URL.
        db.fileDownloaded(c, 1, System.currentTimeMillis());

        open(playIntent("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES", c));

        assertEquals("c.mp3", mService.getCurrentTrack().mName);
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), mSources.get(0));
        // The playlist holds the two favourites only; from the last it wraps to a.mp3, streamed.
        assertEquals(1, mService.getPositionInPlaylist());
        assertFalse(mService.hasNext());
        mService.changeToNextTrack();
        waitFor(() -> mService.isPlaying());
        assertEquals("a.mp3", mService.getCurrentTrack().mName);
        // a.mp3 has no offline copy, so the second source opened is its transcode URL on the
        // server.
        assertEquals(DataSource.toDataSource(api().getMusicTranscodeUrl(file("a.mp3"))), mSources.get(1));
    }

    @Test
    public void aSingleTrackEndsAndClosesTheScreenUnlessRepeated() throws Exception {
        signUp("single");
        upload("a.mp3", new byte[] {1});
        listRoot();

        MusicPlayerActivity screen = open(playIntent("com.lorlador.android.activities.ACTION_PLAY_MUSIC_SINGLE_TRACK", file("a.mp3")));
        // A single-track playlist has one entry, so neither next nor previous exists.
        assertFalse(mService.hasNext() || mService.hasPrevious());

        // Repeat all: at the end the track starts again.
        screen.findViewById(R.id.music_player_repeat_button).performClick();
        // Two presses move the repeat state on to repeat all; the third press below moves it to
        // stop.
        screen.findViewById(R.id.music_player_repeat_button).performClick();
        assertEquals(LorladorMusicPlayer.RepeatStates.FINISH_REPEAT_ALL, mService.getRepeatState());
        // 201 seconds is one second past the 200000 ms track, so the track ends here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        waitFor(() -> mService.isPlaying());
        // Restarting the track opens its source again, making two recorded sources.
        assertEquals(2, mSources.size());

        // Repeat off: at the end the service stops and the screen closes.
        screen.findViewById(R.id.music_player_repeat_button).performClick();
        assertEquals(LorladorMusicPlayer.RepeatStates.FINISH_STOP, mService.getRepeatState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertTrue(screen.isFinishing());
        // With repeat off, the end of the track makes the service stop itself and the screen
        // finish.
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() throws Exception {
        signUp("shuffle");
        String[] names = {"a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3"};
        for (String name : names) upload(name, new byte[] {9});
        listRoot();

        // The shuffle extra turns shuffling on for the folder playlist.
        open(playIntent("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER", file("a.mp3"))
                .putExtra("extra_file_shuffle", true));

        assertTrue(mService.isShuffling());
        Set<String> played = new HashSet<>();
        played.add(mService.getCurrentTrack().mName);
        // The loop ends once the shuffled order has no next track; the set of names played must
        // then cover all five tracks.
        while (mService.hasNext()) {
            mService.changeToNextTrack();
            waitFor(() -> mService.isPlaying());
            played.add(mService.getCurrentTrack().mName);
        }
        assertEquals(new HashSet<>(Arrays.asList(names)), played);
    }

    @Test
    public void aTrackThePlayerCannotOpenLeavesNextWorking() throws Exception {
        signUp("unopenable");
        upload("a.mp3", new byte[] {1});
        upload("b.mp3", new byte[] {2});
        listRoot();
        // Opening a.mp3's transcode URL throws IOException, so the first track never plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(api().getMusicTranscodeUrl(file("a.mp3"))),
                new IOException("unsupported"));

        // start rather than open: open would wait for playing, which never happens for a.mp3.
        MusicPlayerActivity screen = start(playIntent("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER", file("a.mp3")));
        waitFor(() -> !mService.loadingTrack());
        screen.findViewById(R.id.music_player_next).performClick();
        waitFor(() -> mService.isPlaying());

        assertEquals("b.mp3", mService.getCurrentTrack().mName);
    }

    @Test
    public void anUnhandledActionKeepsThePlaylist() throws Exception {
        signUp("unhandled");
        upload("a.mp3", new byte[] {1});
        upload("b.mp3", new byte[] {2});
        listRoot();
        open(playIntent("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER", file("b.mp3")));

        // An action the service does not handle arrives as the third command; the playlist, the
        // current track and the opened sources must all stay as they were.
        mService.onStartCommand(new Intent(app(), MusicPlayerService.class)
                .setAction("com.lorlador.android.activities.ACTION_PLAY_MUSIC_ALBUM").putExtra("file_metadata", file("a.mp3")), 0, 3);
        waitFor(() -> !mService.loadingTrack());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("b.mp3", mService.getCurrentTrack().mName);
        assertTrue(mService.isPlaying() && mService.hasPrevious());
        assertEquals(1, mSources.size());
    }

    @Test
    public void aVideoPausesTheMusicAndStopEndsIt() throws Exception {
        signUp("video");
        upload("a.mp3", new byte[] {1});
        upload("clip.mp4", new byte[] {0, 0, 0, 24});
        listRoot();
        open(playIntent("com.lorlador.android.activities.ACTION_PLAY_MUSIC_SINGLE_TRACK", file("a.mp3")));

        // Opening the video screen for the mp4 has to pause the music that is playing.
        Robolectric.buildActivity(LorladorVideoPlayerActivity.class,
                new Intent(app(), LorladorVideoPlayerActivity.class).putExtra("file_metadata", file("clip.mp4"))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mService.isPaused());

        clickNotification(R.id.stop_player);
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void withoutNetworkOrOfflineCopyItShowsTheErrorAndStops() throws Exception {
        signUp("offline");
        upload("a.mp3", new byte[] {1});
        listRoot();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves the device with no active network, and a.mp3 has no offline copy.
        shadowOf(cm).setActiveNetworkInfo(null);

        // start rather than open, since the track never plays; the service is expected to stop
        // itself instead.
        MusicPlayerActivity screen = start(playIntent("com.lorlador.android.activities.ACTION_PLAY_MUSIC_SINGLE_TRACK", file("a.mp3")));
        waitFor(() -> shadowOf(mService).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();

        // No source was opened at all; the screen shows the network error in an
        // ErrorAlertDialogFragment.
        assertTrue(mSources.isEmpty());
        ErrorAlertDialogFragment error = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ErrorAlertDialogFragment) error = (ErrorAlertDialogFragment) f;
        }
        assertEquals(app().getString(R.string.general_network_error), error.getArguments().getString(ErrorAlertDialogFragment.ERROR_DIALOG_MESSAGE));
    }
}
