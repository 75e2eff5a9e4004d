package com.lorlador.android.activities;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Extended Activity class that supports a secret menu dialog. It listens for a
 * unique key sequence and then flips to a secret menu dialog.
 */
public abstract class SecretMenuListenerActivity extends LorladorAppCompatActivity {

    private static final int[] ADMIN_SECRET_KEY_SEQUENCE = {24, 25, 25, 24, 24, 24, 25, 25, 25, 25, 24, 24, 24, 24, 24};
    private static final int[] USER_SECRET_KEY_SEQUENCE = {24, 24, 25, 25, 24, 25, 24, 25};
    /**
     * Each counter is the index of the next expected key in its sequence. Both sequences are
     * tracked on every key press, so one press can advance both.
     */
    private int mAdminKeyCount = 0;
    private int mUserKeyCount = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // we want to listen for the "super user" key pattern to take over
        // without disrupting any other on key interactions.
        if (mAdminKeyCount == ADMIN_SECRET_KEY_SEQUENCE.length - 1
                && keyCode == ADMIN_SECRET_KEY_SEQUENCE[mAdminKeyCount]) {
            mAdminKeyCount = 0;
            Toast.makeText(getApplicationContext(), "You know the SECRET CODE!", Toast.LENGTH_LONG).show();
            // launch super secret menu
            Intent secret = new Intent(this, AdminSecretMenu.class);
            startActivity(secret);
        } else if (keyCode == ADMIN_SECRET_KEY_SEQUENCE[mAdminKeyCount]) {
            mAdminKeyCount++;
        } else {
            // A key that does not match resets progress and does not count as the start of a new
            // attempt.
            mAdminKeyCount = 0;
        }

        if (mUserKeyCount == USER_SECRET_KEY_SEQUENCE.length - 1
                && keyCode == USER_SECRET_KEY_SEQUENCE[mUserKeyCount]) {
            mUserKeyCount = 0;
            Toast.makeText(getApplicationContext(), "Debugging mode!", Toast.LENGTH_LONG).show();
            // launch super secret menu
            Intent secret = new Intent(this, UserSecretMenu.class);
            startActivity(secret);
        } else if (keyCode == USER_SECRET_KEY_SEQUENCE[mUserKeyCount]) {
            mUserKeyCount++;
        } else {
            mUserKeyCount = 0;
        }
        return super.onKeyDown(keyCode, event);
    }
}
