/*
 * Robolectric tests of keeping an offline copy of a favourite file. A file is favourited through
 * the quick-action sheet or the context menu, the request is handled by LorladorFavoriteService,
 * and the file is listed in FavoritesActivity. LorladorDownloader then writes it under the
 * external files directory and records local_path in the database. Un-favouriting removes both the
 * copy and the list entry. Setup marks external storage as mounted and uploads 120000 bytes of 'f'
 * as report.txt. Each IntentService is run by the test itself, from the intent returned by
 * waitForService, so its work happens exactly at that point. The second test checks that a partial
 * .tmp file is kept and continued.
 */
package com.lorlador.android.favorites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.activities.FavoritesActivity;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.services.LorladorDeleteService;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.upload.SignedInTestBase;
import com.lorlador.android.utils.DownloadUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest extends SignedInTestBase {
    /**
     * The uploaded content that the local copy is compared with.
     */
    private byte[] mBytes;
    /**
     * The server's metadata for the upload, used to work out the download's local file name.
     */
    private NewInfraFileMetaData mOnServer;

    @Before
    public void putFileOnServer() throws Exception {
        // Marked as mounted so that the external storage paths asserted below can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mBytes = new byte[120000];
        Arrays.fill(mBytes, (byte) 'f');
        File src = new File(Files.createTempDirectory("phone").toFile(), "report.txt");
        Files.write(src.toPath(), mBytes);
        FileToUpload up = new FileToUpload();
        up.mName = "report.txt";
        up.mSourcePath = src.getPath();
        up.mDestinationPath = "";
        mOnServer = NewInfraLorladorApi.getInstance(app()).upload(up, src.length(), null, false);
    }

    @Test
    public void quickActionFavouriteKeepsACopyListedInFavouritesAndUnfavouriteRemovesIt() throws Exception {
        FileStructureActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        startService(LorladorLocalFileObserverService.class);
        AbsListView list = drive.findViewById(R.id.file_list);
        // rowOf reads the adapter's cursor, so the row is found by its data before any child view
        // exists. populateItems then creates the children.
        waitFor(() -> rowOf(list, "report.txt") >= 0);
        shadowOf(list).populateItems();
        // rowOf's adapter position is used as a child index, which holds while all rows fit on
        // screen from position 0.
        list.getChildAt(rowOf(list, "report.txt")).findViewById(R.id.list_file_structure_item_quickaction).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The sheet entry is matched by its title text, not by an id.
        clickSheetItem(ShadowDialog.getLatestDialog(), app().getString(R.string.context_menu_favorite));

        // The favourite request is handled here, before FavoritesActivity is built, so the
        // activity loads the new entry.
        Robolectric.buildIntentService(LorladorFavoriteService.class, waitForService(LorladorFavoriteService.class))
                .create().handleIntent();
        FavoritesActivity favourites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        RecyclerView rows = favourites.findViewById(R.id.favorites_recyclerview);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        assertEquals("report.txt", ((TextView) row(rows).findViewById(R.id.list_favorite_item_title)).getText().toString());
        // Before the downloader runs, the row shows 0%.
        assertEquals("0%", ((TextView) row(rows).findViewById(R.id.list_favorite_item_percentage)).getText().toString());

        startService(LorladorDownloader.class);
        // Both the recorded local_path and the file on disk must exist before the copy is checked.
        waitFor(() -> localCopy() != null && new File(localCopy()).exists());
        File copy = new File(localCopy());
        assertTrue(copy.getPath().startsWith(app().getExternalFilesDir(null).getPath()));
        assertArrayEquals(mBytes, Files.readAllBytes(copy.toPath()));
        // When the download has finished, the row's progress layout is hidden.
        waitFor(() -> row(rows).findViewById(R.id.list_favorite_progress_layout).getVisibility() == View.GONE);

        View row = row(rows);
        // Cancelling asks for confirmation. Idling the main looper lets the MaterialDialog be
        // shown before its positive button is pressed.
        row.findViewById(R.id.list_favorite_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Un-favouriting runs the favourite service and then the delete service, and the copy must
        // be gone only after the delete service has run.
        Robolectric.buildIntentService(LorladorFavoriteService.class, waitForService(LorladorFavoriteService.class))
                .create().handleIntent();
        Robolectric.buildIntentService(LorladorDeleteService.class, waitForService(LorladorDeleteService.class))
                .create().handleIntent();
        assertFalse(copy.exists());
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aBrokenOffDownloadContinuesFromTheBytesItHas() throws Exception {
        // The earlier run kept 50000 bytes (told apart from the server's by their value).
        File part = new File(DownloadUtil.getLocalFileName(app(), mOnServer).getPath() + ".tmp");
        part.getParentFile().mkdirs();
        byte[] kept = new byte[50000];
        Arrays.fill(kept, (byte) 'k');
        Files.write(part.toPath(), kept);

        FileStructureActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        startService(LorladorLocalFileObserverService.class);
        // Favourited from the row's context menu while the downloader isn't running.
        AbsListView list = drive.findViewById(R.id.file_list);
        waitFor(() -> rowOf(list, "report.txt") >= 0);
        shadowOf(list).populateItems();
        // This test uses the context menu instead of the quick-action sheet, and its title string
        // differs.
        chooseFromContextMenu(list, list.getChildAt(rowOf(list, "report.txt")),
                app().getString(R.string.context_menu_add_to_favorite));
        Robolectric.buildIntentService(LorladorFavoriteService.class, waitForService(LorladorFavoriteService.class))
                .create().handleIntent();
        // The downloader starts only after the favourite has been recorded.
        startService(LorladorDownloader.class);

        waitFor(() -> localCopy() != null);
        byte[] want = mBytes.clone();
        // Expected result: bytes 0 to 49999 are 'k' from the partial file, and bytes 50000 to
        // 119999 are 'f' from the server, 120000 bytes in all. A download starting over from zero
        // would be all 'f'.
        System.arraycopy(kept, 0, want, 0, kept.length);
        assertArrayEquals(want, Files.readAllBytes(new File(localCopy()).toPath()));
    }

    private static View row(RecyclerView rows) {
        // The list is laid out again on each call, so the returned first child reflects the
        // adapter's current data.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        return rows.getChildAt(0);
    }

    /** Where the app recorded the offline copy of report.txt. */
    private static String localCopy() {
        // Returns the local_path of the first row named report.txt. That path is null before the
        // download records one, and the method also returns null when there is no such row. The
        // cursor is closed on exit.
        try (Cursor c = NewInfraLorladorDatabase.getInstance(app()).getItemsInPathAsCursor(null, null, 0)) {
            while (c.moveToNext()) {
                if ("report.txt".equals(c.getString(c.getColumnIndex("name")))) {
                    return c.getString(c.getColumnIndex("local_path"));
                }
            }
        }
        return null;
    }

    /** Taps the quick-action sheet's entry with the given title. */
    private static void clickSheetItem(Dialog sheet, String title) {
        // The sheet's first AbsListView is used, and populateItems creates its children so they
        // can be searched.
        AbsListView items = findList(sheet.getWindow().getDecorView());
        shadowOf(items).populateItems();
        for (int i = 0; i < items.getChildCount(); i++) {
            ArrayList<View> hits = new ArrayList<>();
            // findViewsWithText on a TextView matches when its text contains the title, ignoring
            // case.
            items.getChildAt(i).findViewsWithText(hits, title, View.FIND_VIEWS_WITH_TEXT);
            if (!hits.isEmpty()) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no sheet item " + title);
    }

    private static AbsListView findList(View v) {
        // A depth-first search that returns the first AbsListView, the root included, or null.
        if (v instanceof AbsListView) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static int rowOf(AbsListView list, String name) {
        // While there is no adapter the loop does not run and -1 is returned, so waitFor can poll
        // before the list loads.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each adapter item is read as a Cursor positioned on that row.
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndex("name")))) return i;
        }
        return -1;
    }
}
