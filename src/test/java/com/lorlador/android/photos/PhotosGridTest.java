/*
 * Robolectric test of the Photos grid. On a first visit, the fetch service loads server photos
 * into the grid under month headers, newest first, with Glide thumbnails. A later visit or a
 * refresh picks up server changes, including deletions, and a stop-and-restart never leaves the
 * adapter holding a closed cursor. The helpers unwrap the `StickyGridHeaders` adapter to count
 * photos, read header texts and count loaded thumbnails. Native graphics mode lets the thumbnail
 * drawables be decoded.
 */
package com.lorlador.android.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.lorlador.android.R;
import com.lorlador.android.activities.PhotosActivity;
import com.lorlador.android.adapters.GridViewAdapter;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.services.PhotosFetchService;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosGridTest extends SignedInTestBase {

    @Test
    public void emptyGridFetchesServerPhotosByMonthThenRefreshAppliesHistory() throws Exception {
        // EXIF dates set the months: two photos in May 2023 and one in December 2022, giving two
        // headers.
        uploadPhoto("a.jpg", "2023:05:14 10:00:00");
        uploadPhoto("b.jpg", "2023:05:20 10:00:00");
        NewInfraFileMetaData december = uploadPhoto("c.jpg", "2022:12:01 10:00:00");

        PhotosActivity first = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        // Starts the fetch service with the intent Photos asked the host for; `startedService`
        // waits until that request appears.
        Robolectric.buildService(PhotosFetchService.class, startedService(PhotosFetchService.class))
                .create().startCommand(0, 1);
        StickyGridHeadersGridView firstGrid = first.findViewById(R.id.photo_grid);
        waitFor(() -> photos(firstGrid) == 3);
        // Headers run newest month first.
        assertEquals("[May 2023, December 2022]", headers(firstGrid).toString());
        waitFor(() -> thumbnails(firstGrid) == 3);
        first.finish();

        // The next visit shows the stored photos and applies the server's change history, as
        // does a refresh.
        uploadPhoto("d.jpg", "2024:01:02 10:00:00");
        ActivityController<PhotosActivity> controller = Robolectric.buildActivity(PhotosActivity.class).setup();
        StickyGridHeadersGridView grid = controller.get().findViewById(R.id.photo_grid);
        waitFor(() -> photos(grid) == 4);
        assertEquals("[January 2024, May 2023, December 2022]", headers(grid).toString());
        // Deleted on the server behind the app's back; only the refresh below can remove it from
        // the grid.
        assertTrue(NewInfraLorladorApi.getInstance(app()).deleteItem(december));
        shadowOf(controller.get()).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> photos(grid) == 3);
        assertEquals("[January 2024, May 2023]", headers(grid).toString());

        // Back from another screen, the grid never shows a released (closed) result.
        controller.pause().stop().restart().start().resume();
        assertFalse(adapter(grid).getCursor().isClosed());
        waitFor(() -> thumbnails(grid) == 3);
        assertEquals(3, photos(grid));
    }

    static GridViewAdapter adapter(StickyGridHeadersGridView grid) {
        return (GridViewAdapter) ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
    }

    static int photos(StickyGridHeadersGridView grid) {
        // Zero until the activity has set an adapter.
        return grid.getAdapter() == null ? 0 : adapter(grid).getCount();
    }

    static List<String> headers(StickyGridHeadersGridView grid) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < adapter(grid).getNumHeaders(); i++) {
            // A null convert view makes each call inflate a new header view.
            l.add(((TextView) adapter(grid).getHeaderView(i, null, grid).findViewById(R.id.header)).getText().toString());
        }
        return l;
    }

    /** Grid cells whose thumbnail Glide has loaded from the server (from memory, or fading in from the placeholder). */
    static int thumbnails(StickyGridHeadersGridView grid) {
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.photo_thumbnail);
            Drawable d = thumb == null ? null : thumb.getDrawable();
            // While fading in, layer 1 is the loaded image and layer 0 the placeholder.
            if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
            if (d instanceof GlideDrawable) n++;
        }
        return n;
    }
}
