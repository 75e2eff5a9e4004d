package com.lorlador.android.photos;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;

import com.lorlador.android.ServerTestBase;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Signs a new account up and in through the app's own API before each test. */
public abstract class SignedInTestBase extends ServerTestBase {
    private static int sUsers;
    protected String mEmail;

    @Before
    public void signIn() throws Exception {
        sRunning.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        mEmail = "photos" + (++sUsers) + "@example.com";
        signUp(mEmail, "secret-Pass1");
    }

    /** Waits until the app asks the host to start the given service, and returns that intent. */
    protected static Intent startedService(Class<?> service) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedService()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The host's part for services: starts each service the app asked for (one of the given
     * classes), or hands the intent to the running one, as the system would.
     */
    protected static void runServices(Class<?>... services) throws Exception {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            for (Class<?> c : services) {
                if (!c.getName().equals(i.getComponent().getClassName())) continue;
                ServiceController<?> running = sRunning.get(c);
                if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                    if (running != null) running.destroy();
                    running = Robolectric.buildService(c.asSubclass(Service.class), i).create();
                    sRunning.put(c, running);
                }
                running.withIntent(i).startCommand(0, ++sStartId);
            }
        }
    }

    private static final Map<Class<?>, ServiceController<?>> sRunning = new HashMap<>();
    private static int sStartId;

    /** A small JPEG taken at the given EXIF time ("yyyy:MM:dd HH:mm:ss"), or without EXIF for null. */
    protected static File jpeg(File dir, String name, String takenAt) throws Exception {
        File f = new File(dir, name);
        dir.mkdirs();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", f);
        if (takenAt != null) {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, takenAt);
            exif.saveAttributes();
        }
        return f;
    }

    /** Uploads a photo to the root folder through the app's API, as another device would. */
    protected static NewInfraFileMetaData uploadPhoto(String name, String takenAt) throws Exception {
        File f = jpeg(new File(app().getCacheDir(), "seed"), name, takenAt);
        FileToUpload u = new FileToUpload();
        u.mName = name;
        u.mSourcePath = f.getAbsolutePath();
        u.mSize = f.length();
        NewInfraFileMetaData meta = NewInfraLorladorApi.getInstance(app()).upload(u, f.length(), null, false);
        assertNotNull(meta);
        return meta;
    }
}
