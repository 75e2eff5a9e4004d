/*
 * Adds and removes favorites on an IntentService worker thread. The static starters send intents
 * whose action picks single or multiple starring or unstarring in onHandleIntent; only the
 * favoriting starters log analytics events. Starring records each file with DownloadType.FAVORITE
 * and no local path, or fetches and favorites a photo album, then broadcasts a favorites refresh
 * and starts downloading. Unstarring removes the favorite record, cancels any running download,
 * stops watching completed files and then starts LorladorDeleteService to remove the local copies.
 */
package com.lorlador.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.data.NewInfraLorladorDatabase.DownloadType;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

public class LorladorFavoriteService extends IntentService {

    private static final String TAG = LorladorFavoriteService.class.getSimpleName();
    private NewInfraLorladorDatabase mDb;

    public LorladorFavoriteService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String action = intent.getAction();

        // Single-file actions carry one parcelable extra; the multi-file actions carry an array
        // that is converted back from Parcelable[].
        if (action.equals("com.lorlador.android.ACTION_STARRED_FILE")) {
            NewInfraFileMetaData file = (NewInfraFileMetaData) intent.getParcelableExtra("file_metadata");
            starredFiles(file);
        } else if (action.equals("com.lorlador.android.ACTION_UNSTARRED_FILE")) {
            NewInfraFileMetaData file = (NewInfraFileMetaData) intent.getParcelableExtra("file_metadata");
            unStarredFiles(file);
        }
        // TODO why are we passing parcelable array instead of parcelable?
        else if (action.equals("com.lorlador.android.ACTION_STARRED_FILES")) {
            NewInfraFileMetaData[] fileMetaData =
                    FileUtil.convertParcelableArrayToFileMetaDataArray(intent
                    .getParcelableArrayExtra("file_metadatas"));
            starredFiles(fileMetaData);
       } else if (action.equals("com.lorlador.android.ACTION_UNSTARRED_FILES")) {
           NewInfraFileMetaData[] fileMetaData =
                   FileUtil.convertParcelableArrayToFileMetaDataArray(intent
                   .getParcelableArrayExtra("file_metadatas"));
           unStarredFiles(fileMetaData);
       }
    }

    /**
     * The refresh broadcast goes out after every file or album has been recorded, and before
     * DownloadUtil.startDownload is called.
     */
    private void starredFiles(NewInfraFileMetaData... files) {

        LogUtil.d("MultiSelect", "Selected files to favorite: " + files);
        for (NewInfraFileMetaData file : files) {
            // Only albums whose meta tag starts with "photo" are handled as albums; other albums
            // are recorded as plain files.
            if (file instanceof Album && ((Album) file).mMetaTag.startsWith("photo")) {
                downloadPhotoAlbum((Album) file);
                continue;
            }
            // The local path is passed as null here, whereas export passes file.mLocalPath.
            mDb.downloadFile(DownloadType.FAVORITE, file.mId, file.mName,
                    file.mMime, null);
        }
        Intent refreshIntent = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshIntent);

        DownloadUtil.startDownload(getApplicationContext());
    }

    /**
     * Favorites a Photo Album
     *
     * @param album Album to be favorited
     */
    private void downloadPhotoAlbum(Album album) {
        // Same flow as the export album path: one currentTime timestamp is shared by getPhotoAlbum
        // and the parsingComplete cleanup. Any listed exception is printed and swallowed, and
        // mDb.favoritePhotoAlbum runs afterwards either way.
        try {
            final long currentTime = System.currentTimeMillis();
            final NewInfraLorladorApi.ParsingResponseStatus responseStatus = new NewInfraLorladorApi.ParsingResponseStatus() {

                @Override
                public void shouldUpdate() {
                    // Do nothing
                }

                @Override
                public void parsingComplete() {
                    final String metaTag = "/photos/";
                    NewInfraLorladorDatabase.getInstance(getApplicationContext())
                            .deleteFileWithMetaTagAfterTime(metaTag, currentTime);
                }
            };

            // Get full list of album items from service, but only queue the
            // album items we need to queue.
            NewInfraLorladorApi.getInstance(getApplicationContext())
                    .getPhotoAlbum(album.mId, currentTime, album.mLocalPath, 1,
                            responseStatus);
        } catch (NetworkUnavailableException e) {
            e.printStackTrace();
        } catch (SessionExpiredException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RequestErrorException e) {
            e.printStackTrace();
        } catch (OTLException e) {
            e.printStackTrace();
        }

        //Start Album download
        mDb.favoritePhotoAlbum(album);
    }

    /**
     * Works per file: database update, download cancellation, then observer stop. The refresh
     * broadcast and the delete service start happen once after the loop, so the deletion pass sees
     * every record changed in this call.
     */
    private void unStarredFiles(NewInfraFileMetaData... files) {

        for (NewInfraFileMetaData file : files) {

            // An album whose meta tag does not start with "photo" gets no database change here,
            // but its download is still cancelled below.
            if (file instanceof Album) {
                String metaTag = ((Album) file).mMetaTag;
                //TODO  -Hardcoded annotation for photoAlbum-META_TAG_PHOTOS
                if (metaTag.startsWith("photo")) {
                    mDb.unfavoritePhotoAlbum((Album) file);
                }
            } else {
                mDb.unfavoriteFile(DownloadType.FAVORITE, file.mId);
            }

            // Looked up on each iteration; if it is still null after the start request,
            // cancellation is skipped for that file.
            LorladorDownloader downloaderService = LorladorDownloader.getInstance();
            if (downloaderService == null) {
                LorladorDownloader.startDownloadService(getApplicationContext());
                downloaderService = LorladorDownloader.getInstance();
            }

            if (downloaderService != null) {
                downloaderService.cancelDownloadFile(file, this);//Download file is canceled
            }


            // Only files marked mDownloadComplete have stopObserver called for their local path.
            if (file.mDownloadComplete) {
                LorladorLocalFileObserverService observerService = LorladorLocalFileObserverService.getInstance();
                observerService.stopObserver(file.mLocalPath);
            }
        }

        //Refresh favorite screen
        Intent refreshIntent = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshIntent);
        // Started last, so the database already reflects the unfavorited files when the deletion
        // pass reads its list.
        LorladorDeleteService.startDeleteService(getApplicationContext());//Deleting the files from the unfavorite screen
    }

    /**
     * For a single argument, Java picks this overload over the varargs one, since fixed-arity
     * methods are tried first. It logs a different analytics event name than the multi-file
     * starter.
     */
    public static void favoriteService(Context context, NewInfraFileMetaData fileMetaData) {
        FlurryAgent.logEvent("Favorite_confirm_v1");
        Intent intentFavoriteService = new Intent(context, LorladorFavoriteService.class);
        intentFavoriteService.setAction("com.lorlador.android.ACTION_STARRED_FILE");
        intentFavoriteService.putExtra("file_metadata", fileMetaData);
        context.startService(intentFavoriteService);
    }

    public static void unfavoriteService(Context context, NewInfraFileMetaData fileMetaData) {
        Intent intentFavoriteService = new Intent(context, LorladorFavoriteService.class);
        intentFavoriteService.setAction("com.lorlador.android.ACTION_UNSTARRED_FILE");
        intentFavoriteService.putExtra("file_metadata", fileMetaData);
        context.startService(intentFavoriteService);
    }

    /**
     * The varargs array is converted to Parcelable[] before it is put in the intent.
     */
    public static void favoriteService(Context context, NewInfraFileMetaData... fileMetaDatas) {
        FlurryAgent.logEvent("favoriteFile");
        Intent intentFavoriteService = new Intent(context, LorladorFavoriteService.class);
        intentFavoriteService.setAction("com.lorlador.android.ACTION_STARRED_FILES");
        intentFavoriteService.putExtra("file_metadatas", FileUtil.convertFileMetaDataArrayToParcelableArray(fileMetaDatas));
        context.startService(intentFavoriteService);
    }

    public static void unfavoriteService(Context context, NewInfraFileMetaData... fileMetaDatas) {
        Intent intentFavoriteService = new Intent(context, LorladorFavoriteService.class);
        intentFavoriteService.setAction("com.lorlador.android.ACTION_UNSTARRED_FILES");
        intentFavoriteService.putExtra("file_metadatas", FileUtil.convertFileMetaDataArrayToParcelableArray(fileMetaDatas));
        context.startService(intentFavoriteService);
    }

}
