/*
 * Robolectric tests of opening a file from My Drive on a signed-up account. A tapped document is
 * downloaded behind a progress dialog and then handed to another app by an ACTION_VIEW intent. The
 * quick action with id 1004 hands over an HTTP URL instead of a local file. Other tests cover a
 * missing viewer, a file deleted on the server and a file with no MIME type. Each test registers
 * viewer activities with viewer, uploads, opens My Drive with the expected row count and taps. It
 * then takes the started intent with waitForStart and checks its data, by reading the local file
 * or by fetching the URL with get.
 */
package com.lorlador.android.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.DownloadDocumentFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.OpenFileTypeFragment;
import com.lorlador.android.utils.LorladorCacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest extends SignedInOnDrive {

    @Test
    public void tappedDocumentDownloadsWithProgressAndGoesToAViewer() throws Exception {
        // Without this text/plain viewer on the file scheme, the ACTION_VIEW intent would not
        // resolve and the app would show the no-application error instead.
        viewer("text/plain", null);
        // new char[50000] is all '\0', and replace turns each one into 'x'. Being ASCII, the text
        // is also exactly 50000 bytes in UTF-8, so the byte read-back below checks the whole file.
        String text = new String(new char[50000]).replace('\0', 'x');
        upload("notes.txt", text, null);
        FileStructureActivity activity = openMyDrive(1);

        tap(activity, "notes.txt");
        // The progress dialog is captured while it exists, so its final progress can still be read
        // after the viewer has started.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        Intent view = waitForStart(activity);

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The intent's data is a path to the downloaded local file. Reading it back as UTF-8
        // proves the whole content arrived.
        assertEquals(text, new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()),
                StandardCharsets.UTF_8));
        // A progress of 100 shows the dialog was driven to the end, not only opened.
        assertEquals(100, progress.getCurrentProgress());
    }

    @Test
    public void documentStillOpensWhenTheScreenTurnsDuringItsDownload() throws Exception {
        viewer("text/plain", null);
        upload("notes.txt", "turned", null);
        FileStructureActivity activity = openMyDrive(1);

        tap(activity, "notes.txt");
        // Runs main-looper tasks one at a time, and only until the download fragment is attached,
        // so the recreate happens as soon as the download dialog exists.
        while (shown(activity, DownloadDocumentFragment.class) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // recreate replaces the activity, so the started intent has to be looked for on the new
        // instance from mDrive.get(), not on the old reference.
        mDrive.recreate();
        Intent view = waitForStart(mDrive.get());

        assertEquals("text/plain", view.getType());
        assertEquals("turned", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void streamWithHandsTheFileUrlToAPlayer() throws Exception {
        // The http scheme means only an intent whose data is a web URL matches this player.
        viewer("audio/*", "http");
        upload("song.mp3", "ID3 tune", null);
        FileStructureActivity activity = openMyDrive(1);

        quickAction(activity, "song.mp3", 1004);
        Intent play = waitForStart(activity);

        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        // The intent's data is a URL, and fetching it must return the uploaded bytes.
        assertEquals("ID3 tune", get(play.getData().toString()));
    }

    @Test
    public void withoutAnAppToTakeTheFileTheUserIsTold() throws Exception {
        // No viewer is registered here, so neither file can be resolved to an activity.
        upload("notes.txt", "no viewer", null);
        upload("song.mp3", "no player", null);
        FileStructureActivity activity = openMyDrive(2);

        tap(activity, "notes.txt");
        // Both conditions must hold, so the message is checked only after the download fragment
        // has gone.
        waitFor(() -> shown(activity, DownloadDocumentFragment.class) == null
                && shown(activity, ErrorAlertDialogFragment.class) != null);
        // The document case uses its own string. The dismissal that follows removes this fragment,
        // so the stream check below finds a new error fragment rather than this one.
        assertEquals(app().getString(R.string.no_available_application), errorMessage(activity));
        ((ErrorAlertDialogFragment) shown(activity, ErrorAlertDialogFragment.class)).dismissAllowingStateLoss();

        quickAction(activity, "song.mp3", 1004);
        waitFor(() -> shown(activity, ErrorAlertDialogFragment.class) != null);
        assertEquals(app().getString(R.string.no_available_application_for_stream), errorMessage(activity));
        // Neither failure started any activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void documentGoneFromTheServerClosesTheDialogAndOpensNothing() throws Exception {
        viewer("text/plain", null);
        NewInfraFileMetaData gone = upload("notes.txt", "soon gone", null);
        FileStructureActivity activity = openMyDrive(1);
        // The item is deleted after the list has loaded it, so its row is still shown but the
        // server no longer has it.
        mApi.deleteItem(gone);

        tap(activity, "notes.txt");
        // The instanceof check also covers a null latest dialog. Requiring a MaterialDialog that
        // is no longer showing means the dialog must have opened and then closed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && !ShadowDialog.getLatestDialog().isShowing());

        assertEquals(null, shown(activity, DownloadDocumentFragment.class));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // The cache directory that LorladorCacheUtil resolves must hold no notes.txt after the
        // failed download.
        assertFalse(new File(LorladorCacheUtil.getDiskCacheDir(app(), "/cache/file/"), "notes.txt").exists());
    }

    @Test
    public void fileWithNoMimeTypeOpensAsTheTypePicked() throws Exception {
        // The name has no extension, and opening it is expected to ask for a type.
        upload("README", "untyped", null);
        FileStructureActivity activity = openMyDrive(1);

        tap(activity, "README");
        waitFor(() -> shown(activity, OpenFileTypeFragment.class) != null);
        RecyclerView types = ((MaterialDialog) ((DialogFragment) shown(activity, OpenFileTypeFragment.class))
                .getDialog()).getRecyclerView();
        // A RecyclerView creates its view holders only once measured and laid out. Without these
        // two calls, findViewHolderForAdapterPosition(0) would return null.
        types.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        types.layout(0, 0, 1080, 1920);

        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = waitForStart(activity);

        assertEquals(ViewPhotoActivity.class.getName(), open.getComponent().getClassName());
        NewInfraFileMetaData file = open.getParcelableExtra("file_metadata");
        assertEquals("README", file.mName);
        assertEquals("image/*", file.mMime);
    }

    /**
     * Reads the message from the error fragment's arguments. It throws NullPointerException if no
     * ErrorAlertDialogFragment is attached.
     */
    private static String errorMessage(FileStructureActivity activity) {
        return shown(activity, ErrorAlertDialogFragment.class).getArguments()
                .getString(ErrorAlertDialogFragment.ERROR_DIALOG_MESSAGE);
    }

    /** Another app on the device views files of the type (from the scheme, when given). */
    static void viewer(String type, String scheme) throws Exception {
        // The component is registered first, and then an ACTION_VIEW filter with the DEFAULT
        // category is attached to it, which an implicit activity start needs in order to match.
        ComponentName app = new ComponentName("com.example.viewer", "com.example.viewer.View");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        // A null scheme falls back to file, the scheme of the local path handed over after a
        // download.
        filter.addDataScheme(scheme != null ? scheme : "file");
        pm.addIntentFilterForActivity(app, filter);
    }

    private static void tap(FileStructureActivity activity, String name) {
        ListView list = list(activity);
        // The position and the id come from the list itself, and performItemClick passes them to
        // the list's item click listener as a real tap would. The row is looked up twice, and each
        // lookup lays the list out again.
        int pos = list.getPositionForView(row(activity, name));
        list.performItemClick(row(activity, name), pos, list.getItemIdAtPosition(pos));
    }

    static Intent waitForStart(FileStructureActivity activity) throws Exception {
        // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes each intent it returns, so this saved value is the only copy.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static String get(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Fails unless the server answers 200, then reads the whole body as UTF-8 and closes the
        // stream.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
