/*
 * Checks in-app messages polled from the test server against a signed-in account: action banners
 * and text subtitles on My Drive and Photos, message dialogs shown when the display alarm fires,
 * and the over-the-limit dialog raised by a local broadcast. Each test writes messages.json into
 * the server data, opens a screen, then runs the poll and display service intents itself, since no
 * host runs them. The database's stored messages for the signed-in user are counted to see what a
 * poll or a dismissal kept. Started activities are read back to check which URL a WebViewActivity
 * was asked to load.
 */
package com.lorlador.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.PhotosActivity;
import com.lorlador.android.activities.WebViewActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.InAppMessageDialog;
import com.lorlador.android.fragments.dialogs.OTLMessageDialog;
import com.lorlador.android.services.PollInAppMessageService;
import com.lorlador.android.settings.SignedInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InAppMessagesTest extends SignedInTestBase {

    /**
     * An action banner that cannot be dismissed and links to an upgrade page, plus a text banner
     * with an empty title whose body is expected as the action bar subtitle.
     */
    private static final String BANNERS = "[{\"id\":\"b1\",\"type\":\"banner_action\",\"title\":\"Trial\","
            + "\"body\":\"Your trial ends soon\",\"actions\":[{\"text\":\"Upgrade\",\"uri\":\"https://up.example/plan\"}],"
            + "\"flags\":{\"dismissable\":false}},"
            + "{\"id\":\"t1\",\"type\":\"banner_text\",\"title\":\"\",\"body\":\"Maintenance tonight\",\"actions\":[],\"flags\":null}]";

    /**
     * One dismissable message of type data with a linked action and a second action whose uri is
     * null.
     */
    private static final String DIALOG = "[{\"id\":\"d1\",\"type\":\"data\",\"title\":\"New: shared links\","
            + "\"body\":\"Share any file with a link.\",\"actions\":[{\"text\":\"Learn more\",\"uri\":\"https://help.example/links\"},"
            + "{\"text\":\"Later\",\"uri\":null}],\"flags\":{\"dismissable\":true}}]";

    private static void serverMessages(String json) throws Exception {
        // Replaces the JSON that the following polls read from the server data.
        Files.write(new File(sServerData, "messages.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The host's part: runs the in-app message service intents the app has asked for. */
    private static void runMessageServices(Activity a) {
        // Drains every started service; only PollInAppMessageService intents are run, each on a
        // freshly created service with startId 1, and the rest are dropped.
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(PollInAppMessageService.class.getName())) {
                Robolectric.buildService(PollInAppMessageService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** The WebViewActivity the screen asked for, skipping the other screens it started. */
    private static Intent webView(Activity a) {
        // Skips started activities until a WebViewActivity intent turns up; one must have been
        // started.
        Intent i = shadowOf(a).getNextStartedActivity();
        while (!i.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }

    private static TextView banner(Activity a) {
        // Null while the screen has not inflated a banner.
        return a.findViewById(R.id.banner_title);
    }

    private static DialogFragment shown(FragmentActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of the type whose dialog exists and is on screen, or
            // null, so waits can poll it until a dialog appears.
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    @Test
    public void polledBannersShowInMyDriveAndPhotosAndGoWhenTheServerDropsThem() throws Exception {
        serverMessages(BANNERS);
        ActivityController<FileStructureActivity> c = Robolectric.buildActivity(FileStructureActivity.class).setup();
        FileStructureActivity drive = c.get();
        runMessageServices(drive);

        // The banner appears only after the polled messages are handled, so this waits rather than
        // checking once.
        waitFor(() -> banner(drive) != null && banner(drive).isShown());
        assertEquals("Your trial ends soon", banner(drive).getText().toString());
        assertEquals("Maintenance tonight", drive.getSupportActionBar().getSubtitle().toString());
        drive.findViewById(R.id.banner_cta_item).performClick();
        assertEquals("https://up.example/plan", webView(drive).getStringExtra("webview_url"));

        PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        runMessageServices(photos);
        waitFor(() -> banner(photos) != null && banner(photos).isShown());
        assertEquals("Your trial ends soon", banner(photos).getText().toString());

        serverMessages("[]");
        // Pausing and resuming My Drive queues a new poll, which now reads an empty list and must
        // hide the banner.
        c.pause().resume();
        runMessageServices(drive);
        waitFor(() -> !banner(drive).isShown());
    }

    /** A banner whose only action has no link shows no banner, and My Drive goes on. */
    @Test
    public void aBannerWhoseActionHasNoLinkLeavesMyDriveWithoutABanner() throws Exception {
        serverMessages("[{\"id\":\"b2\",\"type\":\"banner_action\",\"title\":\"Tip\","
                + "\"body\":\"Photos back up on Wi-Fi\",\"actions\":[{\"text\":\"Got it\",\"uri\":null}],"
                + "\"flags\":null},"
                + "{\"id\":\"t1\",\"type\":\"banner_text\",\"title\":\"\",\"body\":\"Maintenance tonight\",\"actions\":[],\"flags\":null}]");
        FileStructureActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        runMessageServices(drive);

        waitFor(() -> drive.getSupportActionBar().getSubtitle() != null);
        assertEquals("Maintenance tonight", drive.getSupportActionBar().getSubtitle().toString());
        // Passes whether the banner view was never inflated or is hidden.
        assertTrue(banner(drive) == null || !banner(drive).isShown());
    }

    /** The host's part: fires the daily display alarm that My Drive set. */
    private static void fireDisplayAlarm() {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Scans every scheduled alarm, takes the intent saved in its PendingIntent and runs just
        // the display-action ones as a service start.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            if (PollInAppMessageService.ACTION_DISPLAY.equals(i.getAction())) {
                Robolectric.buildService(PollInAppMessageService.class, i).create().startCommand(0, 1);
            }
        }
    }

    private static int storedMessages() {
        // Counts the messages stored for the signed-in user name.
        Cursor c = NewInfraLorladorDatabase.getInstance(app()).getInAppMessages(new ApplicationPreferences(app()).getUserName());
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void messageDialogOpensItsLinkAndDontShowAgainKeepsItAway() throws Exception {
        // Cutting BANNERS' closing bracket and DIALOG's opening one joins them into one array of
        // three messages; the wait below expects only one of them, the dialog message, to be
        // stored.
        serverMessages(BANNERS.substring(0, BANNERS.length() - 1) + "," + DIALOG.substring(1));
        FileStructureActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        runMessageServices(drive);
        waitFor(() -> storedMessages() == 1 && banner(drive) != null && banner(drive).isShown());

        fireDisplayAlarm();
        waitFor(() -> shown(drive, InAppMessageDialog.class) != null);
        // Showing the dialog must not hide the banner.
        assertTrue("the banner the server still serves stays", banner(drive).isShown());
        MaterialDialog d = (MaterialDialog) shown(drive, InAppMessageDialog.class).getDialog();
        assertEquals("New: shared links", d.getTitleView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://help.example/links", webView(drive).getStringExtra("webview_url"));

        // Following the link does not remove the message, so the next display alarm shows the
        // dialog again.
        fireDisplayAlarm();
        waitFor(() -> shown(drive, InAppMessageDialog.class) != null);
        ((MaterialDialog) shown(drive, InAppMessageDialog.class).getDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        waitFor(() -> storedMessages() == 0);
    }

    @Test
    public void aPollThatCannotReachTheServerKeepsTheStoredMessages() throws Exception {
        serverMessages(DIALOG);
        NewInfraLorladorApi.getInstance(app()).checkInAppMessages();
        assertEquals(1, storedMessages());

        // Binding port 0 takes a free port and closing it frees it again, so the server URL set
        // below points at a port with nothing listening.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        new ApplicationPreferences(app()).setServerUrl("http://127.0.0.1:" + gone.getLocalPort());
        NewInfraLorladorApi.getInstance(app()).checkInAppMessages();
        // The failed poll must leave the one stored message in place.
        assertEquals(1, storedMessages());
    }

    @Test
    public void aMessageThatIsNotDismissableOffersNoDontShowAgain() throws Exception {
        serverMessages(DIALOG.replace("\"dismissable\":true", "\"dismissable\":false"));
        FileStructureActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        runMessageServices(drive);
        waitFor(() -> storedMessages() == 1);

        fireDisplayAlarm();
        waitFor(() -> shown(drive, InAppMessageDialog.class) != null);
        MaterialDialog d = (MaterialDialog) shown(drive, InAppMessageDialog.class).getDialog();
        // Not dismissable hides the neutral button, while the second action, Later, sits on the
        // negative button.
        assertEquals(View.GONE, d.getActionButton(DialogAction.NEUTRAL).getVisibility());
        assertEquals("Later", d.getActionButton(DialogAction.NEGATIVE).getText().toString());
    }

    @Test
    public void overTheLimitBroadcastShowsOneDialogThatOffersTheUpgradePage() throws Exception {
        AppCompatActivity drive = Robolectric.buildActivity(FileStructureActivity.class).setup().get();
        Intent otl = new Intent("com.lorlador.android.ACTION_OVER_THE_LIMIT_MESSAGE")
                .putExtra("over_the_limit_message", "Your account is full.");

        // Sending the same broadcast twice must still leave exactly one OTLMessageDialog among the
        // screen's fragments.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(otl);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(otl);
        waitFor(() -> shown(drive, OTLMessageDialog.class) != null);
        int dialogs = 0;
        for (Fragment f : drive.getSupportFragmentManager().getFragments()) {
            dialogs += f instanceof OTLMessageDialog ? 1 : 0;
        }
        assertEquals(1, dialogs);
        MaterialDialog d = (MaterialDialog) shown(drive, OTLMessageDialog.class).getDialog();
        assertEquals("Your account is full.", d.getContentView().getText().toString());
        assertEquals(View.VISIBLE, d.getActionButton(DialogAction.POSITIVE).getVisibility());

        d.getActionButton(DialogAction.POSITIVE).performClick();
        // The upgrade page is the account management path on the configured server.
        assertEquals(serverUrl() + "/v2/account/manage", webView(drive).getStringExtra("webview_url"));
    }
}
