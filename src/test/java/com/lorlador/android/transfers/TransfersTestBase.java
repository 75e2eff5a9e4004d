package com.lorlador.android.transfers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.lorlador.android.ServerTestBase;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.datamodels.FileToUpload;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signs a new account up (the app's sign-up call stores the token) and puts files on the stand-in
 * server through the app's own upload call; starts the services that the app asked for, as the
 * host would.
 */
public abstract class TransfersTestBase extends ServerTestBase {
    private static int sAccount;

    protected static NewInfraLorladorApi signIn() throws Exception {
        AuthenticationFields auth = new AuthenticationFields();
        auth.mEmail = "user" + (++sAccount) + "@example.com";
        auth.mPassword = "Secret-pass1";
        auth.mSecurityQ1 = 1;
        auth.mSecurityA1 = "cat";
        auth.mSecurityQ2 = 2;
        auth.mSecurityA2 = "paris";
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(app());
        api.newAccount(auth);
        api.getProfile();
        return api;
    }

    /** Uploads a file of the given size with the app's multipart upload into the root folder. */
    protected static NewInfraFileMetaData putFile(NewInfraLorladorApi api, String name, int size) throws Exception {
        FileToUpload f = new FileToUpload();
        f.mName = name;
        f.mSourcePath = localFile(new File(app().getCacheDir(), "src"), name, size).getAbsolutePath();
        return api.upload(f, size, null, false);
    }

    protected static File localFile(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + name.length());
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
        return f;
    }

    /**
     * The host's part: of the services that the app has asked for so far, starts the first of the
     * given class (create, then onStartCommand); the other requests are dropped and returns the first one of the given class, or null.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Service> T startRequested(Class<T> wanted) throws Exception {
        T found = null;
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            if (c == wanted && found == null) {
                found = (T) Robolectric.buildService(c, i).create().startCommand(0, 1).get();
            }
        }
        return found;
    }
}
