/*
 * Plays videos in LorladorVideoPlayerActivity against the test server: streaming an uploaded file,
 * keeping playback when the screen is left during the file lookup, handing an offline copy to
 * another app or offering to stream it when none can play it, and closing when no file is given.
 * ShadowVideoView reports the path and play state the player set, while the base class supplies
 * sign-up, upload, listing and the metadata of uploaded files.
 */
package com.lorlador.android.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.activities.LorladorVideoPlayerActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.NoLocalVideoPlayerErrorFragment;
import com.lorlador.android.media.MediaTestBase;
import com.lorlador.android.views.LorladorVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends MediaTestBase {

    /**
     * Eight bytes that are only compared with what the server serves back, never decoded.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p'};

    private static Intent playIntent(NewInfraFileMetaData video) {
        return new Intent(app(), LorladorVideoPlayerActivity.class).putExtra("file_metadata", video);
    }

    private static ShadowVideoView videoView(LorladorVideoPlayerActivity player) {
        return shadowOf((LorladorVideoView) player.findViewById(R.id.video_view));
    }

    /** A favourite video whose offline copy is downloaded, as the favourites list reads it. */
    private NewInfraFileMetaData offlineFavourite(String name) throws Exception {
        NewInfraFileMetaData v = file(name);
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(app());
        // Records a download for the file; fileDownloaded below completes it with the local path
        // set on the metadata.
        db.downloadFile(1, v.mId, v.mName, v.mMime, null);
        File copy = new File(app().getFilesDir(), name);
        Files.write(copy.toPath(), CLIP);
        v.mLocalPath = copy.getAbsolutePath();
        db.fileDownloaded(v, 1, System.currentTimeMillis());
        // Only the first matching row is read, so this relies on the new file being the only video
        // favourite.
        Cursor c = db.getFileFromFavorites("%video%", null, 0);
        c.moveToFirst();
        NewInfraFileMetaData fav = NewInfraFileMetaData.getMetaFromCursor(c);
        c.close();
        return fav;
    }

    @Test
    public void streamsTheServersUrlWithItsControls() throws Exception {
        signUp("stream");
        upload("clip.mp4", CLIP);
        listRoot();

        LorladorVideoPlayerActivity player = Robolectric.buildActivity(LorladorVideoPlayerActivity.class,
                playIntent(file("clip.mp4"))).setup().get();
        // The path is set only once the file lookup ends, so this waits for it.
        waitFor(() -> videoView(player).getVideoPath() != null);

        String url = videoView(player).getVideoPath();
        // The stream URL must point at the server's v2 API and serve the uploaded bytes unchanged.
        assertTrue(url, url.startsWith(serverUrl() + "/v2/"));
        assertArrayEquals(CLIP, get(url));
        assertEquals(ShadowVideoView.START, videoView(player).getCurrentVideoState());

        // The play/pause button toggles: the first click pauses, the second plays again.
        player.findViewById(R.id.video_controller_play_pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, videoView(player).getCurrentVideoState());
        player.findViewById(R.id.video_controller_play_pause).performClick();
        assertEquals(ShadowVideoView.START, videoView(player).getCurrentVideoState());
    }

    @Test
    public void leavingWhileItLoadsStillPlaysOnReturn() throws Exception {
        signUp("leave");
        upload("clip.mp4", CLIP);
        listRoot();
        // AsyncTasks queue on a paused executor instead of running, so the file lookup is still
        // pending while the player is paused and resumed.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);

        ActivityController<LorladorVideoPlayerActivity> c = Robolectric.buildActivity(LorladorVideoPlayerActivity.class,
                playIntent(file("clip.mp4"))).setup();
        c.pause().resume();
        // Running the queued tasks, then idling the main looper, delivers their results; the path
        // must be set even though the screen left and came back meanwhile.
        lookups.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(videoView(c.get()).getVideoPath());
        assertEquals(ShadowVideoView.START, videoView(c.get()).getCurrentVideoState());
    }

    @Test
    public void anOfflineCopyOpensInAnotherAppOrOffersToStream() throws Exception {
        signUp("offline");
        upload("clip.mp4", CLIP);
        listRoot();
        NewInfraFileMetaData video = offlineFavourite("clip.mp4");

        // No installed app plays it: the dialog offers to stream, and streaming plays the server's URL.
        LorladorVideoPlayerActivity player = Robolectric.buildActivity(LorladorVideoPlayerActivity.class,
                playIntent(video)).setup().get();
        // The dialog fragment is added once the player finds no installed app to open the local
        // copy.
        waitFor(() -> dialog(player) != null);
        MaterialDialog dialog = (MaterialDialog) dialog(player).getDialog();
        // The positive button chooses streaming, which must set the server's URL.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(videoView(player).getVideoPath().startsWith(serverUrl() + "/v2/"));

        // Another app plays it: the local copy goes to that app and the player closes.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + video.mLocalPath), "video/mp4");
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.example.player";
        other.activityInfo.name = "org.example.player.Play";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, other);
        ActivityController<LorladorVideoPlayerActivity> second = Robolectric.buildActivity(
                LorladorVideoPlayerActivity.class, playIntent(video)).setup();
        // The second player must start that view intent with the local file's path, finish, and
        // never give its own video view a path.
        waitFor(() -> second.get().isFinishing());
        Intent started = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(new File(video.mLocalPath), new File(started.getData().getPath()));
        assertNull(videoView(second.get()).getVideoPath());
    }

    /**
     * Null until the player has added the fragment, so waitFor can keep polling.
     */
    private static NoLocalVideoPlayerErrorFragment dialog(LorladorVideoPlayerActivity player) {
        for (Fragment f : player.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoLocalVideoPlayerErrorFragment) return (NoLocalVideoPlayerErrorFragment) f;
        }
        return null;
    }

    @Test
    public void withoutAFileThePlayerCloses() {
        // The intent carries no file_metadata extra, and the player must finish during create.
        LorladorVideoPlayerActivity player = Robolectric.buildActivity(LorladorVideoPlayerActivity.class,
                new Intent(app(), LorladorVideoPlayerActivity.class)).create().get();
        assertTrue(player.isFinishing());
    }
}
