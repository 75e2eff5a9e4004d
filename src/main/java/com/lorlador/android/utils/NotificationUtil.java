/*
 * Posts, updates and cancels the app's status-bar notifications, keyed by the id constants below.
 * showNotification and showNotificationWithProgress require a stored access token and, for the
 * four transfer ids, the file-transfer notification preference. They then skip a post whose title,
 * text and progress equal the last values stored for that id; otherwise they record the new values
 * and pass them to createNotification, which picks the icon and the activity opened on tap. The
 * last-posted values live in static fields shared by all calls, and the dismiss methods reset them
 * so the same text can be shown again.
 */
package com.lorlador.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.ExportsActivity;
import com.lorlador.android.activities.TransfersActivity;
import com.lorlador.android.media.MusicPlayerActivity;

public class NotificationUtil
{
	/**
	 * Ids passed to NotificationManager; posting again with the same id replaces the shown
	 * notification instead of adding another.
	 */
	public static final int NOTIFICATION_DOWNLOAD = 1001;
	public static final int NOTIFICATION_UPLOAD = 1002;
	public static final int NOTIFICATION_AUTO_UPLOAD = 1003;
	public static final int NOTIFICATION_EXPORT = 1004;
	public static final int NOTIFICATION_MUSIC_PLAYING=2001;
	public static final int NOTIFICATION_SESSION_EXPIRED = 4001;
	
	/**
	 * Sentinel progress meaning no bar: createNotification adds a progress bar only for other
	 * values, and the stored progress fields return to it after a text-only post that is not
	 * skipped, or after a dismiss.
	 */
	private static final int DEFAULT_NO_PROGRESS_VALUE = -1;
	
	// For history and avoid duplicated notification
	private static String sLastDownloadMessage = "";
	private static String sLastDownloadTitle = "";
	private static String sLastUploadMessage = "";
	private static String sLastUploadTitle = "";
	private static String sLastAutoUploadMessage = "";	
	private static String sLastAutoUploadTitle = "";
	private static String sLastExportMessage = "";	
	private static String sLastExportTitle = "";

	/**
	 * Last progress posted for each transfer id, compared only by showNotificationWithProgress.
	 */
	private static int sLastDownloadProgress = DEFAULT_NO_PROGRESS_VALUE;
	private static int sLastUploadProgress = DEFAULT_NO_PROGRESS_VALUE;
	private static int sLastAutoUploadProgress = DEFAULT_NO_PROGRESS_VALUE;
	private static int sLastExportProgress = DEFAULT_NO_PROGRESS_VALUE;
	
