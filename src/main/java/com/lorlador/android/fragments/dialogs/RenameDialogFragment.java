/*
 * Asks for a new name for one file or folder and hands the rename to RenameTaskDialogFragment once
 * the name really differs. The input is limited by a file-name filter and 64 characters, and it is
 * pre-filled with the current name, fully selected, with the keyboard shown. On confirm, a file
 * keeps its old extension, which is appended when the typed name does not already end with it.
 * Empty or unchanged names only show a centered toast and leave the dialog open.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.views.FileNameInputFilter;

public class RenameDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = RenameDialogFragment.class.getSimpleName();
    private EditText mNewNameEditText;
    private NewInfraFileMetaData mMeta;

    public static RenameDialogFragment newInstance(final NewInfraFileMetaData meta) {
        RenameDialogFragment f = new RenameDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("file_metadata", meta);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Read once per retained instance; onCreateDialog and the button callback both depend on
        // it being non-null.
        mMeta = getArguments().getParcelable("file_metadata");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v =
                getActivity().getLayoutInflater().inflate(
                        R.layout.fragment_rename_dialog, null);
        mNewNameEditText =
                (EditText) v.findViewById(R.id.rename_name);
        FileNameInputFilter inputFilter = new FileNameInputFilter(getActivity().getApplicationContext());
        // Filters apply in array order: the file-name filter first, then a cap of 64 characters.
        mNewNameEditText.setFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(
                64)});
        mNewNameEditText.setText(mMeta.mName);
        mNewNameEditText.requestFocus();
        // Selecting all the text makes the first keystroke replace the whole old name.
        mNewNameEditText.selectAll();

        return new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.rename_dialog_title, mMeta.mName))
                        .customView(v, true)
                        .positiveText(R.string.create_folder_positive)
                        .negativeText(R.string.create_folder_negative)
                        .cancelable(true)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                String newName = mNewNameEditText.getText().toString();

                                // lastIndexOf takes the final dot, so "a.tar.gz" yields ".gz" as
                                // the extension.
                                int lastDot = mMeta.mName.lastIndexOf(".");
                                String ext = "";
                                // Only type "file" (in any case) keeps an extension. Folders and
                                // names without dots give "", which every string ends with.
                                if ("file".equalsIgnoreCase(mMeta.mType)) {
                                    if (lastDot >= 0) {
                                        ext = mMeta.mName.substring(lastDot);
                                    }
                                }

                                // trim makes whitespace-only input count as empty.
                                if (newName.trim().equals("")) {
                                    Toast toast = Toast.makeText(getActivity(), R.string.rename_name_cant_be_empty, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                } else if (newName.trim().equals(mMeta.mName)) {
                                    Toast toast = Toast.makeText(getActivity(), R.string.rename_no_change_made, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                } else {
                                    // For example, with the old name "report.pdf", typing
                                    // "summary" gives "summary.pdf", and typing "summary.pdf" is
                                    // left as it is.
                                    if (!newName.endsWith(ext)) {
                                        newName = newName + ext;
                                    }

                                    // This catches input that matches only after the extension is
                                    // added: "report" for "report.pdf" becomes "report.pdf".
                                    if (newName.equals(mMeta.mName)) {
                                        Toast toast = Toast.makeText(getActivity(), R.string.rename_no_change_made, Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        // The task fragment is shown through the same fragment
                                        // manager before this dialog dismisses itself.
                                        RenameTaskDialogFragment rename = RenameTaskDialogFragment.newInstance(mMeta, newName);
                                        rename.show(getFragmentManager(), RenameTaskDialogFragment.FRAGMENT_TAG);

                                        dialog.dismiss();
                                    }

                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                dialog.dismiss();
                            }
                        })
                        .build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so getDialog returns the built dialog, whose window is asked
        // to show the soft keyboard.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // mitigate weirdness around orientation changes.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
