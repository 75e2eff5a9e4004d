package com.lorlador.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.utils.LorladorCacheUtil;
import com.lorlador.android.utils.ProviderUtil;
import com.squareup.otto.Bus;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.CloudServer;

/**
 * Starts the stand-in cloud server (stubs/server) in this JVM on a free port for a test class, and
 * points the app's stored server URL at it before each test.
 */
public abstract class ServerTestBase {
    protected static CloudServer sServer;
    protected static File sServerData;

    @BeforeClass
    public static void startServer() throws IOException {
        sServerData = Files.createTempDirectory("lorlador-server").toFile();
        sServer = CloudServer.start(0, sServerData, "lorlador-android", "lorlador-standin-secret",
                new File(sServerData, "messages.json"));
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void pointAppAtServer() {
        new ApplicationPreferences(app()).setServerUrl(serverUrl());
    }

    protected static String serverUrl() {
        return "http://127.0.0.1:" + sServer.port();
    }

    /**
     * Runs the main looper (where Volley, AsyncTask and the bus deliver) until the condition holds,
     * for 60 seconds at most.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Long-presses the list's row and taps its context menu's entry with the given title. */
    protected static void chooseFromContextMenu(AbsListView list, View row, String title) {
        assertTrue(list.showContextMenuForChild(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /**
     * Creates an account through the app's own sign-up call (as SignUpTask does), which stores its
     * token, and fetches its profile.
     */
    protected static NewInfraLorladorApi signUp(String email, String password) throws Exception {
        AuthenticationFields auth = new AuthenticationFields();
        auth.mFirstName = "Ada";
        auth.mLastName = "Lovelace";
        auth.mEmail = email;
        auth.mPassword = password;
        auth.mSecurityQ1 = 1;
        auth.mSecurityA1 = "Rex";
        auth.mSecurityQ2 = 2;
        auth.mSecurityA2 = "London";
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(app());
        assertTrue("sign-up", api.newAccount(auth));
        api.getProfile();
        return api;
    }

    /**
     * Robolectric gives each test a new Application but keeps the app's static singletons, which
     * would hold the previous test's context: drops them, as a new process would, and remakes the
     * ones that the Application makes.
     */
    protected static void resetAppStatics() {
        for (Class<?> type : new Class<?>[] {VolleyRequestManager.class, NewInfraLorladorDatabase.class,
                LorladorDatabase.class, AnalyticsManager.class, ProviderUtil.class}) {
            ReflectionHelpers.setStaticField(type, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(LorladorCacheUtil.class, "sFetchAndCache", null);
        ReflectionHelpers.setStaticField(LorladorApplication.class, "sActivityCount", 0);
        ReflectionHelpers.setStaticField(LorladorApplication.class, "bus", new Bus());
        VolleyRequestManager.getInstance(app());
        LorladorCacheUtil.getInstance(app());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
