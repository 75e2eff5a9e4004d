/*
 * Drives the photo viewer end to end under Robolectric. Photos are uploaded with capture dates,
 * and the photos screen and its fetch service fill the grid. A tap on a grid cell yields an intent
 * for ViewPhotoActivity, whose pager holds every photo, newest first. The first test then uses the
 * viewer's menu on the current photo in a fixed order (favourite, share, export, delete), polling
 * the services each action queues until the expected file or count appears. The second test checks
 * that the favourite button follows the page on screen. The helpers read a URL's bytes and look
 * for a decoded preview among the pager's pages.
 */
package com.lorlador.android.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.activities.PhotosActivity;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.services.PhotosFetchService;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewPhotoTest extends SignedInTestBase {

    @Test
    public void viewerPagesShowsPreviewsAndItsMenuActsOnThePhoto() throws Exception {
        // The date strings fix the order the viewer pages through. b is newest, then a, then c,
        // and d (uploaded later) is oldest, so the pager runs b, a, c, d.
        uploadPhoto("a.jpg", "2023:05:14 10:00:00");
        uploadPhoto("b.jpg", "2023:05:20 10:00:00");
        uploadPhoto("c.jpg", "2022:12:01 10:00:00");
        PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        // Robolectric does not run started services by itself, so the fetch service is created
        // here and handed a start command.
        Robolectric.buildService(PhotosFetchService.class, startedService(PhotosFetchService.class))
                .create().startCommand(0, 1);
        StickyGridHeadersGridView grid = photos.findViewById(R.id.photo_grid);
        // waitFor keeps polling because the grid fills only after the fetch finishes off the main
        // thread.
        waitFor(() -> PhotosGridTest.photos(grid) == 3);
        // A photo that reaches the app through the change history joins the same album.
        uploadPhoto("d.jpg", "2021:06:01 10:00:00");
        // The refresh menu pulls the server's changes again, so d.jpg appears as a fourth photo
        // without a new fetch service run.
        shadowOf(photos).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> PhotosGridTest.photos(grid) == 4);

        // The first cell after the month header: b.jpg, the newest.
        int cell = grid.getNumColumns();
        // The test takes the month header to fill grid positions 0 to numColumns-1. With 3
        // columns, for example, position 3 is b.jpg.
        View b = grid.getAdapter().getView(cell, null, grid);
        // The click goes through the grid's item-click listener, which asks for the viewer.
        // Robolectric records that request instead of launching it, so the next line picks it up.
        grid.performItemClick(b, cell, grid.getAdapter().getItemId(cell));
        Intent view = shadowOf(photos).getNextStartedActivity();
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, view).setup().get();
        ViewPager pager = viewer.findViewById(R.id.view_photo_viewpager);
        // The pager's adapter is set asynchronously; the count of 4 shows that d.jpg, added
        // through the refresh, is in the viewer too.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        assertEquals("b.jpg", viewer.getSupportActionBar().getTitle());
        // The title can be right while the image is still a placeholder, so the test also waits
        // for a decoded bitmap on some page.
        waitFor(() -> preview(pager) != null);

        // One page forward is the next older photo, a.jpg, and the action bar title follows the
        // page.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        waitFor(() -> "a.jpg".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));

        // Favourite: a.jpg is kept offline.
        Robolectric.buildService(LorladorLocalFileObserverService.class).create();
        // With the local-file observer created just before, favouriting a.jpg must end in an
        // offline copy under the app's Photos folder. Each poll below runs the favourite service
        // and the downloader once more until that file exists.
        shadowOf(viewer).clickMenuItem(R.id.menu_favorite);
        File offline = new File(app().getExternalFilesDir(null), "Photos/a.jpg");
        waitFor(() -> {
            runServices(LorladorFavoriteService.class, LorladorDownloader.class);
            return offline.isFile();
        });

        // Share: the link goes to the clipboard and to another app, and it serves the photo.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "Chat";
        // Registers a made-up chat app for plain-text ACTION_SEND, so the share chooser has a
        // target and is actually started.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        shadowOf(viewer).clickMenuItem(R.id.menu_share);
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The chooser wraps the send intent under EXTRA_INTENT, and the shared link is that inner
        // intent's EXTRA_TEXT.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText());
        // Fetching the link must return the same bytes as the offline copy, so the link serves
        // a.jpg itself.
        assertArrayEquals(Files.readAllBytes(offline.toPath()), read(link));

        // Export: the folder picker answers with the chosen folder, and a.jpg is downloaded there.
        shadowOf(viewer).clickMenuItem(R.id.menu_export);
        Intent pick = shadowOf(viewer).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), pick.getComponent().getClassName());
        File folder = new File(app().getExternalFilesDir(null).getParentFile(), "exports");
        folder.mkdirs();
        // The explorer is not run here. The test takes the metadata the viewer sent, points its
        // local path at the folder, and answers with 3006, the result code ExportTest's explorer
        // returns once a folder is chosen.
        NewInfraFileMetaData chosen = pick.getParcelableExtra("file_metadata");
        chosen.mLocalPath = folder.getAbsolutePath();
        shadowOf(viewer).receiveResult(pick, 3006, new Intent().putExtra("file_metadata", chosen));
        waitFor(() -> {
            runServices(LorladorExportService.class, LorladorDownloader.class);
            return new File(folder, "a.jpg").isFile();
        });

        // Delete, once confirmed: gone from the server, the viewer pages through the other three.
        shadowOf(viewer).clickMenuItem(R.id.menu_delete);
        // Idling the main looper lets the confirmation fragment's transaction run, so its dialog
        // exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Presses the positive button on each DeleteConfirmationFragment found. If none is
        // attached, nothing is deleted and the wait below times out.
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeleteConfirmationFragment) {
                ((MaterialDialog) ((DialogFragment) f).getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            }
        }
        // The pager drops from four pages to three once the deletion is applied.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        // After the deletion the shared link answers with an empty items list instead of the
        // photo's bytes.
        assertTrue(new String(read(link), "UTF-8").contains("\"items\":[]"));
    }

    /**
     * Swiping between a favourite and another photo keeps each one's star: the other photo's
     * favourite button then stars it.
     */
    @Test
    public void swipingKeepsEachPhotosFavouriteState() throws Exception {
        resetAppStatics();
        uploadPhoto("a.jpg", "2023:05:14 10:00:00");
        uploadPhoto("b.jpg", "2023:05:20 10:00:00");
        PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        Robolectric.buildService(PhotosFetchService.class, startedService(PhotosFetchService.class))
                .create().startCommand(0, 1);
        StickyGridHeadersGridView grid = photos.findViewById(R.id.photo_grid);
        waitFor(() -> PhotosGridTest.photos(grid) == 2);
        int cell = grid.getNumColumns();
        View b = grid.getAdapter().getView(cell, null, grid);
        grid.performItemClick(b, cell, grid.getAdapter().getItemId(cell));
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class,
                shadowOf(photos).getNextStartedActivity()).setup().get();
        ViewPager pager = viewer.findViewById(R.id.view_photo_viewpager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        assertEquals("b.jpg", viewer.getSupportActionBar().getTitle());

        // Page 1 is a.jpg, the older photo. Favouriting it asks LorladorFavoriteService to star
        // the file.
        pager.setCurrentItem(1);
        shadowOf(viewer).clickMenuItem(R.id.menu_favorite);
        assertEquals("com.lorlador.android.ACTION_STARRED_FILE", startedService(LorladorFavoriteService.class).getAction());
        // Swiping away, back and away again, then idling so the page callbacks run, leaves the
        // viewer on b.jpg.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b.jpg", viewer.getSupportActionBar().getTitle());

        // b.jpg was never favourited, so the button must star it rather than unstar it. The
        // extra's metadata has to name b.jpg, not a.jpg, which was the last photo favourited.
        shadowOf(viewer).clickMenuItem(R.id.menu_favorite);
        Intent starred = startedService(LorladorFavoriteService.class);
        assertEquals("com.lorlador.android.ACTION_STARRED_FILE", starred.getAction());
        assertEquals("b.jpg", ((NewInfraFileMetaData) starred.getParcelableExtra("file_metadata")).mName);
    }

    /**
     * Reads the whole response body into memory. Try-with-resources closes the stream even when
     * reading fails.
     */
    static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * ViewPager keeps only a few pages as children. This returns the first page image whose
     * drawable is a BitmapDrawable, and null while every page still shows another kind of
     * drawable.
     */
    static Object preview(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.view_photo_image);
            if (image.getDrawable() instanceof BitmapDrawable) return image.getDrawable();
        }
        return null;
    }
}
