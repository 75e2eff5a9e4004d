/*
 * Robolectric tests, built on SignedInTestBase, of the navigation drawer and of what happens each
 * time My Drive starts. The drawer header must show the account and its usage, each drawer item
 * must start its own screen, and a section must open again after returning from it. On My Drive
 * starts, NewVersionTourActivity comes on the first run and once for a previous-version user.
 * AppRaterDialog appears on the eighth start, and each of its three items is checked. launchDrive
 * is the shared step: it builds FileStructureActivity, runs queued main-looper work, records every
 * tour start in mTours and mTourAction, and tears the activity down unless the rater is showing.
 * Launch counts build up across calls within one test, which the rater tests depend on.
 */
package com.lorlador.android.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.activities.ExportsActivity;
import com.lorlador.android.activities.FavoritesActivity;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.NewVersionTourActivity;
import com.lorlador.android.activities.PhotosActivity;
import com.lorlador.android.activities.SettingsActivity;
import com.lorlador.android.activities.TransfersActivity;
import com.lorlador.android.activities.WebViewActivity;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.AppRaterDialog;
import com.lorlador.android.settings.SignedInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends SignedInTestBase {

    @Test
    public void drawerShowsUserAndUsageAndOpensEachSection() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The drawer shows the signed-in e-mail in lower case.
        assertEquals(mEmail.toLowerCase(), ((TextView) a.findViewById(R.id.nav_user_id)).getText().toString());
        // Usage is 0 of 10737418240 bytes, which is 10 × 1024³.
        assertEquals(a.getString(R.string.settings_user_usage_percentage_over_quota, "0", "10737418240"),
                ((TextView) a.findViewById(R.id.nav_usage_text)).getText().toString());

        NavigationView nav = a.findViewById(R.id.nav_view);
        // items and screens are parallel arrays: tapping items[i] must start screens[i].
        int[] items = {R.id.nav_drive, R.id.nav_photos, R.id.nav_favorites, R.id.nav_file_activity, R.id.nav_support};
        Class<?>[] screens = {FileStructureActivity.class, PhotosActivity.class, FavoritesActivity.class,
                TransfersActivity.class, WebViewActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each started screen is also built and set up, so it must come up without failing.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
            if (items[i] == R.id.nav_support) {
                // The support item passes the support link in the "webview_url" extra.
                assertEquals(a.getString(R.string.support_link), next.getStringExtra("webview_url"));
            }
        }
        // Even from inside SettingsActivity, the settings item starts SettingsActivity again.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a screen with no drawer item of its own, a section opens again after coming back from it. */
    @Test
    public void aSectionOpensAgainAfterComingBackFromIt() {
        ActivityController<ExportsActivity> c = Robolectric.buildActivity(ExportsActivity.class).setup();
        NavigationView nav = c.get().findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_photos, 0);
        assertEquals(PhotosActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

        // Pausing and resuming stands for returning from the Photos screen. The second tap must
        // start it again and must not be ignored.
        c.pause().resume();
        nav.getMenu().performIdentifierAction(R.id.nav_photos, 0);
        Intent again = shadowOf(c.get()).getNextStartedActivity();
        assertNotNull(again);
        assertEquals(PhotosActivity.class.getName(), again.getComponent().getClassName());
    }

    /**
     * mTours counts tour starts across every launchDrive call in one test; mTourAction holds the
     * action of the latest tour intent.
     */
    private int mTours;
    private String mTourAction;

    /** Starts My Drive as the app does after sign-in; returns the rater dialog if it came up. */
    private MaterialDialog launchDrive() {
        ActivityController<FileStructureActivity> c = Robolectric.buildActivity(FileStructureActivity.class).setup();
        // Runs the work posted during setup, such as showing the rater or starting the tour,
        // before the activity is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog rater = null;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AppRaterDialog) {
                rater = (MaterialDialog) ((AppRaterDialog) f).getDialog();
            }
        }
        Intent next;
        // Drains every started intent. Only NewVersionTourActivity intents are counted and run;
        // the rest are dropped.
        while ((next = shadowOf(c.get()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(NewVersionTourActivity.class.getName())) {
                mTours++;
                mTourAction = next.getAction();
                ActivityController<NewVersionTourActivity> tour = Robolectric.buildActivity(NewVersionTourActivity.class, next).setup();
                // The camera-setup variant finishes only after its left button is pressed. The
                // other variant must already be finishing once set up, or the next assertion
                // fails.
                if (NewVersionTourActivity.ACTION_SHOW_CAMERA_SETUP.equals(mTourAction)) {
                    tour.get().findViewById(R.id.tour_left_button).performClick();
                }
                assertTrue(tour.get().isFinishing());
                tour.pause().stop().destroy();
            }
        }
        // While the rater is showing, the activity is kept alive so choose can click in its
        // dialog. Otherwise it is torn down, and the next call starts a new activity.
        if (rater == null) {
            c.pause().stop().destroy();
        }
        return rater;
    }

    /**
     * With no window to lay it out, the RecyclerView is measured and laid out by hand so its rows
     * exist as child views; index then counts child views from the top.
     */
    private static void choose(MaterialDialog d, int index) {
        RecyclerView list = d.getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(index).performClick();
    }

    /** The tour comes on the first run only (and once after an upgrade); the rater after 7 counted launches, "rate" ends it. */
    @Test
    public void tourOnFirstRunThenRaterAfterSevenLaunchesAndRateOpensTheStore() {
        // Installs a package named com.android.vending so the rate choice has a store to open.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app().getPackageManager()).installPackage(store);

        // The first start (launch 1) shows the camera-setup tour and no rater.
        assertNull(launchDrive());
        assertEquals(1, mTours);
        assertEquals(NewVersionTourActivity.ACTION_SHOW_CAMERA_SETUP, mTourAction);
        // Six more starts without the rater make seven in all, so the next call is the eighth.
        for (int launch = 1; launch < 7; launch++) {
            assertNull("rater on launch " + launch, launchDrive());
        }
        MaterialDialog rater = launchDrive();
        // The eighth start adds no second tour.
        assertEquals(1, mTours);
        assertNotNull(rater);
        assertEquals(3, rater.getItems().size());
        // The rater has three items; index 0 opens the store page for this package.
        choose(rater, 0);
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=" + app().getPackageName(), market.getDataString());
        // After rating, the rater does not come back.
        assertNull(launchDrive());

        // A user of the previous version: onboarding shown, the v2 tour not. It closes at once
        // and is seen from then on.
        NewInfraLorladorDatabase.getInstance(app()).v2TourShownFor(false);
        launchDrive();
        // The previous-version user gets the skip-camera variant of the tour.
        assertEquals(NewVersionTourActivity.ACTION_SHOW_SKIP_CAMERA, mTourAction);
        launchDrive();
        // The following start shows no tour, so the count stays at 2.
        assertEquals(2, mTours);
    }

    /** "No thanks" asks again 5 launches later; "feedback" writes an e-mail and ends it. */
    @Test
    public void noThanksAsksAgainAfterFiveLaunchesAndFeedbackOpensAnEmail() {
        // One start plus six more again makes seven, so the call on the next line brings the rater
        // up.
        launchDrive();
        for (int launch = 1; launch < 7; launch++) {
            launchDrive();
        }
        // Index 2 is "no thanks".
        choose(launchDrive(), 2);
        // Launches 1 to 4 after "no thanks" show nothing; the fifth, on the next call, must show
        // the rater again.
        for (int launch = 1; launch < 5; launch++) {
            assertNull("rater on launch " + launch + " after no thanks", launchDrive());
        }
        // Index 1 is feedback.
        choose(launchDrive(), 1);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // The started intent is a chooser; the e-mail intent itself is carried in its
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The subject resource is formatted with "1.0".
        assertEquals(app().getString(R.string.love_lorlador_feedback_email_subject, "1.0"),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // After feedback, the rater does not come back.
        assertNull(launchDrive());
    }
}
