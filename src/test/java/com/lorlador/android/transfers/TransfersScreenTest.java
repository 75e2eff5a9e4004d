/*
 * Drives the transfers screen under Robolectric after queueing one favourite download, one manual
 * upload and one camera upload through the app's own calls. queueTransfers prepares the queue and
 * drains any service requests made while doing so. Each test then waits for six adapter rows, a
 * header and an item for each of the three sections. It acts on rows found by their visible text
 * and confirms each dialog through its positive button.
 */
package com.lorlador.android.transfers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.TransfersActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.services.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The transfers screen. */
@RunWith(RobolectricTestRunner.class)
public class TransfersScreenTest extends TransfersTestBase {

    /**
     * A queued favourite download, a manual and a camera upload show under their three headers;
     * retry all starts the downloader and both uploaders, and the download row shows the
     * downloader's live progress until the finished download leaves the list.
     */
    @Test
    public void listsTransfersWithProgressAndRetriesAll() throws Exception {
        // The drive activity stays open during the test and is finished at the end.
        FileStructureActivity drive = queueTransfers();
        TransfersActivity screen = Robolectric.buildActivity(TransfersActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.uploads_list);
        // The adapter fills asynchronously, so the test polls until it holds all six rows.
        waitFor(() -> list.getAdapter().getCount() == 6);
        // Lays out the adapter's rows as child views; getChildAt and findItemContainingText see
        // only rows that have been laid out.
        shadowOf(list).populateItems();
        for (String text : new String[] {screen.getString(R.string.action_bar_title_downloads), "song.mp3",
                screen.getString(R.string.action_bar_title_uploads), "notes.txt",
                screen.getString(R.string.file_transfer_camera_backup), "IMG_0001.jpg"}) {
            // Each header and file name must appear in exactly one row, so a missing or duplicated
            // row fails here.
            assertEquals(text, 1, countRowsWith(list, text));
        }

        View retry = screen.findViewById(R.id.retry_all_button);
        // The button is only clicked once it has become visible.
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        retry.performClick();
        // queueTransfers already drained earlier requests, so these names are the requests made
        // since queueing, including those from the retry click.
        List<String> asked = requestedServices();
        assertTrue(asked.contains(LorladorDownloader.class.getName()));
        assertTrue(asked.contains(UploadManager.class.getName()));
        assertTrue(asked.contains(LorladorCameraUploader.class.getName()));

        // The downloader works on its own thread; its progress and refresh broadcasts wait on the
        // main looper until the file is down, then the looper delivers them one by one.
        Robolectric.buildService(LorladorDownloader.class).create();
        // The favourite download is expected at Music/song.mp3 under the external files dir.
        // Polling up to 500 times at 20 ms gives the downloader about ten seconds.
        File copy = new File(app().getExternalFilesDir(null), "Music/song.mp3");
        for (int i = 0; i < 500 && !copy.exists(); i++) {
            Thread.sleep(20);
        }
        int shown = 0;
        // Runs the main looper one task at a time, at most 100 tasks, and re-reads the row after
        // each. This catches the first non-zero progress value before later broadcasts change it.
        for (int i = 0; i < 100 && shown == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shadowOf(list).populateItems();
            View row = shadowOf(list).findItemContainingText("song.mp3");
            shown = ((ProgressBar) row.findViewById(R.id.list_download_progressbar)).getProgress();
        }
        // The first non-zero progress shown on the download row must be 1.
        assertEquals(1, shown);
        // Once the finished download leaves the list, its header and row go, so six rows become
        // four.
        waitFor(() -> list.getAdapter().getCount() == 4);
        drive.finish();
    }

    /**
     * Cancelling one upload (its confirmation) and one download (the unfavourite confirmation)
     * takes each off its section; cancel all, confirmed, empties the screen and the queues.
     */
    @Test
    public void cancelsOneAndAll() throws Exception {
        queueTransfers();
        TransfersActivity screen = Robolectric.buildActivity(TransfersActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.uploads_list);
        waitFor(() -> list.getAdapter().getCount() == 6);

        shadowOf(list).populateItems();
        // Clicking cancel on the upload row shows a dialog fragment. Idling the main looper
        // commits it, so findFragmentByTag can then find it.
        shadowOf(list).findItemContainingText("notes.txt").findViewById(R.id.list_upload_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("confirm_remove_a_upload"))
                .getDialog());
        // Removing the only manual upload takes both its row and the uploads header, leaving four
        // rows.
        waitFor(() -> list.getAdapter().getCount() == 4);

        shadowOf(list).populateItems();
        shadowOf(list).findItemContainingText("song.mp3").findViewById(R.id.list_download_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Download Cancel"))
                .getDialog());
        // Unfavouriting asks for the favourite service, and the test starts it as the host would.
        // The row leaves the list only after that, going from four rows to two.
        startRequested(LorladorFavoriteService.class);
        waitFor(() -> list.getAdapter().getCount() == 2);

        screen.findViewById(R.id.cancel_all_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This dialog is a framework DialogFragment, so it is looked up in getFragmentManager
        // rather than in the support manager used above.
        confirm(((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("File Transfer"))
                .getDialog());
        // When the list is empty, the empty view must show and the cancel-all button must be
        // hidden.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.transfers_empty_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.cancel_all_button).getVisibility());
    }

    /** Queues a favourite (download), a manual upload and a camera upload through the app. */
    private static FileStructureActivity queueTransfers() throws Exception {
        NewInfraLorladorApi api = signIn();
        NewInfraFileMetaData song = putFile(api, "song.mp3", 30000);
        FileStructureActivity drive = openDrive(song);
        // Starts the file observer service once opening the drive has requested it. Other requests
        // found in the queue before it are dropped.
        startRequested(LorladorLocalFileObserverService.class);
        LorladorFavoriteService.favoriteService(drive, song);
        // Favouriting asks for the favourite service, and starting it queues the song's download.
        startRequested(LorladorFavoriteService.class);
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(app());
        String email = new ApplicationPreferences(app()).getEmail();
        File dir = new File(app().getCacheDir(), "phone");
        // Queues a 3000-byte manual upload into the song's parent folder under the signed-in
        // account's email.
        db.queueForUpload("notes.txt", localFile(dir, "notes.txt", 3000).getAbsolutePath(), song.mParent,
                email, false, false);
        // The camera item is recorded through isPendingUpload with a 4000-byte file under
        // phone/DCIM and a null parent.
        db.isPendingUpload("IMG_0001.jpg", localFile(new File(dir, "DCIM"), "IMG_0001.jpg", 4000).getAbsolutePath(),
                null, email, true);
        // Clears the request queue so the retry-all assertions see only requests made later.
        requestedServices();
        return drive;
    }

    /**
     * Counts only laid-out child rows that hold a TextView whose whole text equals the given text.
     */
    private static int countRowsWith(ListView list, String text) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Searches the view tree depth-first. It needs an exact match, not a substring, and a view
     * that is neither a TextView nor a ViewGroup never matches.
     */
    private static boolean findText(View v, String text) {
        if (v instanceof android.widget.TextView) {
            return text.equals(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (findText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
