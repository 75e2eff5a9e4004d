/*
 * Holds the string identifiers that the app's components share for actions and status events,
 * grouped by area: uploads, downloads, account, file operations, favorites, media playback and
 * viewing, in-app messages, exports, retries, and refresh progress and completion. The class has
 * only public static final String constants and no methods, so each identifier is a compile-time
 * constant copied into any code that reads it. Most values start with the com.lorlador.android
 * prefix, some add an activities, services or permission segment, and one uses a different prefix.
 * Several values do not match their constant's name, so code must compare against the constant,
 * not against a string spelled from the name.
 */
package com.lorlador.android;

public class LorladorActions {
	/**
	 * Shorter than every other value here: it is the prefix plus ACTION, with no specific action
	 * name after it.
	 */
	public static final String LORLADOR_ACTION = "com.lorlador.android.ACTION";
	
	public static final String ACTION_SELECT_FILES_FOR_UPLOAD = "com.lorlador.android.ACTION_SELECT_FILES_FOR_UPLOAD";
	public static final String ACTION_UPLOAD_CHOOSE_DESTINATION = "com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION";
	/**
	 * The value reverses the name's word order (ACTION_START_UPLOAD), and the stop value below
	 * does the same, so matching must go through these constants.
	 */
	public static final String ACTION_UPLOAD_START = "com.lorlador.android.ACTION_START_UPLOAD";
	public static final String ACTION_UPLOAD_STOP = "com.lorlador.android.ACTION_STOP_UPLOAD";
	public static final String ACTION_UPLOAD_PROGRESS = "com.lorlador.android.ACTION_UPLOAD_PROGRESS";
	public static final String ACTION_UPLOAD_IN_PROGRESS = "com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS";
	public static final String ACTION_UPLOAD_STOP_A_FILE = "com.lorlador.android.ACTION_UPLOAD_STOP_A_FILE";
	public static final String ACTION_UPLOAD_FROM_DB = "com.lorlador.android.ACTION_UPLOAD_FROM_DB";
	public static final String ACTION_UPLOAD_REFRESH_PATH = "com.lorlador.android.ACTION_UPLOAD_REFRESH_PATH"; 
	public static final String ACTION_DISPLAY_IN_APP_MESSAGES = "com.lorlador.android.ACTION_DISPLAY_IN_APP_MESSAGES";
	public static final String ACTION_DISPLAY_IN_APP_BANNER = "com.lorlador.android.ACTION_DISPLAY_IN_APP_BANNER";
	/**
	 * Distinct from ACTION_UPLOAD_IN_PROGRESS, so a receiver that compares against one of them
	 * will not match the other.
	 */
	public static final String ACTION_AUTO_UPLOAD_IN_PROGRESS = "com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS";
	public static final String ACTION_WITHIN_LIMIT = "com.lorlador.android.ACTION_WITHIN_LIMIT";
	public static final String ACTION_OVER_THE_LIMIT = "com.lorlador.android.ACTION_OVER_THE_LIMIT";
	public static final String ACTION_OVER_THE_LIMIT_MESSAGE = "com.lorlador.android.ACTION_OVER_THE_LIMIT_MESSAGE";
	public static final String ACTION_REFRESH_RECENTLY_ADDED_FILES = "com.lorlador.android.ACTION_REFRESH_RECENTLY_ADDED_FILES";
	public static final String ACTION_MEDIA_VIDEO_START = "com.lorlador.android.ACTION_MEDIA_VIDEO_START";
	public static final String ACTION_MEDIA_VIDEO_STOP = "com.lorlador.android.ACTION_MEDIA_VIDEO_STOP";
	public static final String ACTION_WIFI_STATE_CHANGED = "com.lorlador.android.ACTION_WIFI_STATE_CHANGED";

	public static final String ACTION_SELECT_DESTINATION_FOR_DOWNLOAD = "com.lorlador.android.ACTION_SELECT_DESTINATION_FOR_DOWNLOAD";
	/**
	 * As with uploads, the start and stop values put the verb before DOWNLOAD, unlike the constant
	 * names.
	 */
	public static final String ACTION_DOWNLOAD_START = "com.lorlador.android.ACTION_START_DOWNLOAD";
	public static final String ACTION_DOWNLOAD_STOP = "com.lorlador.android.ACTION_STOP_DOWNLOAD";
	/**
	 * The final word of the value is spelled differently from CANCEL in the name, so sender and
	 * receiver must both use this constant to match.
	 */
	public static final String ACTION_DOWNLOAD_CANCEL = "com.lorlador.android.ACTION_DOWNLOAD_CACNEL";
	public static final String ACTION_DOWNLOAD_FAVORITES = "com.lorlador.android.ACTION_DOWNLOAD_FAVORITES";
	public static final String ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY = "com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY";
	public static final String ACTION_DOWNLOAD_PROGRESS = "com.lorlador.android.ACTION_DOWNLOAD_PROGRESS";
	public static final String ACTION_DOWNLOAD_IN_PROGRESS = "com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS";
	public static final String ACTION_DOWNLOAD_REFRESH_PATH = "com.lorlador.android.ACTION_DOWNLOAD_REFRESH_PATH"; 	

