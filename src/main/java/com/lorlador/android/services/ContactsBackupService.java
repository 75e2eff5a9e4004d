/*
 * Backs up the device's visible contacts as one vCard file and lists the server's copies for
 * restore, handling each request on the IntentService worker thread. Callers start it through
 * startBackUpAction, startRestoreAction or startBackUpService. The last of these also arms a daily
 * inexact alarm that re-sends the backup action until stopContactsBackUp cancels the matching
 * PendingIntent. A backup first writes every visible contact's vCard into contacts.vcf in the
 * cache directory. It then checks the remote folder entry and uploads the file under a name built
 * from the device name and Android ID. Results are posted as objects or string resource ids to the
 * application's message bus rather than returned.
 */
package com.lorlador.android.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.Pair;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsBackupService extends IntentService {
	
	/**
	 * onHandleIntent dispatches on these action strings. The immediate start, the alarm and
	 * stopContactsBackUp all use ACTION_CONTACTS_BACKUP, so the cancel matches the scheduled
	 * PendingIntent.
	 */
	public static final String ACTION_CONTACTS_BACKUP = "com.lorlador.android.services.CONTACTS_BAKCUP";
	public static final String ACTION_CONTACTS_RESTORE = "com.lorlador.android.services.CONTCTS_RESTORE";
	
	private static final String TAG = ContactsBackupService.class.getSimpleName();
	
	/**
	 * Created anew at the start of every onHandleIntent call, before dispatch, so backupContacts
	 * can store its timestamp; it is null until the first intent arrives.
	 */
	private ApplicationPreferences appPreferences;
	
	/*
	 * Message Status codes 
	 */
	public static final int MESSAGE_BACKUP_SUCCESS = 2001;
	public static final int NO_CONTACT_FILES = R.string.no_contact_files;
	
	
	/**
	 * Runs one backup now without scheduling anything.
	 */
	public static void startBackUpAction(Context context){
		Intent backupIntent = new Intent(context, ContactsBackupService.class);
		backupIntent.setAction(ACTION_CONTACTS_BACKUP);
		context.startService(backupIntent);
	}
	
	public static void startRestoreAction(Context context){
		Intent backupIntent = new Intent(context, ContactsBackupService.class);
		backupIntent.setAction(ACTION_CONTACTS_RESTORE);
		context.startService(backupIntent);
	}
	
	/**
	 * Schedules the repeating backup and also runs one right away. The first alarm fires one day
	 * from now on the wall clock (RTC, which does not wake the device), then roughly daily, with
	 * inexact timing so the system can batch alarms.
	 */
	public static void startBackUpService(Context context){
		Intent backUpServiceIntent = new Intent(context, ContactsBackupService.class);
		backUpServiceIntent.setAction(ACTION_CONTACTS_BACKUP);
		// Request code 0 and flags 0 are the same as in stopContactsBackUp, so cancel finds this
		// PendingIntent. Scheduling again with an equal intent replaces the alarm instead of
		// adding a second one.
		PendingIntent pendingIntent =  PendingIntent.getService(context, 0, backUpServiceIntent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.setInexactRepeating(AlarmManager.RTC, 
	    		System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, 
	    		pendingIntent);
	    startBackUpAction(context);
	}

	/**
	 * The class name becomes the worker thread's name; queued intents are handled one at a time on
	 * that thread.
	 */
	public ContactsBackupService(){
		super(ContactsBackupService.class.getName());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtil.d(TAG, " Contacts Backup service started with action " + intent.getAction());
		appPreferences = new ApplicationPreferences(getApplicationContext());
		String action = intent.getAction();
		// Any action other than the two known ones is ignored.
		if(ACTION_CONTACTS_BACKUP.equals(action)){
			backupContacts();
		}else if(ACTION_CONTACTS_RESTORE.equals(action)){
			restoreContacts();
		}
	}

	/**
	 * Fetches the list of contact backup files and posts either the non-empty list or the
	 * no_contact_files string id. Each caught exception sets a string id that is posted after the
	 * try block. When nothing is thrown, message keeps its initial value 8000 and is still posted,
	 * so subscribers then receive two messages.
	 */
	private void restoreContacts() {
		int message = 8000;
		try {
			NewInfraLorladorApi mApi = NewInfraLorladorApi.getInstance(this);
			ArrayList<NewInfraFileMetaData> files = mApi.getContactRestoreFiles();
			// A null list is handled the same way as an empty one.
			if(files != null && !files.isEmpty()){
				LorladorApplication.postBusMessage(files);
			}else{
				LorladorApplication.postBusMessage(R.string.no_contact_files);
			}
		} catch (SessionExpiredException e) {
			message = R.string.sign_in_because_session_expired;
			e.printStackTrace();
		} catch (OTLException e) {
			message = R.string.otl_alert_message;
			e.printStackTrace();
		} catch (NetworkUnavailableException e) {
			message = R.string.general_network_error;
			e.printStackTrace();
		} catch (RequestErrorException e) {
			// RequestErrorException and IOException post the same generic failure string.
			message = R.string.cast_failed_to_perform_action;
			e.printStackTrace();
		} catch (IOException e) {
			message = R.string.cast_failed_to_perform_action;
			e.printStackTrace();
		}
		LorladorApplication.postBusMessage(message);
	}

	/**
	 * The local file is written first because uploadContactsFile sends whatever contacts.vcf
	 * holds. The timestamp is stored and MESSAGE_BACKUP_SUCCESS posted only when the upload
	 * returns metadata. A null result or a caught exception stores nothing and posts nothing.
	 */
	private void backupContacts() {
		writeContactsToLocalFile();
		
		try {
			NewInfraFileMetaData metaData = uploadContactsFile();
			if(metaData != null){
				appPreferences.putContactsBackupTimeStamp(System.currentTimeMillis());
				LorladorApplication.postBusMessage(MESSAGE_BACKUP_SUCCESS);
			}
		} catch (SessionExpiredException e) {
			e.printStackTrace();
		} catch (OTLException e) {
			e.printStackTrace();
		} catch (NetworkUnavailableException networkUnavailableExeption) {
			networkUnavailableExeption.printStackTrace();
		} catch (RequestErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queries visible contacts sorted by display name. For each contact it reads the vCard by
	 * lookup key and appends it line by line to contacts.vcf, replacing the previous file's
	 * content.
	 */
	private void writeContactsToLocalFile() {
		Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] {ContactsContract.Contacts._ID,
					ContactsContract.Contacts.LOOKUP_KEY },
					ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1",
					null,
					ContactsContract.Contacts.DISPLAY_NAME
                );
		LogUtil.d(TAG, "There are " + c.getCount() + " visible contacts");

        BufferedWriter bw = null;
		try {
			// FileOutputStream without append truncates the earlier backup. If opening fails, bw
			// stays null and the copy loop is skipped, but the cursor is still closed at the end.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getContactsFile()), "UTF-8"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        if (bw != null) {
            while (c.moveToNext()) {
               // Index 1 is LOOKUP_KEY, following the projection order above.
               String key = c.getString(1);
               Uri fileuri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key);
                BufferedReader bufferedInputStream = null;

                // A failure on one contact is logged, and the loop goes on to the next, so the
                // file can lack that contact.
                try {
					bufferedInputStream = new BufferedReader(
                            new InputStreamReader(
                                    getContentResolver().openInputStream(fileuri),
                                    "UTF-8"
                            )
                    );

                    String line;
					// readLine plus newLine rewrites line endings to the platform separator. Each
					// contact's vCard follows the previous one, so the file is a run of
					// consecutive vCards.
					while ((line = bufferedInputStream.readLine()) != null) {
						bw.write(line);
						bw.newLine();
					}
					// Flushing after each contact pushes what has been copied so far to the file
					// before the next contact is read.
					bw.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(bufferedInputStream != null) {
                        try {
                            bufferedInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
				}

            }
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		c.close();
	}
	
	/**
	 * Builds the application-data JSON and calls entryPointExistWithId with the fixed id, true,
	 * the contacts_backup_folder name and that JSON. It uploads contacts.vcf into that id only
	 * when the pair's first value is true. Otherwise it returns null. API exceptions propagate to
	 * backupContacts.
	 */
	private NewInfraFileMetaData uploadContactsFile() throws SessionExpiredException, OTLException,
				NetworkUnavailableException, RequestErrorException, IOException {
		
		NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(this);
		NewInfraFileMetaData metaData = null;
		
		JSONObject mAppData = new JSONObject();
        JSONObject mDesktop = new JSONObject();

        try {
            // All values are put as strings. On JSONException the object is only logged and sent
            // as far as it was built.
            mDesktop.put("perms", "3318");
            mDesktop.put("platform", "0");
            mDesktop.put("winflags", "0");
            mDesktop.put("flags", "0");
            mAppData.put("_desktop", mDesktop);
        } catch (JSONException e) {
            LogUtil.d(TAG, "Unable to add flags to application data");
        }

        LogUtil.d(TAG, "The application data object is " + mAppData);
		
		Pair<Boolean, NewInfraFileMetaData> object = api.entryPointExistWithId("3ffe8a60c7014c1ea34d89313b503f2f",
				true, getString(R.string.contacts_backup_folder), mAppData);
		boolean status = object.first;
		if(status){
			metaData = api.entryPointUpload(getContactsFile().getAbsolutePath(), getFileName(), "3ffe8a60c7014c1ea34d89313b503f2f", true);
		}
		
		return metaData;
		
	}
	
	/**
	 * The same cache path is used by the writer and the upload, so both always refer to the same
	 * file.
	 */
	private File getContactsFile() {
		File contactsbackupfile = new File(getCacheDir(), "contacts.vcf");
		return contactsbackupfile;
	}

	/**
	 * Produces names like DeviceX_abc123.vcf from device name "DeviceX" and Android ID "abc123".
	 * The name is re-encoded through the default charset and decoded as UTF-8; if that throws, the
	 * raw device name is used instead.
	 */
	private String getFileName() {
		String devicename = null;
		
		try {
			devicename = new String(LorladorUtil.getDeviceName().getBytes(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(devicename == null){
			devicename = LorladorUtil.getDeviceName();
		}
		
		StringBuffer filename = new StringBuffer();
		filename.append(devicename).append("_").append(LorladorUtil.getAndroidId(this)).append(".vcf");
		return filename.toString();
	}

	/**
	 * Cancels only the repeating alarm. A backup that is already queued or running still
	 * completes.
	 */
	public static void stopContactsBackUp(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent backupIntent = new Intent(context, ContactsBackupService.class);
		backupIntent.setAction(ACTION_CONTACTS_BACKUP);
	    PendingIntent pendingIntent =  PendingIntent.getService(context, 0, backupIntent, 0);
	    alarmManager.cancel(pendingIntent);
	    LogUtil.d(TAG, "Contact Backup Service stopped");
	}
	
}
