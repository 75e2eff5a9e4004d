/*
 * A hidden debug screen gathers diagnostic files into the cache "debug" folder, zips them and
 * hands the zip to a share intent. Its one button starts a background task that first empties that
 * folder. The task then copies the app database under a name built from the stored email and the
 * current time, writes metadata for DCIM images and videos, lists everything under the cache
 * directory and dumps the logcat buffer. A progress dialog covers the work, and onDestroy deletes
 * the database copy using the name the task left in a shared field.
 */
package com.lorlador.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.utils.LorladorCacheUtil;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.CompressUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class UserSecretMenu extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_secret_menu);
        // Each click builds a new task because an AsyncTask instance can be executed only once.
        mGenerateDatabaseInfo = (Button) findViewById(R.id.user_secret_menu_generate_database_info);
        mGenerateDatabaseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenerateDatabaseInfoTask databaseInfo = new GenerateDatabaseInfoTask();
                databaseInfo.execute();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the database copy only exists once the task has run
        if (mDatabaseFileName != null) {
            // The folder string must match the one used in doInBackground so this resolves to the
            // same copy. Only the database copy is removed here; the other debug files and the zip
            // stay until the next run empties the folder.
            File file = new File(LorladorCacheUtil.getDiskCacheDir(getApplicationContext(), "/cache/debug/"),
                    mDatabaseFileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Takes no input and reports no progress or result, so all three type arguments are Void; the
     * file work runs off the UI thread.
     */
    private class GenerateDatabaseInfoTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(UserSecretMenu.this, "Debug", "Processing...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApplicationPreferences pref = new ApplicationPreferences(getApplicationContext());
            File src = getDatabasePath("lorlador.db");
            // use the user email and the current time as the file name. All the
            // temp files are under this folder.
            Calendar c = Calendar.getInstance();
            // For example, email "user" and time 12345 give "user-12345". The name is stored on
            // the activity, not the task, so onDestroy can find the file later.
            mDatabaseFileName = pref.getEmail() + "-" + c.getTimeInMillis();
            // clean the cache dir.
            File folder = LorladorCacheUtil.getDiskCacheDir(getApplicationContext(), "/cache/debug/");
            // Only direct children are deleted, and File.delete fails on a non-empty folder, so
            // nested subfolders would survive this step.
            if (folder.exists()) {
                String[] children = folder.list();
                for (int i = 0; i < children.length; i++) {
                    new File(folder, children[i]).delete();
                }
            } else {
                folder.mkdirs();
            }

            File dest = new File(LorladorCacheUtil.getDiskCacheDir(getApplicationContext(), "/cache/debug/"),
                    mDatabaseFileName);
            // A failed copy is only printed; dest is still added to the zip list further down.
            try {
                LorladorUtil.copyFile(src.getAbsolutePath(), dest.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // do nothing.
            }

            File contentProvider = new File(LorladorCacheUtil.getDiskCacheDir(getApplicationContext(),
                    "/cache/debug/"), mContentProviderFileName);
            FileWriter writer = null;
            Cursor metaDataCursor = null;
            try {
                writer = new FileWriter(contentProvider);
                // The LIKE pattern matches any path containing "DCIM/", and rows come newest
                // first. "#n" is written with no newline, so the first column's tab and value
                // follow it on the same line, e.g. "#1\t_data: ...\n\tdate_added: ...\n".
                metaDataCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED,
                                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE },
                        MediaStore.MediaColumns.DATA + " LIKE '%DCIM/%'", null,
                        MediaStore.MediaColumns.DATE_ADDED + " DESC");
                writer.append("Images\n\n");
                int count = 0;
                // Read once per query; with this projection it is the four requested columns.
                final int columnCount = metaDataCursor.getColumnCount();
                while (metaDataCursor.moveToNext()) {
                    count++;
                    writer.append("#" + count);
                    for (int i = 0; i < columnCount; i++) {
                        writer.append("\t" + metaDataCursor.getColumnName(i) + ": " + metaDataCursor.getString(i)
                                + "\n");
                        writer.flush();
                    }
                }

                // Closed here before the variable is reused for the video query, because the
                // finally block only sees the last cursor assigned.
                metaDataCursor.close();
                metaDataCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED,
                                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE },
                        MediaStore.MediaColumns.DATA + " LIKE '%DCIM/%'", null,
                        MediaStore.MediaColumns.DATE_ADDED + " DESC");
                writer.append("Video\n\n");
                count = 0;
                final int columnCountVideo = metaDataCursor.getColumnCount();
                while (metaDataCursor.moveToNext()) {
                    count++;
                    writer.append("#" + count);
                    for (int i = 0; i < columnCountVideo; i++) {
                        writer.append("\t" + metaDataCursor.getColumnName(i) + ": " + metaDataCursor.getString(i)
                                + "\n");
                        writer.flush();
                    }
                }
            } catch (Exception e) {
            } finally {
                // Any exception in either section, including a null cursor from query, skips the
                // rest silently. Closing the writer still keeps whatever lines were already
                // flushed.
                if (metaDataCursor != null) {
                    metaDataCursor.close();
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The listing starts at "/cache/", which contains the debug folder, so the files this
            // task just wrote show up in it.
            File cacheDir = LorladorCacheUtil.getDiskCacheDir(getApplicationContext(), "/cache/");
            File listCacheFiles = new File(LorladorCacheUtil.getDiskCacheDir(getApplicationContext(), "/cache/debug/"),
                    mCacheFiles);
            try {
                writer = new FileWriter(listCacheFiles);
                listFiles(cacheDir.getAbsolutePath(), writer);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            File logFile = new File(LorladorCacheUtil.getDiskCacheDir(getApplicationContext(), "/cache/debug/"),
                    mLogFile);
            Process process = null;
            BufferedReader bufferedReader = null;
            writer = null;
            try {
                // "-d" makes logcat print the current buffer and exit, so readLine reaches end of
                // stream instead of waiting for new lines.
                process = Runtime.getRuntime().exec("logcat -d");
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                writer = new FileWriter(logFile);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    writer.append(line + '\n');
                }
                writer.close();
            } catch (IOException e) {
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }

            // All four paths are passed whether or not each write above succeeded.
            String[] filelist = new String[] { dest.getAbsolutePath(), contentProvider.getAbsolutePath(),
                    listCacheFiles.getAbsolutePath(), logFile.getAbsolutePath() };
            File zipFile = new File(LorladorCacheUtil.getDiskCacheDir(getApplicationContext(), "/cache/debug/"),
                    mZipFileName);
            CompressUtil compress = new CompressUtil(filelist, zipFile.getAbsolutePath());
            compress.zip();

            // No chooser or target is set, so the system resolves which app receives the zip as
            // EXTRA_STREAM.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/*");
            email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + zipFile.getAbsolutePath()));
            startActivity(email);
            return null;
        }

        /**
         * Depth first: a folder's contents are written before its own "Dir:" line. For example,
         * cache/a/b.txt gives "File: .../a/b.txt" and then "Dir: .../a".
         */
        public void listFiles(String path, FileWriter writer) throws IOException {
            File root = new File(path);
            File[] list = root.listFiles();

            for (File f : list) {
                if (f.isDirectory()) {
                    listFiles(f.getAbsolutePath(), writer);
                    writer.append("Dir: " + f.getAbsoluteFile() + "\n");
                } else {
                    writer.append("File: " + f.getAbsoluteFile() + "\n");
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns, which is after the share
            // activity has already been started.
            pd.dismiss();
        }
    }

    private Button mGenerateDatabaseInfo;
    /**
     * Null until a task has run; it is written on the background thread and read in onDestroy.
     */
    private String mDatabaseFileName;
    /**
     * These names are fixed, so each run overwrites the same files in the debug folder; the zip
     * name carries no extension.
     */
    private String mContentProviderFileName = "contentprovider";
    private String mZipFileName = "debug";
    private String mCacheFiles = "cacheFiles";
    private String mLogFile = "logfile";
}
