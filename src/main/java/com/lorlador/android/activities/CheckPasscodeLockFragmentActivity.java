/*
 * Base activity that shows the passcode screen when the app returns from the background and
 * listens for local in-app message broadcasts. onStart reads the shared visible-activity count
 * before adding this activity to it, and starts analytics when allowed. onResume registers the
 * receivers and starts message polling, and onPause unregisters them. Broadcasts arriving in
 * between are handled here: over-the-limit messages replace a single tracked dialog, text banners
 * set the action bar subtitle, action banners are posted to the event bus, and other messages open
 * dialogs.
 */
package com.lorlador.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.datamodels.LorladorInAppMessage;
import com.lorlador.android.fragments.dialogs.InAppMessageDialog;
import com.lorlador.android.fragments.dialogs.OTLMessageDialog;
import com.lorlador.android.services.PollInAppMessageService;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * This class invokes passcode activity if applicable.
 */
public abstract class CheckPasscodeLockFragmentActivity extends LorladorAppCompatActivity {

	private ApplicationPreferences mPrefs;

	private static final String TAG = CheckPasscodeLockFragmentActivity.class.getSimpleName();

	private IntentFilter mFilterInAppMsg = new IntentFilter(
			"com.lorlador.android.ACTION_DISPLAY_IN_APP_MESSAGES");

	private IntentFilter mFilterInAppBanner = new IntentFilter(
			"com.lorlador.android.ACTION_DISPLAY_IN_APP_BANNER");

	private InAppMessageReceiver mInAppMessageReceiver = new InAppMessageReceiver();

	private IntentFilter mFilterOTL = new IntentFilter(
			"com.lorlador.android.ACTION_OVER_THE_LIMIT_MESSAGE");

	private OverTheLimitMessageReceiver mOTLMessageReceiver = new OverTheLimitMessageReceiver();

	/**
	 * The dialog currently shown for an over-the-limit message, together with its text, lets a
	 * repeated broadcast be ignored instead of stacking dialogs.
	 */
	private OTLMessageDialog mOTLMessageDialog = null;

	private String mLastOTLmsg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = new ApplicationPreferences(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Checked before activityStarted below, so this activity does not yet count itself;
		// reversing the two calls would stop the lock from appearing.
		if (LorladorApplication.noActivityVisible()) {
			launchPasscodeScreen();
		}
		LorladorApplication.activityStarted();
		/** Flurry Session Control */
		if (TurnkeyConfig.allowAnalytics(this)) {
			FlurryAgent.onStartSession(this, getString(R.string.flurry_app_id));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		LorladorApplication.activityStopped();
		// The session is ended whether or not onStart began one.
		FlurryAgent.onEndSession(this);

	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same receiver is registered for both in-app filters, and its onReceive tells them
		// apart by action.
		LocalBroadcastManager.getInstance(this).registerReceiver(mInAppMessageReceiver,
				mFilterInAppMsg);
		LocalBroadcastManager.getInstance(this).registerReceiver(mInAppMessageReceiver,
				mFilterInAppBanner);
		LocalBroadcastManager.getInstance(this).registerReceiver(mOTLMessageReceiver, mFilterOTL);
		// Polling starts on every resume, using the application context.
		PollInAppMessageService.startPollingMessages(getApplicationContext());

		// The display flag is cleared by InAppMessageReceiver after a display broadcast, so the
		// display step runs again only once something sets the flag back.
		if (mPrefs.getPrefDisplayMessages()) {
			PollInAppMessageService.startInAppMessageDisplay(getApplicationContext());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A single unregister removes this receiver from both filters it was registered with.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mInAppMessageReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mOTLMessageReceiver);

	}

	private void launchPasscodeScreen() {
		// A fresh preferences object is built here, so the lock setting is read from storage at
		// each start.
		mPrefs = new ApplicationPreferences(this);
		if (mPrefs.isUsingPasscodeLock()) {
			Intent passcode = new Intent(this, PasscodeLockActivity.class);
			// With no history, the passcode screen leaves no entry in the back stack.
			passcode.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(passcode);
		}
	}

	private class OverTheLimitMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String msg = intent
					.getStringExtra("over_the_limit_message");

			// A dialog without a fragment manager is no longer attached, so the stale reference is
			// dropped and a new dialog can be shown.
			if (mOTLMessageDialog != null && mOTLMessageDialog.getFragmentManager() == null) {
				mOTLMessageDialog = null;
			}
			if (mOTLMessageDialog != null) {
				// An identical message leaves the open dialog in place; a different one dismisses
				// it and the new text is shown.
				if (msg.equals(mLastOTLmsg)) {
					// same message, do not do anything
					return;
				} else {
					mOTLMessageDialog.dismiss();
					mOTLMessageDialog = null;
				}
			}

			// Recorded before showing, so the next broadcast is compared against the message now
			// on screen.
			mLastOTLmsg = msg;

			mOTLMessageDialog = OTLMessageDialog.newInstance(msg);
			FragmentManager fm = getSupportFragmentManager();
			mOTLMessageDialog.show(fm, "show_otl_message");
		}
	}

	private class InAppMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Becomes true once any banner_action is in the list, and is checked after the loop to
			// decide whether to post a hidden banner.
			boolean isMessageBannerAction = false;
			LogUtil.d(TAG, "Broadcast received for displaying messages");
			ArrayList<LorladorInAppMessage> mMessages = intent
					.getParcelableArrayListExtra("message");
			LogUtil.d(TAG, " InApp messages received " + mMessages + " count "
					+ (mMessages != null ? mMessages.size() : 0));

			if (mMessages != null) {
				for (LorladorInAppMessage message : mMessages) {

					// Set Subtitle for Text banner
					if (message.getType().equals("banner_text")) {
						ActionBar mActionBar = getSupportActionBar();
						// Text banners are shown only when the activity allows a subtitle, and
						// they never open a dialog.
						if (mActionBar != null && showActionBarSubtitle) {
							mActionBar.setSubtitle(message.getBody());
						}
						continue;
					}

					if (message.getType().equals("banner_action")) {
						isMessageBannerAction = true;
						message.setVisible(isMessageBannerAction);
						LorladorApplication.getEventBus().post(message);
						continue;
					} else {
						// Any type other than the two banner types opens its own dialog, one for
						// each message in the list.
						InAppMessageDialog dlgFragment = InAppMessageDialog.newInstance(message);
						FragmentManager fm = getSupportFragmentManager();
						dlgFragment.show(fm, "confirm_received_message");
					}
				}
			}
			// Posts a hidden banner event when a banner broadcast carries no messages, or when its
			// list held no banner_action. For example, a list with only banner_text still posts a
			// hidden banner.
			if (intent.getAction().equals("com.lorlador.android.ACTION_DISPLAY_IN_APP_BANNER")
					&& (mMessages == null || mMessages.isEmpty() || !isMessageBannerAction)) {
				LorladorInAppMessage message = new LorladorInAppMessage();
				message.setVisible(false);
				LorladorApplication.getEventBus().post(message);
			}
			// After a display broadcast the preference is switched off, so onResume no longer
			// starts the display step.
			if (intent.getAction().equals("com.lorlador.android.ACTION_DISPLAY_IN_APP_MESSAGES")) {
				mPrefs.setPrefsDisplayInAppMessages(false);
			}
		}
	}
}
