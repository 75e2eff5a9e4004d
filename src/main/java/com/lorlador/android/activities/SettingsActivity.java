package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.lorlador.android.R;
import com.lorlador.android.fragments.SettingsFragment;

/**
 * Settings Activity<br/>
 * 
 */
public class SettingsActivity extends NavMenuActivity implements SettingsFragment.SettingsListener {

    /**
     * The Settings fragment is added only on first creation, after the drawer has been created on
     * the new layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        createNavigationDrawer();

        // Instantiate Settings Fragment for the first time.
        if (savedInstanceState == null) {

            // Instantiate Settings Fragment
            SettingsFragment home = new SettingsFragment();
            // Add the Settings Fragment to the container.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // On recreation the fragment manager restores the existing fragment, so adding it
            // again here would stack a second copy in the container.
            fragmentTransaction.add(R.id.general_fragment_container, home);
            fragmentTransaction.commit();
        }


        // Initialize the action bar.
        getSupportActionBar().setTitle(R.string.action_bar_title_settings);
        // Set the action bar to always display only the title.
        setShowActionBarSubtitle(false);
    }

    @Override
    public void onResume() {
        // This runs on every resume, so returning to this screen from another drawer entry marks
        // Settings again.
        super.onResume();
        // Set the selection in the navigation drawer to Settings
        setNavSelection(R.id.nav_settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Call the super method to add the menu buttons.
        return super.onCreateOptionsMenu(menu);
    }

    // When a setting is updated, also refresh the drawer header.
    @Override
    public void onSettingsUpdate() {
        updateNavHeader();
    }

}
