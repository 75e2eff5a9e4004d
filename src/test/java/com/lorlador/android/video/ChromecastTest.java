/*
 * Checks the app's cast wiring when no cast device is found, for the video player and for the My
 * Drive list, with media uploaded and listed through the base class. Each test counts the video
 * consumers the cast manager holds, read by reflection, before and after lifecycle steps, so a
 * consumer a screen adds must be gone once that screen releases it.
 */
package com.lorlador.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.LorladorVideoPlayerActivity;
import com.lorlador.android.media.MediaTestBase;
import com.lorlador.android.views.LorladorVideoView;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest extends MediaTestBase {

    /** The consumers the cast manager holds (it never calls them: no device is found). */
    private static Set<?> consumers() throws Exception {
        // The field is private, so reflection reads it from the manager's singleton; renaming the
        // field in the library makes this lookup throw NoSuchFieldException.
        Field f = VideoCastManager.class.getDeclaredField("mVideoConsumers");
        f.setAccessible(true);
        return (Set<?>) f.get(VideoCastManager.getInstance());
    }

    @Test
    public void withNoDeviceTheVideoPlaysOnThePhone() throws Exception {
        signUp("cast");
        upload("clip.mp4", new byte[] {0, 0, 0, 24});
        listRoot();
        // Other code may already hold consumers, so every count below is compared with this
        // baseline.
        int before = consumers().size();

        ActivityController<LorladorVideoPlayerActivity> c = Robolectric.buildActivity(LorladorVideoPlayerActivity.class,
                new Intent(app(), LorladorVideoPlayerActivity.class).putExtra("file_metadata", file("clip.mp4"))).setup();
        LorladorVideoPlayerActivity player = c.get();
        LorladorVideoView video = (LorladorVideoView) player.findViewById(R.id.video_view);
        // The player sets its video path once it has looked the file up, so waiting for it means
        // setup has finished.
        waitFor(() -> shadowOf(video).getVideoPath() != null);

        // The cast button is there but hidden, the mini controller is hidden, the local controls show.
        MenuItem cast = ((Toolbar) player.findViewById(R.id.video_toolbar)).getMenu().findItem(R.id.action_mediaroute);
        assertNotNull(cast);
        assertFalse(cast.isVisible());
        assertEquals(View.GONE, player.findViewById(R.id.chromecast_mini_controller).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_controller).getVisibility());
        // Opening the player adds exactly one consumer.
        assertEquals(before + 1, consumers().size());

        // Leaving and coming back keeps one consumer; closing the player removes it.
        c.pause().resume();
        assertEquals(before + 1, consumers().size());
        // Only after the full close does the count fall back to the baseline.
        c.pause().stop().destroy();
        assertEquals(before, consumers().size());
    }

    @Test
    public void myDrivesCastButtonStaysHiddenWithoutADevice() throws Exception {
        signUp("drive");
        int before = consumers().size();

        // My Drive's list (a ChromecastListFragment) binds the cast button, the mini controller and its consumer.
        ActivityController<FileStructureActivity> c = Robolectric.buildActivity(FileStructureActivity.class).setup();
        View mini = c.get().findViewById(R.id.chromecast_mini_controller);
        assertNotNull(mini);
        assertEquals(View.GONE, mini.getVisibility());
        // The list adds one consumer of its own.
        assertEquals(before + 1, consumers().size());
        MenuItem cast = ((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_mediaroute);
        assertNotNull(cast);
        assertFalse(cast.isVisible());
        // Pausing alone removes the list's consumer, unlike the player, which keeps its consumer
        // across pause and resume.
        c.pause();
        assertEquals(before, consumers().size());
    }
}
