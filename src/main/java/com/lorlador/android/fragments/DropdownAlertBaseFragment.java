/*
 * Base list fragment that stacks up to three optional cards at the top of a layout the caller
 * supplies: the over-the-limit alert, a camera backup reminder and a free trial banner. Subclasses
 * call the add methods to inflate each card and insert it at index 0, so the card added last sits
 * on top. While the fragment is resumed, the alert's visibility follows local broadcasts, and on
 * each resume it is re-read from LorladorUtil. Adding the trial banner hides the other two cards.
 * Card clicks open SettingsActivity, or WebViewActivity with the URL in the "webview_url" extra.
 */
package com.lorlador.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.SettingsActivity;
import com.lorlador.android.activities.WebViewActivity;
import com.lorlador.android.utils.LorladorUtil;

/**
 * Base list fragment that can show banners on top of the list:
 * the over-the-limit alert, the camera backup reminder and the free trial banner.
 */
public class DropdownAlertBaseFragment extends BaseListFragment {

    private static final String TAG = "DropdownAlertBaseFragment";

    private static final int ID_ALERT_LAYOUT = 2001;
    private static final int ID_ALERT_IMAGEVIEW = 2002;
    private static final int ID_ALERT_MESSAGE = 2003;
    private static final int ID_TOP_BORDER = 2004;
    private static final int ID_BOTTOM_BORDER = 2005;

    // quota notifications intent filters
    private IntentFilter mQuotaFilter = new IntentFilter();
    /**
     * A single receiver instance is registered in onResume and unregistered in onPause against
     * mQuotaFilter, so alert updates arrive only while the fragment is resumed.
     */
    private OverTheLimitRefreshReceiver mOTLReceiver = new OverTheLimitRefreshReceiver();

    protected ApplicationPreferences mPrefs;
    protected CardView mAlertLayout;
    protected CardView mFreeTrailBanner;
    protected CardView mCameraBackupReminder;
    /**
     * Set by the first addFreeTrailBanner call and never cleared here. It decides whether a later
     * call inflates and inserts a new card or reuses mFreeTrailBanner.
     */
    protected boolean hasFreeTrailBanner = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here and used by onResume, onDestroy and the CTA lookups, so all of those depend
        // on onCreate having run first.
        mPrefs = new ApplicationPreferences(getActivity());

        // The receiver compares against these same two action strings, so one of its branches
        // matches each delivered broadcast.
        mQuotaFilter.addAction("com.lorlador.android.ACTION_OVER_THE_LIMIT");
        mQuotaFilter.addAction("com.lorlador.android.ACTION_WITHIN_LIMIT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Broadcasts sent while paused are missed. The check below restores the alert state from
        // LorladorUtil on each resume.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mOTLReceiver, mQuotaFilter);

        // The visibility calls do nothing until addOTLAlertView has set mAlertLayout, so a
        // subclass must add the alert before resume for this restore to show anything.
        if (mPrefs != null) {

            if (LorladorUtil.isOverOTLCheckPoint(getActivity())) {
                showDropdownAlert(true);
            } else {
                showDropdownAlert(false);
            }
            // Paired with the unregister call in onDestroy, which also dereferences mPrefs.
            mPrefs.registerOnSharedPreferenceChangeListener(mPrefs.mlistener);
        }



    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registration in onResume, because LocalBroadcastManager keeps a receiver
        // until it is unregistered.
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(mOTLReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefs.mlistener);
    }

