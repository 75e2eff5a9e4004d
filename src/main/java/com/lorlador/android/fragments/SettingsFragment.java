/*
 * Drives the settings screen: it fills account, profile and app-version rows from stored
 * preferences and binds switches that write those preferences back or start and stop background
 * work. Click handlers open other activities and dialogs. A background thread measures the
 * external cache folder and posts the formatted size to a Handler, which updates the label.
 * Between onStart and onStop the fragment is registered on the app event bus, so its @Subscribe
 * methods receive contact backup results, restore file lists and profile refresh intents. mPrefs
 * is created in onViewCreated, which runs before onResume, and onResume is where the switches are
 * re-synced, the cache size is recomputed and a profile fetch starts; onPause cancels that fetch.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.LorladorConstants;
import com.lorlador.android.R;
import com.lorlador.android.activities.PasscodeLockActivity;
import com.lorlador.android.activities.SettingsActivity;
import com.lorlador.android.activities.WebViewActivity;
import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.ConnectCameraDialogFragment;
import com.lorlador.android.fragments.dialogs.LogOutFragment;
import com.lorlador.android.fragments.dialogs.SelectContactRestoreFileDialogFragment;
import com.lorlador.android.services.ContactsBackupService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.lorlador.android.utils.StorageUtil;
import com.lorlador.android.utils.TimeUtils;
import com.lorlador.android.utils.TurnkeyConfig;
import com.lorlador.android.utils.UploadUtility;
import com.lorlador.android.views.HyperlinkTextView;
import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment is itself a checked-change listener, but setupContactBackup registers it only on
 * the contact backup switch, so onCheckedChanged only acts on that switch's id.
 */
