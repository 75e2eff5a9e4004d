package com.lorlador.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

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

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
