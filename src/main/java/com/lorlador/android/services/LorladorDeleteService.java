/*
 * Removes the local copies of files that the database lists for deletion and reports each removal
 * back to it. startDeleteService only queues an intent. Each intent triggers a full pass over
 * mDb.getFileToDelete on the IntentService worker thread, and the intent's contents are ignored.
 */
package com.lorlador.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class LorladorDeleteService extends IntentService {

    private static final String TAG = LorladorDeleteService.class.getSimpleName();

    private NewInfraLorladorDatabase mDb;

    public LorladorDeleteService() {
        super(LorladorDeleteService.class.getSimpleName());
    }

    public static void startDeleteService(Context context) {
        Intent deleteFile = new Intent(context, LorladorDeleteService.class);
        context.startService(deleteFile);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Local copies of files that are due for deletion
        Cursor cursor = mDb.getFileToDelete();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 of the cursor holds the local path.
                String localPath = cursor.getString(0);
                if (localPath != null) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        FlurryAgent.logEvent("Delete_v1");
                        // When delete fails, favoriteFileDeleted is not called, so the database is
                        // not told about that path.
                        if (!file.delete()) {
                            continue;
                        }
                    }
                    // Called once the file is gone from disk, whether or not it existed. Rows with a
                    // null path are skipped entirely.
                    mDb.favoriteFileDeleted(localPath);
                }
            }
            cursor.close();
        }
    }
}
