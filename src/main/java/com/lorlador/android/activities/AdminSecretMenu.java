/*
 * Builds a hidden admin screen that shows diagnostic values and edits stored preferences. onCreate
 * binds every view first and then fills them: the server URL field is prefilled from the API's
 * current host, and its apply button saves the trimmed text to preferences. Free external storage
 * is shown in megabytes, and a background task resolves a fixed host name and shows its address.
 * Two switches mirror the debug logging and analytics preferences and write each change back.
 */
package com.lorlador.android.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.RequestCacheUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Contains preferences admin controls.
 */
public class AdminSecretMenu extends Activity implements View.OnClickListener {

    private ApplicationPreferences mPrefs;

    private Button mClearFacebook;

    private Button mClearRequestCache;

    private TextView mServerIp;

    private TextView mAvailableStorage;

    private EditText mServerUrl;

    private Button mServerUrlSet;

    private Switch mAnalyticsSwitch;

    private Switch mLoggingSwitch;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_secret_menu);
        mPrefs = new ApplicationPreferences(this);

        mClearFacebook = (Button) findViewById(R.id.secret_menu_clear_facebook_session);
        mClearFacebook.setOnClickListener(this);

        mClearRequestCache = (Button) findViewById(R.id.secret_menu_clear_request_cache);
        mClearRequestCache.setOnClickListener(this);

        mServerIp = (TextView) findViewById(R.id.secret_menu_server_ip);
        mAvailableStorage = (TextView) findViewById(R.id.secret_menu_storage);
 	mServerUrl = (EditText) findViewById(R.id.secret_menu_server_url);
	// Shows the host the API object currently reports, so the field starts from the value in use
	// rather than from the stored preference.
	mServerUrl.setText(NewInfraLorladorApi.getInstance(AdminSecretMenu.this).getHost());
	mServerUrlSet = (Button) findViewById(R.id.secret_menu_server_url_apply);
	mServerUrlSet.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
                    // Trimming keeps leading or trailing spaces typed into the field out of the
                    // saved preference.
                    String url = mServerUrl.getText().toString().trim();
		    //Save the url
		    mPrefs.setServerUrl(url);
                    // This handler only saves and confirms; it makes no call on
                    // NewInfraLorladorApi, so whatever reads the saved URL decides when it takes
                    // effect.
                    Snackbar.make(findViewById(R.id.parent_layout), "Setting server url to: " + url, Snackbar.LENGTH_SHORT).show();
                }
            });
	mAnalyticsSwitch = (Switch) findViewById(R.id.secret_menu_analytics_switch);


        // Runs once per onCreate, so the figure is not refreshed while the screen stays open.
        getStorage();

        // mServerIp is bound above, before the task starts, so onPostExecute always has a view to
        // write into.
        new IpTask().execute();

        mLoggingSwitch = (Switch) findViewById(R.id.secret_menu_logging_switch);
        setupLogginSwitch();
        setupAnalytics();
    }

    private void setupLogginSwitch() {
        // The stored value is applied before the listener is attached, so setting the initial
        // state does not write the preference back.
        mLoggingSwitch.setChecked(mPrefs.isDebugLogginOn());
        mLoggingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                    final boolean isChecked) {
                mPrefs.setDebugLoggin(isChecked);
                // Updates the running logger too, not only the stored flag, so the switch affects
                // logging in this process straight away.
                LogUtil.setDebuggingMode(isChecked);
            }
        });

    }

    private void setupAnalytics() {
        mAnalyticsSwitch.setChecked(mPrefs.isLorladorAnalyticsOn());
        mAnalyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                    final boolean isChecked) {
                mPrefs.setLorladorAnalyticsOn(isChecked);
            }
        });
    }

    private void getStorage() {
        // megabytesAvailable is given the external storage root, and its result is joined with "
        // MB" for display.
        mAvailableStorage.setText(LorladorUtil.megabytesAvailable(
                Environment.getExternalStorageDirectory()) + " MB");
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.secret_menu_clear_facebook_session:
            break;
        case R.id.secret_menu_clear_request_cache:
            // The Facebook session button also reaches this method, but only the request cache
            // button runs an action.
            RequestCacheUtil.clearCache();
            break;
        default:
            break;
        }
    }

    /**
     * Network calls are not allowed to be done on main thread, so worker thread is required.
     */
    private class IpTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(final Void... arg0) {
            // Stays null when the lookup fails, so the view is then set to null and shows no text.
            String ip = null;
            try {
                // getByName performs a blocking name lookup, which is why it runs in
                // doInBackground.
                InetAddress address = InetAddress.getByName("android.api.cloudstorage.example");
                ip = address.getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return ip;
        }

        @Override
        protected void onPostExecute(final String result) {
            mServerIp.setText(result);
        }

    }

}
