/*
 * Robolectric tests of the two hidden menus: key sequences dispatched to IntroActivity open
 * AdminSecretMenu or UserSecretMenu. The menus' controls are then checked against
 * ApplicationPreferences, NewInfraLorladorApi, RequestCacheUtil and LogUtil. The user menu's
 * report is checked by opening the zip file its share intent points at.
 */
package com.lorlador.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Switch;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.AdminSecretMenu;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.activities.UserSecretMenu;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.RequestCacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SecretMenuTest extends AuthTestBase {

    /**
     * Key codes of the admin sequence, 15 presses; press dispatches a prefix of such an array.
     */
    private static final int[] ADMIN = {24, 25, 25, 24, 24, 24, 25, 25, 25, 25, 24, 24, 24, 24, 24};
    /**
     * Key codes of the user sequence, 8 presses.
     */
    private static final int[] USER = {24, 24, 25, 25, 24, 25, 24, 25};

    @Test
    public void volumeKeySequencesOpenTheMenusOnlyWithTheirLastKey() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // All but the last admin key, then the other code (25 where the sequence ends in 24): a
        // wrong last key must open nothing.
        press(intro, ADMIN, ADMIN.length - 1);
        press(intro, new int[] {25}, 1);
        assertNull(shadowOf(intro).getNextStartedActivity());
        // A full sequence typed after the failed attempt still opens the admin menu, and only one
        // activity is started for it.
        press(intro, ADMIN, ADMIN.length);
        assertEquals(AdminSecretMenu.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(intro).getNextStartedActivity());

        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        press(intro, USER, USER.length - 1);
        // Likewise for the user sequence, whose last key is 25, with 24 pressed instead.
        press(intro, new int[] {24}, 1);
        assertNull(shadowOf(intro).getNextStartedActivity());
        press(intro, USER, USER.length);
        assertEquals(UserSecretMenu.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminMenuSetsServerUrlClearsCacheAndToggles() {
        AdminSecretMenu menu = Robolectric.buildActivity(AdminSecretMenu.class).setup().get();
        EditText url = (EditText) menu.findViewById(R.id.secret_menu_server_url);
        assertEquals(serverUrl(), url.getText().toString());
        // The padded text checks that applying trims the URL before it becomes the API host.
        url.setText(" http://127.0.0.1:1 ");
        menu.findViewById(R.id.secret_menu_server_url_apply).performClick();
        assertEquals("http://127.0.0.1:1", NewInfraLorladorApi.getInstance(app()).getHost());

        RequestCacheUtil.submitRequest("/v2/folders/");
        // Clearing the cache drops the request just submitted.
        menu.findViewById(R.id.secret_menu_clear_request_cache).performClick();
        assertFalse(RequestCacheUtil.isRequestActive("/v2/folders/"));

        ApplicationPreferences prefs = new ApplicationPreferences(app());
        boolean logging = prefs.isDebugLogginOn();
        boolean analytics = prefs.isLorladorAnalyticsOn();
        ((Switch) menu.findViewById(R.id.secret_menu_logging_switch)).toggle();
        ((Switch) menu.findViewById(R.id.secret_menu_analytics_switch)).toggle();
        // Each toggle flips its preference, and the logging switch also flips LogUtil's debug
        // mode.
        assertEquals(!logging, prefs.isDebugLogginOn());
        assertEquals(!logging, LogUtil.getDebugginMode());
        assertEquals(!analytics, prefs.isLorladorAnalyticsOn());
    }

    @Test
    public void userMenuZipsTheDebugReportAndOffersIt() throws Exception {
        final UserSecretMenu menu = Robolectric.buildActivity(UserSecretMenu.class).setup().get();
        menu.findViewById(R.id.user_secret_menu_generate_database_info).performClick();
        final Intent[] send = new Intent[1];
        // The report is built asynchronously, so the test waits until the share intent appears.
        waitFor(() -> (send[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, send[0].getAction());
        // EXTRA_STREAM is a Uri whose path is the zip file on disk.
        File zip = new File(((Uri) send[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        List<String> entries = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> entries.add(e.getName()));
        }
        assertTrue(entries.toString(), entries.contains("contentprovider") && entries.contains("cacheFiles"));
    }

    private static void press(Activity activity, int[] keys, int count) {
        // Each of the first count keys is sent as a down event followed by an up event.
        for (int i = 0; i < count; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keys[i]));
        }
    }
}
