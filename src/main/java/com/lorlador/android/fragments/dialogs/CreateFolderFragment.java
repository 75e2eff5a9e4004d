/*
 * Asks for a new folder name and, on confirm, passes the name and the parent path id to
 * CreateFolderTaskDialogFragment, which shows progress while the folder is created. The parent
 * path id arrives through the arguments and is read in onCreate. Typed input is limited by
 * FileNameInputFilter and to 64 characters. A blank or whitespace-only name shows a centered toast
 * instead of starting the task. The keyboard is forced visible once the activity exists.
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
import com.lorlador.android.views.FileNameInputFilter;

public class CreateFolderFragment extends DialogFragment {

    /**
     * Read from the "lorlador_path" argument and passed unchanged to the task fragment.
     */
    private String mAbsoluteParentPathId;

    private EditText mFolderNameEditText;

    public static CreateFolderFragment newInstance(String absoluteParentPathId) {
        CreateFolderFragment fragment = new CreateFolderFragment();
        Bundle args = new Bundle();
        args.putString("lorlador_path", absoluteParentPathId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        mAbsoluteParentPathId = getArguments().getString("lorlador_path");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_create_folder_dialog, null);

        mFolderNameEditText = (EditText) view
                .findViewById(R.id.create_folder_name);
        // Focusing the field first lets the forced-visible keyboard set in onActivityCreated type
        // straight into it.
        mFolderNameEditText.requestFocus();
        FileNameInputFilter filter = new FileNameInputFilter(getActivity()
                .getApplicationContext());
        // Filters apply in array order: the file-name filter first, then a cap of 64 characters.
        mFolderNameEditText.setFilters(new InputFilter[] { filter,
                new InputFilter.LengthFilter(64) });

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.create_folder_title).customView(view, true)
                .positiveText(R.string.create_folder_positive)
                .negativeText(R.string.create_folder_negative)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String folderName = mFolderNameEditText.getText()
                                .toString();
                        // Only the emptiness test trims, so "   " is rejected while " docs " is
                        // passed on with its spaces intact.
                        if (folderName.trim().equals("")) {
                            Toast toast = Toast.makeText(getActivity(),
                                    R.string.folder_name_cant_be_empty,
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            CreateFolderTaskDialogFragment createFolder = CreateFolderTaskDialogFragment
                                    .newInstance(folderName,
                                            mAbsoluteParentPathId);
                            // The progress fragment is shown on the same fragment manager before
                            // this dialog is dismissed.
                            createFolder.show(getFragmentManager(),
                                    CreateFolderTaskDialogFragment.FRAGMENT_TAG);
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).cancelable(true).build();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The dialog exists by this point, so its window can be given the soft-input mode.
        super.onActivityCreated(savedInstanceState);
        // Force the keyboard to appear immediately
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Stops the retained dialog from being dismissed when its view is destroyed on rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
