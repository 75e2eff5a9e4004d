/*
 * Robolectric tests of app start-up. SplashScreenActivity, run with a token already obtained
 * through NewInfraLorladorApi.authenticate, refreshes the profile and opens FileStructureActivity,
 * even when it was stopped while the profile loaded. The carousel test walks IntroActivity's
 * ViewPager and checks that the title, the description and the page animation follow the current
 * page.
 */
package com.lorlador.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.activities.SplashScreenActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.fragments.IntroAccessFragment;
import com.lorlador.android.fragments.IntroSecureFragment;
import com.lorlador.android.fragments.IntroShareFragment;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class StartIntroTest extends AuthTestBase {

    @Test
    public void splashWithTokenRefreshesProfileAndOpensMyDrive() throws Exception {
        createAccount("mary@example.com", "secret5");
        AuthenticationFields auth = new AuthenticationFields();
        auth.mEmail = "mary@example.com";
        auth.mPassword = "secret5";
        // Authenticating before the splash starts leaves the app holding a token, so the splash
        // takes the signed-in path.
        NewInfraLorladorApi.getInstance(app()).authenticate(auth);

        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        // The splash starts the next screen only after the profile request answers, so the test
        // waits for it.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(FileStructureActivity.class.getName(), next[0].getComponent().getClassName());
        // The refreshed profile writes the email to preferences.
        assertEquals("mary@example.com", new ApplicationPreferences(app()).getEmail());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashLeftWhileTheProfileLoadsOpensMyDriveWhenBack() throws Exception {
        createAccount("ivan@example.com", "secret6");
        AuthenticationFields auth = new AuthenticationFields();
        auth.mEmail = "ivan@example.com";
        auth.mPassword = "secret6";
        NewInfraLorladorApi.getInstance(app()).authenticate(auth);

        ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Stopped before the profile answers.
        c.pause().stop();
        final boolean[] refreshed = new boolean[1];
        // Subscribes on the app's Otto bus to Intent events, which the test takes as the sign that
        // the refresh finished.
        Object listener = new Object() {
            @Subscribe
            public void refreshed(Intent intent) {
                refreshed[0] = true;
            }
        };
        LorladorApplication.getEventBus().register(listener);
        waitFor(() -> refreshed[0]);
        // Unregistered so the listener does not outlive the test on the shared bus.
        LorladorApplication.getEventBus().unregister(listener);
        // While stopped, the splash must not start a screen.
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // After restart and resume the splash goes on to FileStructureActivity.
        c.restart().resume();
        final SplashScreenActivity splash = c.get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(FileStructureActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void introCarouselShowsThreeAnimatedPages() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_viewpager);
        TextView title = (TextView) intro.findViewById(R.id.intro_title);
        TextView description = (TextView) intro.findViewById(R.id.intro_description);
        String[] titles = intro.getResources().getStringArray(R.array.intro_titles);
        // Three pages, the first shown at start with its title and a description formatted with
        // the app's name.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(titles[0], title.getText().toString());
        assertEquals(intro.getString(R.string.intro_accesspage_description, "Lorlador"), description.getText().toString());
        // The comet view on the first page has an animation set.
        assertNotNull(page(intro, IntroAccessFragment.class).getView().findViewById(R.id.comet).getAnimation());

        // The pages' animations restart themselves for as long as they show: the looper isn't run.
        pager.setCurrentItem(1);
        // Switching pages updates the shared title and description views above the pager.
        assertEquals(titles[1], title.getText().toString());
        assertEquals(intro.getString(R.string.intro_sharepage_description), description.getText().toString());
        assertNotNull(page(intro, IntroShareFragment.class).getView().findViewById(R.id.cloud_large).getAnimation());

        pager.setCurrentItem(2);
        assertEquals(titles[2], title.getText().toString());
        assertEquals(intro.getString(R.string.intro_securepage_description, "Lorlador"), description.getText().toString());
        // The secure page is only checked for having been created with a view.
        assertNotNull(page(intro, IntroSecureFragment.class));
    }

    private static Fragment page(IntroActivity intro, Class<? extends Fragment> type) {
        // Fragments without a view, such as pages not yet created by the pager, are skipped; with
        // no match the test fails with the page's class name.
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }
}
