package com.lorlador.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;

import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.activities.SignInActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.FileChooseDestinationFragment;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.tasks.LorladorShareTask;
import com.lorlador.android.utils.LorladorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest extends SignedInTestBase {

    /**
     * The other app's side: names its shared files by content:// URI, as a gallery or mail app does.
     * It no longer lists a file whose name starts with "gone".
     */
    public static class OtherAppFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers with the caller's projection and one row of two values: null first, then the
         * URI's last path segment. A projection of any other length makes addRow throw.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            // A name starting with "gone" gets an empty cursor, so the app finds no row for that
            // file and must leave it out.
            if (uri.getLastPathSegment().startsWith("gone")) return c;
            c.addRow(new Object[] {null, uri.getLastPathSegment()});
            return c;
        }
        /**
         * Every shared file reports text/plain. Insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void filesSharedFromAnotherAppAreUploadedToTheChosenFolder() throws Exception {
        // Creates an Inbox folder at the root on the server and keeps its id, so the uploaded
        // files can be found in it later.
        String inbox = NewInfraLorladorApi.getInstance(app()).createFolder("", "Inbox", null).get(0).mId;
        Intent choose = shareAndChoose("a.txt", "first", "b.txt", "second");

        FileChooseDestinationActivity chooser = Robolectric.buildActivity(FileChooseDestinationActivity.class, choose)
                .setup().get();
        AbsListView folders = chooser.findViewById(R.id.file_list);
        // The chooser loads its folder list asynchronously, so the test waits until Inbox has a
        // row.
        waitFor(() -> rowNamed(folders, "Inbox") >= 0);
        shadowOf(folders).populateItems();
        int row = rowNamed(folders, "Inbox");
        // Clicking the Inbox row picks it as the destination. Idling the main looper lets that
        // work finish before the upload button is looked up.
        folders.performItemClick(folders.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        chooser.getSupportFragmentManager().findFragmentByTag(FileChooseDestinationFragment.FRAGMENT_TAG)
                .getView().findViewById(R.id.file_upload_upload_button).performClick();

        // Starts the upload service so the queued copies are sent.
        startService(UploadManager.class);
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(app());
        // Waits until the app's database lists both names inside Inbox, then compares each file's
        // bytes on the server with the text it was shared with.
        waitFor(() -> idIn(db, inbox, "a.txt") != null && idIn(db, inbox, "b.txt") != null);
        assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), serverBytes(idIn(db, inbox, "a.txt")));
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), serverBytes(idIn(db, inbox, "b.txt")));
    }

    @Test
    public void sharedNamesCannotWriteOutsideTheCacheAndCancelDropsTheCopies() throws Exception {
        // The first name contains "../", and appendPath keeps it as one encoded segment, so the
        // provider hands the whole relative path back as the file name.
        Intent choose = shareAndChoose("../shared_prefs/evil.xml", "bad", "ok.txt", "fine");
        ArrayList<FileToUpload> files = choose.getParcelableArrayListExtra(LorladorShareTask.SHARE_FILE_LIST);
        assertEquals(1, files.size());
        assertEquals("ok.txt", files.get(0).mName);
        // Only ok.txt survives. Nothing is written where the relative name points, which is
        // shared_prefs next to the cache dir.
        assertFalse(new File(app().getCacheDir().getParentFile(), "shared_prefs/evil.xml").exists());
        File copy = new File(files.get(0).mSourcePath);
        assertTrue(copy.exists());

        FileChooseDestinationActivity chooser = Robolectric.buildActivity(FileChooseDestinationActivity.class, choose)
                .setup().get();
        // Cancelling must finish the chooser and delete the local copy that the share made.
        chooser.findViewById(R.id.file_upload_cancel_button).performClick();
        assertTrue(chooser.isFinishing());
        assertFalse(copy.exists());
    }

    @Test
    public void aSharedFileTheOtherAppNoLongerListsIsLeftOut() throws Exception {
        // gone.txt gets an empty cursor from the provider and is dropped, so only kept.txt reaches
        // the chooser.
        Intent choose = shareAndChoose("gone.txt", "deleted", "kept.txt", "kept");
        ArrayList<FileToUpload> files = choose.getParcelableArrayListExtra(LorladorShareTask.SHARE_FILE_LIST);
        assertEquals(1, files.size());
        assertEquals("kept.txt", files.get(0).mName);
    }

    @Test
    public void aShareStillReachesTheChooserWhenTheScreenTurnsWhileItCopies() throws Exception {
        // The latch holds the copy mid-read until the activity has been recreated.
        CountDownLatch turned = new CountDownLatch(1);
        Intent share = share("a.txt", "first");
        Uri stream = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // This stream is registered again for the URI that share already registered. Its read
        // blocks on the latch, so the share task is still copying when the screen is recreated.
        shadowOf(app().getContentResolver()).registerInputStream(stream,
                new FilterInputStream(new ByteArrayInputStream("first".getBytes(StandardCharsets.UTF_8))) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            turned.await();
                        } catch (InterruptedException e) {
                            // read may only throw IOException, so an interrupt is reported as
                            // InterruptedIOException.
                            throw new InterruptedIOException();
                        }
                        return super.read(b, off, len);
                    }
                });
        // Sets up the activity, then recreates it while the copy is blocked, and releases the copy
        // only after that.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, share).setup().recreate().get();
        turned.countDown();

        // The recreated instance must still start the chooser and finish.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        assertEquals(FileChooseDestinationActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aShareWhileSignedOutWaitsForSignIn() throws Exception {
        // Signs the app out, then calls pointAppAtServer again before sharing.
        LorladorUtil.reset(app(), null);
        pointAppAtServer();
        Intent share = share("a.txt", "first");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // While signed out, sharing starts no activity.
        assertNull(shadowOf(intro).getNextStartedActivity());

        intro.findViewById(R.id.intro_without_promo_login_button).performClick();
        // The login button starts SignInActivity. That same intent is later handed back with the
        // result, as the framework would do.
        Intent signInIntent = shadowOf(intro).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_user_id)).setText(mEmail);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(PASSWORD);
        // Signs in with the base class's account and waits for SignInActivity to finish. Its
        // result code is then delivered to IntroActivity as the result of its sign-in request.
        signIn.findViewById(R.id.sign_in_login).performClick();
        waitFor(signIn::isFinishing);
        shadowOf(intro).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), null);

        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        // After sign-in, IntroActivity resumes the held share and starts the chooser with a.txt.
        Intent choose = shadowOf(intro).getNextStartedActivity();
        assertEquals(FileChooseDestinationActivity.class.getName(), choose.getComponent().getClassName());
        ArrayList<FileToUpload> files = choose.getParcelableArrayListExtra(LorladorShareTask.SHARE_FILE_LIST);
        assertEquals("a.txt", files.get(0).mName);
    }

    /**
     * Another app shares the given (name, text) files with SEND_MULTIPLE while signed in; returns
     * the intent that IntroActivity starts once its share task has copied them.
     */
    private static Intent shareAndChoose(String... nameAndText) throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, share(nameAndText)).setup().get();
        // The share is copied off the main thread, so the chooser intent is polled for. The
        // assertion fails if the first activity started is anything else.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent choose = shadowOf(intro).getNextStartedActivity();
        assertEquals(FileChooseDestinationActivity.class.getName(), choose.getComponent().getClassName());
        return choose;
    }

    /** The SEND_MULTIPLE intent of another app sharing the given (name, text) files. */
    private static Intent share(String... nameAndText) throws Exception {
        // Registers OtherAppFiles under the authority that every built URI uses.
        Robolectric.setupContentProvider(OtherAppFiles.class, "other.app.files");
        ArrayList<Uri> streams = new ArrayList<>();
        for (int i = 0; i < nameAndText.length; i += 2) {
            Uri uri = new Uri.Builder().scheme("content").authority("other.app.files").appendPath(nameAndText[i]).build();
            shadowOf(app().getContentResolver()).registerInputStream(uri,
                    new ByteArrayInputStream(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8)));
            streams.add(uri);
        }
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
    }

    /**
     * Treats each adapter item as a cursor and matches its name column exactly. Returns -1 while
     * there is no adapter or no matching row.
     */
    private static int rowNamed(AbsListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndex("name")))) return i;
        }
        return -1;
    }

    /**
     * Scans the app's database listing of the folder and returns the id of the first item with
     * this name, or null. The cursor is closed in every case.
     */
    private static String idIn(NewInfraLorladorDatabase db, String folderId, String name) {
        try (Cursor c = db.getItemsInPathAsCursor(folderId, null, 0)) {
            while (c.moveToNext()) {
                if (name.equals(c.getString(c.getColumnIndex("name")))) return c.getString(c.getColumnIndex("id"));
            }
        }
        return null;
    }
}
