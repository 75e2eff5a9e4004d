package com.lorlador.android.media;

import android.database.Cursor;

import com.lorlador.android.ServerTestBase;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;

import org.junit.Before;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Signs a new account up through the app's API, uploads files to its root and lists the root into
 * the app's database, as the signed-in app has them when a media screen opens.
 */
public abstract class MediaTestBase extends ServerTestBase {

    /** The database is a singleton that outlives a test's application: empty it as signing out does. */
    @Before
    public void signedOut() {
        NewInfraLorladorDatabase.getInstance(app()).signOutClearTables();
    }

    protected NewInfraLorladorApi api() {
        return NewInfraLorladorApi.getInstance(app());
    }

    protected void signUp(String user) throws Exception {
        signUp(user + "@example.com", "secret-" + user);
    }

    protected void upload(String name, byte[] bytes) throws Exception {
        File f = new File(Files.createTempDirectory("src").toFile(), name);
        Files.write(f.toPath(), bytes);
        FileToUpload up = new FileToUpload();
        up.mName = name;
        up.mSourcePath = f.getAbsolutePath();
        up.mSize = bytes.length;
        api().upload(up, bytes.length, null, false);
    }

    /** Lists the root folder into the app's database, as My Drive does. */
    protected void listRoot() throws Exception {
        api().getDirectory(null, System.currentTimeMillis(), null);
    }

    /** The file as the app's lists read it from the database. */
    protected static NewInfraFileMetaData file(String name) {
        Cursor c = NewInfraLorladorDatabase.getDatabase().rawQuery("SELECT id FROM file_system WHERE name = ?",
                new String[] {name});
        c.moveToFirst();
        Cursor item = NewInfraLorladorDatabase.getInstance(app()).getItemAsCursor(c.getString(0));
        c.close();
        item.moveToFirst();
        NewInfraFileMetaData meta = NewInfraFileMetaData.getMetaFromCursor(item);
        item.close();
        return meta;
    }

    /** Fetches a URL the app hands to a player, as the device's media framework would. */
    protected static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
