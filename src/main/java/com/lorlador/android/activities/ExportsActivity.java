/*
 * Hosts a DownloadsFragment listing export downloads inside the navigation drawer layout and
 * offers a sort menu for it. The fragment is added only on first creation and is then looked up by
 * container id, both on resume to requery and when a sort choice is made. Sorting first counts
 * pending exports in the database and shows a short message instead of the dialog when there are
 * none.
 */
package com.lorlador.android.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlador.android.R;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadType;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadWhich;
import com.lorlador.android.fragments.DownloadsFragment;

/**
 * A activity to manage exported files.
 */

public class ExportsActivity extends BaseLorladorUpFinishActivity {

    private static final String TAG = ExportsActivity.class.getSimpleName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        createNavigationDrawer();
        // After recreation the saved fragment is restored by the fragment manager, so adding
        // another here would place a second list in the container.
        if (savedInstanceState == null) {
            DownloadsFragment favs
            	= DownloadsFragment.newInstance(DownloadType.EXPORT);
            FragmentTransaction fragmentTransaction
            	= mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, favs, TAG);
            fragmentTransaction.commit();
        }
        // Called after createNavigationDrawer, which is expected to have set up the support action
        // bar this call relies on.
        getSupportActionBar().setTitle(R.string.action_bar_title_exports);
    }
    
    @Override
	public void onResume() {
    	super.onResume();
    	// requery to notify changes
    	DownloadsFragment fragment = (DownloadsFragment) 
        		mFragmentManager.findFragmentById(R.id.general_fragment_container);
    	// Requeries on every resume, so exports changed while the activity was hidden show up.
    	fragment.requery();
	}
    
    @Override
	public void onPause() {
    	super.onPause();
	}
    
    @Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void handleIntent(Intent intent) {
    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the album sort menu layout; onPrepareOptionsMenu adds the sort item if that
		// layout lacks it.
		getMenuInflater().inflate(R.menu.album_activity_sort_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// This is called to do MenuVisibility changes each time the Menu
    	// is shown.
    	if (menu.findItem(R.id.menu_sort_list) == null) {
    		// The lookup above makes the add happen at most once, even though this method runs
    		// each time the menu is shown.
    		menu.add(0, R.id.menu_sort_list, 0, R.string.menu_sort_list);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_sort_list:
				// Handles the sort item whether it came from the inflated menu or was added in
				// onPrepareOptionsMenu.
				showSortListDialog();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Shows the "sort by" dialog.
	 */
	private void showSortListDialog() {
		NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
		// Starts at 1, so if no database instance is returned the dialog is still shown rather
		// than the empty-list message.
		int count = 1;
		if (db != null) {
			// Counts only pending exports; for example, a cursor with zero rows gives count 0 and
			// the snackbar is shown instead of the dialog.
			Cursor cursor = db.getDownloads(DownloadType.EXPORT, DownloadWhich.PendingOnly, null, 0);
			count = cursor.getCount();
			cursor.close();
		}
		if (count <= 0) {
			// If there are no exports to sort, show this message.
			Snackbar.make(findViewById(R.id.drawer_layout),
					getString(R.string.no_data_to_sort), Snackbar.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_sort_by_title);
			builder.setItems(R.array.sort_by, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadsFragment fragment = (DownloadsFragment)
								mFragmentManager.findFragmentById(R.id.general_fragment_container);
						// The chosen index in the sort_by array is passed straight to the
						// fragment, so the order of that array decides which sort each choice
						// applies.
						fragment.sortListBy(which);
					}
				});
			 builder.show();
		}
	}
}
