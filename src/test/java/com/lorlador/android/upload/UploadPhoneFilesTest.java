/*
 * Runs phone-to-server uploads end to end against the test server, each test as the freshly
 * signed-in account its base class creates, with external storage mounted first so phone files can
 * be written. Files are written to external storage and queued either through the drive and file
 * explorer screens or straight into the app's database. The upload service is then started from
 * the app's own request and run until it stops itself. Results are checked by reading the bytes
 * back from the server through the item id the app recorded for the file name, and by inspecting
 * notifications and scheduled alarms.
 */
package com.lorlador.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lorlador.android.R;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.services.UploadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UploadPhoneFilesTest extends SignedInTestBase {

    @Before
    public void mountStorage() {
        // Set before every test so the files the tests write under the external storage directory
        // sit on storage that reports itself as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void myDriveUploadSendsPhoneFileToServerAndListsIt() throws Exception {
        // 300000 bytes of one value, so the served copy can be compared byte for byte with what
        // was written.
        byte[] bytes = new byte[300000];
        Arrays.fill(bytes, (byte) 'x');
        File phoneFile = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(phoneFile.toPath(), bytes);

        // The drive's upload button has to start the file explorer; Robolectric only records that
        // start, so the test reads the intent and builds the explorer from it itself.
        FileStructureActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        drive.findViewById(R.id.upload_here_fab).performClick();
        Intent pick = shadowOf(drive).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), pick.getComponent().getClassName());

        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick).setup().get();
        ListView files = explorer.findViewById(R.id.file_explorer_list);
        // The explorer's list may be filled after setup, so this waits until its adapter has rows
        // before any row is clicked.
        waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
        // populateItems lays out the child views so getChildAt returns rows; the row tagged with
        // the written File is clicked to select it.
        shadowOf(files).populateItems();
        for (int i = 0; i < files.getChildCount(); i++) {
            if (phoneFile.equals(files.getChildAt(i).getTag())) files.performItemClick(files.getChildAt(i), i, i);
        }
        explorer.findViewById(R.id.file_explorer_upload_button).performClick();

        // The upload button only asks for the service; startService finds that request and runs
        // it, and the base class destroys it after the test.
        startService(UploadManager.class);

        AbsListView list = drive.findViewById(R.id.file_list);
        // The drive list shows the file only once the app has recorded the server's item, and that
        // id is then used to fetch the served bytes.
        waitFor(() -> itemIdOf(list, "notes.txt") != null);
        assertArrayEquals(bytes, serverBytes(itemIdOf(list, "notes.txt")));
        // The completion notification is looked up by the id it is posted under; its text must be
        // the completed string formatted with the file name.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1002);
        assertEquals(app().getString(R.string.notification_upload_completed, "notes.txt"),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void secondUploadResumesFromTheOffsetTheServerReports() throws Exception {
        // The full file is 200000 bytes of 'b'.
        File phoneFile = queuedFile("video.bin", 'b', 200000);
        // The run before broke off after 50000 bytes (sent from another copy, so they can be told apart).
        FileToUpload earlier = new FileToUpload();
        earlier.mName = "video.bin";
        earlier.mDestinationPath = "";
        earlier.mSize = phoneFile.length();
        // The size claims the full 200000 bytes while the source holds only 50000 bytes of 'a', so
        // the server receives just a part.
        earlier.mSourcePath = phone("part.bin", 'a', 50000).getPath();
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(app());
        // A resume id is obtained first, then the part is sent; resumableUpload throws IOException
        // when the server keeps only part, so a normal return fails the test.
        api.getResumableUploadId(earlier);
        try {
            api.resumableUpload(earlier, null);
            fail("the server took a part as the whole");
        } catch (IOException expected) {
            // 204: the server holds a part
        }
        // Pointing the source back at the full file and storing the resume id for this account
        // makes the service's next run continue this upload instead of starting a new one.
        earlier.mSourcePath = phoneFile.getPath();
        NewInfraLorladorDatabase.getInstance(app()).setResumeUploadId(earlier, prefs().getEmail());

        runUploads();

        // Resuming at the server's offset of 50000 leaves the first 50000 bytes as the earlier 'a'
        // and the last 150000 as the phone's 'b'; starting over would make all 200000 bytes 'b'.
        byte[] want = new byte[200000];
        Arrays.fill(want, 0, 50000, (byte) 'a');
        Arrays.fill(want, 50000, 200000, (byte) 'b');
        assertArrayEquals(want, serverBytes(uploadedId("video.bin")));
    }

    @Test
    public void expiredResumeIdStartsTheUploadAgain() throws Exception {
        File phoneFile = queuedFile("old.bin", 'c', 1000);
        FileToUpload earlier = new FileToUpload();
        earlier.mName = "old.bin";
        earlier.mDestinationPath = "";
        earlier.mSourcePath = phoneFile.getPath();
        // An id the server never issued, so the service has to notice it is unusable and upload
        // the whole file again.
        earlier.mResumeId = "0123456789abcdef0123456789abcdef";
        NewInfraLorladorDatabase.getInstance(app()).setResumeUploadId(earlier, prefs().getEmail());

        runUploads();

        // All 1000 bytes of 'c' must arrive, not a partial copy.
        assertArrayEquals(Files.readAllBytes(phoneFile.toPath()), serverBytes(uploadedId("old.bin")));
    }

    @Test
    public void unreachableServerStopsTheServiceAndSchedulesARetry() throws Exception {
        queuedFile("later.txt", 'd', 1000);
        // Port 0 makes the system pick a free port; closing the socket after saving the URL leaves
        // an address where nothing listens, so connections fail.
        ServerSocket closed = new ServerSocket(0);
        prefs().setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        closed.close();

        runUploads();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The scheduled alarm's pending intent must carry the retry action, and no item is
        // recorded for the file.
        assertEquals("com.lorlador.android.services.ACTION_RETRY_UPLOAD",
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertNull(uploadedId("later.txt"));
    }

    /**
     * Writes size copies of fill to a file of that name in external storage, replacing any earlier
     * content.
     */
    private static File phone(String name, char fill, int size) throws IOException {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) fill);
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** A phone file queued for the root folder, as FileExplorerActivity.upload does. */
    private static File queuedFile(String name, char fill, int size) throws IOException {
        File f = phone(name, fill, size);
        // Queued for the root under the signed-in email, so the service picks it up for this
        // account.
        NewInfraLorladorDatabase.getInstance(app()).queueForUpload(name, f.getPath(), "", prefs().getEmail(), false, false);
        return f;
    }

    /** Starts the upload service as the host would and runs it until it stops itself. */
    private static void runUploads() throws Exception {
        // This only asks for the service; the controller then builds the service from that
        // request's intent and runs create and onStartCommand.
        UploadManager.startUploadService(app(), false);
        ServiceController<UploadManager> service = Robolectric.buildService(UploadManager.class,
                waitForService(UploadManager.class)).create().startCommand(0, 1);
        // The test ends only once the service has called stopSelf, then destroys it itself.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** The server id of an uploaded file at the root, as the app recorded it. */
    private static String uploadedId(String name) {
        // Scans the items the app recorded for the root; the cursor is closed by
        // try-with-resources, and null is returned when no row has the name.
        try (Cursor c = NewInfraLorladorDatabase.getInstance(app()).getItemsInPathAsCursor(null, null, 0)) {
            while (c.moveToNext()) {
                if (name.equals(c.getString(c.getColumnIndex("name")))) return c.getString(c.getColumnIndex("id"));
            }
        }
        return null;
    }

    private static String itemIdOf(AbsListView list, String name) {
        // Null while the list has no adapter yet, so waitFor can keep polling; each adapter item
        // is a cursor placed at that row.
        if (list.getAdapter() == null) return null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndex("name")))) return c.getString(c.getColumnIndex("id"));
        }
        return null;
    }
}
