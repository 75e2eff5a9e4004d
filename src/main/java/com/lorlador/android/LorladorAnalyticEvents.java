/*
 * Defines the string constants that name analytic events, plus one parameter key, in two sets:
 * unsuffixed names grouped by screen or action, and names ending in "_v1" grouped by navigation,
 * settings and quick actions. Each field is a public static final String set from a literal, so
 * the Java compiler copies its value into every class that reads it. Changing a value therefore
 * takes effect only in callers that are recompiled. The class holds no state and no methods, and
 * the constants do not depend on each other.
 */
package com.lorlador.android;

/**
 * Only static constants are declared, so nothing here needs an instance; the fields are read as
 * LorladorAnalyticEvents.NAME.
 */
public class LorladorAnalyticEvents {

    /**
     * Home-screen events share the "home_" prefix, with the tab name in camel case after it, for
     * example "home_viewRecent".
     */
    public static final String EVENT_HOME_VIEW = "home_view";

    public static final String EVENT_HOME_VIEW_RECENT = "home_viewRecent";

    public static final String EVENT_HOME_VIEW_FAVORITES = "home_viewFavorites";

    public static final String EVENT_HOME_VIEW_UPLOADS = "home_viewUploads";

    public static final String EVENT_HOME_VIEW_MUSIC = "home_viewMusic";

    public static final String EVENT_HOME_VIEW_PHOTOS = "home_viewPhotos";

    public static final String EVENT_HOME_VIEW_VIDEOS = "home_viewVideos";

    public static final String EVENT_HOME_VIEW_DOCUMENTS = "home_viewDocuments";

    public static final String EVENT_HOME_VIEW_FOLDERS = "home_viewFolders";

    /**
     * Folder events use two forms: "folders_viewFile" follows the screen_action pattern, while
     * "create_folder" reads as action_object.
     */
    public static final String EVENT_FOLDERS_VIEW_FILE = "folders_viewFile";

    public static final String EVENT_FOLDERS_CREATE = "create_folder";

    /**
     * Music names mix snake case ("music_play_track") and camel case ("music_playAlbum"), so the
     * exact literal matters when matching values recorded elsewhere.
     */
    public static final String EVENT_MUSIC_PLAY_TRACK = "music_play_track";

    public static final String EVENT_MUSIC_VIEW_ALBUM = "music_viewAlbum";

    public static final String EVENT_MUSIC_PLAY_ALBUM = "music_playAlbum";

    public static final String EVENT_MUSIC_PLAY_ALBUM_TRACK = "music_playAlbumTrack";

    public static final String EVENT_MUSIC_VIEW_ALBUM_BY_ARTIST = "music_viewAlbumByArtist";

    /**
     * Photo, video and document viewing events follow the same screen_action pattern as the home
     * events.
     */
    public static final String EVENT_PHOTOS_VIEW_PHOTO = "photos_viewPhoto";

    public static final String EVENT_PHOTOS_VIEW_ALBUM = "photos_viewAlbum";

    public static final String EVENT_VIDEOS_VIEW_VIDEO = "videos_viewVideo";

    /**
     * The value is used exactly as spelled, and it differs from the constant name's wording; any
     * code that compares against recorded values must use this literal.
     */
    public static final String EVENT_DOCUMENT_VIEW_DOCUMENT = "documents_viewDocuemnt";

    public static final String EVENT_CHROMECAST_ALLSCREENS = "chromecast_allscreens";

    /**
     * Setting events name the preference itself; camera backup has separate on and off events,
     * while the other toggles have a single name each.
     */
    public static final String EVENT_SETTING_TURN_CAMERA_BACKUP_ON = "turn_camera_backup_on";

    public static final String EVENT_SETTING_TURN_CAMERA_BACKUP_OFF = "turn_camera_backup_off";

    public static final String EVENT_SETTING_ONLY_DOWNLOAD_WIFI = "only_download_on_wifi";

    public static final String EVENT_SETTING_ONLY_UPLOAD_WIFI = "only_upload_on_wifi";

    public static final String EVENT_SETTING_FILE_TRANSFER_NOTIFICATIONS = "file_transfer_notifications";

    public static final String EVENT_SETTING_MUSIC_NOTIFICATIONS = "music_notifications";

    public static final String EVENT_SETTING_OTHER_NOTIFICATIONS = "other_notifications";

    public static final String EVENT_SETTING_GOTO_MY_DRIVE_LAUNCHES = "go_to_my_drive_when_application_launches";

    public static final String EVENT_SETTING_PASSCODE_LOCK = "enable_passcode_lock";