	/**
	 * Generate and show notification for given title and message for specific notification ID
	 * @param context
	 * @param id
	 * @param title
	 * @param description
	 * @param onGoing
	 * @param autoCancel
	 */
	public static void showNotification(Context context, int id, String title, String description, boolean onGoing, boolean autoCancel, long timestamp)
	{
		ApplicationPreferences prefs = new ApplicationPreferences(context);
		// With no access token nothing is posted or recorded, whatever the id.
		if(prefs.getAccessToken() != null)
		{		
			// Ids other than the four transfer ids, such as music and session expired, match no
			// case, so they are posted on every call without the preference check or the duplicate
			// skip.
			switch(id)
			{
			case NotificationUtil.NOTIFICATION_DOWNLOAD:
				if(prefs.getApplicationFileTransferNotifications())
				{
					// Download text is compared ignoring case, while the other ids compare
					// exactly; only title and text are checked here, not progress.
					if(sLastDownloadMessage.equalsIgnoreCase(description) && sLastDownloadTitle.equals(title))
					{
						return;
					}
					else
					{
						sLastDownloadMessage = description;
						sLastDownloadTitle = title;
						// Resetting progress means a later progress post with the same text is
						// shown unless its progress is also -1. For example, after this,
						// showNotificationWithProgress with the same title, the same text and 40
						// posts a bar at 40.
						sLastDownloadProgress = DEFAULT_NO_PROGRESS_VALUE;
					}
				}
				else
				{
					// Transfer notifications are switched off in preferences, so it returns
					// without posting or updating the stored values.
					return;
				}			
				break;
			case NotificationUtil.NOTIFICATION_UPLOAD:
				if(prefs.getApplicationFileTransferNotifications())
				{
					if(sLastUploadMessage.equals(description) && sLastUploadTitle.equals(title))
					{
						return;
					}
					else
					{
						sLastUploadMessage = description;
						sLastUploadTitle = title;
						sLastUploadProgress = DEFAULT_NO_PROGRESS_VALUE;
					}
				}
				else
				{
					return;
				}
				break;
			case NotificationUtil.NOTIFICATION_AUTO_UPLOAD:
				if(prefs.getApplicationFileTransferNotifications())
				{
					if(sLastAutoUploadMessage.equals(description) && sLastAutoUploadTitle.equals(title))
					{
						return;
					}
					else
					{
						sLastAutoUploadMessage = description;
						sLastAutoUploadTitle = title;
						sLastAutoUploadProgress = DEFAULT_NO_PROGRESS_VALUE;
					}
				}
				else
				{
					return;
				}
				break;
			case NotificationUtil.NOTIFICATION_EXPORT:
				if(prefs.getApplicationFileTransferNotifications())
				{
					if(sLastExportMessage.equals(description) && sLastExportTitle.equals(title))
					{
						return;
					}
					else
					{
						sLastExportMessage = description;
						sLastExportTitle = title;
						sLastExportProgress = DEFAULT_NO_PROGRESS_VALUE;
					}
				}
				else
				{
					return;
				}
				break;
			}
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Passes the sentinel, so a text-only post never carries a progress bar.
			Notification notification = createNotification(context, id, title, description, DEFAULT_NO_PROGRESS_VALUE, onGoing, autoCancel, timestamp);
			
			// On Kindle devices, cancel the notification before notifying again
			if(LorladorUtil.amIKindle())
			{
				notificationManager.cancel(id);
			}
			
			notificationManager.notify(id, notification);
		}
	}
	
	/**
	 * Progress is a percentage drawn out of 100, so 40 fills 40% of the bar, and -1 posts without
	 * a bar. The duplicate skip also needs equal progress: the same text with 40 and then 41 posts
	 * twice, while 40 twice posts once. Unlike showNotification, there is no Kindle cancel before
	 * notify.
	 */
	public static void showNotificationWithProgress(Context context, int id, String title, String description, int progress, boolean onGoing, boolean autoCancel, long timestamp)
	{
		ApplicationPreferences prefs = new ApplicationPreferences(context);
		if(prefs.getAccessToken() != null)
		{			
			switch(id)
			{
			case NotificationUtil.NOTIFICATION_DOWNLOAD:
				if(prefs.getApplicationFileTransferNotifications())
				{
					if(sLastDownloadMessage.equalsIgnoreCase(description) && sLastDownloadTitle.equals(title) && sLastDownloadProgress == progress)
					{						
						return;						
					}
					else
					{
						sLastDownloadMessage = description;
						sLastDownloadTitle = title;
						sLastDownloadProgress = progress;
					}	
				}
				else
				{
					return;
				}
				break;
			case NotificationUtil.NOTIFICATION_UPLOAD:
				if(prefs.getApplicationFileTransferNotifications())
				{
					if(sLastUploadMessage.equals(description) && sLastUploadTitle.equals(title) && sLastUploadProgress == progress)
					{
						return;
					}
					else
					{
						sLastUploadMessage = description;
						sLastUploadTitle = title;
						sLastUploadProgress = progress;
					}
				}
				else
				{
					return;
				}
				break;
			case NotificationUtil.NOTIFICATION_AUTO_UPLOAD:
				if(prefs.getApplicationFileTransferNotifications())
				{
					if(sLastAutoUploadMessage.equals(description) && sLastAutoUploadTitle.equals(title) && sLastAutoUploadProgress == progress)
					{
						return;
					}
					else
					{
						sLastAutoUploadMessage = description;
						sLastAutoUploadTitle = title;
						sLastAutoUploadProgress = progress;
					}
				}
				else
				{
					return;
				}
				break;
			case NotificationUtil.NOTIFICATION_EXPORT:
				if(prefs.getApplicationFileTransferNotifications())
				{
					if(sLastExportMessage.equals(description) && sLastExportTitle.equals(title) && sLastExportProgress == progress)
					{
						return;
					}
					else
					{
						sLastExportMessage = description;
						sLastExportTitle = title;
						sLastExportProgress = progress;
					}
				}
				else
				{
					return;
				}
				break;
			}
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = createNotification(context, id, title, description, progress, onGoing, autoCancel, timestamp);
			notificationManager.notify(id, notification);
		}
	}
	
