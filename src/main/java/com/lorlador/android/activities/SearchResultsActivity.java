/*
 * Displays server search results for a query under a navigation drawer, adding the results
 * fragment once and setting the title on every creation.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lorlador.android.R;
import com.lorlador.android.fragments.ServerSearchResultsFragment;

/**
 * Shows the server search results for the query in the "search_query" extra, in a
 * ServerSearchResultsFragment.
 */
public class SearchResultsActivity extends BaseLorladorUpFinishActivity {

    private static final String TAG = SearchResultsActivity.class.getSimpleName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        createNavigationDrawer();
        String query = getIntent().getStringExtra("search_query");
        // Only on a fresh start; after recreation the fragment manager restores the earlier
        // fragment, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            ServerSearchResultsFragment results = ServerSearchResultsFragment.newInstance(query);
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            // The tag lets the fragment be found again by
            // ServerSearchResultsFragment.FRAGMENT_TAG.
            fragmentTransaction.add(R.id.general_fragment_container, results,
                    ServerSearchResultsFragment.FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
        // Runs whether or not the fragment was restored, so the title shows the query on each
        // creation.
        getSupportActionBar().setTitle(query);
    }
}