	public static final String ACTION_GET_CLIENT_AUTHORIZATION = "com.lorlador.android.ACTION_GET_CLIENT_AUTHORIZATION";
	public static final String ACTION_LOG_OUT = "com.lorlador.android.ACTION_LOG_OUT";
	/**
	 * Unlike the FINISH values in the refresh blocks further down, this finish value uses the
	 * plain prefix with no services segment.
	 */
	public static final String ACTION_REFRESH_PROFILE_FINISH = "com.lorlador.android.ACTION_REFRESH_PROFILE_FINISH";
	
	/**
	 * Delete, rename and folder creation each have a SUCCESS value and a FAILED value in this
	 * group.
	 */
	public static final String ACTION_DELETE_SUCCESS = "com.lorlador.android.ACTION_DELETE_SUCCESS";
	public static final String ACTION_DELETE_FAILED = "com.lorlador.android.ACTION_DELETE_FAILED";
	public static final String ACTION_RENAME_SUCCESS = "com.lorlador.android.ACTION_RENAME_SUCCESS";
	public static final String ACTION_RENAME_FAILED = "com.lorlador.android.ACTION_RENAME_FAILED";
	public static final String ACTION_FOLDER_CREATE_SUCCESS = "com.lorlador.android.ACTION_FOLDER_CREATE_SUCCESS";
	public static final String ACTION_FOLDER_CREATE_FAILED = "com.lorlador.android.ACTION_FOLDER_CREATE_FAILED";
	public static final String ACTION_MOVE_CHOOSE_DESTINATION = "com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION";
	public static final String ACTION_EXPORT_FILE = "com.lorlador.android.ACTION_EXPORT_FILE";
	/**
	 * The value drops REFRESH from the name and ends in ACTION_FILE_MOVED.
	 */
	public static final String ACTION_REFRESH_FILE_MOVED = "com.lorlador.android.ACTION_FILE_MOVED";

	/**
	 * The singular and plural starred values differ only by a trailing S, as do the unstarred pair
	 * below.
	 */
	public static final String ACTION_STARRED_FILE = "com.lorlador.android.ACTION_STARRED_FILE";
	public static final String ACTION_UNSTARRED_FILE = "com.lorlador.android.ACTION_UNSTARRED_FILE";
	public static final String ACTION_REFRESH_FAVORITES = "com.lorlador.android.ACTION_REFRESH_FAVORITES";
	public static final String ACTION_STARRED_FILES = "com.lorlador.android.ACTION_STARRED_FILES";
	public static final String ACTION_UNSTARRED_FILES = "com.lorlador.android.ACTION_UNSTARRED_FILES";
	
	/**
	 * This group and the photo-viewing group below put an activities segment in the value, and in
	 * each group the first two values insert IN where the name omits it, as in
	 * ACTION_PLAY_MUSIC_IN_RECENTLY_ADDED.
	 */
	public static final String ACTION_PLAY_MUSIC_RECENTLY_ADDED ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_RECENTLY_ADDED";
	public static final String ACTION_PLAY_MUSIC_RECENTLY_VIEWED ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_RECENTLY_VIEWED";
	public static final String ACTION_PLAY_MUSIC_IN_FOLDER ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER";
	public static final String ACTION_PLAY_MUSIC_ALBUM ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_ALBUM";
	public static final String ACTION_PLAY_MUSIC_ALBUM_TRACK ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_ALBUM_TRACK";
	public static final String ACTION_PLAY_MUSIC_IN_FAVORITES ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES";
	public static final String ACTION_PLAY_MUSIC_IN_FAVORITES_RECENTLY_ADDED ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES_RECENTLY_ADDED";
	public static final String ACTION_PLAY_MUSIC_IN_FAVORITES_RECENTLY_VIEWED ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES_RECENTLY_VIEWED";
	public static final String ACTION_PLAY_MUSIC_TRACK ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_TRACK";
	public static final String ACTION_PLAY_MUSIC_SINGLE_TRACK ="com.lorlador.android.activities.ACTION_PLAY_MUSIC_SINGLE_TRACK";
	public static final String ACTION_VIEW_PHOTOS_RECENTLY_ADDED ="com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_RECENTLY_ADDED";
	public static final String ACTION_VIEW_PHOTOS_RECENTLY_VIEWED ="com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_RECENTLY_VIEWED";
	public static final String ACTION_VIEW_PHOTOS_IN_FOLDER ="com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FOLDER";
	public static final String ACTION_VIEW_ALBUM ="com.lorlador.android.activities.ACTION_VIEW_ALBUM";
	public static final String ACTION_VIEW_PHOTO ="com.lorlador.android.activities.ACTION_VIEW_PHOTO";
	public static final String ACTION_VIEW_PHOTOS_IN_FAVORITES ="com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES";
	public static final String ACTION_VIEW_PHOTOS_IN_FAVORITES_RECENTLY_ADDED ="com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES_RECENTLY_ADDED";
	public static final String ACTION_VIEW_PHOTOS_IN_FAVORITES_RECENTLY_VIEWED ="com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES_RECENTLY_VIEWED";

