package com.lorlador.android.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.ServerTestBase;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.utils.LorladorUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Signs a new account up and in through the app's own API before each test, as the sign-up
 * screen would, signs out after it, and reads file bytes back from the server for checks.
 */
public abstract class SignedInTestBase extends ServerTestBase {
    private static int sAccounts;
    protected String mEmail;
    protected static final String PASSWORD = "secret-pass1";

    @Before
    public void signIn() throws Exception {
        AuthenticationFields auth = new AuthenticationFields();
        auth.mEmail = mEmail = "user" + (++sAccounts) + System.nanoTime() + "@example.com";
        auth.mPassword = PASSWORD;
        auth.mSecurityQ1 = 1;
        auth.mSecurityQ2 = 2;
        auth.mSecurityA1 = "rex";
        auth.mSecurityA2 = "paris";
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(app());
        if (!api.signUp(auth, null)) throw new AssertionError("sign-up failed");
        api.getProfile();
    }

    /**
     * Signs out as the app does (server session, caches, tables, prefs), so the next test starts
     * clean; the next test's Application gets its own request queue (one process has one).
     */
    @After
    public void signOut() {
        LorladorUtil.logout(app(), null);
        VolleyRequestManager.sInstance = null;
        // The host destroys the services that signing out stops.
        for (ServiceController<?> service : sServices) {
            service.destroy();
        }
        sServices.clear();
    }

    private static final List<ServiceController<?>> sServices = new ArrayList<>();

    /** Starts a service the app asked for, as the host does. */
    public static <T extends Service> ServiceController<T> startService(Class<T> service) throws Exception {
        ServiceController<T> started = Robolectric.buildService(service, waitForService(service)).create().startCommand(0, 1);
        sServices.add(started);
        return started;
    }

    protected static ApplicationPreferences prefs() {
        return new ApplicationPreferences(app());
    }

    /** Waits for the app to ask for the given service, passing over the others it starts. */
    public static Intent waitForService(Class<?> service) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
                if (service.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The bytes of a file item as the server serves them. */
    protected static byte[] serverBytes(String itemId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "/v2/files/" + itemId
                + "?access_token=" + prefs().getAccessToken()).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
