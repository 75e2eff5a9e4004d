/*
 * Robolectric tests of the quick action with item id 1002 on My Drive. It is expected to copy a
 * server-made link for the file to the clipboard and start an ACTION_CHOOSER whose EXTRA_INTENT
 * carries the same link as EXTRA_TEXT. Each successful case proves the link works by fetching it
 * over HTTP and comparing the body with the uploaded text. Other cases cover a file deleted on the
 * server, which must give an error toast and no link, and a link that arrives after the activity
 * has stopped, which must still reach the clipboard.
 */
package com.lorlador.android.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest extends SignedInOnDrive {

    @Test
    public void quickActionShareCopiesTheLinkAndOffersItToOtherApps() throws Exception {
        // Another app on the device takes shared text.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Send");
        // A send activity for text/plain with the DEFAULT category gives the chooser an app to
        // resolve to.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(chat);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(chat, send);
        upload("notes.txt", "hello share", null);
        FileStructureActivity activity = openMyDrive(1);

        quickAction(activity, "notes.txt", 1002);
        Intent chooser = waitForChooser(activity);

        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's inner intent must name the registered app's package.
        assertEquals("com.example.chat", target.getPackage());
        String link = target.getStringExtra(Intent.EXTRA_TEXT);
        // The shared link, the clipboard contents and the served file must all agree.
        assertEquals(link, clipboard());
        assertEquals("hello share", get(link));
    }

    @Test
    public void withNoOtherAppTheChooserStillCarriesTheLink() throws Exception {
        upload("notes.txt", "alone", null);
        FileStructureActivity activity = openMyDrive(1);

        quickAction(activity, "notes.txt", 1002);
        Intent chooser = waitForChooser(activity);

        // With no send activity registered, a chooser must still be started, and its inner intent
        // still holds the link.
        Intent base = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(clipboard(), base.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("alone", get(base.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void fileGoneFromTheServerGivesTheErrorAndNoLink() throws Exception {
        NewInfraFileMetaData gone = upload("notes.txt", "soon gone", null);
        FileStructureActivity activity = openMyDrive(1);
        // The item is deleted after the list loaded, so its row is shown but no link can be made
        // for it.
        mApi.deleteItem(gone);

        quickAction(activity, "notes.txt", 1002);
        // The failure is reported only as a toast, compared with the app's string.
        waitFor(() -> app().getString(R.string.dialog_generate_share_link_error)
                .equals(ShadowToast.getTextOfLatestToast()));

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shown(activity, GenerateShareLinkFragment.class));
        // A failed request must leave the clipboard with no primary clip at all.
        assertFalse(((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void aLinkReadyAfterTheScreenIsLeftIsStillCopied() throws Exception {
        upload("notes.txt", "while away", null);
        FileStructureActivity activity = openMyDrive(1);

        quickAction(activity, "notes.txt", 1002);
        // The activity is paused, its state saved and the activity stopped right after the
        // request, so the link arrives while the screen is no longer in front.
        mDrive.pause().saveInstanceState(new Bundle()).stop();
        waitFor(() -> ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());

        // Only the clipboard is checked here; no chooser is expected.
        assertEquals("while away", get(clipboard()));
    }

    private static Intent waitForChooser(FileStructureActivity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // Each poll removes one started intent, so any intent that is not a chooser is dropped and
        // the next poll looks at the following one.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(next[0].getAction()));
        return next[0];
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard fails as an assertion rather than as a NullPointerException. The link
        // is the text of the first clip item.
        assertNotNull(cm.getPrimaryClip());
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String get(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Fails unless the server answers 200, then returns the whole body as UTF-8.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