    /**
     * Share events pair a generic name ("shareFile") with type-specific names whose prefixes come
     * from the literals, not from the constant names.
     */
    public static final String EVENT_SHARE_FILE = "shareFile";

    public static final String EVENT_SHARE_VIDEO = "document_ShareVideo";

    public static final String EVENT_SHARE_PHOTO = "photo_SharePhoto";

    public static final String EVENT_SHARE_MUSIC = "music_ShareMusic";

    public static final String EVENT_SHARE_MUSIC_ALBUM = "music_ShareMusicAlbum";

    public static final String EVENT_SHARE_PHOTO_ALBUM = "music_SharePhotoAlbum";

    public static final String EVENT_SHARE_DOCUMENT = "document_ShareDocument";

    /**
     * Delete events follow the same layout as the share events: one generic name, then one name
     * per media type.
     */
    public static final String EVENT_DELETE_FILE = "deleteFile";

    public static final String EVENT_DELETE_VIDEO = "video_DeleteVideo";

    public static final String EVENT_DELETE_PHOTO = "photo_DeletePhoto";

    public static final String EVENT_DELETE_MUSIC = "music_DeleteMusic";

    public static final String EVENT_DELETE_MUSIC_ALBUM = "music_DeleteMusicAlbum";

    public static final String EVENT_DELETE_PHOTO_ALBUM = "photo_DeletePhotoAlbum";

    public static final String EVENT_DELETE_DOCUMENT = "document_DeleteDocument";

    /**
     * Rename events cover folders, generic files and each media type; the generic ones use
     * "rename_" as a prefix, and the typed ones use the media prefix.
     */
    public static final String EVENT_RENAME_FOLDER = "rename_Folder";

    public static final String EVENT_RENAME_FILE = "rename_File";

    public static final String EVENT_RENAME_VIDEO = "video_RenameVideo";

    public static final String EVENT_RENAME_PHOTO = "photo_RenamePhoto";

    public static final String EVENT_RENAME_MUSIC = "music_RenameMusic";

    public static final String EVENT_RENAME_DOCUMENT = "document_RenameDocument";

    /**
     * Export events for albums and files; further export constants for music, video and photo
     * appear after the favorite group.
     */
    public static final String EVENT_EXPORT_MUSIC_ALBUM = "music_ExportMusicAlbum";

    public static final String EVENT_EXPORT_PHOTO_ALBUM = "music_ExportPhotoAlbum";

    public static final String EVENT_EXPORT_FILE = "exportFile";

    public static final String EVENT_EXPORT_DOCUMENT = "document_ExportDocument";

    /**
     * Favorite events repeat the per-type split used by share and delete.
     */
    public static final String EVENT_FAVORITE_FILE = "favoriteFile";

    public static final String EVENT_FAVORITE_MUSIC = "music_FavoriteMusic";

    public static final String EVENT_FAVORITE_VIDEO = "document_FavoriteVideo";

    public static final String EVENT_FAVORITE_PHOTO = "photo_FavoritePhoto";

    public static final String EVENT_FAVORITE_DOCUMENT = "document_FavoriteDocument";

    public static final String EVENT_FAVORITE_MUSIC_ALBUM = "music_FavoriteMusicAlbum";

    public static final String EVENT_FAVORITE_PHOTO_ALBUM = "music_FavoritePhotoAlbum";

    /**
     * These export constants are declared apart from the earlier export group, but they behave as
     * one family with it.
     */
    public static final String EVENT_EXPORT_MUSIC = "music_ExportMusic";

    public static final String EVENT_EXPORT_VIDEO = "document_ExportVideo";

    public static final String EVENT_EXPORT_PHOTO = "photo_ExportPhoto";

    /*
     * V1 event definitions
     */

    public static final String EVENT_PLAN_TYPE_FREE_V1 = "plan_type_free_v1";

    /**
     * Plan-type events come first in the v1 set; every name in this set ends in "_v1", which keeps
     * each one distinct from the unsuffixed names above.
     */
    public static final String EVENT_PLAN_TYPE_PAID_V1 = "plan_type_paid_v1";

    /**
     * Launch-screen and login events use mixed capitalisation, and string equality is
     * case-sensitive, so "Login_..." and "login_..." would be different keys.
     */
    public static final String EVENT_LAUNCHSCREEN_SIGNUP_V1 = "launchscreen_signup_v1";

    public static final String EVENT_LAUNCHSCREEN_CREATEFREEACCOUNT_SIGNUP_V1 = "launchscreen_createfreeaccount_signup_v1";

