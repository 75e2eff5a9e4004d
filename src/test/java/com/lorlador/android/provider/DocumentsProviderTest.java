/*
 * Acts as another app using LorladorDocumentsProvider through a ContentResolver. Before each test
 * the provider is created and My Drive is given a Docs folder and a notes.txt that holds "buy
 * milk". listMyDrive queries the root's children as a picker does, waits out a loading cursor, and
 * maps each display name to its document id and MIME type. The tests then open, create and delete
 * documents by those ids, and check that the root is listed only while signed in.
 */
package com.lorlador.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.settings.SignedInTestBase;
import com.lorlador.android.storageprovider.LorladorDocumentsProvider;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ProviderUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Another app browsing My Drive through the documents provider. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsProviderTest extends SignedInTestBase {

    private ContentResolver mOtherApp;

    @Before
    public void fillDrive() throws Exception {
        // Creating the provider registers it under its authority, so resolver queries in the tests
        // reach it.
        Robolectric.buildContentProvider(LorladorDocumentsProvider.class).create();
        mOtherApp = app().getContentResolver();
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(app());
        api.createFolder("", "Docs", null);
        File notes = new File(app().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            // The file holds 8 UTF-8 bytes, which the open test reads back and compares.
            out.write("buy milk".getBytes(StandardCharsets.UTF_8));
        }
        FileToUpload up = new FileToUpload();
        up.mName = "notes.txt";
        up.mSourcePath = notes.getAbsolutePath();
        up.mDestinationPath = "";
        // The size passed is the local file's length, 8 bytes here.
        api.upload(up, notes.length(), null, true);
    }

    /** Lists My Drive as a picker does: a loading cursor first, then the query again on its change. */
    private Map<String, String[]> listMyDrive() throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUri(ProviderUtil.AUTHORITY, ProviderUtil.ROOT);
        Cursor first = mOtherApp.query(children, null, (Bundle) null, null);
        // A one-element array lets the anonymous observer set a flag that the waitFor lambda can
        // read.
        final boolean[] changed = {false};
        first.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // The test waits only when the provider marks the first cursor as still loading. Otherwise
        // that cursor's rows are already complete and the second query returns the same listing.
        if (first.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING)) {
            waitFor(() -> changed[0]);
        }
        // The first cursor is closed only after its change has arrived. The second query then
        // returns the loaded rows.
        first.close();
        Cursor c = mOtherApp.query(children, null, (Bundle) null, null);
        // A LinkedHashMap keeps the cursor's order. Rows are keyed by display name, so if two rows
        // share a name only the last one is kept.
        Map<String, String[]> rows = new LinkedHashMap<>();
        while (c.moveToNext()) {
            rows.put(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)), new String[] {
                    c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)),
                    c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE))});
        }
        c.close();
        return rows;
    }

    private Uri document(String id) {
        // Turns a document id taken from a listing into the URI that the resolver calls need.
        return DocumentsContract.buildDocumentUri(ProviderUtil.AUTHORITY, id);
    }

    @Test
    public void theDriveIsOfferedOnlyWhileSignedIn() throws Exception {
        Uri roots = DocumentsContract.buildRootsUri(ProviderUtil.AUTHORITY);
        try (Cursor c = mOtherApp.query(roots, null, (Bundle) null, null)) {
            // Signed in, the provider offers exactly one root.
            assertEquals(1, c.getCount());
        }
        // Resetting with null signs the app out, after which the roots query returns no rows.
        LorladorUtil.reset(app(), null);
        try (Cursor c = mOtherApp.query(roots, null, (Bundle) null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void anotherAppListsMyDriveAndOpensAFile() throws Exception {
        Map<String, String[]> rows = listMyDrive();

        assertEquals(Document.MIME_TYPE_DIR, rows.get("Docs")[1]);
        assertEquals("text/plain", rows.get("notes.txt")[1]);
        // The descriptor is left open: closing one fails on this JVM without --add-opens java.base/java.io.
        ParcelFileDescriptor pfd = mOtherApp.openFileDescriptor(document(rows.get("notes.txt")[0]), "r");
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            byte[] b = new byte[64];
            // A 64-byte buffer is enough for the 8-byte content; the count read() returns limits
            // the string to the bytes actually read.
            assertEquals("buy milk", new String(b, 0, in.read(b), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void anotherAppCreatesAndDeletesDocuments() throws Exception {
        Uri root = document(ProviderUtil.ROOT);
        // createDocument returns the new document's URI, or null when the provider refuses. Both a
        // plain file and a folder are created at the root.
        Uri created = DocumentsContract.createDocument(mOtherApp, root, "text/plain", "todo.txt");
        assertNotNull(created);
        DocumentsContract.createDocument(mOtherApp, root, Document.MIME_TYPE_DIR, "Reports");
        Map<String, String[]> rows = listMyDrive();
        // The listing's names are the assertion message, so a failure shows what the provider
        // returned.
        assertTrue(rows.keySet().toString(), rows.containsKey("todo.txt"));
        assertEquals(Document.MIME_TYPE_DIR, rows.get("Reports")[1]);

        // The document is deleted by the id from the listing. The next listing must lack notes.txt
        // but still hold the Docs folder created in setup.
        assertTrue(DocumentsContract.deleteDocument(mOtherApp, document(rows.get("notes.txt")[0])));
        rows = listMyDrive();
        assertTrue(rows.keySet().toString(), !rows.containsKey("notes.txt") && rows.containsKey("Docs"));
    }
}