    /**
     * This method add an alert view to the top of the list
     *
     * @param fragmentLayout
     */
    //OTL Alert
    public void addOTLAlertView(ViewGroup fragmentLayout) {

        // Inflated with attachToRoot false so the parent only supplies layout params; the addView
        // call below inserts the card as the first child.
        mAlertLayout = (CardView) getActivity().getLayoutInflater().inflate(R.layout.otl_banner_layout, fragmentLayout, false);
        TextView mOTLAlertTitle = (TextView) mAlertLayout.findViewById(R.id.alert_view_title);
        String cta = mPrefs.getCTAValue();
        // A non-null CTA value selects the main message and a null value selects the variant. In
        // the null case promptForUpgrade does nothing on click.
        if(cta != null){
            mOTLAlertTitle.setText(R.string.otl_alert_message);
        }else{
            mOTLAlertTitle.setText(R.string.otl_alert_message_variant);
        }


        mAlertLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                promptForUpgrade();
            }
        });

        fragmentLayout.addView(mAlertLayout, 0);

    }

    public void addCameraBackupReminder(ViewGroup threadSafeLayout){
        // Inflated detached and inserted at index 0. Its click handlers are attached separately by
        // addAutoBackupReminderListeners, which must run after this call.
        mCameraBackupReminder = (CardView) getActivity().getLayoutInflater().inflate(R.layout.auto_camera_backup_reminder, threadSafeLayout, false);
        threadSafeLayout.addView(mCameraBackupReminder, 0);
    }

    public void addFreeTrailBanner(ViewGroup threadSafeLayout, String title, String action, final String url){
        // Later calls update the card already attached, so showFreeTrailBanner acts on the one shown.
        if (!hasFreeTrailBanner) {
            this.mFreeTrailBanner = (CardView) getActivity().getLayoutInflater().inflate(R.layout.default_banner_layout, threadSafeLayout, false);
        }
        TextView mTitle = (TextView) mFreeTrailBanner.findViewById(R.id.banner_title);
        TextView mActionText = (TextView) mFreeTrailBanner.findViewById(R.id.banner_cta_item);
        mTitle.setText(title);
        mActionText.setText(action);
        // The listener is replaced on every call, so the action text opens whichever url was
        // passed last.
        mActionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchWebView(url);
            }
        });

        // Only on the first call is the card inserted and are the reminder and the OTL alert
        // hidden. A later call just updates the text and url of the card already in the layout.
        if(!hasFreeTrailBanner){
            threadSafeLayout.addView(mFreeTrailBanner, 0);
            showCameraBackupReminder(false);
            showDropdownAlert(false);
        }

        hasFreeTrailBanner = true;
        // Runs on every call, so a banner hidden with showFreeTrailBanner(false) becomes visible
        // again when it is updated.
        showFreeTrailBanner(true);
    }

    /**
     * Each show method does nothing while its card has not been added, and it hides with GONE so
     * the card gives up its space in the layout.
     */
    public void showCameraBackupReminder(boolean bShown){
        if(null != mCameraBackupReminder){
            mCameraBackupReminder.setVisibility(bShown? View.VISIBLE:View.GONE);
        }
    }


    public void showDropdownAlert(boolean bEnable) {
        if(null != mAlertLayout){
            mAlertLayout.setVisibility(bEnable? View.VISIBLE:View.GONE);
        }
    }

    public void showFreeTrailBanner(boolean show){
       if(null != this.mFreeTrailBanner){
           mFreeTrailBanner.setVisibility(show?View.VISIBLE:View.GONE);
       }
    }

    /**
     * Does nothing unless addCameraBackupReminder ran first. The close button animates the
     * reminder away and passes true to mDb.cameraBackupReminderShownFor; tapping the card, its
     * title or its message opens the settings screen.
     */
    protected void addAutoBackupReminderListeners(){
        if (mCameraBackupReminder != null) {
            mCameraBackupReminder.findViewById(R.id.auto_camera_backup_reminder_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideAutoBackupReminder();
                    mDb.cameraBackupReminderShownFor(true);
                }
            });

            mCameraBackupReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bringUpSettingPage();
                }
            });

            mCameraBackupReminder.findViewById(R.id.auto_camera_backup_reminder_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bringUpSettingPage();
                }
            });

            mCameraBackupReminder.findViewById(R.id.auto_camera_backup_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bringUpSettingPage();
                }
            });
        }
    }

    protected void bringUpSettingPage(){
        Intent action = new Intent(getActivity(), SettingsActivity.class);
        startActivity(action);
    }

    /**
     * The reminder keeps its space while hidden, the list is made taller by the reminder's height
     * and slid up by that height over one second, and then the reminder is set to GONE. Example: a
     * 120 px reminder above an 800 px list gives the list a height of 920 px and a translation
     * from 0 to -120 px.
     */
    protected void hideAutoBackupReminder(){
        if(mCameraBackupReminder != null){
            mCameraBackupReminder.setVisibility(View.INVISIBLE);//so that the location can be used and animations can be set
            int reminderHeight = mCameraBackupReminder.getHeight();
            int[] listPosition = new int[2];
            mItemsView.getLocationOnScreen(listPosition);
            // The added height fills the gap that would open at the bottom while the list is
            // translated upward by the same amount.
            mItemsView.getLayoutParams().height = mItemsView.getHeight()+ reminderHeight;
            mItemsView.requestLayout();//needed to defer the drawing of the screen
            TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -reminderHeight);
            animate.setDuration(1000);
            animate.setFillEnabled(true);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs after the 1000 ms slide; GONE removes the reminder's space so the list
                    // moves into the top position through normal layout.
                    mCameraBackupReminder.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mItemsView.startAnimation(animate);
        }
    }

    /**
     * The CTA value is read again at click time, so a null value leaves the tap without effect.
     */
    protected void promptForUpgrade(){
        String link = mPrefs.getCTAValue();
        if (link != null) {
            launchWebView(link);
        }
    }

    /**
     * Shared by the OTL alert and the trial banner action, so both open pages the same way.
     */
    protected void launchWebView(String link){
        Intent action = new Intent(getActivity(), WebViewActivity.class);
        action.putExtra("webview_url", link);
        startActivity(action);
    }

    // ====================================
    // ACTION_OVER_THE_LIMIT  RECEIVER
    // ====================================

    private class OverTheLimitRefreshReceiver extends BroadcastReceiver {

        public OverTheLimitRefreshReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction is compared against the two filter actions; a broadcast matching neither
            // changes nothing.
            if (intent.getAction().equals("com.lorlador.android.ACTION_OVER_THE_LIMIT")) {
                showDropdownAlert(true);
            } else if (intent.getAction().equals("com.lorlador.android.ACTION_WITHIN_LIMIT")) {
                showDropdownAlert(false);
            }
        }
    }

}
