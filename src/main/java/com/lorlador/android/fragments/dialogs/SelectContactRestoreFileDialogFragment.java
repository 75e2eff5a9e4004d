/*
 * Lets the user pick one contact restore file by name from a single-choice list and then hands the
 * chosen file to RestoreContactDialogFragment. onCreate copies each file's mName into mFileNames
 * in list order, so one selected index addresses both arrays. The positive button shows the
 * restore dialog, logs an analytics event with the chosen file name, and dismisses this dialog.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.LogUtil;

import java.util.ArrayList;

public class SelectContactRestoreFileDialogFragment extends DialogFragment {

    /**
     * Restored from the "file_metadatas" argument in onCreate; the order must match mFileNames.
     */
    private ArrayList<NewInfraFileMetaData> mRestoreContactFiles;

    /**
     * Display names kept parallel to mRestoreContactFiles; for example, index 2 is the name of the
     * third file.
     */
    private String[] mFileNames;

    /**
     * A null list is stored as it is, and onCreate then fails at size().
     */
    public static SelectContactRestoreFileDialogFragment newInstance(ArrayList<NewInfraFileMetaData> restoreContactFiles) {
        SelectContactRestoreFileDialogFragment rcdf = new SelectContactRestoreFileDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("file_metadatas", restoreContactFiles);
        LogUtil.d("Restore fragment", "Restore fragment files: " + restoreContactFiles);

        rcdf.setArguments(args);
        return rcdf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRestoreContactFiles = getArguments().getParcelableArrayList("file_metadatas");

        final int length = mRestoreContactFiles.size();

        mFileNames = new String[length];

        for (int i = 0; i < length; i++) {
            mFileNames[i] = mRestoreContactFiles.get(i).mName;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title(
                R.string.restore_contact_dialog_title)
                .items(mFileNames)
                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which,
                            CharSequence text) {
                        return true;
                    }
                })
                .cancelable(true)
                .positiveText(R.string.restore_contact_dialog_positive)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The one index picks both the metadata that is restored and the name that
                        // is logged.
                        final int index = dialog.getSelectedIndex();
                        RestoreContactDialogFragment restoreContactDialogFragment = RestoreContactDialogFragment
                                .newInstance(mRestoreContactFiles.get(index));
                        AnalyticsManager.getInstance(getActivity().getApplicationContext())
                                .logEvent("ui.settings.contactsRestore.restoreButton",
                                        mFileNames[index]);
                        // The restore dialog is shown on the same fragment manager before this
                        // dialog is dismissed, so the progress dialog replaces the list.
                        restoreContactDialogFragment.show(getFragmentManager(), null);
                        dismissAllowingStateLoss();
                    }
                })
                .negativeText(R.string.restore_contact_dialog_negative)
                .build();

        return dialog;
    }
}
