/*
 * Robolectric test of thumbnail prefetching. After the photos fetch, `ThumbnailDownloadService`
 * loads each photo's thumbnail through Glide into its disk cache. It then marks the prefetch
 * complete, keeps a cursor position, and stops itself. `fetchPhotos` runs the fetch as the host
 * would, then starts the thumbnail service from the request the fetch made. `cachedFiles` counts
 * the cache entries. A second fetch must add no entries once the prefetch is complete.
 */
package com.lorlador.android.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.media.MediaTestBase;
import com.lorlador.android.services.PhotosFetchService;
import com.lorlador.android.services.ThumbnailDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailDownloadServiceTest extends MediaTestBase {

    private static byte[] jpeg(int rgb) throws Exception {
        // A 400 by 300 image in one colour; different colours give different file contents.
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", out);
        return out.toByteArray();
    }

    /** As the host, runs the photos fetch, then starts the thumbnail service that it asks for. */
    private static ServiceController<ThumbnailDownloadService> fetchPhotos() throws Exception {
        Robolectric.buildService(PhotosFetchService.class, PhotosFetchService.makeServiceIntent(app(),
                PhotosFetchService.ACTION_FETCH_PHOTOS)).create().startCommand(0, 1);
        final Intent[] start = new Intent[1];
        // Polls until the fetch asks the host to start a service, keeping that intent.
        waitFor(() -> (start[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(ThumbnailDownloadService.class.getName(), start[0].getComponent().getClassName());
        return Robolectric.buildService(ThumbnailDownloadService.class, start[0]).create().startCommand(0, 1);
    }

    private static int cachedFiles() {
        // Glide's disk cache directory; `listFiles` gives null when it does not exist yet, which
        // counts as zero.
        File[] files = new File(app().getCacheDir(), "image_manager_disk_cache").listFiles();
        int n = 0;
        // Journal files are cache bookkeeping, not thumbnails, so they are skipped.
        for (File f : files == null ? new File[0] : files) if (!f.getName().startsWith("journal")) n++;
        return n;
    }

    @Test
    public void prefetchesEveryPhotosThumbnailThroughGlide() throws Exception {
        signUp("thumbs");
        upload("red.jpg", jpeg(0xff0000));
        upload("green.jpg", jpeg(0x00ff00));
        upload("blue.jpg", jpeg(0x0000ff));
        ServiceController<ThumbnailDownloadService> service = fetchPhotos();
        Cursor photos = NewInfraLorladorDatabase.getInstance(app()).getPhotos(null, null, 1);
        // All three uploads are stored after the fetch.
        assertEquals(3, photos.getCount());
        photos.close();
        ApplicationPreferences prefs = new ApplicationPreferences(app());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        assertTrue(prefs.isThumbnailPrefetchComplete());
        // Position 2 is the last row index of three photos (0, 1, 2).
        assertEquals(2, prefs.getPrefsThumbnailCursorPosition());
        // One cached thumbnail per photo.
        assertEquals(3, cachedFiles());

        // Once complete, a later fetch prefetches nothing more and the service stops.
        ServiceController<ThumbnailDownloadService> again = fetchPhotos();
        waitFor(() -> shadowOf(again.get()).isStoppedBySelf());
        // Still three, so nothing new was downloaded.
        assertEquals(3, cachedFiles());
    }
}