    public static final String EVENT_LOGIN_CREATEAFREEACCOUNT_V1 = "Login_Createafreeaccount_v1";

    public static final String EVENT_LOGINWITH_FACEBOOK_V1 = "Loginwith_Facebook_v1";

    public static final String EVENT_LOGINWITH_TWITTER_V1 = "Loginwith_Twitter_v1";

    /**
     * Navigation-drawer events use the "leftnav_" prefix, while settings and support use "nav_".
     */
    public static final String EVENT_LEFTNAV_MYINFINITEDRIVE_V1 = "leftnav_myinfinitedrive_v1";

    public static final String EVENT_LEFTNAV_PHOTOS_V1 = "leftnav_Photos_v1";

    public static final String EVENT_LEFTNAV_MUSIC_V1 = "leftnav_Music_v1";

    public static final String EVENT_LEFTNAV_VIDEOS_V1 = "leftnav_Videos_v1";

    public static final String EVENT_LEFTNAV_DOCUMENTS_V1 = "leftnav_Documents_v1";

    public static final String EVENT_LEFTNAV_FAVORITES_V1 = "leftnav_Favorites_v1";

    public static final String EVENT_LEFTNAV_FILEACTIVITY_V1 = "leftnav_FileActivity_v1";

    public static final String EVENT_NAV_SETTINGS_V1 = "nav_Settings_v1";

    public static final String EVENT_NAV_SUPPORT_V1 = "nav_Support_v1";

    /**
     * "MyDrive_" events separate the same action by where it starts, for example the plus icon
     * versus the folder for "uploadhere".
     */
    public static final String EVENT_MYDRIVE_FILTER_REFRESH_V1 = "MyDrive_filter_refresh_v1";

    public static final String EVENT_MYDRIVE_PLUSICON_NEWFOLDER_V1 = "MyDrive_plusicon_newfolder_v1";

    public static final String EVENT_MYDRIVE_FOLDER_UPLOADHERE_V1 = "MyDrive_folder_uploadhere_v1";

    public static final String EVENT_MYDRIVE_PLUSICON_UPLOADHERE_V1 = "MyDrive_plusicon_uploadhere_v1";

    public static final String EVENT_LOCAL_UPLOAD_V1 = "local_upload_v1";

    public static final String EVENT_OPENFOLDER_V1 = "openfolder_v1";

    public static final String EVENT_OPENDOCUMENT_V1 = "opendocument_v1";

    public static final String EVENT_OPENPHOTO_V1 = "openphoto_v1";

    /**
     * Partner events differ only in the partner segment of the literal.
     */
    public static final String EVENT_PARTNER_SAMSUNG_NOTE_V1 = "partner_samsung_note_v1";

    public static final String EVENT_PARTNER_HUAWEI_V1 = "partner_huawei_v1";

    /**
     * Music and video v1 events start with a capital letter, unlike the lowercase "music_" names
     * in the unsuffixed set.
     */
    public static final String EVENT_MUSIC_SONGS_PLAY_V1 = "Music_songs_play_v1";

    public static final String EVENT_MUSIC_SONGS_SHUFFLE_V1 = "Music_songs_shuffle_v1";

    public static final String EVENT_MUSIC_SONGS_V1 = "Music_songs_v1";

    public static final String EVENT_MUSIC_ALBUMS_V1 = "Music_albums_v1";

    public static final String EVENT_MUSIC_ARTISTS_V1 = "Music_artists_v1";

    public static final String EVENT_VIDEOS_PLAY_V1 = "Videos_play_v1";

    public static final String EVENT_PHOTOS_PHOTOS_V1 = "Photos_photos_v1";

    public static final String EVENT_PHOTOS_ALBUMS_V1 = "Photos_albums_v1";

    /**
     * Sort names contain hyphens inside the literal, for example "Sort_A-Z_v1".
     */
    public static final String EVENT_SORT_NEWEST_OLDEST_V1 = "Sort_Newest-Oldest_v1";

    public static final String EVENT_SORT_A_Z_V1 = "Sort_A-Z_v1";

    public static final String EVENT_GOHOME_V1 = "GoHome_v1";

    public static final String EVENT_USECELLULARDATA_ON_V1 = "Usecellulardata_on_v1";

    public static final String EVENT_AUTOMATICCAMERABACKUPON_ON_V1 = "Automaticcamerabackupon_on_v1";

    /**
     * Quick-action events share the "Quickaction_" prefix, and the capitalisation of the action
     * segment varies between them.
     */
    public static final String EVENT_QUICKACTION_SHARETHIS_V1 = "Quickaction_sharethis_v1";

