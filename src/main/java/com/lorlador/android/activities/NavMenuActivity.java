/*
 * Base for screens with a left navigation drawer: it builds the drawer and its header with account
 * usage and user id, and turns drawer taps into activity launches with analytics events. A
 * subclass must call createNavigationDrawer after setting a layout that holds the drawer, toolbar,
 * navigation view and header views. updateNavHeader and onNavigationItemSelected use the views and
 * preferences it looks up. A stored item id stops a tap from relaunching the screen already shown;
 * subclasses set it through setNavSelection.
 */
package com.lorlador.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.flurry.android.FlurryAgent;

public abstract class NavMenuActivity extends CheckPasscodeLockFragmentActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = NavMenuActivity.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    protected NavigationView navigationView;
    /**
     * Menu item id of the current screen, or 0 when none is set; onNavigationItemSelected compares
     * each tap against it.
     */
    private int mNavigationSelectionItem;
    protected ProgressBar mProgressBar;
    protected TextView mUsageText;
    protected ApplicationPreferences mPrefs;

    @SuppressLint("NewApi")
    public void createNavigationDrawer() {
        mPrefs = new ApplicationPreferences(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.nav_space_usage_bar);
        mUsageText = (TextView) findViewById(R.id.nav_usage_text);
        final TextView mUserId = (TextView) findViewById(R.id.nav_user_id);
        // The toggle ties the toolbar's menu icon to the drawer's open state, and it also serves
        // as the drawer listener below.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);

        /**
         * Navigation drawer initialization
         */
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // LEFT NAVIGATION DRAWER CONTENT START
        showUserId(mUserId);
        // Has to follow the mPrefs assignment at the top, since the header text reads from it.
        updateNavHeader();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // The toggle is null when a subclass never called createNavigationDrawer;
            // onConfigurationChanged has the same guard.
            mDrawerToggle.syncState();
        }
    }

    /**
     * The text fills the usage string and quota into the format resource. The bar shows the
     * percentage used, against the ProgressBar default maximum of 100.
     */
    protected void updateNavHeader() {
        mUsageText.setText(getString(R.string.settings_user_usage_percentage_over_quota,
                mPrefs.getAccountUsageString(), mPrefs.getAccountQuota()));
        mProgressBar.setProgress(LorladorUtil.getPercentageUsed(this));
    }

    /**
     * Initiate the navigation drawer selection
     *
     * @param itemId
     */
    protected void setNavSelection(int itemId) {
        // Menu positions 0 to 4 are assumed to run drive, photos, favorites, file activity,
        // settings. Support and unknown ids are recorded but check nothing.
        mNavigationSelectionItem = itemId;
        switch (itemId) {
            case R.id.nav_drive:
                navigationView.getMenu().getItem(0).setChecked(true);
                break;
            case R.id.nav_photos:
                navigationView.getMenu().getItem(1).setChecked(true);
                break;
            case R.id.nav_favorites:
                navigationView.getMenu().getItem(2).setChecked(true);
                break;
            case R.id.nav_file_activity:
                navigationView.getMenu().getItem(3).setChecked(true);
                break;
            case R.id.nav_settings:
                navigationView.getMenu().getItem(4).setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This resets on every resume, so a subclass has to call setNavSelection after
        // super.onResume. Otherwise tapping the current screen's item starts that screen again.
        mNavigationSelectionItem = 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Tapping the item of the screen already shown only closes the drawer.
        if (mNavigationSelectionItem == menuItem.getItemId()) {
            // previous activity
            mDrawerLayout.closeDrawers();
            return true;
        }
        mNavigationSelectionItem = menuItem.getItemId();
        Intent action = null;
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance(getApplicationContext());
        switch (mNavigationSelectionItem) {
            case R.id.nav_drive: {
                action = new Intent(this,
                        FileStructureActivity.class);
                // Drive becomes the root of a fresh task, clearing the rest of the back stack.
                action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                FlurryAgent.logEvent("leftnav_myinfinitedrive_v1");
                analyticsManager.logEvent("view", "folder");
                break;
            }
            case R.id.nav_photos: {
                action = new Intent(this, PhotosActivity.class);
                FlurryAgent.logEvent("leftnav_Photos_v1");
                analyticsManager.logEvent("view", "photo");
                break;
            }
            case R.id.nav_favorites: {
                action = new Intent(this, FavoritesActivity.class);
                FlurryAgent.logEvent("leftnav_Favorites_v1");
                analyticsManager.logEvent("view", "favorite");
                break;
            }
            case R.id.nav_file_activity: {
                action = new Intent(this, TransfersActivity.class);
                FlurryAgent.logEvent("leftnav_FileActivity_v1");
                break;
            }
            case R.id.nav_settings: {
                action = new Intent(this, SettingsActivity.class);
                FlurryAgent.logEvent("nav_Settings_v1");
                break;
            }
            case R.id.nav_support: {
                FlurryAgent.logEvent("nav_Support_v1");
                final String supportLink = getString(R.string.support_link);
                // Support starts its page directly and leaves action null, so it gets no CLEAR_TOP
                // flag. It still becomes the recorded selection, so a second tap only closes the
                // drawer.
                Intent i = new Intent(this, WebViewActivity.class);
                i.putExtra("webview_url", supportLink);
                startActivity(i);
                break;
            }
            default:
                break;
        }
        if (action != null) {
            // CLEAR_TOP reuses an existing instance of the target in the back stack instead of
            // stacking a duplicate on top.
            action.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(action);
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // Returning true for every item marks the tapped item as selected.
        return true;
    }

    private void showUserId(TextView mUserId) {
        // Hiding the view does not skip the text logic below. When both name and email are
        // configured the name wins; with neither, the text from the layout stays.
        if (!TurnkeyConfig.showSettingsUserId(this)) {
            mUserId.setVisibility(View.GONE);
        }
        if (TurnkeyConfig.hasUserName(this) && TurnkeyConfig.hasUserEmail(this)) {
            mUserId.setText(mPrefs.getUserName());
        } else if (TurnkeyConfig.hasUserEmail(this)) {
            mUserId.setText(mPrefs.getEmail());
        } else if (TurnkeyConfig.hasUserName(this)) {
            mUserId.setText(mPrefs.getUserName());
        }
    }
}
