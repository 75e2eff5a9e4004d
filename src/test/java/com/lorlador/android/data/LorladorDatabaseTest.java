/*
 * Two Robolectric tests of LorladorDatabase, each working on the SQLite file the class creates.
 * The first checks that a fresh install reaches version 63 with the expected tables and trigger,
 * and that signOutClearTables empties every listed table while leaving the set of triggers
 * unchanged. The second checks that an upgrade from version 62 keeps an exports row whose path
 * contains a comma and a space. Both open a second, raw connection to the same file to seed and
 * inspect it. The second test clears the static sInstance field through reflection so that
 * getInstance opens the file again and runs the upgrade.
 */
package com.lorlador.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LorladorDatabaseTest {

    /**
     * Tables that must exist after creation and must hold no rows after sign-out.
     */
    private static final String[] CLEARED = {"photo_albums", "music_albums", "file_structure", "recents",
            "pending_delete", "favorites", "recently_added_files", "exports", "messages"};

    @Test
    public void freshInstallCreatesV63SchemaAndSignOutEmptiesTablesKeepingTriggers() {
        LorladorDatabase db = LorladorDatabase.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(LorladorDatabase.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);

        assertEquals(63, raw.getVersion());
        // The trigger names are captured before sign-out so they can be compared with the names
        // left afterwards.
        Set<String> triggers = names(raw, "trigger");
        assertTrue(names(raw, "table").containsAll(java.util.Arrays.asList(CLEARED)));
        assertTrue(triggers.contains("delete_favorite_insert_pending_delete"));

        // Seeds three of the cleared tables with rows that share the path /a.txt.
        raw.execSQL("INSERT INTO file_structure (path, name) VALUES ('/a.txt', 'a.txt')");
        raw.execSQL("INSERT INTO favorites (path, local_path) VALUES ('/a.txt', '/local/a.txt')");
        raw.execSQL("INSERT INTO recents (path, recently_viewed_type, access_time) VALUES ('/a.txt', 4, 1)");

        db.signOutClearTables();

        for (String table : CLEARED) {
            // The table name is passed as the assertion message, so a failure names the table that
            // kept rows.
            assertEquals(table, 0, count(raw, "SELECT COUNT(*) FROM " + table));
        }
        assertEquals(triggers, names(raw, "trigger"));
        raw.close();
    }

    @Test
    public void upgradeFromVersion62KeepsAnExportWhosePathHasACommaAndSpace() {
        // Clears any instance left by another test, so getInstance creates the database file anew.
        ReflectionHelpers.setStaticField(LorladorDatabase.class, "sInstance", null);
        LorladorDatabase.getInstance(RuntimeEnvironment.getApplication());
        String path = RuntimeEnvironment.getApplication().getDatabasePath(LorladorDatabase.DATABASE_NAME).getPath();
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        raw.execSQL("INSERT INTO exports (path, downloaded, local_path) VALUES (?, 1, ?)",
                new Object[] {"/Trips/Bergen, day 1.jpg", "/sdcard/Download/Bergen, day 1.jpg"});
        // Marking the file as version 62 makes the next open run the upgrade to 63.
        raw.setVersion(62);
        // Both the raw connection and the singleton's own sDb connection are closed, so the next
        // getInstance reopens the file and sees version 62.
        raw.close();
        ((SQLiteDatabase) ReflectionHelpers.getStaticField(LorladorDatabase.class, "sDb")).close();

        // Cleared again so getInstance builds a new instance instead of returning the one whose
        // connection was just closed.
        ReflectionHelpers.setStaticField(LorladorDatabase.class, "sInstance", null);
        try {
            LorladorDatabase.getInstance(RuntimeEnvironment.getApplication());
            raw = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            assertEquals(63, raw.getVersion());
            Cursor c = raw.rawQuery("SELECT path, downloaded, local_path FROM exports", null);
            // Exactly one row means the export survived the upgrade as a single row, with its
            // comma-and-space path kept whole.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("/Trips/Bergen, day 1.jpg", c.getString(0));
            assertEquals(1, c.getInt(1));
            assertEquals("/sdcard/Download/Bergen, day 1.jpg", c.getString(2));
            c.close();
            raw.close();
        } finally {
            // Runs even when an assertion fails, so later tests never reuse the instance built
            // here.
            ReflectionHelpers.setStaticField(LorladorDatabase.class, "sInstance", null);
        }
    }

    /**
     * Collects the sqlite_master names of one object type, "table" or "trigger", into a set, so
     * comparisons ignore order.
     */
    private static Set<String> names(SQLiteDatabase db, String type) {
        Set<String> names = new TreeSet<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{type});
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /**
     * Reads the first column of the first row, so it suits single-value queries such as COUNT(*).
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
