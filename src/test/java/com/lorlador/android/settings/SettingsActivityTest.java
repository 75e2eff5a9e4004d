/*
 * Opens SettingsActivity on a freshly signed-up account and checks each section against what it
 * stores, shows or starts. The sections covered are the profile and quota fetched from the server,
 * the Wi-Fi-only switches and the transfers they resume, the transfer-notification switch, the
 * cache size and its clear button, the legal and help links, and the account-management page. Each
 * test builds its own activity through open(). startedServices consumes the service requests the
 * activity has made, so a later call sees only newer ones.
 */
package com.lorlador.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.SettingsActivity;
import com.lorlador.android.activities.WebViewActivity;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends SignedInTestBase {

    /**
     * setup() takes the activity through create, start and resume, so views are laid out and their
     * listeners attached before a test clicks them.
     */
    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Takes recorded start requests one at a time until none is left and returns their class names
     * in order. Each request is consumed, so a second call right after returns an empty list.
     */
    private static List<String> startedServices(SettingsActivity a) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void showsProfileAndQuotaFromServer() throws Exception {
        // With the stored quota cleared, the numbers on screen can only come from the server's
        // reply, which arrives asynchronously, so the test waits for it.
        new ApplicationPreferences(app()).setAccountQuota(null);
        SettingsActivity a = open();
        TextView usage = a.findViewById(R.id.settings_user_usage);

        waitFor(() -> usage.getText().toString().contains("10737418240"));
        // The sign-up email is mixed case, and the screen shows it lowercased.
        assertEquals(mEmail.toLowerCase(), ((TextView) a.findViewById(R.id.settings_user_user_id)).getText().toString());
        assertEquals("Ada Lovelace", ((TextView) a.findViewById(R.id.settings_user_name)).getText().toString());
        assertEquals("Standard", ((TextView) a.findViewById(R.id.settings_user_account_type)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.nav_usage_text)).getText().toString().contains("10737418240"));
    }

    @Test
    public void wifiOnlySwitchesAreStoredAndTurningThemOffResumesTransfers() {
        SettingsActivity a = open();
        ApplicationPreferences prefs = new ApplicationPreferences(app());
        // Discards the services that opening the activity started, so the checks below see only
        // what the switches start.
        startedServices(a);

        // Each click flips a switch; these first clicks turn Wi-Fi-only on, which must start no
        // transfer service.
        a.findViewById(R.id.settings_upload_on_wifi).performClick();
        a.findViewById(R.id.settings_download_on_wifi).performClick();
        assertTrue(prefs.onlyUploadOnWifi());
        assertTrue(prefs.onlyDownloadOnWifi());
        assertTrue(startedServices(a).isEmpty());

        // Turning Wi-Fi-only off again must start both UploadManager and LorladorDownloader, so
        // transfers held back by the switch resume.
        a.findViewById(R.id.settings_upload_on_wifi).performClick();
        a.findViewById(R.id.settings_download_on_wifi).performClick();
        assertFalse(prefs.onlyUploadOnWifi());
        assertFalse(prefs.onlyDownloadOnWifi());
        List<String> started = startedServices(a);
        assertTrue(started.toString(), started.contains(UploadManager.class.getName()));
        assertTrue(started.toString(), started.contains(LorladorDownloader.class.getName()));
    }

    @Test
    public void turningTransferNotificationsOffStoresItAndClearsThem() {
        // Notifications start enabled, so the single click below turns them off.
        new ApplicationPreferences(app()).setApplicationFileTransferNotifications(true);
        SettingsActivity a = open();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so the test can see that switching off clears it.
        nm.notify(1002, new Notification.Builder(app()).setContentTitle("upload").build());

        a.findViewById(R.id.settings_file_transfer_notifications).performClick();

        assertFalse(new ApplicationPreferences(app()).getApplicationFileTransferNotifications());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void showsCacheSizeAndClearsIt() throws Exception {
        File cached = new File(app().getExternalCacheDir(), "thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2000]);
        }
        SettingsActivity a = open();
        TextView size = a.findViewById(R.id.settings_cache_size);
        // 2000 bytes are shown as "2.0 kB", so the size is counted in units of 1000 bytes. waitFor
        // polls until the computed size reaches the view.
        waitFor(() -> "2.0 kB".equals(size.getText().toString()));

        a.findViewById(R.id.settings_cache_clear_button).performClick();

        // After clearing, the size reads "0 B" and the cached file itself is deleted.
        waitFor(() -> "0 B".equals(size.getText().toString()));
        assertFalse(cached.exists());
    }

    @Test
    public void legalAndHelpLinksOpenTheirPages() {
        SettingsActivity a = open();
        // The two arrays run in parallel: the view at index i must link to the string resource at
        // index i.
        int[] ids = {R.id.settings_terms_and_conditions, R.id.settings_help, R.id.settings_privacy_policy_text,
                R.id.settings_open_source_licenses};
        int[] links = {R.string.tos_link, R.string.support_link, R.string.privacy_link, R.string.open_source_url};
        for (int i = 0; i < ids.length; i++) {
            TextView link = a.findViewById(ids[i]);
            Spanned text = (Spanned) link.getText();
            // Clicking the text's first URLSpan, as a tap would, starts an ACTION_VIEW whose data
            // must be exactly the linked string.
            text.getSpans(0, text.length(), URLSpan.class)[0].onClick(link);
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(a.getString(links[i]), view.getDataString());
        }
    }

    @Test
    public void accountManagementOpensThePlanPageInTheWebView() throws Exception {
        SettingsActivity a = open();
        TextView manage = a.findViewById(R.id.settings_account_management);
        assertEquals("Manage account", manage.getText().toString());

        // The click opens the in-app WebViewActivity, not a browser. Its "webview_url" extra is
        // the server's account-manage path.
        manage.performClick();

        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(serverUrl() + "/v2/account/manage", web.getStringExtra("webview_url"));
    }
}
