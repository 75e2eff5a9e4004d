/*
 * Caches the support fragment manager in onCreate for subclasses, and holds a flag that subclasses
 * read to decide whether banner text may appear as the action bar subtitle.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

public abstract class LorladorAppCompatActivity extends AppCompatActivity {

    protected FragmentManager mFragmentManager;

    protected boolean showActionBarSubtitle = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
    }

    public void setShowActionBarSubtitle(boolean showTitle) {
        this.showActionBarSubtitle = showTitle;
    }

}
