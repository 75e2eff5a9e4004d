/*
 * Robolectric tests for camera backup. They cover connecting and disconnecting the camera from
 * Settings or the new-version tour, and the observer service queueing new camera photos and videos
 * in the upload database. They also check that an alarm starts the camera uploader, which puts
 * them on the server. The tests act as the host throughout: `shot` adds files and media-store
 * rows, `positive` confirms the connect dialog, `fireAlarm` sends the app's alarms, and
 * `runServices` starts the services the app asked for. The observer must be started with
 * `runServices` after connecting and before any new shot is added, or the inserts go unseen.
 */
package com.lorlador.android.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.NewVersionTourActivity;
import com.lorlador.android.activities.PhotosActivity;
import com.lorlador.android.activities.SettingsActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.ConnectCameraDialogFragment;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorCameraUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraBackupTest extends SignedInTestBase {

    @Test
    public void settingsSwitchBacksUpNewCameraShotsAndDisconnectClearsPending() throws Exception {
        // Reports a camera on the device, which every connect-camera test here sets up first.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Dated an hour before now (now in seconds minus 3600), so it is older than the connection
        // and must never be uploaded.
        shot(Images(), "old.jpg", System.currentTimeMillis() / 1000 - 3600);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_connect_camera).performClick();
        // `positive` idles the main looper so the dialog fragment is attached, then presses its
        // positive button.
        positive(settings);
        assertTrue(new ApplicationPreferences(app()).isCameraConnected());
        // Starts the observer that connecting asked for; shots added before this are not watched.
        runServices(LorladorAutoUploadObserverService.class);

        // The camera app saves a photo, later a video; the observer queues each, the alarm
        // starts the camera uploader, and they land in the camera-backup folder.
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(app());
        for (String name : new String[] {"new.jpg", "clip.mp4"}) {
            // `DATE_ADDED` is now plus one second, newer than the connection; the table is Images
            // for ".jpg" and Video otherwise.
            shot(name.endsWith(".jpg") ? Images() : Video(), name, System.currentTimeMillis() / 1000 + 1);
            // Each pass fires any alarm the observer has set, runs the uploader that the alarm
            // started, and checks the server for the file by name.
            waitFor(() -> {
                fireAlarm();
                runServices(LorladorCameraUploader.class);
                return !api.searchFiles(name, 5).isEmpty();
            });
        }
        assertTrue(api.searchFiles("old.jpg", 5).isEmpty());

        // Disconnecting stops the observer and clears what is still waiting.
        shot(Images(), "late.jpg", System.currentTimeMillis() / 1000 + 2);
        waitFor(() -> pendingAutoUploads() == 1);
        // The same switch disconnects when the camera is connected, again after the dialog's
        // positive button.
        settings.findViewById(R.id.settings_connect_camera).performClick();
        positive(settings);
        assertFalse(new ApplicationPreferences(app()).isCameraConnected());
        // Disconnecting must ask the host to stop the observer service.
        assertEquals(LorladorAutoUploadObserverService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, pendingAutoUploads());
    }

    /**
     * Builds a fresh Photos screen so the reminder reflects the current preferences; `isShown` is
     * false if the view or any parent is hidden.
     */
    private static boolean photosRemindsOfCameraBackup() {
        PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        return photos.findViewById(R.id.auto_camera_backup_reminder_title).isShown();
    }

    /**
     * The new-version tour connects the camera with its defaults and starts the observer on
     * leaving; Photos stops reminding that camera backup is off.
     */
    @Test
    public void tourConnectsCameraAndStartsObserver() throws Exception {
        // A fresh account has no camera connected, so Photos shows the reminder.
        assertTrue(photosRemindsOfCameraBackup());
        // Drops earlier start requests so the next started service checked below comes from the
        // tour.
        shadowOf(app()).clearStartedServices();
        ActivityController<NewVersionTourActivity> tour = Robolectric.buildActivity(NewVersionTourActivity.class,
                new Intent(app(), NewVersionTourActivity.class).setAction(NewVersionTourActivity.ACTION_SHOW_CAMERA_SETUP)).setup();
        // Leaving the tour through its left button is expected to finish the activity.
        tour.get().findViewById(R.id.tour_left_button).performClick();
        assertTrue(tour.get().isFinishing());
        // The observer starts on leaving, so the activity is destroyed before the started service
        // is checked.
        tour.destroy();
        ApplicationPreferences prefs = new ApplicationPreferences(app());
        // Both preferences are expected to be on: the tour connects with its defaults.
        assertTrue(prefs.isCameraConnected() && prefs.shouldUploadExisting());
        assertEquals(LorladorAutoUploadObserverService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertFalse(photosRemindsOfCameraBackup());
    }

    /** With "upload existing", the DCIM image and video are queued; an undated Camera/ image is not. */
    @Test
    public void uploadExistingQueuesDatedCameraFilesOnly() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A fixed past time in seconds, older than the connection, so these two are queued only
        // because of "upload existing".
        shot(Images(), "dcim.jpg", 1500000000L);
        shot(Video(), "dcim.mp4", 1500000000L);
        // A JPEG with no EXIF under Pictures/Camera rather than DCIM/Camera, added directly
        // because `shot` always writes to DCIM/Camera.
        File undated = jpeg(new File(Environment.getExternalStorageDirectory(), "Pictures/Camera"), "undated.jpg", null);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, undated.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "undated.jpg");
        // A zero `DATE_ADDED` makes the row undated.
        row.put(MediaStore.MediaColumns.DATE_ADDED, 0L);
        app().getContentResolver().insert(Images(), row);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_connect_camera).performClick();
        // The dialog is shown through the fragment manager, so the looper must run before the
        // checkbox can be found.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConnectCameraDialogFragment) {
                ((DialogFragment) f).getDialog().findViewById(R.id.settings_connect_camera_existing_checkbox).performClick();
            }
        }
        positive(settings);
        // The observer's start runs the scan of existing files.
        runServices(LorladorAutoUploadObserverService.class);
        // The scan ends by setting the camera upload alarm.
        waitFor(() -> shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);
        // Two rows: `dcim.jpg` and `dcim.mp4`; `undated.jpg` is left out.
        assertEquals(2, pendingAutoUploads());
    }

    /** A photo and a video that the camera app saves together are both queued for backup. */
    @Test
    public void photoAndVideoSavedTogetherAreBothQueued() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_connect_camera).performClick();
        positive(settings);
        runServices(LorladorAutoUploadObserverService.class);

        // Both files get the same `DATE_ADDED`, so both must be queued even though they arrive
        // together.
        shot(Images(), "pair.jpg", System.currentTimeMillis() / 1000 + 1);
        shot(Video(), "pair.mp4", System.currentTimeMillis() / 1000 + 1);
        waitFor(() -> shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);
        // One pending row for the image and one for the video.
        assertEquals(2, pendingAutoUploads());
    }

    static Uri Images() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    static Uri Video() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /** The camera app saves a file under DCIM/Camera and the media store adds its row. */
    static File shot(Uri table, String name, long addedSeconds) throws Exception {
        // The public DCIM directory's Camera folder, where a camera app saves.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The file is always a small JPEG without EXIF, even for a ".mp4" name; only the table and
        // name mark it as video.
        File f = jpeg(dir, name, null);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.DATE_ADDED, addedSeconds);
        // `MediaStoreHost.insert` notifies the table's observers, which is what wakes the app's
        // observer.
        app().getContentResolver().insert(table, row);
        return f;
    }

    static void positive(SettingsActivity settings) {
        shadowOf(Looper.getMainLooper()).idle();
        // Presses the positive button of every `ConnectCameraDialogFragment` found, and does
        // nothing if none is showing.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConnectCameraDialogFragment) {
                ((MaterialDialog) ((DialogFragment) f).getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            }
        }
    }

    /** The host fires the app's pending alarms when they are due. */
    static void fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Fires all scheduled alarms at once, whatever their trigger time.
        for (ShadowAlarmManager.ScheduledAlarm a; (a = alarms.getNextScheduledAlarm()) != null; ) {
            // Removed before sending so the same alarm is not returned again by
            // `getNextScheduledAlarm`.
            alarms.getScheduledAlarms().remove(a);
            a.operation.send();
        }
    }

    int pendingAutoUploads() {
        // Counts rows from the pending-upload query for this test's account.
        Cursor c = NewInfraLorladorDatabase.getInstance(app()).getPendingUploadForAccount(mEmail, null, 1, -1L, 2);
        try {
            return c.getCount();
        } finally {
            // Closed in `finally` so the cursor is released even if `getCount` throws.
            c.close();
        }
    }
}
