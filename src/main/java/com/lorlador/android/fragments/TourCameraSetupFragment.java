/*
 * Shows the camera-backup step of the tour and saves the user's choices when they leave it.
 * onViewCreated finds the two switches and the checkbox and presets them: backup on,
 * upload-existing on, and cellular data on only when the wifi-only preference is off. A click on
 * the left button logs an analytics event, writes every choice to ApplicationPreferences through
 * saveSettings, and only then asks the hosting NewVersionTourActivity to go home.
 */
package com.lorlador.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.NewVersionTourActivity;
import com.flurry.android.FlurryAgent;

public class TourCameraSetupFragment extends Fragment implements
		View.OnClickListener {

	public static final String FRAGMENT_TAG = TourCameraSetupFragment.class
			.getSimpleName();
	private Button mGoHome;
	private SwitchCompat mAutoBackup, mUseData;
	private CheckBox mUploadExisting;

	public static TourCameraSetupFragment newInstance() {
		TourCameraSetupFragment fragment = new TourCameraSetupFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tour_camera_setup, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ApplicationPreferences prefs = new ApplicationPreferences(getActivity());
		mGoHome = (Button) view.findViewById(R.id.tour_left_button);
		mGoHome.setOnClickListener(this);
		mAutoBackup = (SwitchCompat) view
				.findViewById(R.id.tour_auto_camera_backup_switch);
		mUseData = (SwitchCompat) view.findViewById(R.id.tour_use_data_switch);
		mUploadExisting = (CheckBox) view.findViewById(R.id.tour_existing_checkbox);

		if (mAutoBackup != null) {
			mAutoBackup.setChecked(true);
		}

		if (mUseData != null) {
			// The switch means "cellular allowed", so it is the inverse of the stored flag;
			// wifi-only true shows the switch off.
			mUseData.setChecked(!prefs.onlyUploadOnWifi());
		}

		if (mUploadExisting != null) {
			mUploadExisting.setChecked(true);
		}
	}

	// finalize action
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tour_left_button:
			FlurryAgent.logEvent("GoHome_v1");

			// Settings are written before goHome so they are stored while this fragment's views
			// still hold the user's choices.
			saveSettings();
			((NewVersionTourActivity) getActivity()).goHome();
			break;
		}
	}

	private void saveSettings() {
		ApplicationPreferences prefs = new ApplicationPreferences(getActivity());
		if (mAutoBackup.isChecked()) {
			FlurryAgent.logEvent("Automaticcamerabackupon_on_v1");
			// The upload-since time is kept in whole seconds, so milliseconds are divided by 1000;
			// 1700000000123 ms becomes 1700000000.
			prefs.setUploadSinceTime(System.currentTimeMillis() / 1000);
		}
		prefs.connectCamera(mAutoBackup.isChecked());
		// Stored inverted to match the preset: switch on means wifi-only false.
		prefs.setOnlyUploadOnWifi(!mUseData.isChecked());
		if (mUseData.isChecked()) {
			FlurryAgent.logEvent("Usecellulardata_on_v1");
		}

		boolean uploadExisting = mUploadExisting.isChecked();
		if (mUploadExisting != null && uploadExisting) {
			prefs.setUploadExisting(uploadExisting);
			// This runs after the backup block, so when upload-existing is checked the since time
			// ends as -1, replacing any timestamp set above.
			prefs.setUploadSinceTime(-1);
		}

		prefs.setUploadExisting(uploadExisting);
	}
}
