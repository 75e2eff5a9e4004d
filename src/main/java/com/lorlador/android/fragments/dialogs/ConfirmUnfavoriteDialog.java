/*
 * Confirms removing a file from favorites or from exports. The choice comes from the for_export
 * argument, which newInstance sets to the opposite of isFavorite. Yes on an export starts the
 * export-removal service and clears the export notification. Yes on a favorite clears mIsFavorite
 * on the unparcelled copy, starts the unfavorite service, and reports RESULT_OK with the file
 * name. No reports RESULT_CANCELED. mResultSent is set by the favorite and No paths, and
 * onDestroyView checks it.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.utils.NotificationUtil;

/**
 * A dialog fragment to show a warning when user wants to unfavorite a favorite.
 * 
 */
public class ConfirmUnfavoriteDialog extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = ConfirmUnfavoriteDialog.class.getSimpleName();

    private boolean mResultSent = false;

    public static ConfirmUnfavoriteDialog newInstance(NewInfraFileMetaData f, boolean isFavorite) {
        Bundle args = new Bundle();
        args.putParcelable("unfavorite_favorite", f);
        // For example, isFavorite true stores for_export false, so the dialog shows the unfavorite
        // message and takes the favorite path.
        args.putBoolean("for_export", !isFavorite);
        ConfirmUnfavoriteDialog dlg = new ConfirmUnfavoriteDialog();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final NewInfraFileMetaData fav = args.getParcelable("unfavorite_favorite");
        final boolean forExport = args.getBoolean("for_export");
        // The unfavorite message is the default and is replaced with the un-export message when
        // forExport is set.
        String msg = getString(R.string.confirm_unfavorite_file, fav.mName);
        if (forExport) {
            msg = getString(R.string.confirm_unexport_file, fav.mName);
        }
        // Both the fragment and the dialog are made non-cancelable, so only the two buttons close
        // it.
        setCancelable(false);
        return new MaterialDialog.Builder(getActivity()).title(R.string.remove_a_downloading_file_title)
                .content(msg)
                .cancelable(false)
                .positiveText(R.string.confirm_yes)
                .negativeText(R.string.confirm_no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if(forExport){
                            LorladorExportService.removeExportfileService(getActivity(), fav);
                            NotificationUtil.dismissNotification(getActivity(), NotificationUtil.NOTIFICATION_EXPORT);
                            dialog.dismiss();
                        } else{
                            mResultSent = true;
                            // The flag is cleared on this object before it is handed to the
                            // service.
                            fav.mIsFavorite = false;
                            LorladorFavoriteService.unfavoriteService(getActivity(), fav);
                            dialog.dismiss();
                            // Notify the target fragment that the file was unfavorited
                            if (getTargetFragment() != null) {
                                Intent data = new Intent();
                                data.putExtra("file_name", fav.mName);
                                getTargetFragment().onActivityResult(getTargetRequestCode(),
                                        Activity.RESULT_OK, data);
                                // The download notification is cleared only when a target fragment
                                // exists.
                                NotificationUtil.dismissNotification(getActivity(), NotificationUtil.NOTIFICATION_DOWNLOAD);
                            }
                        }
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        super.onNegative(dialog);
                        // Set so that onDestroyView does not send a second RESULT_CANCELED.
                        mResultSent = true;
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_CANCELED, getActivity().getIntent());
                        }
                        dialog.dismiss();
                    }
                }).build();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        // The target receives RESULT_CANCELED only when the view is destroyed without a result
        // already sent and not for a configuration change.
        if (getTargetFragment() != null && !mResultSent
                && !getActivity().isChangingConfigurations()) {
            getTargetFragment().onActivityResult(getTargetRequestCode(),
                    Activity.RESULT_CANCELED, getActivity().getIntent());
        }
        super.onDestroyView();
    }
}