    public static final String EVENT_QUICKACTION_STREAMWITH_V1 = "Quickaction_Streamwith_v1";

    public static final String EVENT_QUICKACTION_OPENWITH_V1 = "Quickaction_openwith_v1";

    public static final String EVENT_QUICKACTION_EXPORT_V1 = "Quickaction_export_v1";

    public static final String EVENT_DELETE_V1 = "Delete_v1";

    public static final String EVENT_FAVORITE_CONFIRM_V1 = "Favorite_confirm_v1";

    public static final String EVENT_MOVE_V1 = "Move_v1";

    public static final String EVENT_SEARCH_SEACHACTION_V1 = "Search_seachaction_v1";

    public static final String EVENT_FILEACTIVITY_DOWNLOADS_V1 = "Fileactivity_downloads_v1";

    public static final String EVENT_FILEACTIVITY_UPLOADS_V1 = "Fileactivity_uploads_v1";

    public static final String EVENT_FILEACTIVITY_UPLOADS_ADDPHOTOS_VIDEOS_V1 = "Fileactivity_uploads_addphotos_videos_v1";

    /**
     * The settings v1 set has its own names for preferences that also appear in the unsuffixed
     * set, such as passcode lock and Wi-Fi-only transfers; they are separate strings, not aliases.
     */
    public static final String EVENT_SETTINGS_UNLINKPHONE_V1 = "settings_unlinkphone_v1";

    public static final String EVENT_SETTINGS_PASSCODELOCK_ON_V1 = "settings_passcodelock_on_v1";

    public static final String EVENT_SETTINGS_MYDRIVEWHENAPP_AUNCHES_V1 = "settings_MyDrivewhenapp_aunches_v1";

    public static final String EVENT_SETTINGS_UPGRADE_V1 = "settings_upgrade_v1";

    public static final String EVENT_SETTINGS_CLEARCACHE_V1 = "settings_clearcache_v1";

    /**
     * Local-storage clear events share "settings_localstorage_clear" and differ only in the final
     * target segment.
     */
    public static final String EVENT_SETTINGS_LOCALSTORAGE_CLEARALL_V1 = "settings_localstorage_clearall_v1";

    public static final String EVENT_SETTINGS_LOCALSTORAGE_CLEARHOMEPAGE_V1 = "settings_localstorage_clearhomepage_v1";

    public static final String EVENT_SETTINGS_LOCALSTORAGE_CLEARTHUMBNAIL_V1 = "settings_localstorage_clearthumbnail_v1";

    public static final String EVENT_SETTINGS_LOCALSTORAGE_CLEARTEMPORARY_V1 = "settings_localstorage_cleartemporary_v1";

    public static final String EVENT_SETTINGS_LOCALSTORAGE_CLEARBROWSER_V1 = "settings_localstorage_clearbrowser_v1";

    public static final String EVENT_SETTINGS_FILETRANSFERNOTIFICATIONS_V1 = "settings_Filetransfernotifications_v1";

    public static final String EVENT_SETTINGS_ONLYUPLOADWIFI_V1 = "settings_OnlyuploadWiFi_v1";

    public static final String EVENT_SETTINGS_ONLYDOWNLOADONWIFI_V1 = "settings_OnlyDownloadonWiFI_v1";

    public static final String EVENT_SETTINGS_HOMESCREEN_ON_V1 = "settings_homescreen_on_v1";

    public static final String EVENT_SETTINGS_HELP_V1 = "settings_help_v1";

    public static final String EVENT_TOTAL_NUMBER_OF_FILE_COMPLETES_V1 = "Total_NUMBER_of_File_Completes_v1";

    public static final String EVENT_STARTTOUR_V1 = "Starttour_v1";

    public static final String EVENT_FINISHTOUR_V1 = "Finishtour_v1";

    /**
     * An unsuffixed event defined after the v1 block; PARAM_SERVER_IP below names a parameter key
     * rather than an event.
     */
    public static final String EVENT_CONNECT_SERVER = "connectServer";

    /**
     * The only PARAM_ constant here; its value reads as a key name, not an event name.
     */
    public static final String PARAM_SERVER_IP = "server_ip";

    /**
     * Home recently-viewed and recently-added events belong to the v1 set despite their position
     * after the unsuffixed entries.
     */
    public static final String EVENT_HOME_RECENTLYVIEWED_V1 = "home_recentlyviewed_v1";

    public static final String EVENT_HOME_RECENTLYADDED_V1 = "home_recentlyadded_v1";

}
