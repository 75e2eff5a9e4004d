/*
 * Shows the user's favorites as tabbed pages in a ViewPager, with one FavoritesFragment for each
 * entry of the favorites_fragment_titles string array. The activity keeps the selected tab in
 * mCurrentPosition. It finds that tab's fragment by rebuilding the tag FragmentPagerAdapter gives
 * it, so refresh, sort and resume all act on the visible page. Selecting a page sends a local
 * broadcast, and the inner receiver turns it into a requery of the current fragment. The receiver
 * is registered only between onResume and onPause, so broadcasts sent while paused are not
 * handled.
 */
package com.lorlador.android.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlador.android.R;
import com.lorlador.android.fragments.FavoritesFragment;

/**
 * Activity for showing list of Favorites.
 */
public class FavoritesActivity extends BaseLorladorSearchActivity {

    private ViewPager mViewPager;
    private String[] mTitles;
    /**
     * Index of the selected tab, used to index both mTitles and the fragment tag; it stays 0 until
     * the user selects another page.
     */
    private int mCurrentPosition = 0;
    private FavoritesPagerAdapter mPagerAdapter;
    private IntentFilter mFilter;
    private FavoritesRefreshReceiver mRefreshReceiver;

    private static final String TAG = FavoritesActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_screen);

        createNavigationDrawer();

        // Created once and registered in onResume with mFilter, which matches the same action
        // string that onPageSelected broadcasts.
        mRefreshReceiver = new FavoritesRefreshReceiver();
        mFilter = new IntentFilter("com.lorlador.android.ACTION_REFRESH_FAVORITES");
        
        setupViewPager();

        // Read from the same array the adapter uses, so mTitles[mCurrentPosition] is the title of
        // the page at that position; fragments receive the title as the argument for requery and
        // sort.
        mTitles = getResources().getStringArray(R.array.favorites_fragment_titles);
        
        getSupportActionBar().setTitle(getString(R.string.drawer_favorites));
    }

    public void setupViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.favorites_viewpager);
        // The adapter loads its own copy of the titles, so it does not depend on mTitles being set
        // first.
        mPagerAdapter = new FavoritesPagerAdapter(mFragmentManager);
        mViewPager.setAdapter(mPagerAdapter);
        TabLayout layout = (TabLayout) findViewById(R.id.favorite_tabs);
        // Tab labels come from the adapter's getPageTitle.
        layout.setupWithViewPager(mViewPager);
        
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                /*no-op*/
            }

            @Override
            public void onPageSelected(int position) {
                // The position is stored before broadcasting, because the receiver reads
                // mCurrentPosition to choose which fragment to requery.
                mCurrentPosition = position;
                // Ask the receiver to refresh the newly selected page.
                Intent refreshFavorites = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
                LocalBroadcastManager
                        .getInstance(getApplicationContext()).sendBroadcast(refreshFavorites);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                /*no-op*/
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        setNavSelection(R.id.nav_favorites);
        // Paired with the unregister in onPause, so the receiver only handles refresh broadcasts
        // while the activity is in the foreground.
        LocalBroadcastManager
                .getInstance(this).registerReceiver(mRefreshReceiver, mFilter);
        
        // Requery the current page.
        FavoritesFragment fragment = getFragmentByPosition(mCurrentPosition);
        // The fragment is null when the pager has not yet created or attached a fragment under
        // that tag.
        if (fragment != null) {
            fragment.requery(mTitles[mCurrentPosition]);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager
        .getInstance(this).unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorite_activity_menu, menu);
        
        createSearchView(menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else defers to the base class result.
        boolean bReturnValue = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                FavoritesFragment fragment = getFragmentByPosition(mCurrentPosition);
                if (fragment != null) {
                    fragment.requery(mTitles[mCurrentPosition]);
                }
                break;
            case R.id.menu_sort_list:
                showSortListDialog();
                break;
            default:
                bReturnValue = super.onOptionsItemSelected(item);
                break;
        }
        return bReturnValue;
    }

    private void showSortListDialog() {
    	FavoritesFragment fragment = getFragmentByPosition(mCurrentPosition);
        // With an empty list, for example a count of 0, a snackbar is shown and no dialog opens.
        int listItemCount = fragment.getListItemCount();
        if (listItemCount <= 0) {
            // -1 is the value of Snackbar.LENGTH_SHORT.
            Snackbar.make(findViewById(R.id.favorites_viewpager), getString(R.string.no_data_to_sort), -1).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_sort_by_title);
            // which is the index of the chosen entry in the sort_by array, passed straight to the
            // fragment.
            builder.setItems(R.array.sort_by, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The fragment is looked up again when the click happens instead of reusing
                    // the outer reference.
                    FavoritesFragment fragment = getFragmentByPosition(mCurrentPosition);
                    if(fragment != null){
                        fragment.sortListBy(which,mTitles[mCurrentPosition]);
                    }
                }
            });
            builder.show();
        }
    }

    private class FavoritesRefreshReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            FavoritesFragment fragment = getFragmentByPosition(mCurrentPosition);
            // isAdded excludes a fragment that is still found by tag but is no longer attached,
            // whose requery could not use the activity.
            if (fragment != null && fragment.isAdded()) {
                fragment.requery(mTitles[mCurrentPosition]);
                fragment.refreshResumeButton();
            }
        }  
    }
    
    private class FavoritesPagerAdapter extends FragmentPagerAdapter {
        
        /**
         * The page count and titles come from this array, so adding a title adds a tab.
         */
        private String[] mTitles 
            = FavoritesActivity.this.getResources().getStringArray(R.array.favorites_fragment_titles);
        
        public FavoritesPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public FavoritesFragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment with the position's tag
            // exists yet, so restored fragments are reused instead of rebuilt.
            return FavoritesFragment.newInstance(mTitles[position]);
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }      
    }
    
    /**
     * Rebuilds FragmentPagerAdapter's tag format, view id then item id, where the item id defaults
     * to the position. For pager id V and position 1 it gives "android:switcher:V:1".
     */
    public static String makeFragmentName(int viewPagerId, int index) {
        return "android:switcher:" + viewPagerId + ":" + index;
    }
    
    public FavoritesFragment getFragmentByPosition(int position) {
        // Returns null when no fragment carries that tag, for example a page the adapter has not
        // instantiated yet.
        FavoritesFragment fragment = (FavoritesFragment) mFragmentManager.findFragmentByTag(makeFragmentName(R.id.favorites_viewpager, position));
        return fragment;
    }
}
