package com.lorlador.android.transfers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.TransfersActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.media.MusicPlayerActivity;
import com.lorlador.android.receivers.WifiStateChangeListener;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** Background work (retry alarms, Wi-Fi changes, notifications, the offline-copy watcher). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends TransfersTestBase {

    /**
     * With downloads allowed on Wi-Fi only and no Wi-Fi, a favourite's download is put off: the
     * retry notification (to the transfers screen) and a retry alarm go up, and each alarm that
     * fires and fails again backs off further. When Wi-Fi connects, the listener starts the
     * download; the offline copy lands, and deleting it unfavourites the file.
     */
    @Test
    public void wifiOnlyDownloadRetriesWithBackOffThenRunsOnWifi() throws Exception {
        NewInfraLorladorApi api = signIn();
        NewInfraFileMetaData meta = putFile(api, "plan.txt", 8000);
        openDrive(meta);
        startRequested(LorladorLocalFileObserverService.class);
        new ApplicationPreferences(app()).setOnlyDownloadOnWifi(true);
        setWifi(false);
        LorladorUtil.enableWifiListener(app());

        LorladorFavoriteService.favoriteService(app(), meta);
        startRequested(LorladorFavoriteService.class);
        ServiceController<LorladorDownloader> downloader = startRequested(LorladorDownloader.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> retryAlarm(alarms) != null);
        ShadowAlarmManager.ScheduledAlarm alarm = retryAlarm(alarms);
        assertEquals(60000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
        Notification retry = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001);
        assertEquals(app().getString(R.string.notification_download_retry_title),
                shadowOf(retry).getContentTitle().toString());
        assertEquals(TransfersActivity.class.getName(),
                shadowOf(retry.contentIntent).getSavedIntent().getComponent().getClassName());
        destroyWhenIdle(downloader);

        // The alarm goes off: its implicit action reaches ServiceRetryReceiver by the manifest.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        downloader = startRequested(LorladorDownloader.class);
        waitFor(() -> retryAlarm(alarms) != null);
        long wait = retryAlarm(alarms).triggerAtTime - System.currentTimeMillis();
        assertTrue(wait > 10 * 60000 && wait <= 20 * 60000 + 5000);
        destroyWhenIdle(downloader);

        setWifi(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        downloader = startRequested(LorladorDownloader.class);
        File copy = new File(app().getExternalFilesDir(null), "Documents/plan.txt");
        waitFor(() -> copy.length() == 8000);
        destroyWhenIdle(downloader);

        assertTrue(copy.delete());
        waitFor(() -> favourites() == 0);
    }

    /**
     * The host's part: once the downloader's last worker is done, the service is destroyed (its own
     * stop also waits for the database scan's result on the main thread, which may come later).
     */
    private static void destroyWhenIdle(ServiceController<LorladorDownloader> downloader) throws Exception {
        waitFor(() -> ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(LorladorDownloader.class,
                "sRunningThreads")).isEmpty());
        downloader.destroy();
    }

    /**
     * Boot and a package upgrade restart the camera-upload watcher only when the camera is
     * connected, and the upgrade turns the Wi-Fi listener on only when signed in.
     */
    @Test
    public void bootAndUpgradeRestartWatcherAndWifiListener() throws Exception {
        ComponentName listener = new ComponentName(app(), WifiStateChangeListener.class);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requestedServices().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app().getPackageManager().getComponentEnabledSetting(listener));

        signIn();
        new ApplicationPreferences(app()).connectCamera(true);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(LorladorAutoUploadObserverService.class.getName()), requestedServices());
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(LorladorAutoUploadObserverService.class.getName()), requestedServices());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app().getPackageManager().getComponentEnabledSetting(listener));
    }

    /**
     * Notifications are posted only when signed in; the transfer ones (1001-1004) also need the
     * transfer-notification setting, others such as the music one (2001) do not. Each opens its
     * screen.
     */
    @Test
    public void notificationsNeedSignInAndTransferSetting() throws Exception {
        ShadowNotificationManager posted = shadowOf(
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        ApplicationPreferences prefs = new ApplicationPreferences(app());
        NotificationUtil.showNotification(app(), 1002, "Uploading", "a.jpg", true, false, 1L);
        assertEquals(0, posted.size());

        signIn();
        prefs.setApplicationFileTransferNotifications(false);
        NotificationUtil.showNotificationWithProgress(app(), 1002, "Uploading", "a.jpg", 40, true, false, 1L);
        NotificationUtil.showNotification(app(), 2001, "Playing", "song", true, false, 1L);
        assertNull(posted.getNotification(1002));
        assertEquals(MusicPlayerActivity.class.getName(),
                shadowOf(posted.getNotification(2001).contentIntent).getSavedIntent().getComponent().getClassName());

        prefs.setApplicationFileTransferNotifications(true);
        NotificationUtil.showNotificationWithProgress(app(), 1002, "Uploading", "a.jpg", 40, true, false, 1L);
        Notification upload = posted.getNotification(1002);
        assertEquals(40, upload.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(TransfersActivity.class.getName(),
                shadowOf(upload.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The scheduled download retry alarm, or null. */
    private static ShadowAlarmManager.ScheduledAlarm retryAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && "com.lorlador.android.services.ACTION_RETRY_DOWNLOAD"
                    .equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    private static int favourites() {
        Cursor c = NewInfraLorladorDatabase.getDatabase().rawQuery("SELECT 1 FROM download", null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }
}
