package com.lorlador.android.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.lorlador.android.R;
import com.lorlador.android.activities.SearchResultsActivity;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.LorladorSearchFragment;
import com.lorlador.android.fragments.dialogs.NoResultsFoundFragment;
import com.lorlador.android.fragments.dialogs.ServerSearchDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends SignedInOnDrive {

    @Test
    public void queryListsMatchingFilesAndATapOpensOne() throws Exception {
        upload("Beach.jpg", "jpeg bytes", null);
        upload("notes.txt", "text", null);
        SearchResultsActivity results = search("beach", 2);

        ListView list = (ListView) results.findViewById(R.id.search_results_list);
        assertEquals(1, list.getCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent open = shadowOf(results).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Beach.jpg", ((NewInfraFileMetaData) open.getParcelableExtra("file_metadata")).mName);
    }

    @Test
    public void queryWithNoMatchShowsNone() throws Exception {
        upload("notes.txt", "text", null);
        SearchResultsActivity results = search("zebra", 1);

        ListView list = (ListView) results.findViewById(R.id.search_results_list);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, results.findViewById(R.id.search_empty_view).getVisibility());
    }

    @Test
    public void suggestionOpensItsFileOrTellsThereIsNone() throws Exception {
        Robolectric.setupContentProvider(Suggestions.class, "com.lorlador.android.test.suggestions");
        openMyDrive(0);
        String action = app().getString(R.string.intent_action_search_suggestion_clicked);

        mDrive.newIntent(new Intent(action, Uri.parse("content://com.lorlador.android.test.suggestions/beach")));
        final Intent[] open = new Intent[1];
        waitFor(() -> (open[0] = shadowOf(mDrive.get()).getNextStartedActivity()) != null);
        assertEquals(ViewPhotoActivity.class.getName(), open[0].getComponent().getClassName());
        assertEquals("Beach.jpg", ((NewInfraFileMetaData) open[0].getParcelableExtra("file_metadata")).mName);

        mDrive.newIntent(new Intent(action, Uri.parse("content://com.lorlador.android.test.suggestions/zebra")));
        waitFor(() -> shown(mDrive.get(), NoResultsFoundFragment.class) != null);
        assertNull(shown(mDrive.get(), LorladorSearchFragment.class));
    }

    /** The suggestion rows the search UI hands on (the app ships no suggestion provider). */
    public static class Suggestions extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if ("beach".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[] {"Beach.jpg", "f1", "/f1", "image/jpeg", "10", null});
            } else if ("readme".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[] {"README", "f2", "/f2", null, "10", null});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Submits the query on My Drive, as the search framework delivers it, and waits for the results. */
    private SearchResultsActivity search(String query, int rows) throws Exception {
        openMyDrive(rows);
        mDrive.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        Intent next = shadowOf(mDrive.get()).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SearchResultsActivity> c = Robolectric.buildActivity(SearchResultsActivity.class, next).create();
        final boolean[] done = new boolean[1];
        c.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentDetached(FragmentManager fm, Fragment f) {
                        done[0] |= f instanceof ServerSearchDialogFragment;
                    }
                }, false);
        SearchResultsActivity results = c.start().postCreate(null).resume().visible().get();
        waitFor(() -> done[0]);
        return results;
    }
}
