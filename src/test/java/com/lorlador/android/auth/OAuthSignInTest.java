/*
 * Robolectric tests of sign-in through WebViewLoginActivity, with the nested Resources shadow
 * making auth_model read "oauth2" so that the intro's login button opens that screen. Each sign-in
 * test posts the login form itself with postForm, using the client_id and redirect_uri from the
 * URL last loaded into the WebView. It then hands the redirect it gets back to the WebView's
 * client through shouldOverrideUrlLoading, as a navigating WebView would. The outcome shows up in
 * one of three ways: the activity finishes with 2003 and stores an access token, a MaterialDialog
 * shows an error, or SignUpActivity is started for a result.
 */
package com.lorlador.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.activities.SignUpActivity;
import com.lorlador.android.activities.WebViewLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Sign-in through the OAuth page, with the app configured for it (auth_model = oauth2). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OAuthSignInTest.OAuthModel.class)
public class OAuthSignInTest extends AuthTestBase {

    /** Reads the string auth_model as "oauth2", the value that selects the OAuth sign-in. */
    @Implements(Resources.class)
    public static class OAuthModel extends ShadowResources {
        /**
         * The Resources instance this shadow stands in for, needed to forward every other id to
         * the original getText.
         */
        @RealObject Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            // Other ids go through the reflector's @Direct call, which runs the original
            // Resources.getText; calling real.getText here would land in this shadow again and
            // recurse without end.
            return id == R.string.auth_model ? "oauth2" : reflector(Text.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface Text {
            @Direct
            CharSequence getText(int id);
        }
    }

    @Test
    public void codeFromTheAuthorizePageSignsIn() throws Exception {
        createAccount("grace@example.com", "secret2");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // With auth_model read as oauth2 the login button starts WebViewLoginActivity, where
        // SignInTest, without this shadow, sees SignInActivity.
        intro.findViewById(R.id.intro_without_promo_login_button).performClick();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(WebViewLoginActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started intent so the login screen gets whatever extras the intro put in
        // it.
        final WebViewLoginActivity login = Robolectric.buildActivity(WebViewLoginActivity.class, started).setup().get();

        String location = postForm(login, "grace@example.com", "secret2");
        // A matching password makes the server redirect to the app's redirect URI with an
        // authorization code in the query.
        assertTrue(location, location.startsWith("http://localhost/login?code="));
        WebView web = (WebView) login.findViewById(R.id.webview);
        // True means the client takes over the URL instead of letting the WebView load it; the
        // code exchange starts here and completes asynchronously, hence the wait.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
        waitFor(() -> login.isFinishing());
        assertEquals(2003, shadowOf(login).getResultCode());
        assertNotNull(new ApplicationPreferences(app()).getAccessToken());

        // Handing 2003 back under the same intent lets the intro react by opening
        // FileStructureActivity.
        shadowOf(intro).receiveResult(started, 2003, null);
        assertEquals(FileStructureActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void codeExchangedWhileTheScreenIsStoppedStillSignsIn() throws Exception {
        createAccount("edsger@example.com", "secret4");
        ActivityController<WebViewLoginActivity> c = Robolectric.buildActivity(WebViewLoginActivity.class).setup();
        final WebViewLoginActivity login = c.get();
        String location = postForm(login, "edsger@example.com", "secret4");
        // The screen is stopped and its state saved after the form post but before the redirect is
        // handled, so the exchange and its result must not depend on the activity being in the
        // foreground.
        c.pause().stop().saveInstanceState(new Bundle());
        WebView web = (WebView) login.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));

        waitFor(() -> login.isFinishing());
        assertEquals(2003, shadowOf(login).getResultCode());
        assertNotNull(new ApplicationPreferences(app()).getAccessToken());
    }

    @Test
    public void errorCodeShowsTheServersMessage() throws Exception {
        createAccount("alan@example.com", "secret3");
        // Paused and resumed without being stopped, as under a dialog-styled screen.
        final WebViewLoginActivity login = Robolectric.buildActivity(WebViewLoginActivity.class)
                .setup().pause().resume().get();
        // The server answers a wrong password with a redirect as well, since postForm insists on a
        // 302, and its message ends up in the dialog.
        String location = postForm(login, "alan@example.com", "wrong");
        WebView web = (WebView) login.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's context wraps the login activity itself, so the dialog belongs to that
        // screen rather than to the application.
        assertSame(login, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("Invalid username or password.", dialog.getContentView().getText().toString());
    }

    @Test
    public void aCodeTheServerRejectsShowsASignInError() throws Exception {
        WebViewLoginActivity login = Robolectric.buildActivity(WebViewLoginActivity.class).setup().get();
        WebView web = (WebView) login.findViewById(R.id.webview);
        // A code the server never issued makes the exchange fail, which shows the generic
        // dialog_login_error text instead of a server message.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/login?code=unknown");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(login.getString(R.string.dialog_login_error),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void signUpFromThePageHandsItsResultOn() {
        WebViewLoginActivity login = Robolectric.buildActivity(WebViewLoginActivity.class).setup().get();
        WebView web = (WebView) login.findViewById(R.id.webview);
        // The server's native-signup page is intercepted rather than loaded, and opens
        // SignUpActivity for a result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, serverUrl() + "/v2/oauth2/native-signup"));
        ShadowActivity.IntentForResult signUp = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());

        // The result the sign-up returns, here 2001, becomes the login screen's own result and the
        // screen finishes.
        shadowOf(login).receiveResult(signUp.intent, 2001, null);
        assertTrue(login.isFinishing());
        assertEquals(2001, shadowOf(login).getResultCode());
    }

    /** The host's part: the user submits the page's form; returns the redirect it answers with. */
    private static String postForm(WebViewLoginActivity login, String user, String password) throws Exception {
        WebView web = (WebView) login.findViewById(R.id.webview);
        // The authorize URL the activity loaded carries client_id and redirect_uri in its query;
        // the form is posted to the same path with the query removed.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(page.buildUpon().clearQuery().build().toString()).openConnection();
        // Redirects are not followed, so the Location header, which carries the code or the error,
        // can be read and returned.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // Each value is URL-encoded for the form body, so an @ in the user name is sent as %40.
        String body = "client_id=" + URLEncoder.encode(page.getQueryParameter("client_id"), "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(page.getQueryParameter("redirect_uri"), "UTF-8")
                + "&username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