	/**
	 * These in-app message and highlights values use a services segment, while the export values
	 * right after them use the plain prefix.
	 */
	public static final String ACTION_REFRESH_INAPP_MESSAGE_FINISH = "com.lorlador.android.services.ACTION_REFRESH_INAPP_MESSAGE_FINISH";
	public static final String ACTION_GET_INAPP_MESSAGE = "com.lorlador.android.services.ACTION_GET_INAPP_MESSAGE";
	public static final String ACTION_GET_NEXT_INAPP_MESSAGE_FROM_DB = "com.lorlador.android.services.ACTION_GET_NEXT_INAPP_MESSAGE_FROM_DB";
	public static final String ACTION_REFRESH_HIGHLIGHTS = "com.lorlador.android.services.ACTION_REFRESH_HIGHLIGHTS"; 
	public static final String ACTION_OPEN_EXPORTS = "com.lorlador.android.ACTION_OPEN_EXPORTS";
	public static final String ACTION_REMOVE_EXPORT_FILE = "com.lorlador.android.ACTION_REMOVE_EXPORT_FILE";
	public static final String ACTION_EXPORT_MULTIPLE_FILES = "com.lorlador.android.ACTION_EXPORT_MULTIPLE_FILES";

	/**
	 * Three retry identifiers, one each for auto upload, upload and download, all under the
	 * services segment.
	 */
	public static final String ACTION_RETRY_AUTO_UPLOAD = "com.lorlador.android.services.ACTION_RETRY_AUTO_UPLOAD";
	public static final String ACTION_RETRY_UPLOAD = "com.lorlador.android.services.ACTION_RETRY_UPLOAD";
	public static final String ACTION_RETRY_DOWNLOAD = "com.lorlador.android.services.ACTION_RETRY_DOWNLOAD";

	public static final String ACTION_REFRESH_UPLOADS = "com.lorlador.android.ACTION_REFRESH_UPLOADS"; 

	/**
	 * The only value with a permission segment; its name is one of two here that start with
	 * LORLADOR_ instead of ACTION_.
	 */
	public static final String LORLADOR_ACTION_PERMISSION_REQUEST = "com.lorlador.android.permission.ACTION_PERMISSION_REQUEST";
	
	/********* PROGRESS **********/

	public static final String ACTION_REFRESH_FILE_STRUCTURE_PROGRESS = "com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_PROGRESS";
	/**
	 * With the file-structure value above it, this block has seven refresh kinds (file structure,
	 * music, photos, videos, music albums, photo albums and documents), and each has a FINISH
	 * value with the same middle words in the next block.
	 */
	public static final String ACTION_REFRESH_MUSIC_PROGRESS =  "com.lorlador.android.services.ACTION_REFRESH_MUSIC_PROGRESS";
	public static final String ACTION_REFRESH_PHOTOS_PROGRESS =  "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS";
	public static final String ACTION_REFRESH_VIDEOS_PROGRESS =  "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_PROGRESS";
	public static final String ACTION_REFRESH_MUSIC_ALBUMS_PROGRESS =  "com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_PROGRESS";
	public static final String ACTION_REFRESH_PHOTO_ALBUMS_PROGRESS =  "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_PROGRESS";
	public static final String ACTION_REFRESH_DOCUMENTS_PROGRESS =  "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_PROGRESS";

	/******* FINISH ********/

	public static final String ACTION_REFRESH_FILE_STRUCTURE_FINISH =  "com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH";
	/**
	 * Completion counterparts of the progress block, in the same order, so adding a refresh kind
	 * means adding one value to each block.
	 */
	public static final String ACTION_REFRESH_MUSIC_FINISH =  "com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH";
	public static final String ACTION_REFRESH_PHOTOS_FINISH =  "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_FINISH";
	public static final String ACTION_REFRESH_VIDEOS_FINISH =  "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_FINISH";
	public static final String ACTION_REFRESH_MUSIC_ALBUMS_FINISH =  "com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH";
	public static final String ACTION_REFRESH_PHOTO_ALBUMS_FINISH =  "com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_FINISH";
	public static final String ACTION_REFRESH_DOCUMENTS_FINISH  =  "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH";

	/**
	 * The only value outside the com.lorlador.android namespace, so anything that matches on the
	 * app prefix will not catch it.
	 */
	public static final String ACTION_SHARE_LOGIN_REQUIRED = "com.bitaasa.android.ACTION_SHARE_LOGIN_REQUIRED";
}
