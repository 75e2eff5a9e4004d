/*
 * Robolectric tests of password sign-in through SignInActivity, which the intro's login button
 * opens when auth_model is not shadowed. A correct password finishes the screen with 2003 and
 * stores a token and then the email, after which the intro opens FileStructureActivity. A wrong
 * password keeps the screen open with the server's message and stores no token.
 */
package com.lorlador.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.activities.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AuthTestBase {

    @Test
    public void signInWithPasswordOpensMyDrive() throws Exception {
        createAccount("ada@example.com", "secret1");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Without the shadow OAuthSignInTest installs, the login button starts SignInActivity.
        intro.findViewById(R.id.intro_without_promo_login_button).performClick();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());

        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_user_id)).setText("ada@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("secret1");
        signIn.findViewById(R.id.sign_in_login).performClick();
        // The login request is answered asynchronously, and the screen finishes once it succeeds.
        waitFor(() -> signIn.isFinishing());
        assertEquals(2003, shadowOf(signIn).getResultCode());
        final ApplicationPreferences prefs = new ApplicationPreferences(app());
        assertNotNull(prefs.getAccessToken());
        // The email is stored apart from the token and may arrive later, so it gets its own wait.
        waitFor(() -> prefs.getEmail() != null);

        // Feeding 2003 back to the intro under its original intent makes it open
        // FileStructureActivity.
        shadowOf(intro).receiveResult(started, 2003, null);
        assertEquals(FileStructureActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() throws Exception {
        createAccount("edsger@example.com", "secret8");
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_user_id)).setText("edsger@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("secret9");
        signIn.findViewById(R.id.sign_in_login).performClick();
        // The error text appears only after the server answers.
        waitFor(() -> errorMessage(signIn) != null);
        assertEquals("Invalid username or password.", errorMessage(signIn));
        assertFalse(signIn.isFinishing());
        assertNull(new ApplicationPreferences(app()).getAccessToken());
    }
}
