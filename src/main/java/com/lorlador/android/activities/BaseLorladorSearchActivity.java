/*
 * Routes search intents that reach an already running activity through onNewIntent. A submitted
 * query is passed on to SearchResultsActivity, while a clicked suggestion's data URI opens
 * LorladorSearchFragment as a dialog. createSearchView must be called with the inflated menu to
 * attach the action bar SearchView; until then the view is null.
 */
package com.lorlador.android.activities;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlador.android.R;
import com.lorlador.android.fragments.dialogs.LorladorSearchFragment;
import com.lorlador.android.utils.LorladorUtil;

/**
 * Adds search handling. A submitted query opens SearchResultsActivity, and a clicked suggestion
 * opens LorladorSearchFragment as a dialog.
 */
public class BaseLorladorSearchActivity extends NavMenuActivity {

	// For the search dialog.
	private SearchView mSearchView;

	@Override
	protected void onNewIntent(Intent intent) {
		// Only new intents are handled here; the intent that first started the activity is not
		// passed to handleIntent.
		handleIntent(intent);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			// The view is collapsed before leaving, so it is not left expanded when the user
			// returns. It is skipped while createSearchView has not run.
			if (mSearchView != null && Build.VERSION.SDK_INT >= 11) {
				mSearchView.setIconified(true);
			}
			String query = intent.getStringExtra(SearchManager.QUERY);

			Intent searchResults = new Intent(this,
					SearchResultsActivity.class);
			// The results activity receives the query under the "search_query" key.
			searchResults.putExtra("search_query",
					query);
			startActivity(searchResults);

		} else if (getString(R.string.intent_action_search_suggestion_clicked).equals(action)) {
			// Uses Intents to launch the search.
			if (mSearchView != null && Build.VERSION.SDK_INT >= 11) {
				mSearchView.setIconified(true);
			}
			Uri uri = intent.getData();
			LorladorSearchFragment search = LorladorSearchFragment
					.newInstance(uri);
			// The suggestion's URI is passed unchanged to the fragment, which is shown through the
			// manager cached by the base activity.
			search.show(mFragmentManager, null);
		}
	}

	public void createSearchView(final Menu menu) {
		// Below API 11 no SearchView is set up, and searching relies on onSearchRequested from the
		// menu item alone.
		if (LorladorUtil.getSDKVersion() >= 11) {
			// Associate searchable configuration with the SearchView
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			MenuItem search = menu.findItem(R.id.menu_search);
			mSearchView = (SearchView) search.getActionView();
			mSearchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_search:
			// Opens the platform search dialog; its results come back through onNewIntent.
			onSearchRequested();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
