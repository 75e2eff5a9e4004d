package com.lorlador.android.auth;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.ServerTestBase;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.datamodels.AuthenticationFields;

/** Accounts for the sign-in jobs, made through the app's own API. */
public abstract class AuthTestBase extends ServerTestBase {

    @org.junit.Before
    public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    /** Creates an account on the stand-in server with the app's sign-up call, then forgets its token. */
    protected static void createAccount(String email, String password) throws Exception {
        AuthenticationFields auth = new AuthenticationFields();
        auth.mFirstName = "Ada";
        auth.mLastName = "Lovelace";
        auth.mEmail = email;
        auth.mPassword = password;
        auth.mDeviceName = "robolectric";
        auth.mSecurityQ1 = 1;
        auth.mSecurityA1 = "Rex";
        auth.mSecurityQ2 = 2;
        auth.mSecurityA2 = "London";
        NewInfraLorladorApi.getInstance(app()).newAccount(auth);
        new ApplicationPreferences(app()).clear();
    }
}
