/*
 * Base class of the drive tests. It gives each test its own account, uploads files directly
 * through the API, opens My Drive once its list has settled, and finds list rows, quick-action
 * sheet items, views and attached fragments. Uploads must come before openMyDrive, whose rows
 * argument counts them. mApi and mDrive are shared with subclasses, and mDrive is replaced on each
 * openMyDrive. Lookups lay the list out in a 1080x1920 area, so only rows that fit there can be
 * found.
 */
package com.lorlador.android.drive;

import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.ServerTestBase;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import com.cocosw.bottomsheet.BottomSheet;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * A new account is signed up and signed in through the app's API, and the tests start from My
 * Drive (FileStructureActivity) once its list shows the root from the server.
 */
public abstract class SignedInOnDrive extends ServerTestBase {
    /**
     * The API client of the new account, which the tests use to upload and to delete on the
     * server.
     */
    protected NewInfraLorladorApi mApi;
    /**
     * The controller of the current My Drive activity. After recreate, the activity must be
     * fetched again with get().
     */
    protected ActivityController<FileStructureActivity> mDrive;

    @Before
    public void signIn() throws Exception {
        resetAppStatics();
        // Eight characters of a random UUID give each test a different email address to sign up
        // with.
        mApi = signUp("u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com", "Secret-pass1");
    }

    /** Uploads a file with the given text into the root (or the folder path id). */
    protected NewInfraFileMetaData upload(String name, String text, String folderPathId) throws Exception {
        // Each upload gets its own temporary directory, so the source file can carry exactly the
        // name wanted on the server, even when a name repeats.
        File src = new File(Files.createTempDirectory("src").toFile(), name);
        Files.write(src.toPath(), text.getBytes(StandardCharsets.UTF_8));
        FileToUpload f = new FileToUpload();
        f.mName = name;
        f.mSourcePath = src.getPath();
        f.mDestinationPath = folderPathId;
        // The size passed is the length of the written file, which is the text's UTF-8 byte count
        // rather than its character count.
        return mApi.upload(f, src.length(), null, false);
    }

    protected FileStructureActivity openMyDrive(final int rows) throws Exception {
        mDrive = Robolectric.buildActivity(FileStructureActivity.class).setup();
        final FileStructureActivity activity = mDrive.get();
        // Waits for exactly rows items and for the swipe refresh to stop. With a wrong rows value
        // this condition never holds.
        waitFor(() -> list(activity).getCount() == rows && !refreshing(activity));
        // The first-run tour it starts is not followed.
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    protected static ListView list(FileStructureActivity activity) {
        return (ListView) activity.findViewById(R.id.file_list);
    }

    private static boolean refreshing(FileStructureActivity activity) {
        return ((android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.file_list_swipe_refresh))
                .isRefreshing();
    }

    /** The row view showing the named item. */
    protected static View row(FileStructureActivity activity, String name) {
        ListView list = list(activity);
        // measure(0, 0) followed by layout makes the list create its child views; only the
        // children laid out are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView title = (TextView) v.findViewById(R.id.list_file_structure_item_title);
            // The title must equal name exactly. If no laid-out row has it, an AssertionError is
            // thrown.
            if (name.contentEquals(title.getText())) return v;
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row's quick-action button and then the sheet's item with the given id. */
    protected static void quickAction(FileStructureActivity activity, String name, int itemId) throws Exception {
        row(activity, name).findViewById(R.id.list_file_structure_item_quickaction).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet);
        // The sheet's items sit in a GridView, found by walking the dialog's view tree.
        GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Items are matched by MenuItem id, not by title.
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                // getView builds a fresh item view to pass as the clicked view, with the position
                // and id the grid's click listener expects.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no quick action " + itemId);
    }

    protected static <T extends View> T find(View v, Class<T> type) {
        // A depth-first search that checks the root itself first and returns the first match, or
        // null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected static Fragment shown(FileStructureActivity activity, Class<?> type) {
        // Returns the first attached support fragment of the type, whether shown or not, or null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }
}
