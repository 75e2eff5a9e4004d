/*
 * Robolectric test of taking a photo from the Photos screen. The camera button sends an
 * image-capture intent whose output Uri names a media-store row. The test plays the camera by
 * writing a real JPEG at that row's path, then returns `RESULT_OK`. Photos then opens the
 * destination chooser, and its result goes back to Photos. The test runs `UploadManager` until the
 * server has a file of that name with the same size as the local one.
 */
package com.lorlador.android.photos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.PhotosActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.services.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest extends SignedInTestBase {

    @Test
    public void cameraFabTakesAPhotoAndUploadsItToTheChosenFolder() throws Exception {
        // Makes sure the DCIM directory exists before the camera is requested.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        photos.findViewById(R.id.take_photo_fab).performClick();

        // The camera app writes the photo where it was asked to and answers the request.
        Intent capture = shadowOf(photos).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A Uri with an id selects one row by `_id` in `MediaStoreHost.query`.
        Cursor row = app().getContentResolver().query(
                (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
        row.moveToFirst();
        File shot = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        // Writes the photo at the requested path, with an EXIF capture time.
        jpeg(shot.getParentFile(), shot.getName(), "2024:03:01 09:00:00");
        shadowOf(photos).receiveResult(capture, Activity.RESULT_OK, null);

        // The destination picker: upload to the top folder.
        Intent choose = shadowOf(photos).getNextStartedActivity();
        FileChooseDestinationActivity chooser =
                Robolectric.buildActivity(FileChooseDestinationActivity.class, choose).setup().get();
        chooser.findViewById(R.id.file_upload_upload_button).performClick();
        // The chooser answers with result code 3005, which is passed back to Photos unchanged with
        // its result intent.
        assertEquals(3005, shadowOf(chooser).getResultCode());
        shadowOf(photos).receiveResult(choose, 3005, shadowOf(chooser).getResultIntent());

        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(app());
        waitFor(() -> {
            // The upload service is started on each pass until the file shows up in a server
            // search.
            runServices(UploadManager.class);
            return !api.searchFiles(shot.getName(), 10).isEmpty();
        });
        List<NewInfraFileMetaData> found = api.searchFiles(shot.getName(), 10);
        // Compared as strings, so the check does not depend on the numeric type of `mSize`.
        assertEquals(String.valueOf(shot.length()), String.valueOf(found.get(0).mSize));
    }
}
