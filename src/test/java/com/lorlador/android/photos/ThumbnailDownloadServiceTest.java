package com.lorlador.android.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.media.MediaTestBase;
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
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", out);
        return out.toByteArray();
    }

    /** As the host, starts the service that startThumbnailDownload asks for. */
    private static ServiceController<ThumbnailDownloadService> startAsked() {
        ThumbnailDownloadService.startThumbnailDownload(app());
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(ThumbnailDownloadService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(ThumbnailDownloadService.class, start).create().startCommand(0, 1);
    }

    private static int cachedFiles() {
        File[] files = new File(app().getCacheDir(), "image_manager_disk_cache").listFiles();
        int n = 0;
        for (File f : files == null ? new File[0] : files) if (!f.getName().startsWith("journal")) n++;
        return n;
    }

    @Test
    public void prefetchesEveryPhotosThumbnailThroughGlide() throws Exception {
        signUp("thumbs");
        upload("red.jpg", jpeg(0xff0000));
        upload("green.jpg", jpeg(0x00ff00));
        upload("blue.jpg", jpeg(0x0000ff));
        api().getPhotos(null, null);
        Cursor photos = NewInfraLorladorDatabase.getInstance(app()).getPhotos(null, null, 1);
        assertEquals(3, photos.getCount());
        photos.close();
        ApplicationPreferences prefs = new ApplicationPreferences(app());

        ServiceController<ThumbnailDownloadService> service = startAsked();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        assertTrue(prefs.isThumbnailPrefetchComplete());
        assertEquals(2, prefs.getPrefsThumbnailCursorPosition());
        assertEquals(3, cachedFiles());

        // Once complete, a later call fetches nothing more and stops.
        ServiceController<ThumbnailDownloadService> again = startAsked();
        waitFor(() -> shadowOf(again.get()).isStoppedBySelf());
        assertEquals(3, cachedFiles());
    }
}
