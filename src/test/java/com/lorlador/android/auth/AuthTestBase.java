package com.lorlador.android.auth;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.ServerTestBase;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;


/** Accounts for the sign-in tests, made through the app's own API, and a fresh process for each test. */
public abstract class AuthTestBase extends ServerTestBase {

    /**
     * Each test gets a new application, but the app's statics outlive it in the shared sandbox:
     * the Volley singleton keeps the first test's context and the intro's message count its value.
     */
    @Before
    public void freshProcess() throws Exception {
        ReflectionHelpers.setStaticField(VolleyRequestManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(IntroActivity.class, "mSessionExpiredDialogCount", 0);
    }

    /** Creates an account on the stand-in server with the app's sign-up call, then forgets its token. */
    protected static void createAccount(String email, String password) throws Exception {
        signUp(email, password);
        new ApplicationPreferences(app()).clear();
    }

    /** Signs in with the app's API (token and profile stored) and returns the token. */
    protected static String signIn(String email, String password) throws Exception {
        createAccount(email, password);
        AuthenticationFields auth = new AuthenticationFields();
        auth.mEmail = email;
        auth.mPassword = password;
        NewInfraLorladorApi.getInstance(app()).authenticate(auth);
        NewInfraLorladorApi.getInstance(app()).getProfile();
        return new ApplicationPreferences(app()).getAccessToken();
    }

    /** The text of the ErrorAlertDialogFragment the activity shows, or null. */
    protected static String errorMessage(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ErrorAlertDialogFragment && ((ErrorAlertDialogFragment) f).getDialog() != null) {
                MaterialDialog dialog = (MaterialDialog) ((ErrorAlertDialogFragment) f).getDialog();
                return ((TextView) dialog.getCustomView()).getText().toString();
            }
        }
        return null;
    }
}
