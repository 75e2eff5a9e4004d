/*
 * End-to-end Robolectric tests of FileStructureActivity (My Drive) against a server reached
 * through NewInfraLorladorApi. Before each test a new account signs up with a unique e-mail
 * address. Each test seeds folders or files through the API, opens the activity and works it by
 * clicks, menus, quick-action sheets, dialogs and the destination picker. It then checks the list,
 * the latest toast and, after a forced refresh, what the server returns. Helpers find rows by
 * displayed name through names(), which reads the "name" column of the list's cursor. waitForNames
 * polls until the swipe refresh has stopped and the names match exactly. mController and mActivity
 * hold the current activity: open sets them, and the kill-and-restore test replaces them. signOut
 * tears the activity down and resets the app, so the next test begins from an empty drive.
 */
package com.lorlador.android.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.ServerTestBase;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.FileStructureFragment;
import com.lorlador.android.fragments.dialogs.CreateFolderFragment;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.RenameDialogFragment;
import com.lorlador.android.utils.LorladorUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * My Drive: a new account made through the app's API, then FileStructureActivity
 * driven as a user would against the stand-in server. A tall, phone-wide screen keeps every row and
 * the action bar's Delete on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class MyDriveTest extends ServerTestBase {

    /**
     * Used both to seed the drive and to change it behind the UI's back.
     */
    private NewInfraLorladorApi mApi;
    /**
     * Stays null unless a test calls open; signOut checks for that.
     */
    private ActivityController<FileStructureActivity> mController;
    private FileStructureActivity mActivity;

    @Before
    public void signUp() throws Exception {
        AuthenticationFields auth = new AuthenticationFields();
        // The nanoTime suffix gives each test a new address, so newAccount is always asked for an
        // account that does not exist yet.
        auth.mEmail = "u" + System.nanoTime() + "@example.com";
        auth.mPassword = "secret12";
        // The security questions are given by index, each with its answer.
        auth.mSecurityQ1 = 1;
        auth.mSecurityQ2 = 2;
        auth.mSecurityA1 = "cat";
        auth.mSecurityA2 = "rome";
        mApi = NewInfraLorladorApi.getInstance(app());
        assertTrue(mApi.newAccount(auth));
        mApi.getProfile();
    }

    /**
     * Signs out as the app does, so the next test's account starts from an empty drive; the next
     * test's Application gets its own request queue (one process has one Application).
     */
    @After
    public void signOut() {
        if (mController != null) {
            // Destroys the activity only if a test opened it.
            mController.pause().stop().destroy();
        }
        LorladorUtil.reset(app(), null);
        VolleyRequestManager.sInstance = null;
    }

    @Test
    public void browseListsFoldersOpensOneGoesBackRefreshesAndSorts() throws Exception {
        // createFolder returns a list whose first entry is the new folder. Its id, not its name,
        // forms the parent path "/" + id used for Inner.
        String docs = mApi.createFolder(null, "Docs", null).get(0).mId;
        mApi.createFolder("/" + docs, "Inner", null);
        mApi.createFolder(null, "Zed", null);
        // The root shows only Docs and Zed, because Inner lives inside Docs.
        open("Docs", "Zed");

        click("Docs");
        waitForNames("Inner");
        // The list header goes back up to the parent folder, here the root.
        mActivity.findViewById(R.id.file_list_header_view).performClick();
        waitForNames("Docs", "Zed");

        // Made elsewhere: only a forced refresh (menu or swipe) asks the server past Volley's cache.
        mApi.createFolder(null, "Alpha", null);
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        waitForNames("Alpha", "Docs", "Zed");
        Thread.sleep(1100); // the server keeps whole seconds: Beta is the newest item
        mApi.createFolder(null, "Beta", null);
        // The swipe gesture's listener is the fragment.
        ((FileStructureFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(FileStructureFragment.FRAGMENT_TAG)).onRefresh();
        // The swipe refresh also reaches the server, so Beta appears without a menu refresh.
        waitForNames("Alpha", "Beta", "Docs", "Zed");

        shadowOf(mActivity).clickMenuItem(R.id.menu_sort_list);
        // Item 1 of the sort dialog must put the newest item, Beta, first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> names().get(0).equals("Beta"));
    }

    @Test
    public void createFolderRefusesBadNamesThenMakesIt() throws Exception {
        open();
        mActivity.findViewById(R.id.new_folder_fab).performClick();
        // Lets the fragment transaction run so the create-folder dialog exists before it is looked
        // up.
        idle();
        MaterialDialog dialog = (MaterialDialog) dialogOf(CreateFolderFragment.class);
        EditText name = (EditText) dialog.findViewById(R.id.create_folder_name);
        name.setText("a/b");
        // The name field refuses a slash, so typing "a/b" leaves it empty.
        assertEquals("", name.getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Confirming with the empty field toasts the empty-name message and creates nothing.
        assertEquals(app().getString(R.string.folder_name_cant_be_empty), ShadowToast.getTextOfLatestToast());

        mActivity.findViewById(R.id.new_folder_fab).performClick();
        idle();
        dialog = (MaterialDialog) dialogOf(CreateFolderFragment.class);
        ((EditText) dialog.findViewById(R.id.create_folder_name)).setText("Plans");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForNames("Plans");
        // The refresh confirms the server holds the new folder, not only the local list.
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        waitForNames("Plans");
    }

    @Test
    public void renameFromTheRowsContextMenu() throws Exception {
        mApi.createFolder(null, "Old", null);
        open("Old");
        renameTo("Old", "New");
        waitForNames("New");
        // The refresh proves the rename reached the server.
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        waitForNames("New");
    }

    @Test
    public void deleteSeveralFromTheActionBar() throws Exception {
        mApi.createFolder(null, "A", null);
        mApi.createFolder(null, "B", null);
        mApi.createFolder(null, "C", null);
        open("A", "B", "C");
        // Checks A and C, positions 0 and 2; the idle lets the action bar with Delete appear.
        list().setItemChecked(position("A"), true);
        list().setItemChecked(position("C"), true);
        idle();
        mActivity.findViewById(R.id.context_menu_delete).performClick();
        idle();
        confirm(DeleteConfirmationFragment.class);
        waitForNames("B");
        // A single toast reports the count, here 2.
        assertEquals(app().getString(R.string.delete_multiple_success, 2), ShadowToast.getTextOfLatestToast());
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        waitForNames("B");
    }

    @Test
    public void deleteConfirmationOpenWhenTheSystemKillsTheAppStillDeletes() throws Exception {
        mApi.createFolder(null, "A", null);
        mApi.createFolder(null, "B", null);
        open("A", "B");
        // The sheet item with id 1003 opens the delete confirmation for A.
        quickAction("A", 1003);

        // The system saves My Drive's state (through a Parcel), kills the process and restores it.
        mController.pause().stop();
        Bundle state = new Bundle();
        mController.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing the state to a Parcel and reading it back with the test's class loader means
        // everything saved must survive parceling, as it must across a real process death.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // The new activity is created from the restored bundle. The confirmation dialog comes back
        // from that state, and its positive button must still delete A.
        mController = Robolectric.buildActivity(FileStructureActivity.class).setup(restored);
        mActivity = mController.get();
        idle();

        confirm(DeleteConfirmationFragment.class);
        waitForNames("B");
    }

    @Test
    public void moveFromTheQuickActionSheetIntoAChosenFolder() throws Exception {
        mApi.createFolder(null, "Docs", null);
        mApi.createFolder(null, "Report", null);
        open("Docs", "Report");
        // Sheet item 1009 starts the destination picker that moveInto works.
        quickAction("Report", 1009);
        moveInto("Docs");
        waitForNames("Docs");
        click("Docs");
        // Report has left the root and now shows inside Docs.
        waitForNames("Report");
    }

    @Test
    public void uploadHereAsksForFilesUnderTheCodeTheActivityAnswers() throws Exception {
        open();
        mActivity.findViewById(R.id.upload_here_fab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(FileExplorerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The file picker must be started for a result, with request code 5000.
        assertEquals(5000, pick.requestCode);
    }

    @Test
    public void renameRefusesEmptyOrUnchangedNamesAndKeepsAFilesExtension() throws Exception {
        File notes = new File(Files.createTempDirectory("drive").toFile(), "notes.txt");
        // Five bytes of text are uploaded with no destination path set, and the file shows in the
        // root list.
        Files.write(notes.toPath(), "hello".getBytes());
        FileToUpload upload = new FileToUpload();
        upload.mName = "notes.txt";
        upload.mSourcePath = notes.getPath();
        mApi.upload(upload, notes.length(), null, false);
        open("notes.txt");

        // A name of one space counts as empty.
        renameTo("notes.txt", " ");
        assertEquals(app().getString(R.string.rename_name_cant_be_empty), ShadowToast.getTextOfLatestToast());
        // "notes" is the same name without the extension, so nothing changes; "memo" becomes
        // memo.txt, keeping the extension.
        renameTo("notes.txt", "notes");
        assertEquals(app().getString(R.string.rename_no_change_made), ShadowToast.getTextOfLatestToast());
        renameTo("notes.txt", "memo");
        waitForNames("memo.txt");
    }

    @Test
    public void whatTheServerRefusesShowsItsErrorAndLeavesTheList() throws Exception {
        mApi.createFolder(null, "A", null);
        mApi.createFolder(null, "B", null);
        NewInfraFileMetaData gone = mApi.createFolder(null, "Gone", null).get(0);
        open("A", "B", "Gone");
        // B already exists, so the server refuses. Its message is toasted word for word and the
        // list stays as it was.
        renameTo("A", "B");
        waitFor(() -> "An item with this name already exists in the destination."
                .equals(ShadowToast.getTextOfLatestToast()));
        waitForNames("A", "B", "Gone");

        // Removed from another device: the row's quick action still offers Delete.
        mApi.deleteItem(gone);
        // Gone is still listed because no refresh ran, so its sheet still offers Delete.
        quickAction("Gone", 1003);
        confirm(DeleteConfirmationFragment.class);
        waitFor(() -> "Item not found.".equals(ShadowToast.getTextOfLatestToast()));
        // The server answers "Item not found." and the row is kept.
        waitForNames("A", "B", "Gone");
    }

    @Test
    public void aFolderWithAnUploadPendingOffersNeitherMoveNorDelete() throws Exception {
        String busy = mApi.createFolder(null, "Busy", null).get(0).mId;
        mApi.createFolder(null, "Idle", null);
        // Queues an upload into Busy for the signed-in account's e-mail.
        NewInfraLorladorDatabase.getInstance(app()).queueForUpload("a.jpg", "/sdcard/a.jpg", "/" + busy,
                new ApplicationPreferences(app()).getEmail(), false, false);
        open("Busy", "Idle");
        // Busy's sheet holds only item 1002; Idle's holds 1002, 1009 and 1003, in that order.
        assertEquals(Arrays.asList(1002), sheetIds("Busy"));
        assertEquals(Arrays.asList(1002, 1009, 1003), sheetIds("Idle"));
    }

    @Test
    public void aFolderWhoseSecondFileAwaitsItsFavouriteDownloadOffersNoDelete() throws Exception {
        String busy = mApi.createFolder(null, "Busy", null).get(0).mId;
        NewInfraFileMetaData second = null;
        for (String name : new String[] {"a.txt", "b.txt"}) {
            File f = new File(Files.createTempDirectory("drive").toFile(), name);
            Files.write(f.toPath(), "hello".getBytes());
            FileToUpload upload = new FileToUpload();
            upload.mName = name;
            upload.mSourcePath = f.getPath();
            upload.mDestinationPath = "/" + busy;
            // After the loop, second holds the metadata of b.txt, the last upload.
            second = mApi.upload(upload, f.length(), null, false);
        }
        open("Busy");
        click("Busy");
        waitForNames("a.txt", "b.txt");
        // Records a download for b.txt.
        NewInfraLorladorDatabase.getInstance(app()).downloadFile(1, second.mId, second.mName, second.mMime, null);
        mActivity.findViewById(R.id.file_list_header_view).performClick();
        waitForNames("Busy");
        // With a download pending inside it, Busy keeps 1009 but loses 1003.
        assertEquals(Arrays.asList(1002, 1009), sheetIds("Busy"));
    }

    @Test
    public void moveNeverEntersTheMovedFolderNorMovesWhereItStands() throws Exception {
        mApi.createFolder(null, "Docs", null);
        open("Docs");
        quickAction("Docs", 1009);
        // The picker does not open the folder being moved, so Move answers the root it stands in.
        moveInto("Docs");
        // The refresh shows from the server that Docs still sits at the root.
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        waitForNames("Docs");
        assertEquals(0, ShadowToast.shownToastCount()); // no move ran: it would toast its outcome
    }

    private void open(String... names) throws Exception {
        // setup() takes the activity through create, start and resume; with no names given, the
        // helper waits for an empty list.
        mController = Robolectric.buildActivity(FileStructureActivity.class).setup();
        mActivity = mController.get();
        waitForNames(names);
    }

    /**
     * Does the host's part around the destination picker the app started: pauses My Drive, taps the
     * folder in the picker's root list, presses Move, delivers the result and resumes My Drive.
     */
    private void moveInto(String folder) throws Exception {
        // Takes the picker intent My Drive started for a result, so the result can be delivered
        // back under the same request.
        ShadowActivity.IntentForResult chooser = shadowOf(mActivity).getNextStartedActivityForResult();
        mController.pause().stop();
        ActivityController<FileChooseDestinationActivity> picker = Robolectric
                .buildActivity(FileChooseDestinationActivity.class, chooser.intent).setup();
        ListView folders = picker.get().findViewById(R.id.file_list);
        // Waits for the picker's folders to load, then lets the rows get views.
        waitFor(() -> folders.getCount() > 0);
        idle();
        // Every row named like folder is clicked. The click uses the child at index i, which
        // assumes the picker list is not scrolled.
        for (int i = 0; i < folders.getCount(); i++) {
            Cursor c = (Cursor) folders.getItemAtPosition(i);
            if (folder.equals(c.getString(c.getColumnIndex("name")))) {
                folders.performItemClick(folders.getChildAt(i), i, 0);
            }
        }
        idle();
        // file_upload_upload_button is the picker's Move button.
        picker.get().findViewById(R.id.file_upload_upload_button).performClick();
        picker.pause().stop().destroy();
        // Delivers the picker's result code and intent to My Drive, as the system does when the
        // picker finishes.
        shadowOf(mActivity).receiveResult(chooser.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        // My Drive resumes after the result has been delivered, in the order a real return
        // follows.
        mController.restart().resume();
        idle();
    }

    private void renameTo(String row, String newName) throws Exception {
        // Opens the row's context menu and chooses the item titled with the rename_title string.
        chooseFromContextMenu(list(), row(row), app().getString(R.string.rename_title));
        idle();
        Dialog rename = dialogOf(RenameDialogFragment.class);
        ((EditText) rename.findViewById(R.id.rename_name)).setText(newName);
        ((MaterialDialog) rename).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private void quickAction(String row, int id) throws Exception {
        AdapterView<?> grid = sheet(row);
        for (int i = 0; i < grid.getCount(); i++) {
            // Clicks the sheet item with this id; if no item has it, nothing is clicked.
            if (((MenuItem) grid.getItemAtPosition(i)).getItemId() == id) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
            }
        }
        idle();
    }

    private List<Integer> sheetIds(String row) throws Exception {
        AdapterView<?> grid = sheet(row);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            ids.add(((MenuItem) grid.getItemAtPosition(i)).getItemId());
        }
        // Closing the sheet lets the next sheet() call see a newly shown dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return ids;
    }

    /** Taps the row's quick-action button and waits for the sheet the app then builds. */
    private AdapterView<?> sheet(String row) throws Exception {
        // Remembers the latest dialog so the wait below spots a new BottomSheet and not one left
        // over.
        Dialog before = ShadowDialog.getLatestDialog();
        row(row).findViewById(R.id.list_file_structure_item_quickaction).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof BottomSheet);
        return ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
    }

    private void confirm(Class<? extends Fragment> dialog) {
        ((MaterialDialog) dialogOf(dialog)).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Returns the dialog of the first attached fragment of this type; fails the test if none is
     * attached.
     */
    private Dialog dialogOf(Class<? extends Fragment> type) {
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return ((android.support.v4.app.DialogFragment) f).getDialog();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void click(String name) {
        idle();
        // The row's view and its adapter position are both needed for the item click; the id
        // passed is 0.
        list().performItemClick(row(name), position(name), 0);
        idle();
    }

    private ListView list() {
        return mActivity.findViewById(R.id.file_list);
    }

    private View row(String name) {
        idle();
        // ListView only has children for visible rows, so the child index is the adapter position
        // minus the first visible position.
        return list().getChildAt(position(name) - list().getFirstVisiblePosition());
    }

    private int position(String name) {
        // Returns -1 when no row has this name.
        return names().indexOf(name);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            Cursor c = (Cursor) list().getItemAtPosition(i);
            names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }

    /** Waits until the refresh has ended and the list shows exactly these names, in this order. */
    private void waitForNames(String... expected) throws Exception {
        waitFor(() -> !((SwipeRefreshLayout) mActivity.findViewById(R.id.file_list_swipe_refresh)).isRefreshing()
                && names().equals(Arrays.asList(expected)));
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as fragment transactions and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