	/**
	 * Cancel notification of specific notification ID
	 * @param context
	 * @param id
	 */
	public static void dismissNotification(Context context, int id)
	{
		// Cancelling also clears the stored title, description and progress for a transfer id, so
		// posting identical text afterwards is shown again.
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);		
		// Ids with no stored state, such as the music id, are only cancelled.
		switch(id)
		{
		case NOTIFICATION_DOWNLOAD:
			sLastDownloadMessage = "";
			sLastDownloadTitle = "";
			sLastDownloadProgress = DEFAULT_NO_PROGRESS_VALUE;
			break;
		case NOTIFICATION_UPLOAD:
			sLastUploadMessage = "";
			sLastUploadTitle = "";
			sLastUploadProgress = DEFAULT_NO_PROGRESS_VALUE;
			break;
		case NOTIFICATION_AUTO_UPLOAD:
			sLastAutoUploadMessage = "";
			sLastAutoUploadTitle = "";
			sLastAutoUploadProgress = DEFAULT_NO_PROGRESS_VALUE;
			break;
		case NOTIFICATION_EXPORT:
			sLastExportMessage = "";
			sLastExportTitle = "";
			sLastExportProgress = DEFAULT_NO_PROGRESS_VALUE;
			break;
		}
	}
	
	/**
	 * Cancels the given id only when the last stored download text contains fileName, for example
	 * text "Downloading song.mp3" with "song.mp3". The check reads the download state whatever id
	 * is passed, and the stored values are kept, unlike in dismissNotification.
	 */
	public static void dismissDownloadNotification(Context context, int id, String fileName)
	{
		if( sLastDownloadMessage.contains(fileName) ) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(id);
		}
	}
	
	public static void dismissAllNotification(Context context) 
	{
		LogUtil.d("NotificaitonUtil", "Dimiss all notifications");
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification of this app, including music, and the stored duplicate state
		// of the transfer ids.
		notificationManager.cancelAll();
		// The per-id cancel inside dismissNotification repeats what cancelAll already did; the
		// loop is there for the state reset.
		for (int id : new int[] {NOTIFICATION_DOWNLOAD, NOTIFICATION_UPLOAD, NOTIFICATION_AUTO_UPLOAD, NOTIFICATION_EXPORT})
		{
			dismissNotification(context, id);
		}
	}
	
	/**
	 * Builds the notification for an id; each transfer case sets title, text, icon, tap intent,
	 * ongoing, auto-cancel and timestamp, and adds a progress bar only when progress is not the
	 * sentinel. setOnlyAlertOnce(true) keeps updates to a notification already shown from sounding
	 * or vibrating again.
	 */
	private static Notification createNotification(Context context, int id, String title, String description, int progress, boolean onGoing, boolean autoCancel, long timestamp)
	{
		Notification notification = null;		
		android.support.v4.app.NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		
		switch(id)
		{
			case NOTIFICATION_DOWNLOAD:
			{			
				Intent intent = new Intent(context, TransfersActivity.class);
				// SINGLE_TOP reuses the transfers screen if it is already on top of its task,
				// instead of stacking another instance.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pIntent = PendingIntent.getActivity(context , 0, intent, 0);
				notificationBuilder.setContentTitle(title).setContentText(description).setSmallIcon(R.drawable.ic_notification).setContentIntent(pIntent).setOngoing(onGoing).setOnlyAlertOnce(true).setAutoCancel(autoCancel).setWhen(timestamp);
				
				if(progress != DEFAULT_NO_PROGRESS_VALUE)
				{
					notificationBuilder.setProgress(100, progress, false);
				}
				
				notification = notificationBuilder.build();
			}
			break;
		case NOTIFICATION_UPLOAD:
			{
				Intent intent = new Intent(context, TransfersActivity.class);
				// NEW_TASK with CLEAR_TASK clears the task and starts the transfers screen in it
				// fresh.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent pIntent = PendingIntent.getActivity(context , 0, intent, 0);
				notificationBuilder.setContentTitle(title).setContentText(description).setSmallIcon(R.drawable.ic_notification).setContentIntent(pIntent).setOngoing(onGoing).setAutoCancel(autoCancel).setOnlyAlertOnce(true).setWhen(timestamp);
				
				if(progress != DEFAULT_NO_PROGRESS_VALUE)
				{
					notificationBuilder.setProgress(100, progress, false);
				}
				
				notification = notificationBuilder.build();				
			}
			break;
		case NOTIFICATION_AUTO_UPLOAD:
			{
				Intent intent = new Intent(context, TransfersActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent pIntent = PendingIntent.getActivity(context , 0, intent, 0);
				notificationBuilder.setContentTitle(title).setContentText(description).setSmallIcon(R.drawable.ic_notification).setContentIntent(pIntent).setOngoing(onGoing).setAutoCancel(autoCancel).setOnlyAlertOnce(true).setWhen(timestamp);
				if(progress != DEFAULT_NO_PROGRESS_VALUE)
				{
					notificationBuilder.setProgress(100, progress, false);
				}
				
				notification = notificationBuilder.build();
			}
			break;
		case NOTIFICATION_EXPORT:
			{			
				// Export notifications open the exports screen rather than the transfers screen,
				// with the same single-top flag as downloads.
				Intent intent = new Intent(context, ExportsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pIntent = PendingIntent.getActivity(context , 0, intent, 0);
				notificationBuilder.setContentTitle(title).setContentText(description).setSmallIcon(R.drawable.ic_notification).setContentIntent(pIntent).setOngoing(onGoing).setOnlyAlertOnce(true).setAutoCancel(autoCancel).setWhen(timestamp);
				
				if(progress != DEFAULT_NO_PROGRESS_VALUE)
				{
					notificationBuilder.setProgress(100, progress, false);
				}
				
				notification = notificationBuilder.build();
			}
			break;
		case NOTIFICATION_MUSIC_PLAYING:
			{
				// Music playback uses its own play icon and never gets a progress bar;
				// setOngoing(onGoing) decides whether the user can swipe it away.
				Intent notificationIntent = new Intent(context, MusicPlayerActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notificationBuilder.setContentTitle(title).setContentText(description).setSmallIcon(R.drawable.ic_notification_media_play).setContentIntent(pIntent).setOngoing(onGoing).setOnlyAlertOnce(true).setAutoCancel(autoCancel).setWhen(timestamp);
				
				notification = notificationBuilder.build();
			}
			break;
		// Ids without a case, such as NOTIFICATION_SESSION_EXPIRED, get a notification with no
		// intent set.
		default:
			notificationBuilder.setContentTitle(title).setContentText(description).setSmallIcon(R.drawable.ic_notification).setOngoing(onGoing).setAutoCancel(autoCancel).setWhen(timestamp);
			notification = notificationBuilder.build();
			break;
		}
				
		return notification;
	}
}
