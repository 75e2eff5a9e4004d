/*
 * Runs one server search for the query given to newInstance and lists the results. onCreate builds
 * an adapter over a list that the fragment owns. It then shows a ServerSearchDialogFragment with
 * the query and the 0 to 500 range, and that dialog reports back through onSearchFinished, which
 * appends the results. Because the instance is retained, the list and adapter survive
 * configuration changes and the search is not repeated; each new view is attached to the existing
 * adapter. Selecting a row opens the file with an intent chosen by its MIME type.
 */
package com.lorlador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.ServerSearchDialogFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.views.FileIconView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the results of a server search for a query, or an empty view if there are none,
 * and opens a result when the user selects it.
 */
public class ServerSearchResultsFragment extends Fragment
                                         implements ServerSearchDialogFragment.ServerSearchListener {

    public static final String FRAGMENT_TAG = ServerSearchResultsFragment.class.getSimpleName();

    /* numeric current top struct */
    private int mCurrentTop = 0;

    /* holds the amount of items that will be fetch per page load; has a default of 500 items */
    private int mPaginationAmount = 500;

    /* numeric current bottom struct */
    private int mCurrentBottom = mCurrentTop + mPaginationAmount;

    /* flag to indicate if the more pages are available */
    private boolean mHasMorePages = true;

    /* list of results in the current page */
    private ArrayList<NewInfraFileMetaData> mSearchResults = null;

    private ListView mSearchResultsList;

    private SearchResultsAdapter mResultsAdapter;

    /**
     * The query sent to the server search, read once from the fragment arguments.
     */
    private String mQuery;

    /**
     * Creates a new instance with the additional parameters but starting off with
     * top = 0 and bottom = top + <i>pagination amount</i> (refer to the beginning of the class.
     */
    public static ServerSearchResultsFragment newInstance(final String query) {
        final ServerSearchResultsFragment fragment = new ServerSearchResultsFragment();
        final Bundle arguments = new Bundle();
        // The query travels in the arguments so that it is still available when the system
        // recreates the fragment.
        arguments.putString("search_query", query);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment is kept across configuration changes, so onCreate, and with it
        // startSearch, runs once per fragment rather than on every rotation.
        this.setRetainInstance(true);

        final Bundle arguments = this.getArguments();
        mQuery = arguments.getString("search_query");
        mSearchResults = new ArrayList<NewInfraFileMetaData>();
        // The adapter is backed directly by mSearchResults, so results added through the adapter
        // land in that list.
        mResultsAdapter = new SearchResultsAdapter(this.getActivity(), R.layout.list_search_results_item,
                mSearchResults);

        // The search starts before any view exists. Results that arrive early are held by the
        // adapter and appear once onViewCreated attaches it.
        this.startSearch();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_search_results_list, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchResultsList = (ListView) view.findViewById(R.id.search_results_list);

        final View emptyView = view.findViewById(R.id.search_empty_view);

        // The empty view shows while the adapter has no rows, including while the search is still
        // pending.
        mSearchResultsList.setEmptyView(emptyView);
        mSearchResultsList.setAdapter(mResultsAdapter);
        mSearchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    final AdapterView<?> parent, final View view, final int position, final long id) {
                // Takes the file from the tag set in getView, not from the position.
                final NewInfraFileMetaData file = (NewInfraFileMetaData) view.getTag();
                final Intent iViewFileDetail =
                        LorladorUtil.getIntentForMime(ServerSearchResultsFragment.this.getActivity(), file, null);
                // When no intent is returned, the click does nothing.
                if (iViewFileDetail != null) {
                    ServerSearchResultsFragment.this.getActivity().startActivity(iViewFileDetail);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mResultsAdapter != null) {
            // Redraws rows that may have been added while the fragment was paused or had no view.
            mResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Empties the adapter, and through it mSearchResults, when the fragment is finally
        // destroyed.
        mResultsAdapter.clear();
        super.onDestroy();
    }

    /**
     * Gets the current top.
     */
    private int getCurrentTop() {
        return mCurrentTop;
    }

    /**
     * Gets the current bottom.
     */
    private int getCurrentBottom() {
        return mCurrentBottom;
    }

    /**
     * Returns if more pages are available for loading.
     */
    public boolean hasMorePages() {
        return mHasMorePages;
    }

    /**
     * Starts the server search.
     */
    private void startSearch() {
        // Sends the current range, 0 to 500 as set up (bottom = top + pagination amount), and
        // registers this fragment to receive the results.
        final ServerSearchDialogFragment searchFragment =
                ServerSearchDialogFragment.newInstance(mQuery, mCurrentTop, mCurrentBottom);
        searchFragment.setServerSearchListener(this);
        searchFragment.show(this.getFragmentManager(), ServerSearchDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onSearchFinished(final ArrayList<NewInfraFileMetaData> searchResults) {
        // A null result adds nothing, but the event is still logged. ArrayAdapter.addAll exists
        // only from API 11, so older devices add through a helper.
        if (searchResults != null) {
            if (LorladorUtil.getSDKVersion() >= 11) {
                mResultsAdapter.addAll(searchResults);
            } else {
                LorladorUtil.addAllToAdapter(searchResults, mResultsAdapter);
            }
            mResultsAdapter.notifyDataSetChanged();
        }
        // Send flurry action event.
        FlurryAgent.logEvent("Search_seachaction_v1");
    }

    @Override
    public void onError(final String message) {

    }

    /**
     * [INTERNAL CLASS] adapter to hold the search results.
     */
    private class SearchResultsAdapter extends ArrayAdapter<NewInfraFileMetaData> {

        public SearchResultsAdapter(final Context context, final int resource,
                final List<NewInfraFileMetaData> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            // A row is inflated only when no recycled view is offered.
            if (v == null) {
                final LayoutInflater lInflater = ServerSearchResultsFragment.this.getActivity().getLayoutInflater();
                v = lInflater.inflate(R.layout.list_search_results_item, null);
            }
            final NewInfraFileMetaData file = this.getItem(position);
            final TextView fileName = (TextView) v.findViewById(R.id.list_search_results_item_title);
            final TextView fileInfo = (TextView) v.findViewById(R.id.list_search_results_item_info);
            final FileIconView fileIcon = (FileIconView) v.findViewById(R.id.list_search_results_item_icon);
            fileName.setText(file.mName);
            // Sets blank text when there is no MIME type, so that a recycled row does not keep the
            // previous file's type.
            if (file.mMime != null) {
                fileInfo.setText(file.mMime);
            } else {
                fileInfo.setText("");
            }
            fileIcon.setFileMetaData(file);
            // The tag lets the click listener get the file without a lookup by position.
            v.setTag(file);
            return v;
        }
    }

}
