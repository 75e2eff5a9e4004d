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
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;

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

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest extends MediaTestBase {

    /** Data sources the player opened, as the device's media framework sees them. */
    private final List<DataSource> mSources = new ArrayList<>();
    private ActivityController<MusicPlayerActivity> mScreen;
    private MusicPlayerService mService;

    @Before
    public void mediaFramework() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(200000, 0);
        });
    }

    @After
    public void stopService() {
        ShadowMediaPlayer.resetStaticState();
    }

    /** The next command the app sent to the music service (other services and its binds are skipped). */
    private static Intent nextCommand() {
        Intent i;
        do {
            i = shadowOf(app()).getNextStartedService();
        } while (!MusicPlayerService.class.getName().equals(i.getComponent().getClassName()) || i.getAction() == null);
        return i;
    }

    /** Opens the player as the app's lists do and, as the host, starts and binds the service it asks for. */
    private MusicPlayerActivity open(Intent intent) throws Exception {
        mScreen = Robolectric.buildActivity(MusicPlayerActivity.class, intent).create();
        Intent start = nextCommand();
        ServiceController<MusicPlayerService> sc = Robolectric.buildService(MusicPlayerService.class, start).create();
        mService = sc.get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicPlayerService.class), mService.onBind(start));
        sc.startCommand(0, 1);
        mScreen.start().resume().visible();
        waitFor(() -> mService.isPlaying());
        return mScreen.get();
    }

    private static Intent playIntent(String action, NewInfraFileMetaData file) {
        return new Intent(app(), MusicPlayerActivity.class).setAction(action).putExtra("file_metadata", file);
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(2001);
    }

    private static String text(Notification n, int id) {
        View v = n.contentView.apply(app(), null);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the ongoing notification and, as the host, delivers the service command it sends. */
    private void clickNotification(int id) {
        View v = notification().contentView.apply(app(), null);
        v.findViewById(id).performClick();
        mService.onStartCommand(nextCommand(), 0, 2);
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void playsAFoldersTracksWithNextPreviousAndSeek() throws Exception {
        signUp("folder");
        upload("a.mp3", new byte[] {1});
        upload("b.mp3", new byte[] {2});
        upload("c.mp3", new byte[] {3});
        listRoot();

        MusicPlayerActivity screen = open(playIntent("com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER", file("b.mp3")));

        // It streams b.mp3 from the server, and the notification shows it.
        assertEquals("b.mp3", mService.getCurrentTrack().mName);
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
        assertFalse(mService.hasNext());
        SeekBar seek = (SeekBar) screen.findViewById(R.id.music_playback_seek_bar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mService.getCurrentPosition() >= 100000);
        screen.findViewById(R.id.music_player_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c.mp3", mService.getCurrentTrack().mName);
        assertTrue(mService.getCurrentPosition() < 3000);
        screen.findViewById(R.id.music_player_previous).performClick();
        waitFor(() -> mService.isPlaying() && "b.mp3".equals(mService.getCurrentTrack().mName));

        // Pause from the notification; the screen follows.
        clickNotification(R.id.playPause);
        assertTrue(mService.isPaused());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ToggleButton) screen.findViewById(R.id.music_player_play_pause)).isChecked());
    }
}
