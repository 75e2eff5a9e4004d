package com.lorlador.android.settings;

import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.ServerTestBase;
import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.utils.LorladorCacheUtil;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ProviderUtil;
import com.squareup.otto.Bus;

import org.junit.Before;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Signs a fresh account up on the stand-in server through the app's own API (as SignUpTask does)
 * and fetches its profile, so each test starts signed in. Robolectric gives every test a new
 * Application but keeps the app's static singletons, so those are first dropped (they would hold
 * the previous test's context, database and bus subscribers) and remade for this one.
 */
public abstract class SignedInTestBase extends ServerTestBase {
    protected String mEmail;

    @Before
    public void signUp() throws Exception {
        setStatic(VolleyRequestManager.class, "sInstance", null);
        setStatic(NewInfraLorladorDatabase.class, "sInstance", null);
        setStatic(LorladorDatabase.class, "sInstance", null);
        setStatic(AnalyticsManager.class, "sInstance", null);
        setStatic(ProviderUtil.class, "sInstance", null);
        setStatic(LorladorCacheUtil.class, "sFetchAndCache", null);
        setStatic(LorladorApplication.class, "sActivityCount", 0);
        setStatic(LorladorApplication.class, "bus", new Bus());
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        VolleyRequestManager.getInstance(app());
        LorladorCacheUtil.getInstance(app());

        AuthenticationFields auth = new AuthenticationFields();
        auth.mFirstName = "Ada";
        auth.mLastName = "Lovelace";
        mEmail = "Ada" + UUID.randomUUID().toString().substring(0, 8) + "@Example.com";
        auth.mEmail = mEmail;
        auth.mPassword = "secret123";
        auth.mSecurityQ1 = 1;
        auth.mSecurityQ2 = 2;
        auth.mSecurityA1 = "Rex";
        auth.mSecurityA2 = "London";
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(app());
        api.newAccount(auth);
        api.getProfile();
        LorladorUtil.getAnalyticIDs(app());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
