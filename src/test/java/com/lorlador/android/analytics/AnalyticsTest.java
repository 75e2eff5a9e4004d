/*
 * Checks, as a signed-in user, that opening drawer entries posts view events to the test server
 * only while the stored analytics switch is on. Events are read back from the analytics.jsonl file
 * the server keeps in its data directory. Only lines whose event carries this app's analytics user
 * id count.
 */
package com.lorlador.android.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.SettingsActivity;
import com.lorlador.android.settings.SignedInTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends SignedInTestBase {

    /** The events the stand-in received for this test's user, one JSON object a line. */
    private String received() throws Exception {
        // The server and its data directory live for the whole test class, so the log may hold
        // other tests' events. A missing file gives an empty string.
        File log = new File(sServerData, "analytics.jsonl");
        StringBuilder mine = new StringBuilder();
        if (log.isFile()) {
            String userId = new ApplicationPreferences(app()).getAnalyticsUserId();
            for (String line : new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\n")) {
                // optString gives an empty string when user_id is absent, so such lines do not
                // match a real id.
                if (!line.isEmpty() && userId.equals(new JSONObject(line).getJSONObject("event").optString("user_id"))) {
                    mine.append(line).append('\n');
                }
            }
        }
        return mine.toString();
    }

    private static void openFromDrawer(SettingsActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void drawerViewsArePostedWhileAnalyticsAreOnAndNotWhenSwitchedOff() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        openFromDrawer(a, R.id.nav_photos);
        // waitFor re-reads the whole log every round until the photo view appears.
        waitFor(() -> received().contains("\"object\":\"photo\""));
        // The first of this user's events is checked, so it must be a view sent from Android with
        // an account id.
        JSONObject event = new JSONObject(received().split("\n")[0]).getJSONObject("event");
        assertTrue(event.toString(), "view".equals(event.getString("action")) && "Android".equals(event.getString("platform")));
        assertFalse(event.optString("account_id").isEmpty());

        // The stored switch that AdminSecretMenu sets (its screen also looks up a fixed host).
        ApplicationPreferences prefs = new ApplicationPreferences(app());
        // Favorites is opened while the switch is off, and drive after it is back on.
        prefs.setLorladorAnalyticsOn(false);
        openFromDrawer(a, R.id.nav_favorites);
        prefs.setLorladorAnalyticsOn(true);
        openFromDrawer(a, R.id.nav_drive);

        // The folder event shows posting resumed. The extra pause gives a late favorite event time
        // to land before its absence is asserted.
        waitFor(() -> received().contains("\"object\":\"folder\""));
        Thread.sleep(300);
        assertFalse(received(), received().contains("\"object\":\"favorite\""));
    }
}