public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private static final int GET_PROFILE_INFO_LOADER = 2000;
    private Button mLogOut;
    private Button mManageAccount;
    private Button mClearCache;
    private Button mContactRestoreButton;

    private TextView mName;
    private TextView mUserId;
    private TextView mAppVersion;
    private TextView mAccountUsage;
    private LinearLayout mAccountUsageRow;
    private TextView mAccountType;
    private TextView mAccountStanding;
    private LinearLayout mAccountStandingRow;
    private TextView mDaysRemaining;
    private TextView mCacheSize;
    private SwitchCompat mUploadOnWifi;
    private SwitchCompat mDonwloadOnWifi;
    private SwitchCompat mFileTransferNotifications;
    private SwitchCompat mPasscodeLock;
    private SwitchCompat mContactBackupSwitch;
    private SwitchCompat mConnectCamera;
    private TextView contactBackupTimeStamp;
    // CTA text if it is not null
    private TextView upgradeButtonText;
    private TableRow mConnectCameraTableRow;
    private TableRow mContactBackupRow;
    private TableRow mContactRestoreRow;

    private TextView mRetrieveAccountError;
    private ApplicationPreferences mPrefs;
    private LinearLayout mGracePeriodRow;
    private TableRow mOpenSourceLicensesRow;
    /**
     * Set in onAttach from the host activity and cleared in onDetach; it is told when a profile
     * refresh has been applied to the views.
     */
    private SettingsListener mSettingsListener;

    /**
     * An indeterminate, non-cancelable progress dialog, rebuilt in each onCreateView. The restore
     * button shows it, and either bus event handler or onStop dismisses it.
     */
    private MaterialDialog progressDialog;
    /**
     * Handler for MESSAGE_REFRESH_CACHE_SIZE and MESSAGE_REFRESH_CAMERA_BUTTON
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // The Handler is built without a Looper argument, so it binds to the Looper of the
            // thread that constructs the fragment. Messages sent from CalculateCacheSize's worker
            // thread are therefore handled on that thread, not on the worker.
            switch (m.what) {
                case MESSAGE_REFRESH_CACHE_SIZE:
                    // obj must be a String here; CalculateCacheSize sets it to the size text from
                    // humanReadableByteCountInSI.
                    String cacheSize = (String) m.obj;
                    updateCacheSize(cacheSize);
                    break;
                case MESSAGE_REFRESH_CAMERA_BUTTON:
                    // Re-reads the camera preference into the switch after the connect-camera
                    // dialog has finished its work.
                    refreshConnectCameraSwitch();
                    break;
                default:
                    break;
            }
        };
    };
    /**
     * These message codes are also handed to ConnectCameraDialogFragment, which sends them back
     * through mHandler.
     */
    public static final int MESSAGE_REFRESH_CACHE_SIZE = 1002;
    public static final int MESSAGE_REFRESH_CAMERA_BUTTON = 1001;


    /**
     * Click listener when the passcode lock {@link SwitchCompat} is clicked.
     */
    private CompoundButton.OnCheckedChangeListener mPasscodeCheckChangedListner = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The action tells PasscodeLockActivity whether to set up a new passcode or disable
            // the current one. The switch state is not saved here; refreshPasscodeLockSwitch in
            // onResume re-syncs it to the preference when the user comes back.
            String action = null;
            if (isChecked) {
                FlurryAgent.logEvent("settings_passcodelock_on_v1");
                action = "NEW_PASSCODE";
            } else {
                action = "DISABLE_PASSCODE";
            }
            Intent passcode = new Intent(getActivity(), PasscodeLockActivity.class);
            passcode.setAction(action);
            getActivity().startActivity(passcode);
        }
    };

    /**
     * Click listener when the connect camera {@link SwitchCompat} is clicked.
     */
    private CompoundButton.OnCheckedChangeListener mCameraCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The switch position itself is not trusted. The dialog decides, and the switch is
            // later reset from the preference, either by a handler message or by onResume.
            showConnectCameraDialog();
        }
    };

    public static SettingsFragment newInstance() {
        SettingsFragment f = new SettingsFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so fields such as mHandler and
        // mSettingsListener outlive the activity; views are still rebuilt through onCreateView and
        // onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Built here rather than in onCreate because it needs the current activity as its context.
        progressDialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 100)
                .cancelable(false)
                .build();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so bus events are only delivered while
        // the fragment is started.
        LorladorApplication.getEventBus().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every later method reads preferences through this field, so nothing that uses mPrefs may
        // run before onViewCreated.
        mPrefs = new ApplicationPreferences(getActivity());
        upgradeButtonText = (TextView) view.findViewById(R.id.upgrade_button_text);

        mUploadOnWifi = (SwitchCompat) view.findViewById(R.id.settings_upload_on_wifi);
        // The listener is attached before the stored value is applied, so the setChecked(true)
        // below fires it too. That re-saves true and logs the event. The !isChecked branch cannot
        // run at startup, because setChecked is only called with true.
        mUploadOnWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.setOnlyUploadOnWifi(isChecked);
                FlurryAgent.logEvent("settings_OnlyuploadWiFi_v1");
                if (!isChecked) {
                    // Turning the Wi-Fi-only restriction off immediately kicks off pending
                    // uploads; the -1 and false arguments are passed to UploadUtility as they
                    // stand.
                    UploadUtility.startUploads(getActivity(), -1, false);
                }
            }
        });
        boolean uploadWifi = mPrefs.onlyUploadOnWifi();
        if (uploadWifi) {
            mUploadOnWifi.setChecked(true);
        }

        mDonwloadOnWifi = (SwitchCompat) view.findViewById(R.id.settings_download_on_wifi);
        mDonwloadOnWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.setOnlyDownloadOnWifi(isChecked);
                FlurryAgent.logEvent("settings_OnlyDownloadonWiFI_v1");
                if (!isChecked) {
                    // As with uploads, clearing the Wi-Fi-only restriction starts waiting
                    // downloads at once.
                    DownloadUtil.startDownload(getActivity());
                }

            }
        });
        boolean downloadWifi = mPrefs.onlyDownloadOnWifi();
        if (downloadWifi) {
            mDonwloadOnWifi.setChecked(true);
        }

        mFileTransferNotifications = (SwitchCompat) view.findViewById(R.id.settings_file_transfer_notifications);
        // As with the two switches above, the listener is attached before the stored value is
        // applied, so a stored true re-saves true and logs the event.
        mFileTransferNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FlurryAgent.logEvent("settings_Filetransfernotifications_v1");
                if (isChecked) {
                    mPrefs.setApplicationFileTransferNotifications(true);
                } else {
                    mPrefs.setApplicationFileTransferNotifications(false);
                    // dismiss the upload and download transfer notifications
                    NotificationUtil.dismissNotification(getActivity(), NotificationUtil.NOTIFICATION_DOWNLOAD);
                    NotificationUtil.dismissNotification(getActivity(), NotificationUtil.NOTIFICATION_EXPORT);
                    NotificationUtil.dismissNotification(getActivity(), NotificationUtil.NOTIFICATION_UPLOAD);
                    NotificationUtil.dismissNotification(getActivity(), NotificationUtil.NOTIFICATION_AUTO_UPLOAD);
                }
            }
        });
        boolean bFileTransferNotification = mPrefs.getApplicationFileTransferNotifications();
        if (bFileTransferNotification) {
            mFileTransferNotifications.setChecked(true);
        }

        // The passcode and camera switches get no listener here; refreshPasscodeLockSwitch and
        // refreshConnectCameraSwitch attach their listeners in onResume.
        mPasscodeLock = (SwitchCompat) view.findViewById(R.id.settings_passcode_lock);
        mConnectCamera = (SwitchCompat) view.findViewById(R.id.settings_connect_camera);
        mConnectCameraTableRow = (TableRow) view.findViewById(R.id.settings_connect_camera_row);
        mName = (TextView) view.findViewById(R.id.settings_user_name);
        mUserId = (TextView) view.findViewById(R.id.settings_user_user_id);
        mDaysRemaining = (TextView) view.findViewById(R.id.days_remaining);
        mAccountType = (TextView) view.findViewById(R.id.settings_user_account_type);
        mAccountUsage = (TextView) view.findViewById(R.id.settings_user_usage);
        mAccountUsageRow = (LinearLayout) view.findViewById(R.id.settings_user_usage_row);
        mAccountStanding = (TextView) view.findViewById(R.id.settings_user_account_standing);
        mAccountStandingRow = (LinearLayout) view.findViewById(R.id.account_standing_row);
        mGracePeriodRow = (LinearLayout) view.findViewById(R.id.grace_period_row);
        mOpenSourceLicensesRow = (TableRow) view.findViewById(R.id.settings_open_source_licenses_row);
        mAppVersion = (TextView) view.findViewById(R.id.settings_app_version);
        mManageAccount = (Button) view.findViewById(R.id.settings_account_management);
        mManageAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrefs.getAccountPlanType();
                FlurryAgent.logEvent("settings_upgrade_v1");
                AnalyticsManager.getInstance(getActivity()).logEvent("view", "user.account.manage");
                // The call-to-action link is stored in preferences with the profile and opened in
                // the in-app WebViewActivity.
                String link = mPrefs.getCTAValue();
                launchWebView(link);
            }
        });
        mRetrieveAccountError = (TextView) view.findViewById(R.id.settings_account_error_message);
        mCacheSize = (TextView) view.findViewById(R.id.settings_cache_size);
        mClearCache = (Button) view.findViewById(R.id.settings_cache_clear_button);
        mClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("settings_clearcache_v1");
                clearCache();
            }
        });
        mLogOut = (Button) view.findViewById(R.id.settings_log_out);
        mLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("settings_unlinkphone_v1");
                // Logging out is left to the LogOutFragment dialog; this button only shows it.
                LogOutFragment logout = LogOutFragment.newInstance();
                logout.show(getFragmentManager(), null);
            }
        });

        HyperlinkTextView mTermsAndConditions = (HyperlinkTextView) view.findViewById(R.id.settings_terms_and_conditions);
        mTermsAndConditions.setHyperLink(TurnkeyConfig.getTOSLink(getActivity()));

        HyperlinkTextView mHelpLink = (HyperlinkTextView) view.findViewById(R.id.settings_help);
        mHelpLink.setHyperLink(TurnkeyConfig.getHelpLink(getActivity()));

        TableRow mPrivacyPolicyRow = (TableRow) view.findViewById(R.id.settings_privacy_policy);

        // The open source row is shown only when the configured URL is both non-null and
        // non-empty.
        if ((TurnkeyConfig.getOpenSourceUrl(getActivity()) != null) &&
                (!TurnkeyConfig.getOpenSourceUrl(getActivity()).isEmpty())) {
            mOpenSourceLicensesRow.setVisibility(View.VISIBLE);
            HyperlinkTextView hyperlink = (HyperlinkTextView) view.findViewById(R.id.settings_open_source_licenses);
            hyperlink.setHyperLink(TurnkeyConfig.getOpenSourceUrl(getActivity()));
        } else {
            mOpenSourceLicensesRow.setVisibility(View.GONE);
        }

        // The privacy row checks only for null, so an empty configured URL still makes the row
        // visible.
        String mPrivacyText = TurnkeyConfig.getPrivacyPolicyUrl(getActivity());
        if (mPrivacyText != null) {
            mPrivacyPolicyRow.setVisibility(View.VISIBLE);
            HyperlinkTextView mPrivacyPolicyText = (HyperlinkTextView) view.findViewById(R.id.settings_privacy_policy_text);
            mPrivacyPolicyText.setHyperLink(mPrivacyText);
        } else {
            mPrivacyPolicyRow.setVisibility(View.GONE);
        }

        contactBackupTimeStamp = (TextView) view.findViewById(R.id.contact_backup_timestamp);
        //**********WHITE LABEL CHECK FOR USERNAME****************//
        if (mPrefs.getName() == null || mPrefs.getName().trim().isEmpty()) {
            mName.setVisibility(View.GONE);
            view.findViewById(R.id.nameHeading).setVisibility(View.GONE);
        }

        // false keeps the account error message hidden on first display.
        updateProfileInfo(false);
        setupContactBackup(view);
        if (!TurnkeyConfig.showSettingsUserId(getActivity())) {
            mUserId.setVisibility(View.GONE);
            view.findViewById(R.id.userIdHeading).setVisibility(View.GONE);
        }
        if (!TurnkeyConfig.showSettingsName(getActivity())) {
            mName.setVisibility(View.GONE);
            view.findViewById(R.id.nameHeading).setVisibility(View.GONE);
        }

    }


    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both switches are re-synced because PasscodeLockActivity and the camera dialog change
        // preferences while this fragment is paused.
        refreshPasscodeLockSwitch();
        refreshConnectCameraSwitch();
        // A new thread starts on every resume, so the size label is refreshed after returning from
        // other screens.
        new CalculateCacheSize().start();
        // Starts a fresh profile request; onPause cancels it by the profile path.
        VolleyRequestManager.getInstance(getActivity()).getProfile();


    }

    @Override
    public void onStop() {
        super.onStop();
        LorladorApplication.getEventBus().unregister(this);
        // The dialog is dismissed so it does not stay attached to a stopped activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The request is cancelled with the same profile path that names it, so a reply cannot
        // arrive while paused.
        VolleyRequestManager.getInstance(getActivity()).cancelRequest("/user/profile/");
    }

    private void launchWebView(String url) {
        Intent webView = new Intent(getActivity(), WebViewActivity.class);
        // WebViewActivity reads the URL from the "webview_url" extra.
        webView.putExtra("webview_url", url);
        startActivity(webView);
    }

    private void refreshPasscodeLockSwitch() {
        // The listener is detached while the stored value is applied, so a programmatic change
        // does not launch PasscodeLockActivity; it is reattached afterwards.
        mPasscodeLock.setOnCheckedChangeListener(null);
        mPasscodeLock.setChecked(mPrefs.isUsingPasscodeLock());
        mPasscodeLock.setOnCheckedChangeListener(mPasscodeCheckChangedListner);
    }

    private void refreshConnectCameraSwitch() {
        // On a device without a camera the whole row is hidden, and the switch never gets a
        // listener.
        if (LorladorUtil.hasCamera(getActivity())) {
            mConnectCamera.setOnCheckedChangeListener(null);
            mConnectCamera.setChecked(mPrefs.isCameraConnected());
            mConnectCamera.setOnCheckedChangeListener(mCameraCheckChangedListener);
        } else {
            mConnectCameraTableRow.setVisibility(View.GONE);
        }
    }

    private void showConnectCameraDialog() {
        boolean connectCamera = mPrefs.isCameraConnected();
        ConnectCameraDialogFragment f;
        // The message code the dialog sends back depends on the current state:
        // MESSAGE_REFRESH_CACHE_SIZE when a camera is connected, MESSAGE_REFRESH_CAMERA_BUTTON
        // otherwise.
        if (connectCamera) {
            f = ConnectCameraDialogFragment.getInstance(mHandler, MESSAGE_REFRESH_CACHE_SIZE);
        } else {
            f = ConnectCameraDialogFragment.getInstance(mHandler, MESSAGE_REFRESH_CAMERA_BUTTON);
        }
        f.show(getFragmentManager(), null);
    }
    /**
     * Copies all profile and account fields from preferences into the views. It is called once
     * from onViewCreated and again whenever a profile refresh intent arrives, so each branch sets
     * visibility both ways rather than assuming the layout default.
     */
    private void updateProfileInfo(boolean showErroMessage) {
        mName.setText(mPrefs.getName());
        //**********WHITE LABEL CHECK FOR USERNAME****************//
        if (TurnkeyConfig.hasUserName(getActivity()) && TurnkeyConfig.hasUserEmail(getActivity())) {
            mUserId.setText(mPrefs.getUserName());
        } else if (TurnkeyConfig.hasUserEmail(getActivity())) {
            mUserId.setText(mPrefs.getEmail());
        } else if (TurnkeyConfig.hasUserName(getActivity())) {
            mUserId.setText(mPrefs.getUserName());
        }
        // The version label comes from the installed package's versionName; a lookup failure is
        // only printed and leaves the label as it was.
        try {
            final Activity activity = getActivity();
            if (activity != null) {
                final PackageManager pm = activity.getPackageManager();
                if (pm !=  null) {
                    final PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
                    mAppVersion.setText(info.versionName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder accountState = new StringBuilder();
        accountState.append(mPrefs.getAccountState());

        // Check if we need to show the timebomb days Left
        String daysLeft = mPrefs.getDaysLeft();
        // A missing value can be stored either as null or as the literal text "null", and both are
        // treated as having no days left.
        if ((daysLeft != null) && (!daysLeft.equalsIgnoreCase("null"))) {
            accountState.append(" " + "(" + getString(R.string.settings_user_days_left, daysLeft) + ")");
        }
        mAccountType.setText(mPrefs.getAccountPlanType());
        // The default color turns red when the account carries a warning; it is applied only to
        // the standing text further down.
        int textColor = getResources().getColor(R.color.tour_text_color);
        if (mPrefs.accountWarning()) {
            textColor = getResources().getColor(R.color.red);
        }
        // Usage and quota strings from preferences fill the two slots of the over-quota format
        // resource.
        mAccountUsage.setText(getString(R.string.settings_user_usage_percentage_over_quota, mPrefs.getAccountUsageString(), mPrefs.getAccountQuota()));
        // The usage row turns red past the checkpoint and is never set back to another color in
        // this method.
        if (LorladorUtil.isOverOTLCheckPoint(getActivity())) {
            mAccountUsageRow.setBackgroundColor(getResources().getColor(R.color.red));
        }

        // set the manage account cell
        String ctaText = mPrefs.getCTAText();
        LogUtil.d(TAG, "The CTA text is " + ctaText);
        // A null or literal "null" CTA text hides the button. INVISIBLE rather than GONE keeps the
        // button's space in the layout.
        if ((ctaText != null) && (!ctaText.equalsIgnoreCase("null"))) {
            // show the Call to Action (CTA) Text if it is not null.
            mManageAccount.setVisibility(View.VISIBLE);
            mManageAccount.setText(ctaText);
            // upgrade_button_text may be absent from the inflated layout, so it is null-checked
            // before use.
            if (upgradeButtonText != null) {
                upgradeButtonText.setText(ctaText);
                upgradeButtonText.setVisibility(View.VISIBLE);
            }
        } else {
            mManageAccount.setVisibility(View.INVISIBLE);
            if (upgradeButtonText != null) {
                upgradeButtonText.setVisibility(View.INVISIBLE);
            }
        }

        if (showErroMessage) {
            mRetrieveAccountError.setVisibility(View.VISIBLE);
        } else {
            mRetrieveAccountError.setVisibility(View.GONE);
        }


        // set the user standing row
        int userStandingId = mPrefs.getAccountUserStandingId();
        // The standing row is shown only for OVER_QUOTA or SUSPENDED; every other standing id
        // hides it.
        if (
                (LorladorConstants.UserStanding.getValue(userStandingId) == LorladorConstants.UserStanding.OVER_QUOTA) ||
                        (LorladorConstants.UserStanding.getValue(userStandingId) == LorladorConstants.UserStanding.SUSPENDED)
                ) {
            mAccountStandingRow.setVisibility(View.VISIBLE);
            mAccountStanding.setText(mPrefs.getAccountUserStandingName());
            mAccountStanding.setTextColor(textColor);
        } else {
            // hide the account standing row
            mAccountStandingRow.setVisibility(View.GONE);
        }

        // set the grace period
        long secondsRemaining = mPrefs.getSecondsRemaining();
        // -1 from preferences means there is no grace period, so the row is hidden.
        if (secondsRemaining != -1) {
            mGracePeriodRow.setVisibility(View.VISIBLE);
            long days = TimeUtils.convertSecToDays(secondsRemaining);
            String daysText = String.format("%d ", days);
            String daysString = getString(R.string.settings_days);
            // For 0 or 1 days the last character of the plural resource is dropped, so the label
            // reads as the count, a space, and the shortened word.
            if (days <= 1) {
               daysString =  daysString.substring(0, daysString.length() - 1);
            }
            mDaysRemaining.setText(daysText + daysString);
        } else {
            // hide the grace period row
            mGracePeriodRow.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the Handler's thread, the only path by which the worker's size text reaches the
     * view.
     */
    private void updateCacheSize(String humanReadableSize) {
        mCacheSize.setText(humanReadableSize);
    }

    /**
     * Deletion runs in an AsyncTask off the UI thread; its onPostExecute starts a new size
     * calculation so the label reflects the cleared cache.
     */
    private void clearCache() {
        ClearCache clearTask = new ClearCache(getActivity());
        clearTask.execute();
    }

    private void setupContactBackup(View view) {
        mContactBackupRow = (TableRow) view.findViewById(R.id.settings_contact_backup_row);
        mContactBackupSwitch = (SwitchCompat) view.findViewById(R.id.settings_contact_backup_switch);
        mContactRestoreRow = (TableRow) view.findViewById(R.id.settings_contact_restore_row);
        mContactRestoreButton = (Button) view.findViewById(R.id.settings_contact_restore_button);
        // Unlike the Wi-Fi switches, this switch is set before its listener is attached, so
        // showing the stored value does not start or stop the backup service.
        mContactBackupSwitch.setChecked(mPrefs.isContactBackupEnabled());
        mContactBackupSwitch.setOnCheckedChangeListener(this);

        // Both rows are shown only when the configuration allows contact backup; otherwise their
        // visibility stays as defined in the layout.
        if (TurnkeyConfig.allowContactsBackup(getActivity())) {
            mContactBackupRow.setVisibility(View.VISIBLE);
            mContactRestoreRow.setVisibility(View.VISIBLE);
            long backupTimestamp = mPrefs.getContactsBackupTimeStamp();
            // -1 means no backup has been recorded, so the timestamp label keeps its layout
            // visibility.
            if (backupTimestamp != -1) {
                contactBackupTimeStamp.setVisibility(View.VISIBLE);
                contactBackupTimeStamp.setText(getString(R.string.contact_backup_timestamp, TimeUtils.toString(backupTimestamp)));
            }
        }

        mContactRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until contactsBackupEvent or restoreContacts dismisses it,
                // or until onStop does.
                progressDialog.setContent(R.string.splash_screen_loading);
                progressDialog.show();
                ContactsBackupService.startRestoreAction(getActivity());
                AnalyticsManager.getInstance(getActivity().getApplicationContext())
                        .logEvent("ui.settings.contactsRestore", "restore");
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch statement keys on the view id because the fragment is a shared listener type;
        // every id other than the backup switch falls to default and is ignored.
        switch (buttonView.getId()) {
            case R.id.settings_contact_backup_switch:
                if (isChecked) {
                    AnalyticsManager.getInstance(getActivity().getApplicationContext())
                            .logEvent("ui.settings.contactsBackupSwitch", "on");
                    Toast.makeText(buttonView.getContext(), R.string.backup_intro_message, Toast.LENGTH_SHORT).show();
                    // The service is started or stopped before the preference is written, so both
                    // follow the new switch state.
                    ContactsBackupService.startBackUpService(buttonView.getContext());
                    mPrefs.enableContactsBackup(true);
                } else {
                    ContactsBackupService.stopContactsBackUp(buttonView.getContext());
                    mPrefs.enableContactsBackup(false);
                    AnalyticsManager.getInstance(getActivity().getApplicationContext())
                            .logEvent("ui.settings.contactsBackupSwitch", "off");
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void contactsBackupEvent(Integer message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        switch (message) {
            case 2001:
                // After this code, the stored backup time is re-read and shown if one exists, the
                // same way setupContactBackup shows it.
                long timeStamp = mPrefs.getContactsBackupTimeStamp();
                if (timeStamp != -1) {
                    contactBackupTimeStamp.setVisibility(View.VISIBLE);
                    contactBackupTimeStamp.setText(getString(R.string.contact_backup_timestamp, TimeUtils.toString(timeStamp)));
                }
                break;
            case 8000:
                break;

            default:
                // any other value is a string resource id to show
                Toast.makeText(getActivity(), message.intValue(), Toast.LENGTH_SHORT).show();

        }

    }

    @Subscribe
    public void restoreContacts(final ArrayList<NewInfraFileMetaData> fileMetaData) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        SelectContactRestoreFileDialogFragment restoreFileDialogFragment = SelectContactRestoreFileDialogFragment.newInstance(fileMetaData);
        restoreFileDialogFragment.show(getFragmentManager(), null);
    }

    @Subscribe
    public void refreshSettings(Intent intent) {
        // check for refresh profile intent
        if (intent != null) {
            // Intents with any other action are ignored. For a refresh, the views are updated
            // first and then the host is notified.
            if ("com.lorlador.android.ACTION_REFRESH_PROFILE_FINISH".equals(intent.getAction())) {
                updateProfileInfo(false);
                if (mSettingsListener != null) {
                    mSettingsListener.onSettingsUpdate();
                }
            }
        }
    }

    /**
     * Clears the files in the external cache directory.
     */
    private class ClearCache extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the activity passed in by clearCache; doInBackground tolerates a null context by
         * doing nothing.
         */
        private Context mContext;

        public ClearCache(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mContext != null) {
                File cacheDir = mContext.getExternalCacheDir();
                // getExternalCacheDir returns null when external storage is unavailable, in which
                // case nothing is deleted.
                if (cacheDir != null) {
                    StorageUtil.clearFilesInCache(cacheDir);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so the recalculation starts only after deletion
            // has finished.
            new CalculateCacheSize().start();
        }
    }

    /**
     * Measures the external cache folder off the UI thread and hands the formatted size to
     * mHandler.
     */
    private class CalculateCacheSize extends Thread {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                File dir = activity.getExternalCacheDir();
                // Stays 0 when the cache directory is null, so the label then shows the formatted
                // size of zero bytes.
                long sizeInLong = 0;
                if (dir != null) {
                    sizeInLong = StorageUtil.getFolderSize(dir);
                }
                String size = StorageUtil.humanReadableByteCountInSI(sizeInLong);
                // If the fragment is no longer resumed the result is dropped; the next onResume
                // starts a fresh calculation anyway.
                if (isResumed() && mHandler != null) {
                    Message m = Message.obtain();
                    m.what = MESSAGE_REFRESH_CACHE_SIZE;
                    m.obj = size;
                    mHandler.sendMessage(m);
                }
            }
        }
    }
    /**
     * Implemented by the host activity, which onAttach casts and refreshSettings calls after a
     * profile update.
     */
    public interface SettingsListener {
        void onSettingsUpdate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host is cast to SettingsActivity. Any other host makes attach fail with a
            // ClassCastException.
            mSettingsListener = (SettingsActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Class must implement SettingsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that refreshSettings does not call an activity the fragment has left, which
        // matters for a retained instance.
        mSettingsListener = null;
    }
}
