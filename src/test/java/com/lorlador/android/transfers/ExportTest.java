/*
 * Runs the export flow under Robolectric. A signed-in account has one uploaded file, and a folder
 * is chosen through FileExplorerActivity and handed back to the drive screen.
 * LorladorExportService and LorladorDownloader are then started through startRequested. The tests
 * check that the export lands in the chosen folder with the file's full size and a completion
 * notification, that removing a queued export keeps the downloader from writing it, and that a
 * restored Exports screen still lists the queued export. chooseFolder must run before the export
 * service is started, so that the service has an export to queue.
 */
package com.lorlador.android.transfers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.lorlador.android.R;
import com.lorlador.android.activities.ExportsActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorExportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/** Export a file to a folder on the device. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest extends TransfersTestBase {

    /**
     * Signed in with a file in My Drive, the quick action's export opens the folder explorer; the
     * chosen folder goes back with 3006, the export service queues it, the Exports screen lists
     * it, and the downloader puts the file's bytes into that folder.
     */
    @Test
    public void exportLandsInChosenFolder() throws Exception {
        // putFile uploads 20000 bytes, the length the exported file must reach below.
        NewInfraLorladorApi api = signIn();
        final NewInfraFileMetaData meta = putFile(api, "report.pdf", 20000);
        FileStructureActivity drive = openDrive(meta);
        // The folder is created on external storage so the folder explorer lists it by name.
        File folder = new File(Environment.getExternalStorageDirectory(), "Exports");
        folder.mkdirs();

        // chooseFolder hands the chosen folder back to the drive screen; the export service is
        // started only after that, once the export has been requested.
        chooseFolder(drive, meta, folder);
        startRequested(LorladorExportService.class);
        ListView exports = openExports();
        // populateItems lays out the list's rows so their text can be searched.
        shadowOf(exports).populateItems();
        assertNotNull(shadowOf(exports).findItemContainingText("report.pdf"));

        startRequested(LorladorDownloader.class);
        final File landed = new File(folder, "report.pdf");
        // The downloader writes in the background, so the test polls until all 20000 bytes are in
        // the folder.
        waitFor(() -> landed.length() == 20000);
        // A finished export leaves the Exports list, so its count drops to zero.
        waitFor(() -> exports.getAdapter().getCount() == 0);
        // The export notification (1004) says it is complete and opens the Exports screen.
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(1004) != null && app().getString(
                R.string.notification_export_complete_title).equals(
                shadowOf(shadowOf(nm).getNotification(1004)).getContentTitle().toString()));
        assertEquals(ExportsActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(1004).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    /**
     * Removing a queued export from the Exports screen (its cancel toggle and the confirmation)
     * drops it, so the downloader never writes it. While the screen shows it, the sort menu offers
     * the sort dialog, and the list's receivers are registered once.
     */
    @Test
    public void removingQueuedExportCancelsIt() throws Exception {
        NewInfraLorladorApi api = signIn();
        NewInfraFileMetaData meta = putFile(api, "notes.txt", 5000);
        FileStructureActivity drive = openDrive(meta);
        File folder = new File(Environment.getExternalStorageDirectory(), "Saved");
        folder.mkdirs();
        chooseFolder(drive, meta, folder);
        startRequested(LorladorExportService.class);
        ListView exports = openExports();
        ExportsActivity screen = (ExportsActivity) exports.getContext();

        Map<String, ArrayList<?>> actions = ReflectionHelpers.getField(
                LocalBroadcastManager.getInstance(app()), "mActions");
        // Reads LocalBroadcastManager's receiver table by reflection. Exactly one entry for the
        // export-progress action means the screen registered its receiver once.
        assertEquals(1, actions.get("com.lorlador.android.ACTION_EXPORT_IN_PROGRESS").size());

        // The sort menu must show an alert dialog. It is dismissed at once so that it stays out of
        // the rest of the test.
        shadowOf(screen).clickMenuItem(R.id.menu_sort_list);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(exports).populateItems();
        // The row's cancel toggle asks for confirmation in a dialog fragment tagged
        // "confirmUnfavorite"; idling the main looper lets that fragment's transaction run.
        exports.getChildAt(0).findViewById(R.id.list_download_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("confirmUnfavorite");
        confirm(dialog.getDialog());
        // The export service is started again for whatever request the confirmed removal made, and
        // the list then empties.
        startRequested(LorladorExportService.class);
        waitFor(() -> exports.getAdapter().getCount() == 0);

        LorladorDownloader downloader = startRequested(LorladorDownloader.class).get();
        // With nothing left to export, the downloader stops itself, and no file is ever written to
        // the folder.
        waitFor(() -> shadowOf(downloader).isStoppedBySelf());
        assertFalse(new File(folder, "notes.txt").exists());
    }

    /** An Exports screen that the system brings back from its saved state still lists the exports. */
    @Test
    public void restoredExportsScreenStillListsExports() throws Exception {
        NewInfraLorladorApi api = signIn();
        NewInfraFileMetaData meta = putFile(api, "plan.pdf", 4000);
        FileStructureActivity drive = openDrive(meta);
        File folder = new File(Environment.getExternalStorageDirectory(), "Kept");
        folder.mkdirs();
        chooseFolder(drive, meta, folder);
        startRequested(LorladorExportService.class);
        // The first screen saves its state into the bundle and is torn down; a new activity is
        // then set up from that bundle.
        ActivityController<ExportsActivity> shown = Robolectric.buildActivity(ExportsActivity.class).setup();
        Bundle saved = new Bundle();
        shown.saveInstanceState(saved).pause().stop().destroy();

        ActivityController<ExportsActivity> restored = Robolectric.buildActivity(ExportsActivity.class).setup(saved);
        final ListView exports = (ListView) restored.get().findViewById(R.id.downloads_list);
        // The restored list fills asynchronously, so the test waits for at least one row before
        // searching.
        waitFor(() -> exports.getAdapter() != null && exports.getAdapter().getCount() > 0);
        shadowOf(exports).populateItems();
        assertNotNull(shadowOf(exports).findItemContainingText("plan.pdf"));
        restored.pause().stop().destroy();
    }

    /** The quick action's export (1008), the folder explorer, and the result handed back. */
    private static void chooseFolder(FileStructureActivity drive, NewInfraFileMetaData meta, File folder)
            throws Exception {
        // The pick intent is built here with the folder-only action and the file's metadata.
        // receiveResult below passes back this same recorded intent.
        Intent pick = new Intent(drive, FileExplorerActivity.class);
        pick.setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY");
        pick.putExtra("file_metadata", meta);
        drive.startActivityForResult(pick, 10000);
        // Robolectric records the request instead of launching it; the explorer is then built from
        // the recorded intent.
        ShadowActivity.IntentForResult asked = shadowOf(drive).getNextStartedActivityForResult();
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, asked.intent)
                .setup().get();
        final ListView list = (ListView) explorer.findViewById(R.id.file_explorer_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        // Clicking the folder's row opens it, and the wait checks that the level name now shows
        // that folder.
        shadowOf(list).clickFirstItemContainingText(folder.getName());
        waitFor(() -> ((android.widget.TextView) explorer.findViewById(R.id.file_level_name)).getText()
                .toString().equals(folder.getName()));
        // The button picks the folder now shown; the explorer must finish with result code 3006,
        // and its result intent is delivered to the drive screen.
        explorer.findViewById(R.id.file_explorer_upload_button).performClick();
        assertTrue(explorer.isFinishing());
        assertEquals(3006, shadowOf(explorer).getResultCode());
        shadowOf(drive).receiveResult(asked.intent, 3006, shadowOf(explorer).getResultIntent());
    }

    private static ListView openExports() throws Exception {
        ExportsActivity screen = Robolectric.buildActivity(ExportsActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.downloads_list);
        // Waits until at least one row is listed, so calling this with no export queued would time
        // out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }
}
