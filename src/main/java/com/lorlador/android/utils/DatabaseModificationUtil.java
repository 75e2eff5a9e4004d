/*
 * Copies SQLite table rows out to text files and back into tables, converting values for a newer
 * schema on the way in. UpdateTablePendingUpload and WriteToPendingUploadTable form one pair: the
 * first writes every pending_upload row as a comma-separated line into pendingupload.txt beside
 * the database file, and the second inserts each line back. copyTableToFile and copyFileToTable
 * form a general pair: the first writes a header of name(type) entries and then URL-encoded rows
 * to tableName.tmp in external storage, and the second reads that header to map and convert each
 * value, dropping or deriving columns according to oldDbVersion. The file is the only thing each
 * pair shares, so an export must finish before its import, and RemoveTempFile deletes the file
 * afterwards.
 */
package com.lorlador.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lorlador.android.exceptions.DatabaseMigrationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DatabaseModificationUtil {

    private static final String                TAG              =
                                                                        DatabaseModificationUtil.class.getSimpleName();

    /**
     * Separates both header entries and row values. URLEncoder turns commas into %2C and spaces
     * into +, so ", " never appears inside an encoded value and splitting on it recovers the
     * fields.
     */
    private static final String                COLUMN_SEPARATOR = ", ";

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // /////////////// SQLITE COLUMN TYPE NAMES
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private interface SQLiteColumnTypes {
        /**
         * copyFileToTable compares the parsed declared type with INTEGER, TEXT and REAL exactly
         * and case-sensitively; a column whose declared type is anything else, BLOB included, gets
         * no value in the insert.
         */
        String TYPE_BLOB        = "BLOB";
        String TYPE_INTEGER     = "INTEGER";
        String TYPE_REAL        = "REAL";
        String TYPE_TEXT        = "TEXT";
        String TYPE_NULL        = "NULL";
    }

    /**
     * Class that keeps information about pending upload table record.
     */
    class pendingUploadTable {
        int    id;
        String name;
        String local_path;
        String destination_path;
        int    auto_upload = 0;
        String account;
    }

    /**
     * Backups the PendingUpload table into flatfile. The separator for the elements in the file is the
     * comma sign.
     *
     * @param db
     *            SQLiteDatabase to backup the PendingUpload table
     * @return file being object of File where the table has been backed up to, or null if the table is
     *         empty or the file could not be opened
     */
    public static File UpdateTablePendingUpload(SQLiteDatabase db) {
        File f = null;
        // Columns are read by position below, so the loop relies on the table's column order being
        // id, name, local_path, destination_path, uploaded, account, auto_upload.
        Cursor c = db.rawQuery("SELECT * FROM pending_upload", null);
        // An empty table produces no file and a null result, which WriteToPendingUploadTable
        // treats as nothing to restore.
        if (c.getCount() <= 0) {
            f = null;
            c.close();
        } else {
            // The backup goes into the same directory as the database file itself.
            f = new File(new File(db.getPath()).getParentFile(), "pendingupload.txt");
            try {
                // createNewFile returns false when the file already exists, in which case it is
                // deleted and created again; errors here are only logged, and the FileOutputStream
                // opened next decides whether a backup is written.
                if (!f.createNewFile()) {
                    // the file exist and need to be deleted!
                    f.delete();
                    f.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // If the file can't be opened for writing, the cursor is still closed and null is
            // returned, the same result as an empty table.
            if (null == fos) {
                f = null;
                c.close();
            } else {
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                // A write failure for one row is logged and the loop goes on, so the file can lack
                // rows without the method reporting it.
                while (c.moveToNext()) {
                    int id = c.getInt(0);
                    String name = c.getString(1);
                    String local_path = c.getString(2);
                    String destination_path = c.getString(3);
                    int uploaded = c.getInt(4);
                    String account = c.getString(5);
                    int auto_upload = c.getInt(6);
                    try {
                        // One line per row, e.g. "5,a.jpg,%2Fsdcard%2Fa.jpg,%2FPhotos,0,me,1\r\n";
                        // string fields are URL-encoded and a null string field is written as "%".
                        osw.write(Integer.toString(id) + "," + encodeField(name) + "," + encodeField(local_path) + ","
                                + encodeField(destination_path) + "," + Integer.toString(uploaded) + "," + encodeField(account)
                                + "," + Integer.toString(auto_upload) + "\r\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // OutputStreamWriter buffers its output, so the flush pushes the last lines
                    // into the file before the streams close.
                    osw.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    osw.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                c.close();
            }
        }

        return f;
    }

    /**
     * Writes the values into table PendingUpload from a flatfile. File shall contain the elements separated by
     * comma sign. It shall match the already backed up table
     *
     * @param db
     *            SQLIteDatabase containing the PendingUpload table
     * @param f
     *            file
     * @return true if the file was read or there was nothing to restore, false if the file could not be opened
     */
    public static boolean WriteToPendingUploadTable(SQLiteDatabase db, File f) {
        boolean result = false;
        // Null arguments count as success, matching the null file UpdateTablePendingUpload returns
        // for an empty table, so its result can be passed straight through.
        if (null == db || null == f) {
            result = true;
        } else {
            FileInputStream fIn = null;
            try {
                fIn = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (null == fIn) {
                result = false;
            } else {
                result = true;
                InputStreamReader isr = new InputStreamReader(fIn);
                BufferedReader inBuff = new BufferedReader(isr);

                String line, inputLine;
                try {
                    // readLine strips the "\r\n" that ends each backup line.
                    while ((inputLine = inBuff.readLine()) != null) {
                        line = inputLine;
                        // Each line is expected to hold the seven fields written by
                        // UpdateTablePendingUpload, in the same order.
                        String[] content = line.split(",");
                        if (null != content) {
                            // Field 0, the old id, is not read, so the id column is left out of
                            // the insert and its value comes from the table itself.
                            String name = decodeField(content[1]);
                            String local_path = decodeField(content[2]);
                            String destination_path = decodeField(content[3]);
                            String uploaded = content[4];
                            String account = decodeField(content[5]);
                            String auto_upload = content[6];

                            ContentValues cv = new ContentValues();
                            cv.put("name", name);
                            cv.put("local_path", local_path);
                            cv.put("destination_path", destination_path);
                            // uploaded is stored as the text read from the file, such as "0"; any
                            // conversion is left to SQLite's column affinity.
                            cv.put("uploaded", uploaded);
                            cv.put("account", account);
                            // Any value other than "1" restores as 0, e.g. "2" becomes 0.
                            cv.put("auto_upload", (auto_upload.equals("1") ? 1
                                                                                 : 0));

                            db.insert("pending_upload", null, cv);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    inBuff.close();
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static File copyTableToFile(SQLiteDatabase db, String tableName)
                                                                           throws DatabaseMigrationException {

        FileOutputStream fos = null;
        File file = null;
        OutputStreamWriter osw = null;

        try {
            // The temporary file sits at the root of external storage and replaces any earlier
            // file of the same name, e.g. favorites.tmp for the table favorites.
            file = new File(Environment.getExternalStorageDirectory(), tableName + ".tmp");
            LogUtil.d(TAG, "tmp file path: " + file.getAbsolutePath());
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos);

            // tableName is concatenated straight into both queries, so it must be a plain table
            // name.
            Cursor c = db.rawQuery("SELECT * FROM " + tableName, null);

            // get column names, types and primary key flags
            Cursor columnTypes =
                                 db.rawQuery("PRAGMA table_info(" + tableName + ")", null);

            StringBuilder columnInfo = new StringBuilder();
            ArrayList<String> columns = new ArrayList<String>();
            while (columnTypes.moveToNext()) {
                String columnName =
                                    columnTypes.getString(columnTypes.getColumnIndexOrThrow("name"));
                String columnType =
                                    columnTypes.getString(columnTypes.getColumnIndexOrThrow("type"));
                int columnPk =
                               columnTypes.getInt(columnTypes.getColumnIndexOrThrow("pk"));
                if (columnPk != 1) {
                    columns.add(columnName);
                    columnInfo.append(columnName + "(" + columnType + ")");
                    if (!columnTypes.isLast()) {
                        columnInfo.append(COLUMN_SEPARATOR);
                    }
                }
            }

            columnTypes.close();

            // The header line, e.g. "path(TEXT), size(INTEGER)\n", is written before any row, and
            // copyFileToTable reads it as its first line.
            columnInfo.append("\n");
            osw.write(columnInfo.toString());
            osw.flush();

            // Values follow the header's column order; a null value is written as nothing, so a
            // row such as "a+b.txt, , 12\n" holds an empty middle field.
            while (c.moveToNext()) {
                for (int i = 0; i < columns.size(); i++) {
                    int columnIndex = c.getColumnIndexOrThrow(columns.get(i));
                    if (!c.isNull(columnIndex)) {
                        String columnValue = c.getString(columnIndex);
                        // getString returns numeric values as text, e.g. 12 or 1.5, which
                        // copyFileToTable parses back according to the declared type.
                        osw.write(URLEncoder.encode(columnValue, "UTF-8"));
                    }
                    if (i != columns.size() - 1) {
                        osw.write(COLUMN_SEPARATOR);
                    } else {
                        osw.write("\n");
                    }
                    osw.flush();
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseMigrationException(e.getMessage());
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                // bury
            }
        }
        return file;
    }

    public static void copyFileToTable(SQLiteDatabase db,
                                       File file,
                                       String tableName,
                                       int oldDbVersion,
                                       int newDbVersion) throws DatabaseMigrationException {
        LogUtil.d(TAG, "Copying file: " + file.getAbsolutePath() + " to table: " + tableName);
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        String line;
        String[] columnNames, columnTypes;

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);

            // BEGIN - parse columns and types
            String tableInfo = br.readLine();
            // Splitting "path(TEXT), size(INTEGER)" on ", " yields two entries; each is cut at its
            // first "(" and loses its last character, giving name path and type TEXT.
            String[] columnsInfo = tableInfo.split(COLUMN_SEPARATOR);
            columnNames = new String[columnsInfo.length];
            columnTypes = new String[columnsInfo.length];
            for (int i = 0; i < columnsInfo.length; i++) {
                // id(INTEGER)
                String columnInfo = columnsInfo[i];
                int openingParenthesis = columnInfo.indexOf("(");
                String columnName = columnInfo.substring(0, openingParenthesis);
                columnNames[i] = columnName;
                String columnType =
                                    columnInfo.substring(openingParenthesis + 1, columnInfo.length() - 1);
                columnTypes[i] = columnType;
            }
            // END - parse columns and types

            int row = 0;
            // Each remaining line is one row, and value i belongs to header column i.
            while ((line = br.readLine()) != null) {
                // String.split drops trailing empty strings, so trailing null values yield a
                // shorter array and those columns are not put at all, while an empty field in the
                // middle decodes to "".
                String[] data = line.split(COLUMN_SEPARATOR);
                ContentValues cv = new ContentValues();

                boolean autoupload = false;
                int uploaded = -1;

                for (int i = 0; i < data.length; i++) {
                    // URLDecoder turns + back into a space and %2C into a comma, and returns ""
                    // for an empty field rather than null.
                    String value = URLDecoder.decode(data[i], "UTF-8");
                    String columnName = columnNames[i];
                    String columnType = columnTypes[i];
                    LogUtil.i(TAG, "tableName: " + tableName + " columnName: " + columnName
                                        + " columnType: " + columnType + " value: " + value);

                    // When migrating from versions before 63, the file_type column of
                    // file_structure is not copied.
                    if (oldDbVersion < 63
                            && tableName.equals("file_structure")
                            && columnName.equals("file_type")) {
                        continue;
                    }

                    // When migrating from versions before 63, the local_path, account_email and
                    // downloaded columns of file_structure are not copied.
                    if (oldDbVersion < 63
                            && tableName.equals("file_structure")
                            && (columnName.equals("local_path")
                                    || columnName.equals("account_email") || columnName.equals("downloaded"))) {
                        continue;
                    }

                    // When migrating from versions before 63, only the listed favorites columns are copied.
                    if (oldDbVersion < 63
                            && tableName.equals("favorites")
                            && !(columnName.equals("account_email") || columnName.equals("_id")
                                    || columnName.equals("downloaded")
                                    || columnName.equals("local_path")
                                    || columnName.equals("path") || columnName.equals("retry_counter"))) {
                        continue;
                    }

                    // When migrating from versions before 63, only the listed exports columns are copied.
                    if (oldDbVersion < 63
                            && tableName.equals("exports")
                            && !(columnName.equals("_id")
                                    || columnName.equals("downloaded")
                                    || columnName.equals("local_path")
                                    || columnName.equals("path") || columnName.equals("retry_counter"))) {
                        continue;
                    }

                    // When migrating from versions before 63, only _id, path, access_time,
                    // last_known_position and category of recents are considered.
                    if (oldDbVersion < 63
                            && tableName.equals("recents")
                            && !(columnName.equals("_id") || columnName.equals("path")
                                    || columnName.equals("access_time")
                                    || columnName.equals("last_known_position") || columnName.equals("category"))) {
                        continue;
                    }

                    // Before version 63 the recents category value is only used to derive
                    // recently_viewed_type and is not copied itself.
                    if (oldDbVersion >= 63 || !tableName.equals("recents")
                            || !columnName.equals("category")) {
                        if (null == value) {
                            cv.putNull(columnName);
                        } else {
                            // An empty INTEGER field becomes 0; other text goes through
                            // Long.valueOf, which throws on non-numbers and ends the whole copy.
                            if (columnType.equals(SQLiteColumnTypes.TYPE_INTEGER)) {
                                if (value.isEmpty() || value.length() == 0) {
                                    cv.put(columnName, 0);
                                } else {
                                    long integer = Long.valueOf(value);
                                    cv.put(columnName, integer);
                                }
                            } else if (columnType.equals(SQLiteColumnTypes.TYPE_TEXT)) {
                                // TEXT keeps the decoded string, so a null exported in the middle
                                // of a row comes back as "".
                                String s = value;
                                cv.put(columnName, s);
                            } else if (columnType.equals(SQLiteColumnTypes.TYPE_REAL)) {
                                // REAL values pass through a double.
                                double realNumber = Double.valueOf(value);
                                // An empty REAL field reaches Double.valueOf as "" and throws
                                // NumberFormatException, which ends the copy as a
                                // DatabaseMigrationException.
                                cv.put(columnName, realNumber);
                            }
                        }
                    }
                    // /////////////////////////////////////////////////////////////
                    // Upgrading autoupload field for pending_upload table
                    // /////////////////////////////////////////////////////////////
                    if (oldDbVersion < 59 && tableName.equals("pending_upload")) {
                        // For pre-59 pending_upload, an empty destination_path marks the row as an
                        // automatic upload; ContentValues keeps the last put, so a later
                        // auto_upload column in the same row would replace this 1.
                        if (columnName.equals("destination_path")) {
                            if ((value == null) || (value.equals(""))) {
                                // upgrade to autoupload file
                                cv.put("auto_upload", 1);
                                autoupload = true;
                            }
                        }
                        if (columnName.equals("uploaded")) {
                            // Any uploaded value other than "0" counts as 1; uploaded stays -1
                            // when the row has no uploaded field.
                            uploaded = value.equals("0") ? 0
                                                        : 1;
                        }
                    }

                    // /////////////////////////////////////////////
                    // To upgrade recents table category
                    // /////////////////////////////////////////////
                    if (oldDbVersion < 62 && tableName.equals("recents") && columnName.equals("mime")) {
                        if ((null != value) && (value.contains("application") || value.contains("text"))) {
                            cv.put("category", "documents");
                        } else if ((null != value) && value.contains("audio")) {
                            cv.put("category", "music");
                        } else if ((null != value) && value.contains("video")) {
                            cv.put("category", "videos");
                        } else if ((null != value) && value.contains("image")) {
                            cv.put("category", "photos");
                        }
                    }
                    // /////////////////////////////////////////////
                    // To upgrade file_structure table category
                    // /////////////////////////////////////////////
                    if (oldDbVersion < 63 && tableName.equals("file_structure") && columnName.equals("mime")) {
                        // The contains tests run in order, so "application/pdf" or "text/plain"
                        // maps to documents before audio, video or image are checked; "image/png"
                        // gives photos, and a mime with none of these words sets no category.
                        if ((null != value) && (value.contains("application") || value.contains("text"))) {
                            cv.put("category", "documents");
                        } else if ((null != value) && value.contains("audio")) {
                            cv.put("category", "music");
                        } else if ((null != value) && value.contains("video")) {
                            cv.put("category", "videos");
                        } else if ((null != value) && value.contains("image")) {
                            cv.put("category", "photos");
                        }
                    }

                    //////////////////////////////////////////////////////////////
                    // To set recently_viewed_type based on the old category value.
                    //////////////////////////////////////////////////////////////
                    if (oldDbVersion < 63 && tableName.equals("recents") && columnName.equals("category")) {
                        // Singular and plural category names map alike, e.g. "video" or "videos"
                        // gives 1; an unknown category sets nothing.
                        if (value.equals("documents")) {
                            cv.put("recently_viewed_type", 3);
                        } else if (value.equals("music")) {
                            cv.put("recently_viewed_type", 2);
                        } else if (value.equals("video") || value.equals("videos")) {
                            cv.put("recently_viewed_type", 1);
                        } else if (value.equals("photo") || value.equals("photos")) {
                            cv.put("recently_viewed_type", 0);
                        } else if (value.equals("favorite") || value.equals("favorites")) {
                            cv.put("recently_viewed_type", 4);
                        }

                    }

                }

                // A pre-59 pending upload that was neither automatic nor uploaded gets
                // timeuploaded -1; a row whose uploaded field was missing keeps -1 and is left
                // alone here.
                if (oldDbVersion < 59 && tableName.equals("pending_upload") && !autoupload && uploaded == 0) {
                    cv.put("timeuploaded", -1L);
                }

                LogUtil.d(TAG, "Inserting " + cv + " into " + tableName);
                // db.insert returns -1 instead of throwing when a row is rejected, and that result
                // is not checked, so row counts attempted inserts.
                db.insert(tableName, null, cv);
                row++;
            }
            LogUtil.d(TAG, "Inserted " + row + " records");

        } catch (FileNotFoundException fnfe) {
            // Each failure, including a number conversion error, ends the copy partway through the
            // file; rows already inserted stay in the table unless a surrounding transaction is
            // rolled back.
            fnfe.printStackTrace();
            throw new DatabaseMigrationException(fnfe.getMessage());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new DatabaseMigrationException(ioe.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseMigrationException(e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                // bury
            }
        }
    }

    /**
     * URL-encodes a pending upload string field; a null value is written as a lone "%", which
     * URLEncoder never produces.
     */
    private static String encodeField(String value) throws UnsupportedEncodingException {
        return (null == value) ? "%" : URLEncoder.encode(value, "UTF-8");
    }

    private static String decodeField(String field) throws UnsupportedEncodingException {
        // Reverses encodeField: the lone "%" becomes null, anything else is URL-decoded.
        return "%".equals(field) ? null : URLDecoder.decode(field, "UTF-8");
    }

    /**
     * Accepts null, so it can take UpdateTablePendingUpload's result directly; a failed delete is
     * ignored.
     */
    public static void RemoveTempFile(File f) {
        if ((null != f) && (f.exists())) {
            f.delete();
        }
    }
}
