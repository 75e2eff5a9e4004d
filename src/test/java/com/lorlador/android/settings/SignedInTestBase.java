package com.lorlador.android.settings;

import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.ServerTestBase;
import com.lorlador.android.utils.LorladorUtil;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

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
    public void signedIn() throws Exception {
        resetAppStatics();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        mEmail = "Ada" + UUID.randomUUID().toString().substring(0, 8) + "@Example.com";
        signUp(mEmail, "secret123");
        LorladorUtil.getAnalyticIDs(app());
    }
}
