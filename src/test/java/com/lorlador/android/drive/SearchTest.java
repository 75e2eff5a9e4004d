/*
 * Robolectric tests of search from My Drive. A submitted query starts SearchResultsActivity, whose
 * list shows the server's matches, and tapping a match opens it. The search helper sends an
 * ACTION_SEARCH intent to the drive activity, builds the results activity from the intent it
 * started, and returns once a ServerSearchDialogFragment has detached. Suggestions are fetched
 * through SearchManager with the SearchableInfo from the drive activity's metadata. A suggestion
 * click is replayed as a new intent, which either opens the file or shows NoResultsFoundFragment.
 */
package com.lorlador.android.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends SignedInOnDrive {

    @Test
    public void queryListsMatchingFilesAndATapOpensOne() throws Exception {
        upload("Beach.jpg", "jpeg bytes", null);
        upload("notes.txt", "text", null);
        // Two files are uploaded, so My Drive waits for 2 rows. Only Beach.jpg may match the
        // lowercase query, which makes the single result also a check that case is ignored.
        SearchResultsActivity results = search("beach", 2);

        ListView list = (ListView) results.findViewById(R.id.search_results_list);
        assertEquals(1, list.getCount());
        // measure(0, 0) is UNSPECIFIED in both directions. The layout then creates the child rows,
        // so getChildAt(0) is not null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getChildAt(0), 0, 0);

        // The intent is read at once, without waitFor, so the click must start the activity within
        // performItemClick.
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
        // With no matches, the empty view must be visible as well as the list being empty.
        assertEquals(View.VISIBLE, results.findViewById(R.id.search_empty_view).getVisibility());
    }

    @Test
    public void suggestionOpensItsFileOrTellsThereIsNone() throws Exception {
        // The suggested .txt file can only be opened if a text viewer exists.
        OpenFileTest.viewer("text/plain", null);
        upload("Bergen_Itinerary_v2.txt", "day one: Bryggen", null);
        upload("receipts.txt", "text", null);
        openMyDrive(2);
        // The SearchableInfo is built from the drive activity's own metadata, so suggestions come
        // from the provider that this activity declares.
        SearchableInfo searchable = SearchableInfo.getActivityMetaData(app(), app().getPackageManager()
                .getActivityInfo(mDrive.get().getComponentName(), PackageManager.GET_META_DATA), 0);
        // "itin" must match only the itinerary file, with receipts.txt as the one that does not
        // match.
        Cursor c = ((SearchManager) app().getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "itin");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Bergen_Itinerary_v2.txt", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The intent-data column holds the Uri that a suggestion click delivers. It is replayed
        // below with the app's suggestion-clicked action.
        Uri bergen = Uri.parse(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        String action = app().getString(R.string.intent_action_search_suggestion_clicked);

        mDrive.newIntent(new Intent(action, bergen));
        Intent view = OpenFileTest.waitForStart(mDrive.get());
        assertEquals("text/plain", view.getType());
        assertEquals("day one: Bryggen", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()),
                StandardCharsets.UTF_8));

        // The same Uri with its path replaced by "gone" must show NoResultsFoundFragment and leave
        // no LorladorSearchFragment attached.
        mDrive.newIntent(new Intent(action, bergen.buildUpon().path("gone").build()));
        waitFor(() -> shown(mDrive.get(), NoResultsFoundFragment.class) != null);
        assertNull(shown(mDrive.get(), LorladorSearchFragment.class));
    }

    /** Submits the query on My Drive, as the search framework delivers it, and waits for the results. */
    private SearchResultsActivity search(String query, int rows) throws Exception {
        // rows is the number of items My Drive must show before the query is sent.
        openMyDrive(rows);
        mDrive.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // The drive activity does not show results itself; the intent it started is rebuilt into a
        // controller, and only create has run so far.
        Intent next = shadowOf(mDrive.get()).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SearchResultsActivity> c = Robolectric.buildActivity(SearchResultsActivity.class, next).create();
        final boolean[] done = new boolean[1];
        // The callbacks are registered after create but before start and are not recursive. The
        // ServerSearchDialogFragment detaching is the signal the search is done.
        c.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentDetached(FragmentManager fm, Fragment f) {
                        // The |= keeps the flag true once it is set, even when other fragments
                        // detach later.
                        done[0] |= f instanceof ServerSearchDialogFragment;
                    }
                }, false);
        // The rest of the lifecycle is run by hand, because the controller stopped after create.
        SearchResultsActivity results = c.start().postCreate(null).resume().visible().get();
        waitFor(() -> done[0]);
        return results;
    }
}
