/*
 * Covers three ways a session ends: the settings log-out button, a session deleted on the server,
 * and log-out while shared storage is unavailable. Each test signs in through the app's API,
 * brings up SettingsActivity, then polls the application's started intents until one targets
 * IntroActivity. Each test also checks that the stored access token is gone afterwards.
 */
package com.lorlador.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest extends AuthTestBase {

    @Test
    public void logOutFromSettingsEndsTheSessionAndReturnsToIntro() throws Exception {
        String token = signIn("lise@example.com", "secret6");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_log_out).performClick();

        Intent intro = nextIntro();
        // CLEAR_TASK makes the intro replace the whole task, so going back cannot reach settings.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(new ApplicationPreferences(app()).getAccessToken());
        // A 401 for the old token shows the log-out also ended the session on the server, not only
        // in local preferences.
        assertEquals(401, profileStatus(token));
    }

    @Test
    public void expiredSessionReturnsToIntroWithItsMessageOnce() throws Exception {
        String token = signIn("emmy@example.com", "secret7");
        // The session is ended behind the app's back with a direct DELETE, so the app learns of it
        // only through its own later requests.
        HttpURLConnection end = (HttpURLConnection) new URL(serverUrl() + "/v2/user/sessions/current").openConnection();
        end.setRequestMethod("DELETE");
        end.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(200, end.getResponseCode());

        // Nothing else tells the app, so the intro below must come from settings hitting the ended
        // session.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Intent intro = nextIntro();
        assertNull(new ApplicationPreferences(app()).getAccessToken());
        // Both intros are built from the same intent. The message shows only in the first, which
        // relies on AuthTestBase resetting the intro's dialog count before each test.
        IntroActivity first = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        IntroActivity second = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertEquals(app().getString(R.string.sign_in_because_session_expired), errorMessage(first));
        assertNull(errorMessage(second));
    }

    @Test
    public void logOutWithoutSharedStorageStillEndsTheSession() throws Exception {
        signIn("rosalind@example.com", "secret8");
        // MEDIA_UNKNOWN makes StorageUtil.externalStorageWritable return false, yet log-out must
        // still clear the token.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_log_out).performClick();

        nextIntro();
        assertNull(new ApplicationPreferences(app()).getAccessToken());
    }

    /**
     * Each getNextStartedActivity call consumes one intent, so intents for other activities are
     * dropped until the intro appears. The one-element array lets the lambda hand its result out.
     */
    private static Intent nextIntro() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            if (i != null && IntroActivity.class.getName().equals(i.getComponent().getClassName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /**
     * getResponseCode returns the status rather than throwing, so a rejected token yields 401
     * here.
     */
    private static int profileStatus(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "/v2/user/profile/").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c.getResponseCode();
    }
}
