/*
 * Robolectric tests of contacts backup and restore from SettingsActivity, run signed in through
 * SignedInTestBase. A content provider registered under the contacts authority supplies three
 * contacts, one outside the visible group. Each service intent the settings screen starts is run
 * by building ContactsBackupService and giving it one start command. Backups are checked through
 * the API's list of restore files and the local contacts.vcf, and restores through the chooser
 * intent and the file downloaded to the public Downloads folder.
 */
package com.lorlador.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.activities.SettingsActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.SelectContactRestoreFileDialogFragment;
import com.lorlador.android.services.ContactsBackupService;
import com.lorlador.android.settings.SignedInTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsBackupTest extends SignedInTestBase {

    @Before
    public void addContacts() {
        // Registered before each test so the app's contact queries reach HostContactsProvider.
        Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY);
        addContact("Grace Hopper", "g1", 1);
        addContact("Alan Turing", "a1", 1);
        // IN_VISIBLE_GROUP 0 marks the contact the backup must leave out.
        addContact("Hidden Person", "h1", 0);
    }

    private void addContact(String name, String lookup, int visible) {
        ContentValues v = new ContentValues();
        v.put(Contacts.DISPLAY_NAME, name);
        v.put(Contacts.LOOKUP_KEY, lookup);
        v.put(Contacts.IN_VISIBLE_GROUP, visible);
        app().getContentResolver().insert(Contacts.CONTENT_URI, v);
    }

    /** The host's part: runs the service intent the app asked for. */
    private static void runService(Intent intent) {
        assertEquals(ContactsBackupService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers a single start command with flags 0 and start id 1.
        Robolectric.buildService(ContactsBackupService.class, intent).create().startCommand(0, 1);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void switchBacksUpContactsAsVCardsAndShowsTheTime() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView stamp = a.findViewById(R.id.contact_backup_timestamp);
        assertEquals(View.GONE, stamp.getVisibility());
        // Drains services the screen started during setup, so the next one read is the one the
        // click starts; the empty body just pops each intent.
        while (shadowOf(a).getNextStartedService() != null) { }

        a.findViewById(R.id.settings_contact_backup_switch).performClick();

        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Turning the switch on schedules a repeating alarm at a one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(am).getScheduledAlarms().get(0).getIntervalMs());
        runService(shadowOf(a).getNextStartedService());
        // The timestamp view stays gone until a backup has run.
        waitFor(() -> stamp.getVisibility() == View.VISIBLE);
        assertTrue(stamp.getText().toString(), stamp.getText().length() > 0);

        List<NewInfraFileMetaData> backups = NewInfraLorladorApi.getInstance(app()).getContactRestoreFiles();
        // One backup file is uploaded, and the local contacts.vcf holds a vCard FN line for each
        // visible contact and nothing for the hidden one.
        assertEquals(1, backups.size());
        assertTrue(backups.get(0).mName.endsWith(".vcf"));
        String card = read(new File(app().getCacheDir(), "contacts.vcf"));
        assertTrue(card, card.contains("FN:Alan Turing") && card.contains("FN:Grace Hopper"));
        assertTrue(card, !card.contains("Hidden Person"));
    }

    @Test
    public void aBackupIsNamedAfterThisDevicesId() throws Exception {
        // With the device id set to a1b2, the backup's file name ends in _a1b2.vcf.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        runService(new Intent(app(), ContactsBackupService.class).setAction(ContactsBackupService.ACTION_CONTACTS_BACKUP));
        NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(app());
        waitFor(() -> api.getContactRestoreFiles() != null && !api.getContactRestoreFiles().isEmpty());
        String name = api.getContactRestoreFiles().get(0).mName;
        assertTrue(name, name.endsWith("_a1b2.vcf"));
    }

    @Test
    public void restoreListsBackupsDownloadsTheChosenOneAndHandsItToTheImporter() throws Exception {
        // A backup is made first so there is one file to restore.
        runService(new Intent(app(), ContactsBackupService.class).setAction(ContactsBackupService.ACTION_CONTACTS_BACKUP));
        waitFor(() -> NewInfraLorladorApi.getInstance(app()).getContactRestoreFiles() != null);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        while (shadowOf(a).getNextStartedService() != null) { }

        a.findViewById(R.id.settings_contact_restore_button).performClick();
        runService(shadowOf(a).getNextStartedService());
        waitFor(() -> find(a, SelectContactRestoreFileDialogFragment.class) != null);
        MaterialDialog list = (MaterialDialog) find(a, SelectContactRestoreFileDialogFragment.class).getDialog();
        assertEquals(1, list.getItems().size());
        // Positive picks the single listed backup, which is downloaded before the importer is
        // offered.
        list.getActionButton(DialogAction.POSITIVE).performClick();

        // peek leaves the intent queued so the next line can take it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent importer = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, importer.getAction());
        assertEquals("text/x-vcard", importer.getType());
        // The download is saved as contacts_restore.vcf in public Downloads, and the importer
        // intent points at that path.
        File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "contacts_restore.vcf");
        assertEquals(restored.getAbsolutePath(), importer.getData().getPath());
        assertTrue(read(restored).contains("FN:Grace Hopper"));
    }

    @Test
    public void restoreWithoutAnyBackupSaysSoAndOffersNoList() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        while (shadowOf(a).getNextStartedService() != null) { }

        a.findViewById(R.id.settings_contact_restore_button).performClick();
        runService(shadowOf(a).getNextStartedService());

        // With no backups the service ends in a toast instead of a list.
        waitFor(() -> a.getString(R.string.no_contact_files).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(find(a, SelectContactRestoreFileDialogFragment.class));
    }

    private static DialogFragment find(SettingsActivity a, Class<? extends DialogFragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only dialog fragments whose dialog exists count; returning null when none is shown
            // lets this helper also assert absence.
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
