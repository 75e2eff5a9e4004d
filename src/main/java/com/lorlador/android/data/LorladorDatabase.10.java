package com.lorlador.android.data;

import android.provider.BaseColumns;

public class LorladorDatabase {

	/**
	 * Extending BaseColumns adds _ID ("_id") and _COUNT, so these tables hold a local "_id"
	 * alongside the server's "id" in SERVER_ID.
	 */
	public static interface BaseFileColumns extends BaseColumns{
		// Server generated id
		public static final String SERVER_ID = "id";
		public static final String PATH = "path";
		public static final String LAST_REFRESH_TIME = "last_refresh_time";
		public static final String TYPE = "type";
		public static final String CATEGORY = "category";
		public static final String MTIME = "mtime";
		public static final String NAME = "name";
		public static final String SIZE = "size";
		public static final String MIME = "mime";
		public static final String FAVORITE = "favorite";
		public static final String ALBUM = "album";
		public static final String ARTIST = "artist";
		public static final String MANIFEST_NAME = "manifest_name";
		public static final String MIRRORED = "mirrored";
		public static final String LAST_MODIFIED_TIME = "last_modified_time";
	}

	/**
	 * Sub-interfaces inherit every constant up the chain, so RecentColumns, FavoriteColumns and
	 * ExportColumns all carry the base file columns plus parent_path and file_type.
	 */
	public static interface ContentColumns extends BaseFileColumns {
		public static final String PARENT_PATH = "parent_path";
		public static final String FILE_TYPE = "file_type";
	}

	public static interface AlbumColumns extends BaseFileColumns {
		public static final String COUNT = "count";
	}
	
	public static interface RecentColumns extends ContentColumns {
		public static final String ACCESS_TIME = "access_time";
		public static final String RECENTLY_VIEWED_TYPE = "recently_viewed_type";
		public static final String LAST_KNOWN_POSITION = "last_known_position";
	}
	
	
	/**
	 * This does not extend BaseFileColumns, so LAST_REFRESH_TIME is declared again with the same
	 * string.
	 */
	public static interface MessageColumns extends BaseColumns {
		public static final String INSTANCE_ID = "instance_id";
		public static final String LAST_REFRESH_TIME = "last_refresh_time";
		public static final String EXPIRES = "expires";
		public static final String MESSAGE = "message";
		public static final String SLUG = "slug";
		public static final String BUTTON_TEXT = "button_text";
		public static final String TITLE = "title";
		public static final String URL = "url";
		public static final String PRIORITY = "priority";
		public static final String PUBLISHED = "published";
		public static final String TOPIC = "topic";
		public static final String SENT_MSG_RECEIVED = "sent_msg_received";
	}
	
	/**
	 * Interfaces to declare tables
	 * */
	public static interface RecentlyAddedColumns extends ContentColumns {
	}
	
	/**
	 * NAME, SIZE and CATEGORY repeat the strings of BaseFileColumns but are separate constants, so
	 * renaming one set leaves the other as it is.
	 */
	public static interface PendingUploadColumns extends BaseColumns {
		public static final String LOCAL_PATH = "local_path";
		public static final String DESTINATION_PATH = "destination_path";
		public static final String NAME = "name";
		public static final String SIZE = "size";
		public static final String ABSOLUTE_PARENT_PATH = "absolute_parent_path";
		public static final String ACCOUNT = "account";
		/**
		 * The stored column is "timeuploaded", so refer to it through this constant rather than by
		 * its name.
		 */
		public static final String UPLOADED_TIME = "timeuploaded";
		public static final String CATEGORY = "category";
		public static final String UPLOADED = "uploaded";
		public static final String FAILED_REASON = "failed_reason";
		public static final String RETRY_COUNTER = "retry_counter";
		public static final String AUTO_UPLOAD = "auto_upload";
	}
	
	public static interface PendingDeleteColumns extends BaseColumns {
		public static final String LOCAL_PATH = "local_path";
	}
	
	/**
	 * This extends BaseFileColumns rather than ContentColumns, so PARENT_PATH is declared again
	 * with the same string as ContentColumns.PARENT_PATH; changing one does not change the other.
	 */
	public static interface FileStructureColumns extends BaseFileColumns {
		public static final String IS_DELETING = "is_deleting";
		public static final String ABSOLUTE_PARENT_PATH = "absolute_parent_path";
		public static final String PARENT_PATH = "parent_path";
		public static final String ORIGIN_DEVICE = "origin_device";
		public static final String IS_UPLOADED = "is_uploaded";
		public static final String SYNC_TYPE = "sync_type";
		public static final String PENDING_LOCAL = "pending_local";
	}
	
	public static interface FavoriteColumns extends ContentColumns {
		public static final String LOCAL_PATH = "local_path";
		public static final String DOWNLOADED = "downloaded";
		public static final String ACCOUNT_EMAIL = "account_email";
		public static final String RETRY_COUNTER = "retry_counter";
		public static final String DOWNLOAD_MAANGER_ID = "download_manager_id";
		public static final String FAILED_REASON = "failed_reason";
	}

	/**
	 * This adds no columns, so it has exactly the column set of FavoriteColumns.
	 */
	public static interface ExportColumns extends FavoriteColumns {
	}

	public static interface UserSettings extends BaseColumns {
		public static final String EMAIL = "email";
		public static final String SETTING_KEY = "setting_key";
		public static final String SETTING_VALUE = "setting_value";

	}

}
