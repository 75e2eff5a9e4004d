package com.lorlador.android.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.utils.TurnkeyConfig;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

/**
 * SplashScreenActivity refreshes the profile when an access token is stored, then moves on to the next screen.
 * 
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    private ApplicationPreferences mPrefs;
    private boolean mStopped;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register with Crashlytics
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_splash_screen);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.MULTIPLY);

        mPrefs = new ApplicationPreferences(getApplicationContext());

        // With a stored token the profile is refreshed first, and start() then runs from
        // refreshSettings. Without a token the app moves on at once.
        if (mPrefs.getAccessToken() != null) {
            VolleyRequestManager.getInstance(this).getProfile();
        } else {
            start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration lasts only between onStart and onStop. Events posted outside that window
        // are not delivered here.
        LorladorApplication.getEventBus().register(this);

        // A finish event may have been posted while stopped, so the refresh is requested again.
        if (mStopped) {
            mStopped = false;
            if (mPrefs.getAccessToken() != null) {
                VolleyRequestManager.getInstance(this).getProfile();
            } else {
                start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Log the "app activation" for Facebook analytics
        // NOTE: Facebook Analytics should *only* be hit if the Facebook App ID is put in the xml
        if (!getString(R.string.facebook_app_id).isEmpty()) {
            AppEventsLogger.activateApp(this);
        }
    }

    private void start() {
        String email = mPrefs.getEmail();
        // The token is read again so the stored state at this moment picks the next screen.
        if (mPrefs.getAccessToken() != null) {
            if (TurnkeyConfig.allowAnalytics(this)) {
                // Registers with Flurry Analytics and counts session by User ID
                FlurryAgent.setUserId(email);
            }
            Intent next = new Intent(SplashScreenActivity.this, FileStructureActivity.class);
            startActivity(next);
        } else {
            Intent next = new Intent(SplashScreenActivity.this, IntroActivity.class);
            startActivity(next);
        }
        // finish keeps the splash screen off the back stack.
        finish();
    }

    @Subscribe
    public void refreshSettings(Intent intent) {
        // Moves on once the profile refresh has finished. A refresh asked for again after a stop
        // may finish too, so only the first one moves on.
        if (intent != null && intent.getAction().equals("com.lorlador.android.ACTION_REFRESH_PROFILE_FINISH")
                && !isFinishing()) {
            start();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();

        LorladorApplication.getEventBus().unregister(this);
        mStopped = true;
    }
}
