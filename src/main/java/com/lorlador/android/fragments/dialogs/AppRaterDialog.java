/*
 * Tracks app launches in preferences and, once enough have passed, shows a three-choice prompt:
 * rate the app, send email feedback, or decline. The static appLaunched is the entry point for
 * each launch. It bumps the stored launch count and shows the dialog at 7 launches, or at 5 if the
 * user has declined once before. Rating or sending feedback sets the never-show-again flag. The
 * first decline records itself and resets the launch count, and the second decline sets the flag.
 * The selection handlers use mPrefs and mDialog, which onCreate and onCreateDialog set beforehand.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;

import java.util.List;

public class AppRaterDialog extends DialogFragment {

    private static final String TAG = AppRaterDialog.class.getSimpleName();

    private static final String GooglePlayStorePackageNameOld = "com.google.market";
    private static final String GooglePlayStorePackageNameNew = "com.android.vending";

    private static final int DAYS_UNTIL_PROMPT = 0;
    /**
     * The check uses >=, so from the 7th launch on the prompt shows on every launch until a choice
     * stops it, including launches where it is dismissed without a choice.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * After one decline the launch count is reset to 0, so the prompt returns once it reaches 5
     * again. For example, launches 1 to 4 after declining show nothing, and the 5th shows it.
     */
    private static final int LAUNCHES_AFTER_NO_THANKS = 5;

    private ApplicationPreferences mPrefs;
    private MaterialDialog mDialog;

    public static AppRaterDialog newInstance() {
        Bundle args = new Bundle();
        AppRaterDialog f = new AppRaterDialog();
        return f;
    }

    public static void appLaunched(FragmentActivity fragmentActivity) {
        ApplicationPreferences prefs = new ApplicationPreferences(fragmentActivity
                .getApplicationContext());
        // Once the user has opted out, the launch counter is no longer incremented.
        if (prefs.getDontShowRatingAgain())
            return;

        long launch_count = prefs.getAppLaunchCount();
        // The count is saved before the threshold check, so the launch that triggers the prompt is
        // itself counted.
        launch_count++;
        prefs.setAppLaunchCount(launch_count);

        long nothanks_count = prefs.getNoThanksCount();
        Long date_firstLaunch = prefs.getAppFirstLaunchDate();

        // The first-launch time is written only while the stored value is still 0, so later
        // launches keep the original time.
        if (date_firstLaunch == 0) {
            prefs.setAppFirstLaunchDate(System.currentTimeMillis());
        }

        // With no declines, a count of 7 meets the first clause. With one decline, a count of 5
        // meets the second, since it needs nothing > 0 and 5 >= 5.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT
                || (nothanks_count > 0 && launch_count >= LAUNCHES_AFTER_NO_THANKS)
                ) {
            AppRaterDialog rater = AppRaterDialog.newInstance();
            rater.show(fragmentActivity.getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is retained, so mPrefs and mDialog survive a configuration change
        // while the prompt is open.
        setRetainInstance(true);
        mPrefs = new ApplicationPreferences(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Order matters: positions 0, 1 and 2 here are the which values that the switch below
        // handles.
        final String[] feedbackSelections = {
            getString(R.string.love_lorlador_rate), getString(R.string.love_lorlador_give_feedback),
                    getString(R.string.love_lorlador_no_thanks)
            };
        mDialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.love_lorlador_title, getString(R.string.app_name)))
                .content(getString(R.string.love_lorlador_msg, getString(R.string.app_name)))
                .cancelable(true)
                .items(feedbackSelections)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which,
                            CharSequence charSequence) {
                        // Any index other than 0 or 1, in practice the third item, counts as a
                        // decline.
                        switch (which) {
                        case 0:
                            rateApp();
                            break;
                        case 1:
                            sendEmailFeedback();
                            break;
                        default:
                            cancel();
                            break;
                        }
                    }
                })
                .build();
        return mDialog;
    }

    private void rateApp() {
        boolean googlePlayStoreInstalled = false;
        List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(
                PackageManager.GET_UNINSTALLED_PACKAGES);
        for (final PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(GooglePlayStorePackageNameOld) || packageInfo
                    .packageName.equals(GooglePlayStorePackageNameNew)) {
                googlePlayStoreInstalled = true;
                break;
            }
        }
        // If neither store package is found, no intent is started, but the never-again flag is
        // still set and the dialog still closes.
        if (googlePlayStoreInstalled) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + getActivity().getPackageName()));
            if (intent != null) {
                getActivity().startActivity(intent);
            }
        }
        mPrefs.dontShowRatingAgain();
        mDialog.dismiss();
    }

    private void sendEmailFeedback() {
        mPrefs.dontShowRatingAgain();
        // The recipient is built from the app_name string resource.
        String emailTo = "feedback@" + getString(R.string.app_name) + ".example";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", emailTo, null));
        // If the package lookup fails, the version stays empty, so the subject is formatted with
        // an empty version.
        String versionname = "";
        PackageManager pm = getActivity().getPackageManager();
        if (pm != null) {
            PackageInfo info;
            try {
                info = pm.getPackageInfo(getActivity().getPackageName(), 0);
                versionname = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                R.string.love_lorlador_feedback_email_subject, versionname));
        // The chooser lets the user pick which app handles the mailto intent.
        Intent action = Intent.createChooser(emailIntent, getResources().getString(
                R.string.invite_friends_send_email_to));
        startActivity(action);
        mDialog.dismiss();
    }

    /**
     * On the first decline the count goes from 0 to 1, is saved, and the launch count is reset to
     * 0. On the second it goes from 1 to 2, which is > 1, so the flag is set and the count is not
     * saved.
     */
    private void cancel() {
        long nothanks_count = mPrefs.getNoThanksCount();
        nothanks_count++;
        if (nothanks_count > 1) {
            mPrefs.dontShowRatingAgain();
        } else {
            mPrefs.setNoThanksCount(nothanks_count);
            mPrefs.setAppLaunchCount(0);
        }
        mDialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is destroyed during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
