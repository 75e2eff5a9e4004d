/*
 * Static helpers for sign-out, opening files, device facts, storage and quota checks, and
 * switching manifest components on or off. Sign-out runs logout, which tries the server call, then
 * has reset stop retries, receivers, services and caches, wipe local files, database tables and
 * preferences, and finally returns to IntroActivity when an activity is visible. Opening a file
 * goes through getIntent, which tries getIntentForFile and falls back to getIntentForMime; that
 * fallback may show a dialog instead of returning an intent. openFileWith instead hands a
 * streaming URL to another app.
 */
package com.lorlador.android.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.widget.ArrayAdapter;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.LorladorVideoPlayerActivity;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.activities.IntroActivity;
import com.lorlador.android.activities.ViewPhotoActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.DownloadDocumentFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.OpenFileTypeFragment;
import com.lorlador.android.media.MusicPlayerActivity;
import com.lorlador.android.media.MusicPlayerService;
import com.lorlador.android.receivers.ServiceRetryReceiver;
import com.lorlador.android.receivers.WifiStateChangeListener;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.services.PollInAppMessageService;
import com.lorlador.android.services.ThumbnailDownloadService;
import com.lorlador.android.services.UploadManager;
import com.flurry.android.FlurryAgent;
import com.google.android.libraries.cast.companionlibrary.remotecontrol.VideoIntentReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LorladorUtil {
	private static final String TAG = LorladorUtil.class.getSimpleName();

	/**
	 * Tears down all local state for the signed-in account without contacting the server. logout
	 * calls it after its server call, passing the application context.
	 */
	public static void reset(Context context, String reason) {

		LogUtil.d(TAG, "Reseting everything");

		// Cancel anything related to ServiceRetryReceiver
		ServiceRetryReceiver.cancelAllRetry(context);

		// Disable the Wifi listener
		disableWifiListener(context);

		// Stop all services
		stopAllServices(context);

		// Stop the music player service
		Intent myMusicIntent = new Intent(context, MusicPlayerService.class);
		context.stopService(myMusicIntent);

		// Delete the files in Lorlador Favorite folder
		removeFavoriteDirectory(context);

		// Reset the ProviderUtils
		ProviderUtil providerUtil = ProviderUtil.getInstance(context);
		providerUtil.clearFiles();

		// Reset the Request Caches
		RequestCacheUtil.clearCache();
		VolleyRequestManager.getInstance(context).clearCache();

		// Clear Image Loader Cache
		ImageLoader.getInstance().stop();
		// stop() halts pending load tasks before the disk and memory caches are emptied.
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();

		// Delete the files in the external cache directory
		File fileDirectory = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, so the clear is
		// skipped then.
		if(fileDirectory != null){
			StorageUtil.clearFilesInCache(fileDirectory);
		}
		
		// Clear info about any shown dialog
		NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
		db.v2TourShownFor(false);
		db.onBoardShownFor(false);
		db.cameraBackupReminderShownFor(false);
		db.signOutClearTables();

		// Clear the prefs
		LogUtil.d(TAG, "Clear all the preferences");
		// Preferences are cleared after the database calls above, so nothing later in this method
		// can read the old account's values.
		ApplicationPreferences pref = new ApplicationPreferences(context);
		pref.clear();
		
		// Dismiss all notifications
		NotificationUtil.dismissAllNotification(context);

	}

	public static void logout(Context context, String reason) {
		// A failed server logout is only printed, so the local reset below still runs when offline
		// or when the session has already expired.
		try {
			NewInfraLorladorApi.getInstance(context.getApplicationContext()).logout();
		} catch (Exception e) {
			e.printStackTrace();
		}

		reset(context.getApplicationContext(), reason);
		// The sign-in screen is launched only when LorladorApplication.noActivityVisible() is
		// false; otherwise local state is still reset but no screen opens.
		if (!LorladorApplication.noActivityVisible()) {
			Intent backToSignIn = new Intent(context.getApplicationContext(),
					IntroActivity.class);
			// NEW_TASK allows starting from a non-activity context, CLEAR_TASK removes the
			// existing task's activities so Back cannot return to them, and TASK_ON_HOME puts the
			// home screen behind the new task.
			backToSignIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			backToSignIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			backToSignIn.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

			if (reason != null) {
				// sessionExpired passes a localized message here; a null reason attaches no extra.
				backToSignIn.putExtra("logout_with_message", reason);
			}
			context.startActivity(backToSignIn);

		}
		// The poll alarm is stopped whether or not the sign-in screen was launched.
		PollInAppMessageService.stopPollServiceAlarm(context
				.getApplicationContext());

	}

	public static void sessionExpired(Context context) {
		logout(context,
				context.getString(R.string.sign_in_because_session_expired));
	}

	/**
	 * Stops each background component by its class; stopService simply returns false for a service
	 * that is not running, so each step is harmless when nothing is active.
	 */
	private static void stopAllServices(Context context) {
		LogUtil.d(TAG, "Sopping all services");
		// Camera Uploader
		Intent i = new Intent(context, LorladorAutoUploadObserverService.class);
		context.stopService(i);

		// CameraBackup
		i = new Intent(context, LorladorCameraUploader.class);
		context.stopService(i);

		// Stop UploadService
		UploadManager.stopUploadService(context);
		
		// Cancel Downloads
		LorladorDownloader downloader = LorladorDownloader.getInstance();
		// The null check covers a downloader with no live instance; pending downloads are
		// cancelled before the service itself is stopped.
		if (downloader != null) {
			downloader.cancelAllDownloads();
		}
		// Stop DownloadService
		i = new Intent(context, LorladorDownloader.class);
		context.stopService(i);
		
		// Stop LocalFileObserver
		i = new Intent(context, LorladorLocalFileObserverService.class);
		context.stopService(i);

		// Stop Music Player
		i = new Intent(context, MusicPlayerActivity.class);
		context.stopService(i);

		// Stop Fetching Thumbnails
		i = new Intent(context, ThumbnailDownloadService.class);
		context.stopService(i);
	}

	
	/*
	 * Intent for the file type, falling back to one chosen by mime type
	 */
	public static Intent getIntent(FragmentActivity context,
			NewInfraFileMetaData file, Bundle extras) {
		// A null result means nothing can be opened here, but by then getIntentForMime may already
		// have shown a dialog, so callers just do nothing on null. Example: a file of type
		// application/pdf gets null from getIntentForFile, then getIntentForMime shows
		// DownloadDocumentFragment and returns null.
		Intent action = getIntentForFile(context, file, extras);
		if (action == null) {
			action = getIntentForMime(context, file, extras);
		}

		return action;

	}

	/**
	 * Maps audio, image and video mime prefixes to the app's own activities, each carrying the
	 * metadata under "file_metadata"; any other type gives null. Only prefixes are compared, so
	 * "audio/mpeg" and "audio/x-wav" both open MusicPlayerActivity. Unlike getIntentForMime, no
	 * default action is set, so an audio or image intent has an action only when extras supply
	 * one.
	 */
	public static Intent getIntentForFile(FragmentActivity context,
			NewInfraFileMetaData file, Bundle extras) {
		Intent intent = null;
		// A file without a mime type returns null here, so getIntentForMime asks the user to choose
		// a type.
		if (file != null && file.mMime != null) {
			if (file.mMime.startsWith("audio")) {
				intent = new Intent(context, MusicPlayerActivity.class);
				String action = null;
				if (extras != null) {
					action = extras
							.getString("com.lorlador.android.ACTION");

				}
				if (action != null) {
					intent.setAction(action);
				}
				intent.putExtra("file_metadata", file);
			} else if (file.mMime.startsWith("image")) {
				intent = new Intent(context, ViewPhotoActivity.class);
				String action = null;
				if (extras != null) {
					action = extras
							.getString("com.lorlador.android.ACTION");

				}
				if (action != null) {
					intent.setAction(action);
				}
				intent.putExtra("file_metadata", file);
			} else if (file.mMime.startsWith("video")) {
				LogUtil.d(TAG, "file type video");
				// Video ignores the "com.lorlador.android.ACTION" extra; only audio and image let
				// it override the action.
				intent = new Intent(context, LorladorVideoPlayerActivity.class);

				intent.putExtra("file_metadata", file);
			} else {
				// Other types only log the analytics event and return null, letting getIntent fall
				// back to getIntentForMime.
				FlurryAgent.logEvent("opendocument_v1");
			}
		}

		LogUtil.d(TAG, "from file type intent: " + intent);
		return intent;
	}

	/**
	 * Either builds a media intent with a default action or shows a dialog and returns null:
	 * DownloadDocumentFragment for an APK or any other non-media type, OpenFileTypeFragment when
	 * the mime is null. A null file shows nothing and returns null. The context must be non-null,
	 * since the fragment manager is fetched before any check.
	 */
	public static Intent getIntentForMime(FragmentActivity context,
			NewInfraFileMetaData file, Bundle extras) {
		Intent intent = null;
		FragmentManager fm = context.getSupportFragmentManager();
		if (file != null) {
			String mime = file.mMime;
			if (mime != null) {
				if (mime.startsWith("image")) {
					intent = new Intent(context, ViewPhotoActivity.class);
					// Default action, replaced below when extras carry
					// "com.lorlador.android.ACTION".
					intent.setAction("com.lorlador.android.activities.ACTION_VIEW_PHOTO");
					String action = null;
					if (extras != null) {
						action = extras
								.getString("com.lorlador.android.ACTION");

					}
					if (action != null) {
						intent.setAction(action);
					}
					intent.putExtra("file_metadata", file);
					
				} else if (mime.startsWith("audio")) {
					// Same pattern as the image branch: single-track playback is the default
					// action unless extras supply another.
					intent = new Intent(context, MusicPlayerActivity.class);
					intent.setAction("com.lorlador.android.activities.ACTION_PLAY_MUSIC_SINGLE_TRACK");
					String action = null;
					if (extras != null) {
						action = extras
								.getString("com.lorlador.android.ACTION");

					}
					if (action != null) {
						intent.setAction(action);
					}
					intent.putExtra("file_metadata", file);
					
				} else if (mime.startsWith("video")) {
					LogUtil.d(TAG, "from mime type is video");
					intent = new Intent(context,
							LorladorVideoPlayerActivity.class);
					intent.putExtra("file_metadata", file);

				} else if ("application/vnd.android.package-archive".equals(mime)) {
					// An APK gets the download dialog without the analytics event logged by the
					// branch below.
					DownloadDocumentFragment downloadDocument = DownloadDocumentFragment
							.newInstance(file);
					downloadDocument.show(fm, null);
				} else {
					// Reached through getIntent, a non-media file arrives here after
					// getIntentForFile has already logged this same event.
					FlurryAgent.logEvent("opendocument_v1");
					DownloadDocumentFragment downloadDocument = DownloadDocumentFragment
							.newInstance(file);
					downloadDocument.show(fm, null);
				}

			} else {
				// With no mime known, the user is asked to pick how to open the file.
				OpenFileTypeFragment fragment = OpenFileTypeFragment
						.newInstance(file);
				fragment.show(fm, null);

			}

		}
		LogUtil.d(TAG, "from mime type intent: " + intent);
		return intent;
	}

	/**
	 * Trims, then drops everything from the last dot: " song.mp3 " gives "song", "a.b.c" gives
	 * "a.b", ".hidden" gives "" and "track" stays "track". A null name throws
	 * NullPointerException.
	 */
	public static String cleanUpMusicName(String name) {
		String cleantwo;
		String cleanone = name.trim();
		int lastindex = cleanone.lastIndexOf(".");
		if (lastindex != -1) {
			cleantwo = cleanone.substring(0, lastindex);
		} else {
			cleantwo = cleanone;
		}

		return cleantwo;
	}

	/**
	 * The startsWith test is case-sensitive and avoids repeating the maker: manufacturer "maker"
	 * with model "maker X1" gives "Maker X1", and with model "X1" gives "Maker X1" too.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public static String getDeviceCarrierName(Context context) {
		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Null only when the telephony service is missing; a null or empty operator name comes
		// back as "" from capitalize.
		return tel != null ? capitalize(tel.getNetworkOperatorName()) : null;
	}

	public static String getDeviceManufacturer() {
		return capitalize(Build.MANUFACTURER);
	}

	public static String getDeviceModelName() {
		return capitalize(Build.MODEL);
	}

	/**
	 * Copies in 1024-byte chunks; dest is created or overwritten, and a missing source throws
	 * FileNotFoundException before dest is opened.
	 */
	public static void copyFile(String source, String dest)
			throws FileNotFoundException, IOException {
		File sourceFile = new File(source);
		File destinationFile = new File(dest);
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(destinationFile);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Null or empty gives ""; only the first character changes, so "hello world" gives "Hello
	 * world". A first character with no upper case, such as a digit, leaves the text as it was.
	 */
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static boolean validEmail(String emailString) {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		return emailPattern.matcher(emailString).matches();
	}

	/**
	 * Available blocks times block size, divided by 1024 squared: 262144 blocks of 4096 bytes give
	 * 1073741824 bytes, which is 1024.0. Both values are cast to long before multiplying so large
	 * volumes do not overflow int arithmetic.
	 */
	@SuppressWarnings("deprecation")
	public static float megabytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		return bytesAvailable / (1024.f * 1024.f);
	}

	/**
	 * Same computation as megabytesAvailable, returned in bytes.
	 */
	@SuppressWarnings("deprecation")
	public static long bytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		return bytesAvailable;
	}

	/**
	 * True when at least one activity resolves the intent; openFileWith checks this before
	 * startActivity, which throws ActivityNotFoundException when nothing matches.
	 */
	public static boolean isIntentSafe(Context mContext, Intent intent) {
		boolean safe = false;
		PackageManager mgr = mContext.getPackageManager();
		LogUtil.d(TAG, "Pacakge manager: " + mgr);
		List<ResolveInfo> list = mgr.queryIntentActivities(intent, 0);
		if (list.size() > 0) {
			safe = true;
		}
		LogUtil.d(TAG, "The intent " + intent + " is save: " + safe);
		return safe;
	}

	/**
	 * set() changes only year, month and day, so the expiration keeps the current time of day and
	 * zone; Calendar.compareTo returns 1 only when now is later than that moment.
	 */
	public static boolean expired() {
		Calendar expiration = Calendar.getInstance();
		expiration.set(2013, Calendar.MAY, 3);
		Calendar t = Calendar.getInstance();

		if (t.compareTo(expiration) == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns a File that exists on disk, or null. A null mLocalPath returns null without a
	 * lookup. If the stored path is gone, the external video table is searched for a row whose
	 * DISPLAY_NAME equals mName, and the first row's DATA path is tried instead; with several
	 * matches the row order is unspecified, since no sort order is given.
	 */
	public static File checkLocalPathForVideoFile(Context activityContext,
			NewInfraFileMetaData file) {
		File fileToOpen = null;

		if (file.mLocalPath != null) {
			File localFile = new File(file.mLocalPath);

			if (!localFile.exists()) {

				String[] projections = { MediaStore.Video.Media.DATA };

				String selection = MediaStore.Video.Media.DISPLAY_NAME
						+ " = ?";
				String selectionArgs[] = { file.mName };
				Cursor cursor = activityContext.getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						projections, selection, selectionArgs, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					String currentPath = cursor.getString(0);
					localFile = new File(currentPath);
				}

			}

			if (localFile.exists()) {
				fileToOpen = localFile;
			}
		}

		return fileToOpen;

	}

	/**
	 * Same lookup as checkLocalPathForVideoFile, against the external audio table.
	 */
	public static File checkLocalPathForAudioFile(Context activityContext,
			NewInfraFileMetaData file) {
		File fileToOpen = null;

		if (file.mLocalPath != null) {
			File localFile = new File(file.mLocalPath);

			if (!localFile.exists()) {

				String[] projections = { MediaStore.Audio.Media.DATA };
				String selection = MediaStore.Audio.Media.DISPLAY_NAME
						+ " = ?";
				String selectionArgs[] = { file.mName };
				Cursor cursor = activityContext.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						projections, selection, selectionArgs, null);

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String currentPath = cursor.getString(0);
					localFile = new File(currentPath);
				}

			}

			if (localFile.exists()) {
				fileToOpen = localFile;
			}
		}

		return fileToOpen;
	}

	/**
	 * Same lookup as checkLocalPathForVideoFile, against the external images table.
	 */
	public static File checkLocalPathForImageFile(Context activityContext,
			NewInfraFileMetaData file) {
		File fileToOpen = null;

		if (file.mLocalPath != null) {
			File localFile = new File(file.mLocalPath);

			if (!localFile.exists()) {

				String[] projections = { MediaStore.Images.Media.DATA };

				String selection = MediaStore.Images.Media.DISPLAY_NAME
						+ " = ?";
				String selectionArgs[] = { file.mName };
				Cursor cursor = activityContext.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projections, selection, selectionArgs, null);

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String currentPath = cursor.getString(0);
					localFile = new File(currentPath);
				}

			}

			if (localFile.exists()) {
				fileToOpen = localFile;
			}
		}

		return fileToOpen;
	}

	/**
	 * Splits on single spaces and uppercases only each word's first letter, leaving the rest
	 * unchanged: "hello  big wORLD" gives "Hello Big WORLD". The last appended space is removed by
	 * trim, and a null input gives "".
	 */
	public static String titleize(String str) {
		StringBuilder titleBuffer = new StringBuilder();
		if (str != null) {
			String[] splits = str.split(" ");

			for (String split : splits) {
				// Empty words (from repeated spaces or an empty string) have no first letter
				if (split.isEmpty()) {
					continue;
				}
				titleBuffer.append(split.substring(0, 1).toUpperCase());
				titleBuffer.append(split.substring(1, split.length()));
				titleBuffer.append(" ");
			}
		}
		return titleBuffer.toString().trim();

	}

	/**
	 * Enables the manifest-declared receiver; the enabled state persists until changed again, and
	 * DONT_KILL_APP keeps the process running. disableWifiListener reverses it and is called by
	 * reset.
	 */
	public static void enableWifiListener(Context context) {
		PackageManager pm = context.getPackageManager();
		ComponentName receiver = new ComponentName(context,
				WifiStateChangeListener.class);

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

	}

	public static void disableWifiListener(Context context) {
		PackageManager pm = context.getPackageManager();
		ComponentName receiver = new ComponentName(context,
				WifiStateChangeListener.class);

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

	}

	/**
	 * Toggles the activity component; while disabled, intents no longer resolve to
	 * FileChooseDestinationActivity. disableUploadThroughShare reverses it.
	 */
	public static void enableUploadThroughShare(Context context) {
		PackageManager pm = context.getPackageManager();
		ComponentName shareactivity = new ComponentName(context,
				FileChooseDestinationActivity.class);

		pm.setComponentEnabledSetting(shareactivity,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

	}

	public static void disableUploadThroughShare(Context context) {
		PackageManager pm = context.getPackageManager();
		ComponentName shareactivity = new ComponentName(context,
				FileChooseDestinationActivity.class);

		pm.setComponentEnabledSetting(shareactivity,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

	}

	public static boolean hasCamera(Context context) {
		PackageManager pm = context.getPackageManager();

		// Either a back or a front camera counts.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {

			return true;
		} else {
			return false;
		}

	}

	public static boolean amIKindle() {
		// Exact, case-sensitive comparison of the manufacturer string with the literal.
		return Build.MANUFACTURER.equals("Amazon");
	}

	public static void upgradePasswordEncryption(Context context) {
		
	}
	
	/**
	 * GSM and CDMA phones report the radio's device identifier, which needs the READ_PHONE_STATE
	 * permission; any other phone type, including no radio, falls back to Build.SERIAL.
	 */
	public static String getDeviceId(Context context) {
		String deviceID;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		int radioType = telephonyManager.getPhoneType();
		switch (radioType) {
			case TelephonyManager.PHONE_TYPE_GSM:
			case TelephonyManager.PHONE_TYPE_CDMA:
				deviceID = telephonyManager.getDeviceId();
				break;
			default: // No GSM or CDMA radio
				deviceID = Build.SERIAL;
		}

		return deviceID;
	}

	public static String getAndroidId(Context context) {
		return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
	}

	/**
	 * Lets another installed app play the file from its streaming URL. When the mime or the URL is
	 * null, or no activity resolves the intent, an error dialog is shown instead.
	 */
	public static void openFileWith(Fragment fragment,
			NewInfraFileMetaData metadata) {
		boolean handled = false;

		ApplicationPreferences mPrefs = new ApplicationPreferences(
				fragment.getActivity());
		
		String streamingURL = NewInfraLorladorApi.getInstance(fragment.getActivity())
				.fileUrlBuilderUtil(metadata);

		if (metadata.mMime != null && streamingURL != null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			String mime = null;

			// Only the media family is passed, as a wildcard type; any other mime leaves the type
			// null, so the URL alone drives resolution.
			if (metadata.mMime.startsWith("audio")) {
				mime = "audio/*";

			} else if (metadata.mMime.startsWith("video")) {
				mime = "video/*";
			} else if (metadata.mMime.startsWith("image")) {
				mime = "image/*";
			}
			i.setDataAndType(Uri.parse(streamingURL), mime);

			if (isIntentSafe(fragment.getActivity(), i)) {
				handled = true;
				fragment.getActivity().startActivity(i);
			}

		}

		if (!handled) {
			String message = fragment
					.getString(R.string.no_available_application_for_stream);

			ErrorAlertDialogFragment error = ErrorAlertDialogFragment
					.newInstance(null, message, false);
			// commitAllowingStateLoss adds the dialog even after the activity has saved its state,
			// where commit would throw.
			fragment.getFragmentManager()
					.beginTransaction().add(error, null).commitAllowingStateLoss();
		}
		
	}

	/**
	 * Adds all items to the ArrayAdapter.
	 */
	public static void addAllToAdapter(List items, ArrayAdapter adapter){
		// Adds one item at a time, so an adapter with notifyOnChange set notifies its views after
		// each add.
		int count = items.size();
		for(int i = 0; i < count; i++){
			adapter.add(items.get(i));
		}
	}

	public static String getApplicationName(Context context) {
		 // labelRes is 0 when the manifest label is a literal string rather than a resource, and
		 // getString(0) then throws Resources.NotFoundException.
		 int stringId = context.getApplicationInfo().labelRes;
		 String appname = context.getString(stringId);
		 return appname;
	}

	/**
	 * getExternalFilesDir(null) is the root of the app's external files, so everything in it is
	 * deleted.
	 */
	public static void removeFavoriteDirectory(Context context) {
		File LorladorFavorite = context.getApplicationContext().getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable.
		if (LorladorFavorite != null) {
		    StorageUtil.deleteRecursive(LorladorFavorite);
		}
		
	}
	
	/**
	 * True when fewer than 209715200 bytes (200 MiB) of quota remain: a quota of 5368709120 and
	 * usage of 5260000000 leave 108709120, so it returns true. Usage above quota gives a negative
	 * difference and also true.
	 */
	public static boolean isOverOTLCheckPoint(Context context) {
		ApplicationPreferences prefs = new ApplicationPreferences(context);		
		long quota = prefs.getAccountQuotaInLong();
		long used = prefs.getAccountUsageInLong();
		
		long difference = (quota - used);
		
		// Less than 200 MB left
		if(difference < (200L * 1024 * 1024)){
			 return true; 
		}else{
			return false;
		}
		
		
	}
	
	/**
	 * Truncates toward zero: 3 GiB used of 10 GiB gives 30, and 29.99 percent gives 29. A quota of
	 * 0 makes the float division give Infinity, cast to Integer.MAX_VALUE, or NaN when usage is
	 * also 0, cast to 0.
	 */
	public static int getPercentageUsed(Context context) {
		ApplicationPreferences prefs = new ApplicationPreferences(context);		
		long quota = prefs.getAccountQuotaInLong();
		long used = prefs.getAccountUsageInLong();
		
		float fractionUsed = (float) used / (float) quota;
		LogUtil.d(TAG, "The fraction used is " + fractionUsed);
		int percent = (int) (((float)used / (float)quota) * 100.0f);
		return percent;
	}
	

	/**
	 * All three must hold, evaluated left to right: reminders enabled in preferences, no reminder
	 * yet recorded for the stored email, and at least 200 MiB of quota left.
	 */
	public static boolean shouldShowCameraBackupReminder(Context context) {
		ApplicationPreferences prefs = new ApplicationPreferences(context);
		NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
		
		return (prefs.shouldShowAutoBackupReminder()) 
				&& (db.hasCameraBackupReminderShownFor(prefs.getEmail()) == false)
				&& (isOverOTLCheckPoint(context) == false);
	}


	/**
	 * Disables the cast library's video receiver component so intents no longer reach it; nothing
	 * in this class enables it again.
	 */
	public static void unRegisterChromeCastVideoReceiver(Context context) {
		PackageManager pm = context.getPackageManager();
		ComponentName compName = new ComponentName(context,
				VideoIntentReceiver.class);
		pm.setComponentEnabledSetting(compName,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		
	}
	
	/**
	 * Copies the content behind the Uri into newfilename in 2048-byte chunks, creating or
	 * overwriting that file.
	 */
	public static void copyFromContentProvider(Context mContext, Uri data,
			String newfilename) throws IOException {
		
			InputStream myInput = mContext.getContentResolver().openInputStream(data);

			OutputStream myOutput = new FileOutputStream(newfilename);

			byte[] buffer = new byte[2048];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			myInput.close();

		
	}

	public static void getAnalyticIDs(Context mContext) {

		ApplicationPreferences mPrefs = new ApplicationPreferences(mContext);
		try {
			String[] analyticIds = NewInfraLorladorApi.getInstance(mContext)
					.getAnalyticsId();
			
			// The array is read as partner, user and account ids in that order. An array shorter
			// than three throws inside the try after the earlier ids are already stored, and the
			// catch only logs the error.
			if (analyticIds != null) {
				mPrefs.setAnalyticsPartnerId(analyticIds[0]);
				mPrefs.setAnalyticsUserId(analyticIds[1]);
				mPrefs.setAnalyticsAccountId(analyticIds[2]);
			}

		} catch (Exception e) {
			LogUtil.d(TAG, "Could not retrieve Analytic IDs "
					+ e.getMessage());
		}
		
	}

	/***
	 * Converts the query parameters into a map
	 * @param url
	 * @return map
	 */
	public static Map<String, String> getQueryParams(String url) {
		 Map<String, String> queryParameterMap = new LinkedHashMap<String, String>();

	     // Takes the text after the first "?" and splits pairs on "&" and "=": "path?x=1&y=2"
	     // gives {x=1, y=2} in that order. A URL without "?" or a pair without "=" throws
	     // ArrayIndexOutOfBoundsException, and a repeated key keeps its first position but takes
	     // the last value.
	     String[] parameters = url.split("\\?")[1].split("&");

	     for (String parameter : parameters) {
	          String[] parameterKeyValue = parameter.split("=");

	          queryParameterMap.put(parameterKeyValue[0], parameterKeyValue[1]);
	     }

	     return queryParameterMap;
	}
	
	/**
	 * The stored server URL wins; a null or empty one falls back to the configured API URL, which
	 * is not written back to preferences.
	 */
	public static String getHost(Context mContext){

		ApplicationPreferences mPrefs = new ApplicationPreferences(mContext.getApplicationContext());
		String url = mPrefs.getServerUrl();
		
		if(url == null || url.isEmpty()){
			url = TurnkeyConfig.getAPIurl(mContext.getApplicationContext());
		}
		return url;
	}

	/**
	 * FLAG_NO_CREATE returns an existing PendingIntent or null, and never creates one. A match
	 * needs the same target class and action, request code 0 and a service PendingIntent, while
	 * extras are ignored, so the scheduler must build its alarm the same way.
	 */
	public static boolean isAlarmScheduled(Context context, String Action,
			Class<?> cls) {
		boolean alarmUp = false;
		Intent intent = new Intent(context, cls);
		intent.setAction(Action);
		
		PendingIntent pendingAlarm = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_NO_CREATE);
		alarmUp = (pendingAlarm != null);
		
		LogUtil.d(TAG, "The alarm is scheduled " + alarmUp);		
		return alarmUp;
	}
}
