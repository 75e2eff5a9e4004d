package com.lorlador.android.transfers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.database.Cursor;
import android.os.Environment;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ServerTestBase;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;

import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.NotificationUtil;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Signs a new account up (the app's sign-up call stores the token) and puts files on the stand-in
 * server through the app's own upload call; starts the services that the app asked for, as the
 * host would.
 */
public abstract class TransfersTestBase extends ServerTestBase {
    private static int sAccount;

    /**
     * Each test is a fresh process: the app's singletons and running-service instances (static
     * fields, which outlive a Robolectric test) are dropped. The device's external storage is
     * mounted.
     */
    @Before
    public void freshProcess() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(VolleyRequestManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(NewInfraLorladorDatabase.class, "sInstance", null);
        ReflectionHelpers.setStaticField(NewInfraLorladorDatabase.class, "sHelper", null);
        for (Class<?> c : new Class<?>[] {LorladorDownloader.class, UploadManager.class,
                LorladorCameraUploader.class, LorladorLocalFileObserverService.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        for (String kind : new String[] {"Download", "Upload", "AutoUpload", "Export"}) {
            ReflectionHelpers.setStaticField(NotificationUtil.class, "sLast" + kind + "Message", "");
            ReflectionHelpers.setStaticField(NotificationUtil.class, "sLast" + kind + "Title", "");
            ReflectionHelpers.setStaticField(NotificationUtil.class, "sLast" + kind + "Progress", -1);
        }
    }

    protected static NewInfraLorladorApi signIn() throws Exception {
        return signUp("user" + (++sAccount) + "@example.com", "Secret-pass1");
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
     * The host's part: waits until the app has asked for a service of the given class, then starts
     * it (create, then onStartCommand) and returns its controller. Other requests met on the way are
     * dropped.
     */
    protected static <T extends Service> ServiceController<T> startRequested(final Class<T> wanted)
            throws Exception {
        final Intent[] asked = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (asked[0] == null && (i = shadowOf(app()).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(wanted.getName())) {
                    asked[0] = i;
                }
            }
            return asked[0] != null;
        });
        return Robolectric.buildService(wanted, asked[0]).create().startCommand(0, 1);
    }

    /** Drains the services that the app has asked for so far and returns their class names. */
    protected static List<String> requestedServices() {
        List<String> names = new ArrayList<String>();
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** Opens My Drive signed in; its refresh writes the server's listing into the app's database. */
    protected static FileStructureActivity openDrive(final NewInfraFileMetaData meta) throws Exception {
        FileStructureActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        waitFor(() -> {
            Cursor c = NewInfraLorladorDatabase.getDatabase()
                    .rawQuery("SELECT 1 FROM file_system WHERE id = ?", new String[] {meta.mId});
            try {
                return c.getCount() > 0;
            } finally {
                c.close();
            }
        });
        return drive;
    }

    /** Presses the positive button of the material dialog that a dialog fragment shows. */
    protected static void confirm(Dialog dialog) {
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The host's part: once the service has stopped itself, it is destroyed. */
    protected static void destroyWhenStopped(final ServiceController<?> service) throws Exception {
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
