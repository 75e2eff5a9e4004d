/*
 * Streams JSON responses with android.util.JsonReader and writes each recognized field into
 * application preferences, prepared SQLite insert statements, or a returned list or map, skipping
 * every other value so the reader stays aligned. Most parsers walk a top-level object and descend
 * into "result". For list-shaped responses they call a per-item helper that binds positional
 * parameters, executes, and clears the bindings before the next item. The bulk parsers share the
 * database singleton's statements and group inserts into transactions of up to 1000 items,
 * broadcasting a local progress intent after each full batch, while the two org.json-based parsers
 * instead fill the error field of a response object.
 */
package com.lorlador.android.api;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonReader;
import android.util.JsonToken;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.api.datamodels.SecurityQuestion;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.LocaleUtils;
import com.lorlador.android.utils.LogUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserHelper {
	/**
	 * Log tag used by the LogUtil calls below, equal to the simple class name "ParserHelper".
	 */
	public static final String TAG = ParserHelper.class.getSimpleName();

	/**
	 * An item whose name starts with this prefix is still read in full, but
	 * parseDirectoryAndInsert and parseMetaItemsAndInsert do not insert it;
	 * parsePhotoAlbumsAndInsert does not check it.
	 */
	public static final String IGNORE_MAC_HIDDEN_FILE_PREFIX = ".";

	// Response's tags.
	public static final String TAG_RESULT = "result";

	public static final String TAG_DATA = "data";
	public static final String TAG_ERROR = "error";

	public static final String TAG_REQUESTS = "requests";
	public static final String TAG_ERROR_CODE = "code";
	public static final String TAG_ERROR_MESSAGE = "message";

	public static final String TAG_BODY = "body";
	public static final String TAG_METHOD = "method";
	public static final String TAG_CREATED_AT = "created_at";
	public static final String TAG_SECONDS_REMAINING = "seconds_remaining";
	public static final String TAG_GRACE_PERIOD = "grace_period";

	public static final String TAG_USERNAME = "username";
	public static final String TAG_EMAIL = "email";
	public static final String TAG_TYPE = "type";
	public static final String TAG_NAME = "name";
	public static final String TAG_FIRST_NAME = "first_name";
	public static final String TAG_LAST_NAME = "last_name";
	/**
	 * TAG_ACCOUNT_ID, TAG_USER_STATE_ID, TAG_SHARE_ID and TAG_ID all hold the same key "id", so a
	 * comparison against any of them matches the same field.
	 */
	public static final String TAG_ACCOUNT_ID = "id";
	public static final String TAG_ACCOUNT_NAME = "display_name";
	public static final String TAG_TOKEN_TYPE = "token_type";
	public static final String TAG_ACCESS_TOKEN = "access_token";
	public static final String TAG_ACCOUNT_PLAN = "account_plan";
	public static final String TAG_APPLICATION_DATA = "application_data";
	public static final String TAG_VERSION = "version";
	public static final String TAG_CTA_TEXT = "cta_text";
	public static final String TAG_CTA_VALUE = "cta_value";
	public static final String TAG_USER_STATE = "user_state";
	/**
	 * The user-state aliases reuse the display_name and id keys; parseProfile compares the keys of
	 * the user_state object with TAG_ACCOUNT_NAME directly.
	 */
	public static final String TAG_USER_STATE_NAME = TAG_ACCOUNT_NAME;
	public static final String TAG_USER_STATE_ID = TAG_ACCOUNT_ID;
	public static final String TAG_HMAC_KEY = "hmac_key";
	public static final String TAG_STORAGE = "storage";
	public static final String TAG_STORAGE_LIMIT = "limit";
	public static final String TAG_STORAGE_USAGE = "usage";
	public static final String TAG_OTL = "otl";
	/**
	 * When the icon key inside application_data._lorlador has this value, parameter 14 of the
	 * file-system insert is set to 1; any other icon value leaves that parameter unbound.
	 */
	public static final String VALUE_CAMERA_BACKUP = "camera_backup";

	public static final String TAG_ICON = "icon";
	public static final String TAG_ITEMS = "items";
	public static final String TAG_ITEM_COUNT = "item_count";
	public static final String TAG_ALBUM_COVER_PATH = "album_art";
	public static final String TAG_AUTHORIZATION = "authorization";
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_URL = "url";
	private static final String TAG_TITLE = "title";
	public static final String TAG_LORLADOR = "_lorlador";
	private static final String TAG_ACTIONS = "actions";
	private static final String TAG_FLAGS = "flags";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_TEXT = "text";
	private static final String TAG_URI = "uri";
	public static final String TAG_IMAGE = "image";
	/**
	 * Keys of the image object inside metadata; parseMetaDataObject reads only DateTimeOriginal.
	 */
	public static final String TAG_DIGITIZED_DATE = "DateTimeDigitized";
	public static final String TAG_ORIGINAL_DATE = "DateTimeOriginal";
	private static final String TAG_BUTTON_TEXT = "button_text";

	public final static String TAG_SHORT_URL = "short_url";
	public final static String TAG_DEVICE_NAME = "device_name";
	
	/**
	 * Key under application_data whose object holds the nebula fields, a device name, or an
	 * album's item count and cover path, depending on the parser.
	 */
	public final static String TAG_SERVER = "_server";
	private static final String TAG_INSTANCE_ID = "instance_id";
	public final static String TAG_NEBULA = "nebula";
	public final static String TAG_NONCE = "nonce";
	public final static String TAG_PAYLOAD = "payload";
	public final static String TAG_DIGEST = "digest";
	public final static String TAG_RELATIVE_URL = "relative_url";
	public final static String TAG_RELATIVE_PATH = "relative_id_path";
	public final static String TAG_BLOCKLIST_ID = "blocklist_id";

	//Meta data tags
	public static final String TAG_MIME = "mime";
	public static final String TAG_SIZE = "size";
	public static final String TAG_DATE_CREATED = "date_created";
	public static final String TAG_DATE_META_MOD = "date_meta_last_modified";
	public static final String TAG_DATE_CONTENT_MOD = "date_content_last_modified";
	public static final String TAG_IS_MIRRORED = "is_mirrored";
	public static final String TAG_META_DATA = "metadata";
	public static final String TAG_META = "meta";


	//Meta tags
	private static final String TAG_META_ADD = "meta_add";
	private static final String TAG_META_REMOVE = "meta_remove";

	//Parent id tag
	public final static String TAG_PARENT_ID = "parent_id";

	//Share id
	public final static String TAG_SHARE_ID = "id";

	/**
	 * parseMessage only logs the integer value of this top-level key.
	 */
	private static final String TAG_LENGTH = "length";

	//Id
	public final static String TAG_ID = "id";

	//TTL
	private static final String TAG_EXPIRES = "expires";

	//Time created
	private static final String TAG_PUBLISHED = "published";

	//Topic
	private static final String TAG_TOPIC = "topic";

	//Priority
	private static final String TAG_PRIORITY = "priority";

	//Messages
	private static final String TAG_MESSAGES = "messages";

	//Slug
	private static final String TAG_SLUG = "slug";

	public static final String TAG_CRYPTO_KEY = "crypto_key";

	//message_id from json
	private static final String TAG_MESSAGE_ID = "message_id";

	//Charset
	private static final String CHAR_SET_UTF8 = "UTF-8";

	//Error code and error message
	private static final String ERROR_CODE = "error_code";
	/**
	 * Keys of each entry in the result array read by getErrorMessage; they differ from the code
	 * and message keys that parseJsonError and parseOTLError read inside an error object.
	 */
	private static final String ERROR_MESSAGE = "error_message";

	/**
	 * Reads the result object of a profile response and writes each recognized field to
	 * preferences as soon as it is met, so a field absent from the response keeps its earlier
	 * stored value. The nested account_plan, user_state, storage and authorization objects are
	 * walked with their own loops, and every unrecognized key is skipped. An IOException stops
	 * parsing, and preferences written before it keep their new values.
	 */
	public static void parseProfile(JsonReader reader, Context context) {
		ApplicationPreferences prefs = new ApplicationPreferences(context);

		// Tracks whether grace_period.seconds_remaining appeared, so the stored value can be reset
		// after the loop when it did not.
		boolean hasSecondsRemaining = false;

		try {
			reader.beginObject();
			// Collects the first and last name, which arrive under two separate keys of the result
			// object.
			StringBuilder userName = new StringBuilder();
			while (reader.hasNext()) {
				String name = reader.nextName();

				if (name.equals(TAG_RESULT)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String subname = reader.nextName();

						if (subname.equals(TAG_USERNAME)) {
							prefs.setUserName(reader.nextString());
						} else if (subname.equals(TAG_FIRST_NAME)) {
							userName.append(reader.nextString());
						} else if (subname.equals(TAG_LAST_NAME)) {
							// The full name is stored only here, when last_name is read, so it
							// includes the first name only if first_name came earlier in the
							// object. First "A" then last "B" stores "A B", while the reverse
							// order stores " B".
							userName.append(" ").append(reader.nextString());
							prefs.setName(userName.toString());
						} else if (subname.equals(TAG_ACCOUNT_PLAN)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String accountPlanName = reader.nextName();
								if (accountPlanName.equals(TAG_ACCOUNT_NAME)) {
									prefs.setAccountPlanType(reader.nextString());
								} else if (accountPlanName.equals(TAG_CTA_TEXT) && (reader.peek() != JsonToken.NULL)) {
									// When cta_text, cta_value or grace_period is JSON null, its
									// condition fails and the final else calls skipValue to
									// consume the null, so a null never overwrites the stored
									// value.
									prefs.setCTAText(reader.nextString());
								} else if (accountPlanName.equals(TAG_CTA_VALUE) && (reader.peek() != JsonToken.NULL)) {
									prefs.setCTAValue(reader.nextString());
								} else if (accountPlanName.equals(TAG_GRACE_PERIOD) && (reader.peek() != JsonToken.NULL)) {
									reader.beginObject();
									while (reader.hasNext()) {
										String gracePeriodName = reader.nextName();
										if (gracePeriodName.equals(TAG_SECONDS_REMAINING)) {
											prefs.setSecondsRemaining(reader.nextLong());
											hasSecondsRemaining = true;
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (subname.equals(TAG_USER_STATE)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String userStateName = reader.nextName();
								if (userStateName.equals(TAG_ACCOUNT_NAME)) {
									prefs.setAccountState(reader.nextString());
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (subname.equals(TAG_EMAIL)) {
							prefs.setEmail(reader.nextString());
						} else if (subname.equals(TAG_CREATED_AT)) {
							prefs.setMemberSince(reader.nextLong());
						} else if (subname.equals(TAG_STORAGE)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String storageName = reader.nextName();
								if (storageName.equals(TAG_STORAGE_USAGE)) {
									// Usage and limit are stored as the decimal text of the long,
									// so a limit of 1073741824 is saved as the string
									// "1073741824".
									prefs.setAccountUsageString(String.valueOf(reader.nextLong()));
								} else if (storageName.equals(TAG_STORAGE_LIMIT)) {
									prefs.setAccountQuota(String.valueOf(reader.nextLong()));
								} else if (storageName.equals(TAG_OTL) && (reader.peek() != JsonToken.NULL)) {
									prefs.setAccountOTL(reader.nextBoolean());
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (subname.equals(TAG_AUTHORIZATION)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String authName = reader.nextName();
								if (authName.equals(TAG_ACCESS_TOKEN)) {
									prefs.setAccessToken(reader.nextString());
								} else if (authName.equals(TAG_TOKEN_TYPE)) {
									prefs.setTokenType(reader.nextString());
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If not provided, reset.
		if (!hasSecondsRemaining) {
			// Also runs when an IOException ended parsing before the grace_period object was
			// reached, storing -1 as the value for "no seconds remaining given".
			prefs.setSecondsRemaining(-1L);
		}
	}

	/**
	 * Reads the user content domain and the cookie name from the result object into preferences.
	 * Other keys are skipped, and an IOException is printed and ends parsing.
	 */
	public static void parseUserContentUrl(JsonReader reader, Context context) {
		ApplicationPreferences prefs = new ApplicationPreferences(context);

		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();

				if (name.equals(TAG_RESULT)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String subname = reader.nextName();

						if (subname.equals("usercontent_domain")) {
							prefs.setUserContentDomain(reader.nextString());
						} else if (subname.equals("cookie_name")) {
							prefs.setCookieName(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts every element of result.items as one file-system row through
	 * parseDirectoryAndInsert, reusing the database's shared insert statement. Rows are grouped
	 * into transactions of up to 1000; after each full batch the transaction is committed and a
	 * local broadcast carrying pathRequested reports progress. An IOException from the reader
	 * propagates to the caller after the finally block logs how many items were handled.
	 */
	public static void parseDirectory(JsonReader reader, final String pathRequested, final long timeAdded, Context context) throws IOException {
		NewInfraLorladorDatabase nibd = NewInfraLorladorDatabase.getInstance(context);
		SQLiteDatabase db = NewInfraLorladorDatabase.getDatabase();
		SQLiteStatement insertFileSystem = nibd.getInsertFileSystemStatement();

		// Counts every item handed to parseDirectoryAndInsert, including hidden-name items that it
		// does not insert.
		int updatesCnt = 0;
		try {
			int dbCommitCount = 0;
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();

				if (name.equals(TAG_RESULT)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String subname = reader.nextName();

						if (subname.equals(TAG_ITEMS)) {
							reader.beginArray();
							try {
								while (reader.hasNext()) {

									// A transaction is opened only on the first item of each
									// batch, so an empty items array opens none.
									if(dbCommitCount == 0) {
										db.beginTransaction();
									}

									parseDirectoryAndInsert(reader, insertFileSystem, pathRequested, timeAdded);
									updatesCnt++;

									//If buffer equals 1000, then we commit and flush the transaction.
									if(++dbCommitCount >= 1000){
										// Example: 2500 items commit at items 1000 and 2000, with
										// a broadcast each time; the final finally block commits
										// the last 500 without a broadcast.
										db.setTransactionSuccessful();
										db.endTransaction();
										// Resetting the counter makes the next item open a new
										// transaction.
										dbCommitCount = 0;

										// Notify the datasource has been updated.
										Intent refreshFileStructure = new Intent("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_PROGRESS");
										// Receivers get the parent path that the listing was
										// requested for, so they can tell which folder made
										// progress.
										refreshFileStructure.putExtra("absolute_parent_path", pathRequested);
										LocalBroadcastManager.getInstance(context).sendBroadcast(refreshFileStructure);
										LogUtil.d(TAG, "GetDirectory, notify progress.");
									}
								}
							} finally {
								// Make sure to close transaction.
								if(db.inTransaction()){
									// The open transaction is marked successful here even when an
									// exception left the loop, so rows of the current batch
									// inserted before the failure are committed.
									db.setTransactionSuccessful();
									db.endTransaction();
								}
							}
							reader.endArray();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}

			}
			reader.endObject();
		} finally {
			LogUtil.v(TAG, "Total items updated in file system: " + updatesCnt);
		}
	}

	/**
	 * Reads one item object and binds its fields by position into the file-system insert
	 * statement, then executes it unless the item is hidden. Positions: 1 id, 2 parent id, 3
	 * requested path, 4 name, 5 mime, 6 type, 7 size, 8 mirrored flag, 9 version, 10 date created,
	 * 11 metadata modified date, 12 time added, 13 fixed at 0 here, 14 camera-backup flag, 15
	 * blocklist id, 16 to 18 nonce, payload and digest. A parameter whose key is missing stays
	 * unbound and is inserted as SQL NULL. The reader must be positioned at the start of the
	 * object and is left just after it.
	 */
	public static void parseDirectoryAndInsert(JsonReader reader, SQLiteStatement insertFileSystem, String pathRequested, long timeAdded)
			throws IOException {
		reader.beginObject();

		boolean ignore = false;
		// Held until the object ends, because device_name, when present, replaces the name bound
		// at position 4.
		String deviceName = null;
		while (reader.hasNext()) {
			String name = reader.nextName();

			if (name.equals(TAG_ID)) {
				insertFileSystem.bindString(1, reader.nextString());
			} else if (name.equals(TAG_PARENT_ID)) {
				String parentId = reader.nextString();
				parentId = (parentId == null)? "" : parentId;
				insertFileSystem.bindString(2, parentId);
			} else if (name.equals(TAG_TYPE)) {
				String type = reader.nextString();
				insertFileSystem.bindString(6, type);
			} else if (name.equals(TAG_NAME)) {
				String title = reader.nextString();
				// The remaining keys of a hidden item are still consumed, so the reader reaches
				// the end of this object.
				if (title.startsWith(IGNORE_MAC_HIDDEN_FILE_PREFIX)) {
					ignore = true;
				}
				insertFileSystem.bindString(4, getItemName(title));
			} else if (name.equals(TAG_DATE_CREATED)) {
				try {
					// A fractional value such as 12.5 makes nextLong throw without consuming the
					// token, so the catch must read it, and position 10 then stays unbound.
					insertFileSystem.bindLong(10, reader.nextLong());
				} catch (NumberFormatException e) {
					// Non-integer values are read and ignored.
					reader.nextDouble();
				}

			} else if (name.equals(TAG_IS_MIRRORED)) {
				// Booleans are stored as 1 or 0.
				insertFileSystem.bindLong(8, reader.nextBoolean() ? 1 : 0);
			} else if (name.equals(TAG_VERSION)) {
				insertFileSystem.bindLong(9, reader.nextInt());
			} else if (name.equals(TAG_MIME) && (reader.peek() != JsonToken.NULL)) {
				insertFileSystem.bindString(5, reader.nextString());
			} else if (name.equals(TAG_SIZE)) {
				insertFileSystem.bindString(7, reader.nextString());
			} else if (name.equals(TAG_DATE_META_MOD)) {
				try {
					insertFileSystem.bindLong(11, reader.nextLong());
				} catch (NumberFormatException e) {
					// Non-integer values are read and ignored.
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_CONTENT_MOD)) {
				try {
					// The content-modified date is consumed to keep the reader aligned, but it is
					// not bound to any position.
					reader.nextLong();
				} catch (NumberFormatException e) {
					// Non-integer values are read and ignored.
					reader.nextDouble();
				}
			} else if (name.equals(TAG_APPLICATION_DATA)) {
				reader.beginObject();
				// An error inside application_data is printed and then endObject is called, so the
				// item can still be inserted with the fields bound so far.
				try {
					while (reader.hasNext()) {
						String subKey = reader.nextName();

						if (subKey.equals(TAG_LORLADOR)) {
							reader.beginObject();
							while (reader.hasNext()) {
								final String lorladorName = reader.nextName();
								if (lorladorName.equals(TAG_ICON) && (reader.peek() != JsonToken.NULL)) {
									final String value = reader.nextString();
									if (value.equals(VALUE_CAMERA_BACKUP)) {
										// Only the camera_backup icon value binds position 14; a
										// null icon or any other value does not.
										insertFileSystem.bindLong(14, 1L);
									}
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (subKey.equals(TAG_SERVER)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String nebula = reader.nextName();
								if (nebula.equals(TAG_NEBULA)) {
									reader.beginObject();
									while (reader.hasNext()) {
										String nebulaName = reader.nextName();
										if (nebulaName.equals(TAG_NONCE)) {
											// The nebula nonce, payload and digest are stored
											// exactly as given, in positions 16, 17 and 18.
											insertFileSystem.bindString(16, reader.nextString());
										} else if (nebulaName.equals(TAG_PAYLOAD)) {
											insertFileSystem.bindString(17, reader.nextString());
										} else if (nebulaName.equals(TAG_DIGEST)) {
											insertFileSystem.bindString(18, reader.nextString());
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
								} else if (nebula.equals(TAG_DEVICE_NAME)) {
									// With name "Backup" and device_name "Phone", position 4 ends
									// up holding "Phone", because the device name is bound after
									// the loop and replaces the earlier binding.
									deviceName = reader.nextString();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else {
							reader.skipValue();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					reader.endObject();
				}
			} else if (name.equals(TAG_BLOCKLIST_ID) && (reader.peek() != JsonToken.NULL)) {
				insertFileSystem.bindString(15, reader.nextString());
			} else {
				reader.skipValue();
			}
		}

		if (!ignore) {
			// When pathRequested is null, position 3 stays unbound and is inserted as NULL.
			if (pathRequested != null) {
				insertFileSystem.bindString(3, pathRequested);
			}
			
			if (deviceName != null) {
				insertFileSystem.bindString(4, deviceName);
			}
			insertFileSystem.bindLong(12, timeAdded);
			// Position 13 is 0 for directory listings, whereas the meta-item and album parsers
			// bind 1.
			insertFileSystem.bindLong(13, 0L);
			insertFileSystem.execute(); // insert
		}
		// Bindings are cleared for every item, inserted or not, so no value carries over into the
		// next item that reuses the same statement.
		insertFileSystem.clearBindings();

		reader.endObject();
	}

	/**
	 * The match ignores case, so "_LORLADOR_MIRRORED_FOLDERS" also maps to "Mirrored Folders".
	 * Other names pass through unchanged.
	 */
	private static String getItemName(String name) {
		String itemName = name;
		if (name.equalsIgnoreCase("_lorlador_mirrored_folders")) {
			itemName = "Mirrored Folders";
		}

		return itemName;
	}

	/**
	 * Inserts each element of result.items into both the file-system table and the meta table
	 * chosen by metaFolderType. It uses the same 1000-item transaction batching as parseDirectory,
	 * with a progress broadcast specific to the folder type. After the array it stores the id of
	 * the last item read as the photos start id, whatever the folder type. A response read
	 * completely with no items marks photo pagination complete, and reader IOExceptions propagate
	 * after the finally block runs.
	 */
	public static void parseMetaItems(JsonReader reader, final long timeAdded, final String metaFolderType, Context context) throws IOException {
		int updateCount = 0;
		String lastNodeId = null;
		boolean responseRead = false;

		String broadcastAction = null;
		// Each of the four known folder types gets its own progress action; any other type leaves
		// broadcastAction null, and the progress intent is then built with no action.
		if(metaFolderType.equals("/documents/")) {
			broadcastAction = "com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_PROGRESS";
		} else if (metaFolderType.equals("/music/")) {
			broadcastAction = "com.lorlador.android.services.ACTION_REFRESH_MUSIC_PROGRESS";
		} else if (metaFolderType.equals("/photos/")) {
			broadcastAction = "com.lorlador.android.services.ACTION_REFRESH_PHOTOS_PROGRESS";
		} else if (metaFolderType.equals("/videos/")) {
			broadcastAction = "com.lorlador.android.services.ACTION_REFRESH_VIDEOS_PROGRESS";
		}

		NewInfraLorladorDatabase nibd = NewInfraLorladorDatabase.getInstance(context);
		SQLiteDatabase db = NewInfraLorladorDatabase.getDatabase();

		SQLiteStatement insertFileSystem = nibd.getInsertFileSystemStatement();
		// The meta statement depends on the folder type, while the file-system statement is the
		// same shared one that parseDirectory uses.
		SQLiteStatement insertMetaTagStatement = nibd.getInsertMetaTagStatement(metaFolderType);

		try {
			int dbCommitCount = 0;
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();

				if (name.equals(TAG_RESULT)) {
					reader.beginObject();
					while (reader.hasNext()) {
						String subname = reader.nextName();

						if (subname.equals(TAG_ITEMS)) {
							reader.beginArray();
							try {
								while (reader.hasNext()) {
									if (dbCommitCount == 0) {
										db.beginTransaction();
									}
									// Overwritten for each item, so after items with ids "a", "b",
									// "c" it holds "c"; an item without an id key sets it to null.
									lastNodeId = parseMetaItemsAndInsert(reader, insertFileSystem, insertMetaTagStatement, timeAdded);
									updateCount++;
									if (++dbCommitCount >= 1000) {
										db.setTransactionSuccessful();
										db.endTransaction();
										dbCommitCount = 0;

										final Intent refreshView = new Intent(broadcastAction);
										LocalBroadcastManager.getInstance(context).sendBroadcast(refreshView);
									}
								}
							} finally {
								// Make sure to close transaction.
								if (db.inTransaction()) {
									// As in parseDirectory, the open batch is committed here even
									// after an exception, which keeps the rows inserted before it.
									db.setTransactionSuccessful();
									db.endTransaction();
								}
							}
							reader.endArray();

							// Save last photos id.
							if (lastNodeId != null) {
								ApplicationPreferences mPrefs = new ApplicationPreferences(context);
								// Skipped when the last item gave no id, which leaves the stored
								// start id unchanged.
								mPrefs.putPhotosStartId(lastNodeId);
							}

						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}

			}
			reader.endObject();
			// Set only after the whole top-level object is consumed, so an exception thrown
			// anywhere earlier leaves it false.
			responseRead = true;
		} finally {
			ApplicationPreferences mPrefs = new ApplicationPreferences(context);
			// A response read to the end with no items means pagination is complete. A failure
			// before the whole response is read does not mark completion.
			if(responseRead && updateCount == 0) {
				//Indicate the pagination has been completed.
				mPrefs.putPhotosPaginationComplete(true);
				mPrefs.putPhotosStartId(null); //just make sure the startId is cleared.
			}

			LogUtil.v(TAG, "Number of items parsed for type " + metaFolderType + ": " + updateCount);
		}
	}

	/**
	 * Reads the metadata object, looking only at image.DateTimeOriginal, and binds that time as
	 * epoch milliseconds to position 2 of the meta statement. The text must match the pattern
	 * yyyy:MM:dd HH:mm:ss and is read in the device's default time zone; a value that does not
	 * parse binds 0. Every exception is printed and swallowed, and the finally blocks try to close
	 * each object, so the caller carries on with its next key.
	 */
	private static void parseMetaDataObject(SQLiteStatement insertMetaTagStatement, JsonReader reader){
		try{
			reader.beginObject();
			try{
				while(reader.hasNext()) {
					final String subKey = reader.nextName();
					if(subKey.equals(TAG_IMAGE)) {
						reader.beginObject();
						try {
							while (reader.hasNext()) {
								final String name = reader.nextName();
								if (name.equals(TAG_ORIGINAL_DATE)) {
									// A new formatter is created for each value, so no formatter
									// instance is shared between calls or threads.
									final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
									final String mDateString = reader.nextString();
									try {
										final long longDate = mDateFormat.parse(mDateString).getTime();
										insertMetaTagStatement.bindLong(2, longDate);
									} catch (ParseException pe) {
										// Binding 0 marks an unparseable capture date, instead of
										// leaving position 2 unbound.
										insertMetaTagStatement.bindLong(2, 0L);
										pe.printStackTrace();
									}
								} else {
									reader.skipValue();
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}finally {
							reader.endObject();
						}
					}else{
						reader.skipValue();
					}
				}
			}catch(Exception e1) {
				e1.printStackTrace();
			} finally {
				reader.endObject();
			}
		} catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads one meta item and binds it into both statements. The file-system statement uses the
	 * same positions as parseDirectoryAndInsert, except that position 3 gets the parent id and
	 * position 13 gets 1; the meta statement gets 1 id, 2 capture date and 3 time added. Both rows
	 * are executed only when the name does not start with the hidden prefix, and the bindings of
	 * both statements are always cleared. Returns the item's id, or null when the object had no id
	 * key.
	 */
	private static String parseMetaItemsAndInsert(JsonReader reader, SQLiteStatement insertFileSystem, SQLiteStatement insertMetaTagStatement, long timeAdded)
			throws IOException {
		reader.beginObject();

		boolean ignore = false;
		String lastNodeId = null;

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(TAG_ID)) {
				String id = reader.nextString();
				lastNodeId = id;
				insertFileSystem.bindString(1, id);
				// The same id keys both rows, so the meta row and the file-system row refer to one
				// item.
				insertMetaTagStatement.bindString(1, id);
			} else if (name.equals(TAG_PARENT_ID)) {
				String parentId = reader.nextString();
				parentId = (parentId == null)? "" : parentId;
				insertFileSystem.bindString(2, parentId);
				// Meta items have no requested path, so the parent id fills position 3 as well.
				insertFileSystem.bindString(3, parentId);
			} else if (name.equals(TAG_TYPE)) {
				String type = reader.nextString();
				insertFileSystem.bindString(6, type);
			} else if (name.equals(TAG_NAME)) {
				String title = reader.nextString();
				if (title.startsWith(IGNORE_MAC_HIDDEN_FILE_PREFIX)) {
					ignore = true;
				}
				// The title is turned into bytes with the platform default charset and decoded as
				// UTF-8, which gives back the same characters when the default is UTF-8, as it is
				// on Android.
				insertFileSystem.bindString(4, new String(title.getBytes(), CHAR_SET_UTF8) );
			} else if (name.equals(TAG_DATE_CREATED)) {
				try {
					insertFileSystem.bindLong(10, reader.nextLong());
				} catch (NumberFormatException e) {
					// Non-integer values are read and ignored.
					reader.nextDouble();
				}
			} else if (name.equals(TAG_IS_MIRRORED)) {
				insertFileSystem.bindLong(8, reader.nextBoolean() ? 1 : 0);
			} else if (name.equals(TAG_VERSION)) {
				insertFileSystem.bindLong(9, reader.nextInt());
			} else if (name.equals(TAG_MIME) && (reader.peek() != JsonToken.NULL)) {
				insertFileSystem.bindString(5, reader.nextString());
			} else if (name.equals(TAG_SIZE)) {
				insertFileSystem.bindString(7, reader.nextString());
			} else if (name.equals(TAG_DATE_META_MOD)) {
				try {
					insertFileSystem.bindLong(11, reader.nextLong());
				} catch (NumberFormatException e) {
					// Non-integer values are read and ignored.
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_CONTENT_MOD)) {
				try {
					reader.nextLong();
				} catch (NumberFormatException e) {
					// Non-integer values are read and ignored.
					reader.nextDouble();
				}
			}
			else if (name.equals(TAG_BLOCKLIST_ID) && (reader.peek() != JsonToken.NULL)) {
				insertFileSystem.bindString(15, reader.nextString());
			}
			else if(name.equals(TAG_META_DATA)) {
				// The capture date goes only to the meta statement; the file-system statement gets
				// nothing from metadata.
				parseMetaDataObject(insertMetaTagStatement, reader);
			}
			else if(name.equals(TAG_APPLICATION_DATA)) {

				// Only the _server.nebula fields are read here; unlike in parseDirectoryAndInsert,
				// _lorlador and device_name are skipped.
				reader.beginObject();
				try{
					while(reader.hasNext()){
						final String subKey = reader.nextName();
						if(subKey.equals(TAG_SERVER)) {
							reader.beginObject();
							try {
								while (reader.hasNext()) {
									final String nebula = reader.nextName();
									if (nebula.equals(TAG_NEBULA)) {
										reader.beginObject();
										while (reader.hasNext()) {
											final String nebulaName = reader.nextName();
											if (nebulaName.equals(TAG_NONCE)) {
												insertFileSystem.bindString(16, reader.nextString());
											} else if (nebulaName.equals(TAG_PAYLOAD)) {
												insertFileSystem.bindString(17, reader.nextString());
											} else if (nebulaName.equals(TAG_DIGEST)) {
												insertFileSystem.bindString(18, reader.nextString());
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();

									} else {
										reader.skipValue();
									}
								}
							}catch(Exception e){
									e.printStackTrace();
							}finally{
								reader.endObject();
							}

						}else{
							reader.skipValue();
						}

					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					reader.endObject();
				}

			} else {
				reader.skipValue();
			}
		}

		// Update database
		insertMetaTagStatement.bindLong(3, timeAdded);
		// Position 3 of the meta statement was bound just above, even for hidden items, and is
		// cleared below with the rest of the bindings.
		if (!ignore) {
			insertFileSystem.bindLong(12, timeAdded);
			// Marking the row with 1 sets meta-sourced rows apart from directory-listing rows,
			// which use 0.
			insertFileSystem.bindLong(13, 1L);
			insertFileSystem.execute(); // insert

			insertMetaTagStatement.execute();
		}
		insertFileSystem.clearBindings();
		insertMetaTagStatement.clearBindings();

		reader.endObject();

		return lastNodeId;
	}

	/**
	 * Inserts each element of result.items into the file-system table and the photo-album table
	 * through parsePhotoAlbumsAndInsert. It batches 1000 items per transaction and broadcasts
	 * album progress after each full batch. An exception while reading the array is printed, the
	 * open batch is committed, and endArray is then attempted; IOExceptions outside the array
	 * propagate. Unlike the other bulk parsers, it does not count or log the items.
	 */
	public static void parsePhotoAlbums(JsonReader reader, final long timeAdded, final Context context) throws IOException {
		NewInfraLorladorDatabase nibd = NewInfraLorladorDatabase.getInstance(context);
		SQLiteDatabase db = NewInfraLorladorDatabase.getDatabase();

		SQLiteStatement insertFileSystem = nibd.getInsertFileSystemStatement();
		SQLiteStatement insertMetaTagStatement = nibd.getInsertOrReplacePhotoAlbumsStatement();

		int dbCommitCount = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();

			if (name.equals(TAG_RESULT)) {
				reader.beginObject();
				while (reader.hasNext()) {
					String subname = reader.nextName();

					if (subname.equals(TAG_ITEMS)) {
						reader.beginArray();
						try {
							while (reader.hasNext()) {

								if(dbCommitCount == 0) {
									db.beginTransaction();
								}

								parsePhotoAlbumsAndInsert(reader, insertFileSystem, insertMetaTagStatement, timeAdded);

								//If buffer equals 1000, then we commit and flush the transaction.
								if(++dbCommitCount >= 1000){
									db.setTransactionSuccessful();
									db.endTransaction();
									dbCommitCount = 0;

									final Intent refreshPhotoAlbums = new Intent("com.lorlador.android.services.ACTION_REFRESH_PHOTO_ALBUMS_PROGRESS");
									LocalBroadcastManager.getInstance(context).sendBroadcast(refreshPhotoAlbums);
								}
							}
						}catch(Exception e){
							// Catching here means a failure in one album stops the array loop,
							// while the finally block still commits the albums already inserted.
							e.printStackTrace();
						} finally {
							// Make sure to close transaction.
							if(db.inTransaction()){
								db.setTransactionSuccessful();
								db.endTransaction();
								dbCommitCount = 0;
							}
						}
						reader.endArray();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Reads one album object and binds it into two statements. The file-system statement uses the
	 * same positions as the other item parsers; the album statement gets 1 and 5 the id, 2 parent
	 * id, 3 item count, 4 album cover path and 6 time added. There is no hidden-name check, so
	 * every album object is executed into both tables. The bindings of both statements are cleared
	 * after execution.
	 */
	private static void parsePhotoAlbumsAndInsert(JsonReader reader, SQLiteStatement insertFileSystem, SQLiteStatement insertMetaTagStatement, final long timeAdded)
		throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();

			if (name.equals(TAG_ID)) {
				final String id = reader.nextString();
				insertFileSystem.bindString(1, id);
				insertMetaTagStatement.bindString(1, id);
				// The album id is bound twice because the album statement uses it at positions 1
				// and 5.
				insertMetaTagStatement.bindString(5, id);
			}
			else if (name.equals(TAG_PARENT_ID)) {
				String parentId = reader.nextString();
				parentId = parentId==null ? "" : parentId;
				insertFileSystem.bindString(2, parentId);
				insertMetaTagStatement.bindString(2, parentId);

			}
			else if (name.equals(TAG_TYPE)) {
				final String type = reader.nextString();
				insertFileSystem.bindString(6, type);
			}
			else if (name.equals(TAG_NAME)) {
				final String title = reader.nextString();
				insertFileSystem.bindString(4, new String(title.getBytes(), CHAR_SET_UTF8));
			}
			else if (name.equals(TAG_DATE_CREATED)) {
				try {
					insertFileSystem.bindLong(10, reader.nextLong());
				} catch (NumberFormatException e) {
					// Non-integer values are read and ignored.
					reader.nextDouble();
				}
			}
			else if (name.equals(TAG_IS_MIRRORED)) {
				insertFileSystem.bindLong(8, reader.nextBoolean() ? 1 : 0);
			}
			else if (name.equals(TAG_VERSION)) {
				insertFileSystem.bindLong(9, reader.nextInt());
			}
			else if (name.equals(TAG_MIME) && (reader.peek() != JsonToken.NULL)) {
				insertFileSystem.bindString(5, reader.nextString());
			}
			else if (name.equals(TAG_SIZE)) {
				insertFileSystem.bindString(7, reader.nextString());
			}
			else if (name.equals(TAG_DATE_META_MOD)) {
				try {
					insertFileSystem.bindLong(11, reader.nextLong());
				} catch (NumberFormatException e) {
					// Non-integer values are read and ignored.
					reader.nextDouble();
				}
			}
			else if (name.equals(TAG_DATE_CONTENT_MOD)) {
				try {
					reader.nextLong();
				} catch (NumberFormatException e) {
					// Non-integer values are read and ignored.
					reader.nextDouble();
				}
			}
			else if (name.equals(TAG_BLOCKLIST_ID) && (reader.peek() != JsonToken.NULL)) {
				insertFileSystem.bindString(15, reader.nextString());
			}
			else if(name.equals(TAG_APPLICATION_DATA)) {

				reader.beginObject();
				try{
					while(reader.hasNext()){
						final String subKey = reader.nextName();
						if(subKey.equals(TAG_SERVER)) {
							reader.beginObject();
							try {
								while (reader.hasNext()) {
									final String subItemName = reader.nextName();
									// item_count and album_art come from application_data._server
									// and are bound only to the album statement.
									if (subItemName.equals(TAG_ITEM_COUNT)) {
										final int itemCount = reader.nextInt();
										insertMetaTagStatement.bindLong(3, itemCount);

									} else if (subItemName.equals(TAG_ALBUM_COVER_PATH)) {
										final String albumCoverPath = reader.nextString();
										insertMetaTagStatement.bindString(4, albumCoverPath);

									} else {
										reader.skipValue();
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}finally{
								reader.endObject();
							}

						}
						else if(subKey.equals(TAG_LORLADOR)) {
							reader.beginObject();
							while (reader.hasNext()) {
								final String lorladorName = reader.nextName();
								if (lorladorName.equals(TAG_ICON) && (reader.peek() != JsonToken.NULL)) {
									final String value = reader.nextString();
									if (value.equals(VALUE_CAMERA_BACKUP)) {
										// The camera_backup icon flag is bound the same way as in
										// parseDirectoryAndInsert.
										insertFileSystem.bindLong(14, 1L);
									}
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						}
						else{
							reader.skipValue();
						}

					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					reader.endObject();
				}

			} else {
				reader.skipValue();
			}
		}

		// Update database
		insertFileSystem.bindLong(12, timeAdded);
		// Album rows are marked with 1 at position 13, as meta items are.
		insertFileSystem.bindLong(13, 1L);
		insertFileSystem.execute(); // insert
		insertFileSystem.clearBindings();

		insertMetaTagStatement.bindLong(6, timeAdded);
		insertMetaTagStatement.execute();
		insertMetaTagStatement.clearBindings();

		reader.endObject();
	}

	/**
	 * Builds in-app message objects from result.messages. For title, message and button text it
	 * picks the variant whose locale key is contained in the string that
	 * LocaleUtils.generateAcceptLanguageHeader builds from the device locale, and falls back to a
	 * key containing "en" when no variant matched. The thread's interrupt flag is checked before
	 * each key and each message; an interrupt, like any other exception, ends parsing and returns
	 * the messages completed so far. Nothing is written to the database.
	 */
	public static ArrayList<InAppMessage> parseMessage(JsonReader jsonReader, Context context) {

		InAppMessage message = null;
		String tag;
		ArrayList<InAppMessage> messagelist = new ArrayList<InAppMessage>();

		//Retrieve the device's default language
		String deviceLan = LocaleUtils.generateAcceptLanguageHeader(context.getResources()
				.getConfiguration().locale);

		// These English fallbacks are reset for each message, so a message without an English
		// entry keeps no text from an earlier message.
		String enTitle = null, enMessage = null, enCta = null;

		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				if(Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				tag = jsonReader.nextName();
				if(tag.equals(TAG_RESULT))
				{
					jsonReader.beginObject();
					// Only the first key inside result is examined, and messages are read only
					// when that key is "messages".
					String nameSecond = jsonReader.nextName();
					if(nameSecond.equals(TAG_MESSAGES))
					{
						jsonReader.beginArray();
						while(true) {
							try {
								if (!jsonReader.hasNext()) {
									break;
								}
								if(Thread.currentThread().isInterrupted()) {
									throw new InterruptedException();
								}
								jsonReader.beginObject();
								// A fresh message and fresh English fallbacks for each array
								// element keep values from carrying over between messages.
								message = new InAppMessage();
								enTitle = null;
								enMessage = null;
								enCta = null;
								while (jsonReader.hasNext()) {
									if(Thread.currentThread().isInterrupted()) {
										throw new InterruptedException();
									}
									tag = jsonReader.nextName();
									if (tag.equals(TAG_PRIORITY)) {
										message.setmPriority(jsonReader.nextInt());
									} else if (tag.equals(TAG_TOPIC)) {
										message.setmTopic(jsonReader.nextString());
									} else if (tag.equals(TAG_TITLE)) {
										jsonReader.beginObject();
										while (jsonReader.hasNext()) {
											final String localeName = jsonReader.nextName();
											final String titleVal = jsonReader.nextString();
											// Locale keys are matched as substrings, so a short
											// key can match inside a longer tag. A later key
											// containing "en" replaces an earlier fallback, and a
											// later device match replaces an earlier one.
											if(localeName.contains("en")) {
												enTitle = titleVal;
											}
											if (deviceLan.contains(localeName)) {
												message.setmTitle(titleVal);
											}
										}
										jsonReader.endObject();
									} else if (tag.equals(TAG_MESSAGE)) {
										jsonReader.beginObject();
										while (jsonReader.hasNext()) {
											final String localeName = jsonReader.nextName();
											final String mMessage = jsonReader.nextString();
											if(localeName.contains("en")) {
												enMessage = mMessage;
											}
											if (deviceLan.contains(localeName)) {
												message.setmMessage(mMessage);
											}
										}
										jsonReader.endObject();
									} else if (tag.equals(TAG_BUTTON_TEXT)) {
										jsonReader.beginObject();
										while (jsonReader.hasNext()) {
											final String localeName = jsonReader.nextName();
											final String mButtomText = jsonReader.nextString();
											if(localeName.contains("en")) {
												enCta = mButtomText;
											}
											if (deviceLan.contains(localeName)) {
												message.setmButtonText(mButtomText);
											}
										}
										jsonReader.endObject();
									} else if (tag.equals(TAG_URL)) {
										message.setmUrl(jsonReader.nextString());
									} else if (tag.equals(TAG_PUBLISHED)) {
										try {
											// A fractional published time makes nextLong throw;
											// skipValue then consumes it and the field stays
											// unset.
											message.setmPublished(jsonReader.nextLong());
										} catch (NumberFormatException e) {
											jsonReader.skipValue();
										}
									} else if (tag.equals(TAG_EXPIRES)) {
										try {
											message.setmExpires(jsonReader.nextLong());
										} catch (NumberFormatException e) {
											jsonReader.skipValue();
										}
									} else if (tag.equals(TAG_SLUG)) {
										message.setmSlug(jsonReader.nextString());
									} else if (tag.equals(TAG_INSTANCE_ID)) {
										message.setmInstanceId(jsonReader.nextString());
									}
									else if (tag.equals(TAG_MESSAGE_ID)) {
										message.setMessageId(jsonReader.nextString());
									}
									else {
										jsonReader.skipValue();
									}
								}
								jsonReader.endObject();
								if(message != null) {
									// Example: a message with keys "en" and "de", on a device
									// whose header string contains neither, takes its title from
									// "en". With no matching key and no "en" key, the title stays
									// null.
									if(message.getmTitle() == null) {
										message.setmTitle(enTitle);
									}
									if(message.getmMessage() == null){
										message.setmMessage(enMessage);
									}
									if(message.getmButtonText() == null){
										message.setmButtonText(enCta);
									}
									messagelist.add(message);
								}
							} catch (Exception e) {
								// Any failure inside one message returns the list as it stands, so
								// an error in the third message returns the first two.
								return messagelist;
							}
						}
						jsonReader.endArray();
					}
					jsonReader.endObject();
				}
				else if(tag.equals(TAG_LENGTH))
				{
					// The length value is only logged; it is not compared with the number of
					// messages read.
					LogUtil.d(TAG, "Length: "+jsonReader.nextInt());
				}
				else{
					jsonReader.skipValue();
				}
			}
			jsonReader.endObject();

		} catch (Exception e) {

		}
		// The outer catch swallows every exception, so the returned list may hold only the
		// messages parsed before a failure.
		return messagelist;
	}
	
	/**
	 * Parses an error body with org.json and sets response.mError from error.code and
	 * error.message. The error object must also contain a data object; if any of these keys is
	 * missing or has the wrong type, a JSONException is printed and mError is left unchanged.
	 */
	public static void parseOTLError(NewInfraLorladorResponse response, String jsonError) {
		try {
			JSONObject jsonObj = new JSONObject(jsonError);
			final JSONObject jsonErrorObj = jsonObj.getJSONObject(TAG_ERROR);

			final int code = jsonErrorObj.getInt(TAG_ERROR_CODE);
			final String message = jsonErrorObj.getString(TAG_ERROR_MESSAGE);

			final JSONObject jsonData = jsonErrorObj.getJSONObject(TAG_DATA);
			if (!jsonData.isNull("otl")) {
				jsonData.getBoolean("otl");
			}

			final NewInfraLorladorError error = new NewInfraLorladorError(code, message);
			response.mError = error;
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Parses an error body of the form {"error":{"code":...,"message":...}} into response.mError.
	 * A body that is not JSON or lacks either key leaves mError unchanged after the JSONException
	 * is printed.
	 */
	public static void parseJsonError(NewInfraLorladorResponse response, String jsonError) {

		try {
			LogUtil.d(TAG,"Json error: " + jsonError);
			final JSONObject jsonObj = new JSONObject(jsonError);
			final JSONObject jsonErrorObj = jsonObj.getJSONObject(TAG_ERROR);
			final NewInfraLorladorError error = new NewInfraLorladorError(jsonErrorObj.getInt(TAG_ERROR_CODE), jsonErrorObj.getString(TAG_ERROR_MESSAGE));

			response.mError = error;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one question object, taking value as the question text and key as an integer id.
	 * Returns null only when the object cannot be opened; a failure later on returns the partly
	 * filled question.
	 */
	private static SecurityQuestion addSecurityQuestion(JsonReader jsonReader) {

		SecurityQuestion mSecurityQuestion = null;

		try {
			jsonReader.beginObject();
			mSecurityQuestion = new SecurityQuestion();
			while (jsonReader.hasNext()) {
				String tag = jsonReader.nextName();
				if (tag.equals("value")) {
					mSecurityQuestion.setQuestion(jsonReader.nextString());
				}
				else if (tag.equals("key")) {
					mSecurityQuestion.setKey(jsonReader.nextInt());
				}
				else {
					jsonReader.skipValue();
				}
			}
			jsonReader.endObject();

		} catch (IOException e) {
			e.printStackTrace();

		}
		return mSecurityQuestion;
	}


	/**
	 * Appends one entry to the caller's list for each element of the result array, in response
	 * order. An entry can be null when addSecurityQuestion could not open the element, and the
	 * list is not cleared first.
	 */
	public static void parseSecurityQuestions(JsonReader jsonReader, List<SecurityQuestion> securityQuestionList) {

		String tag;
		try {
			jsonReader.beginObject();

			while (jsonReader.hasNext()) {
				tag = jsonReader.nextName();
				if (tag.equals("result")) {
					jsonReader.beginArray();
					while(jsonReader.hasNext())
					{
						securityQuestionList.add(addSecurityQuestion(jsonReader));

					}
					jsonReader.endArray();
				} else {
					jsonReader.skipValue();
				}
			}

			jsonReader.endObject();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one in-app message object and inserts it through the given statement. Positions: 1 and
	 * 8 id, 2 type, 3 title, 4 body, 5 actions as a JSON array string, 6 flags as a JSON object
	 * string, 7 time added, 9 and 10 the stored user name. I/O and JSON errors are printed and
	 * stop this message.
	 */
	private static void parseMessage(Context context, JsonReader reader, SQLiteStatement insertMessage, long timeAdded) {
		ApplicationPreferences mPrefs = new ApplicationPreferences(context);
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String tag = reader.nextName();
				if (tag.equals(TAG_ID)) {
					final String id = reader.nextString();
					insertMessage.bindString(1, id);
					insertMessage.bindString(8, id);
				} else if (tag.equals(TAG_TYPE)) {
					final String type = reader.nextString();
					insertMessage.bindString(2, type);
				} else if (tag.equals(TAG_TITLE)) {
					final String title = reader.nextString();
					insertMessage.bindString(3, title);
				} else if (tag.equals(TAG_BODY)) {
					final String body = reader.nextString();
					insertMessage.bindString(4, body);
				} else if (tag.equals(TAG_ACTIONS)) {
					reader.beginArray();
					// Each action keeps only its text and uri keys, and the array is stored
					// re-serialized as one string.
					final JSONArray jsonArray = new JSONArray();
					while (reader.hasNext()) {
						reader.beginObject();
						final JSONObject jsonObject = new JSONObject();
						while (reader.hasNext()) {
							final String actionTag = reader.nextName();
							if (actionTag.equals(TAG_TEXT)) {
								final String textValue = reader.nextString();
								jsonObject.put(TAG_TEXT, textValue);
							} else if (actionTag.equals(TAG_URI)) {
								String uriValue = null;
								if (reader.peek() == JsonToken.NULL) {
									reader.nextNull();
								} else {
									uriValue = reader.nextString();
								}
								// org.json drops a key that is put with a null value, so an action
								// {"text":"Open","uri":null} is stored as {"text":"Open"}.
								jsonObject.put(TAG_URI, uriValue);
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
						jsonArray.put(jsonObject);
					}
					reader.endArray();
					insertMessage.bindString(5, jsonArray.toString());
				} else if (tag.equals(TAG_FLAGS)) {
					// A null flags value leaves position 6 unbound, so the row gets NULL there.
					if (reader.peek() == JsonToken.NULL) {
						reader.nextNull();
					} else {
						final JSONObject flagJsonObject = new JSONObject();
						reader.beginObject();
						while (reader.hasNext()) {
							// Every flag value must be a boolean; a non-boolean value ends this
							// message with an exception before the insert.
							flagJsonObject.put(reader.nextName(), reader.nextBoolean());
						}
						reader.endObject();
						insertMessage.bindString(6, flagJsonObject.toString());
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			// Time added and user name are bound after the object is read, so they apply whatever
			// the key order.
			insertMessage.bindLong(7, timeAdded);
			insertMessage.bindString(9, mPrefs.getUserName());
			insertMessage.bindString(10, mPrefs.getUserName());
			insertMessage.execute();
			insertMessage.clearBindings();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts each element of the result array as one in-app message row, through parseMessage and
	 * the database's shared statement. The error key and all other keys are skipped, and no
	 * transaction wraps the inserts. An IOException is printed and ends parsing.
	 */
	public static void parseInAppMessages(JsonReader reader, Context context, long timeAdded) {
		final NewInfraLorladorDatabase lorladorDatabase = NewInfraLorladorDatabase.getInstance(context);
		final SQLiteStatement insertIntoMessagesTable = lorladorDatabase.getInsertInAppMessagesStatement();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String tag = reader.nextName();
				if (tag.equals(TAG_RESULT)) {
					reader.beginArray();
					while (reader.hasNext()) {
						parseMessage(context, reader, insertIntoMessagesTable, timeAdded);
					}
					reader.endArray();
				} else if (tag.equals(TAG_ERROR)) {
					reader.skipValue();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reads the data array of one history entry and, for each item, executes one meta row and one
	 * file-system row, then clears both statements. Each item's id is bound to both statements and
	 * appended to mItemIds, so the caller can delete those ids later. Type is always bound as
	 * "file" and position 13 as 1, and keys not listed here are skipped. An IOException is printed
	 * and ends the array.
	 */
	private static void parseMetaHistoryData(JsonReader reader, SQLiteStatement insertMetaTagStatement, SQLiteStatement insertFileSystemTagStatement, List<String> mItemIds) {

		try {
			reader.beginArray();

			while (reader.hasNext()) {
				reader.beginObject();
				while (reader.hasNext()) {
					final String name = reader.nextName();
					if (name.equals(TAG_META_DATA)) {
						parseMetaDataObject(insertMetaTagStatement, reader);
					} else if (name.equals(TAG_NAME)) {
						insertFileSystemTagStatement.bindString(4, reader.nextString());
					} else if (name.equals(TAG_MIME)) {
						insertFileSystemTagStatement.bindString(5, reader.nextString());
					} else if (name.equals(TAG_BLOCKLIST_ID)) {
						insertFileSystemTagStatement.bindString(15, reader.nextString());
					} else if (name.equals(TAG_ID)) {
						final String mItemId = reader.nextString();
						insertFileSystemTagStatement.bindString(1, mItemId);
						insertMetaTagStatement.bindString(1, mItemId);
						mItemIds.add(mItemId);
					} else if (name.equals(TAG_SIZE)) {
						final String size = reader.nextString();
						insertFileSystemTagStatement.bindString(7, size);
					} else if (name.equals(TAG_IS_MIRRORED)) {
						insertFileSystemTagStatement.bindLong(8, reader.nextBoolean() ? 1 : 0);
					} else if (name.equals(TAG_PARENT_ID)) {
						String parentId = reader.nextString();
						parentId = parentId == null ? "" : parentId;
						insertFileSystemTagStatement.bindString(2, parentId);
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				// These fixed values are bound after the object is read, so item keys cannot
				// overwrite them.
				insertFileSystemTagStatement.bindLong(13, 1L);
				insertFileSystemTagStatement.bindString(6, "file");
				// The meta row is executed before the file-system row.
				insertMetaTagStatement.execute();
				insertFileSystemTagStatement.execute();
				insertMetaTagStatement.clearBindings();
				insertFileSystemTagStatement.clearBindings();
			}
			reader.endArray();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replays a list of meta action history entries for the photos meta table, each entry in its
	 * own transaction. An entry's data items are inserted first, and its type then decides the
	 * outcome: meta_remove deletes the ids just collected and commits, meta_add commits the
	 * inserts, and any other type is rolled back. The highest version seen, including
	 * historyVersion itself, is stored in preferences even when parsing fails. Returns the
	 * top-level error string, or null when there was none.
	 */
	public static String parseMetaActionHistory(JsonReader reader, Context context, String historyVersion){
		NewInfraLorladorDatabase mDatabase;
		SQLiteDatabase mDb = null;
		SQLiteStatement insertMetaTagStatement;
		SQLiteStatement insertFileSystemTagStatement;
		ApplicationPreferences mPrefs;
		List<String> mItemIdList = null;
		String actionType = null;
		int mLatestVersion;
		String mErrorMessage = null;

		mDatabase = NewInfraLorladorDatabase.getInstance(context);
		mDb = NewInfraLorladorDatabase.getDatabase();
		insertMetaTagStatement = mDatabase.getInsertMetaTagStatement("/photos/");
		insertFileSystemTagStatement = mDatabase.getInsertFileSystemStatement();
		mPrefs = new ApplicationPreferences(context);
		// A non-numeric historyVersion makes parseInt throw before anything is read, since this
		// call is outside the try.
		mLatestVersion = Integer.parseInt(historyVersion);

		LogUtil.d(TAG, "We started parsing");
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				final String tag = reader.nextName();
				if (tag.equals(TAG_RESULT)) {
					reader.beginArray();
					while (reader.hasNext()) {
						// One transaction per history entry, so a failed or unrecognized entry
						// does not undo entries committed earlier.
						mDb.beginTransaction();
						reader.beginObject();
						while(reader.hasNext()) {
							final String name = reader.nextName();
							if(name.equals(TAG_DATA)) {
								// A new list for each data key holds only the ids of this entry's
								// items, for use by a following meta_remove.
								mItemIdList = new ArrayList<>();
								parseMetaHistoryData(reader, insertMetaTagStatement,
										insertFileSystemTagStatement, mItemIdList);
							}
							else if(name.equals(TAG_VERSION)) {
								final int version = reader.nextInt();
								LogUtil.d(TAG, " version is " + version + " latest version : "+mLatestVersion);
								// This binding reaches the file-system rows only when version
								// comes before data in the entry; rows from data already read have
								// been executed and cleared.
								insertFileSystemTagStatement.bindLong(9,
										version);
								// Example: historyVersion "5" with entry versions 6, 8 and 7
								// stores 8.
								if (version > mLatestVersion) {
									mLatestVersion = version;
								}
							}
							else if(name.equals(TAG_TYPE)) {
								actionType = reader.nextString();
								// The type is acted on as soon as it is read, so only data that
								// came earlier in the entry is committed or deleted; items read
								// after it are inserted outside any transaction.
								if (actionType.equals(TAG_META_REMOVE)) {
									// With no ids collected, the transaction is neither committed
									// nor ended here, so the entry is rolled back once its object
									// closes.
									if (mItemIdList != null && !mItemIdList.isEmpty()) {
										LogUtil.d(TAG, "Deleting " + mItemIdList.size() + " items ");
										// For meta_remove, parseMetaHistoryData has already
										// inserted the items, and they are deleted by id inside
										// the same transaction; ids "x" and "y" are added and then
										// removed before the commit.
										mDatabase.deleteItemFromMetaData(mItemIdList);
										mItemIdList.clear();
										mDb.setTransactionSuccessful();
										mDb.endTransaction();
									}
								} else if (actionType.equals(TAG_META_ADD)) {
									LogUtil.d(TAG, "Adding meta items with meta action history");
									mDb.setTransactionSuccessful();
									mDb.endTransaction();
								}
							}
							else {
								reader.skipValue();
							}
						}
						reader.endObject();
						// An entry that was not committed is rolled back here.
						if (mDb.inTransaction()) {
							mDb.endTransaction();
						}
					}
					reader.endArray();
				} else if (tag.equals(TAG_ERROR) && reader.peek() != JsonToken.NULL) {
					// Only a non-null error string is read; a null error falls through to
					// skipValue.
					mErrorMessage = reader.nextString();
				} else {
					reader.skipValue();
				}

			}
			reader.endObject();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			// Ends a transaction left open by an IOException in the middle of an entry, without
			// marking it successful, so that entry's inserts are rolled back.
			if(mDb.inTransaction()){
				mDb.endTransaction();
			}
			LogUtil.d(TAG, " Latest meta hist version is "+mLatestVersion);
			// Saved even after an IOException, so the versions of entries read before the failure
			// still count.
			mPrefs.putMetaHistVersion(mLatestVersion);
		}
		return mErrorMessage;
	}


	/**
	 * Gets the error code with corresponding error message as value.
	 */
	public static Map<String, String> getErrorMessage(JsonReader reader, String languageCode){
		// A new map is built on each call; an empty map is returned when result is missing or
		// reading fails at the start.
		Map<String, String> errorTranslationMap = new HashMap<String, String>();
		try {

			reader.beginObject();
			while (reader.hasNext()) {
				final String tag = reader.nextName();
				if (tag.equals(TAG_RESULT)) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						String errorCode = null, errorMessage = null;
						while (reader.hasNext()) {
							final String subTagName = reader.nextName();
							if (subTagName.equals(ERROR_MESSAGE)) {
								errorMessage = reader.nextString();
							} else if (subTagName.equals(ERROR_CODE)) {
								errorCode = reader.nextString();
							} else {
								reader.skipValue();
							}
						}

						reader.endObject();
						// Entries missing either key are dropped, and a repeated error code keeps
						// the message of its last entry.
						if(errorCode != null && errorMessage != null){
							errorTranslationMap.put(errorCode, errorMessage);
						}
					}

					reader.endArray();
				} else {
					reader.skipValue();
				}
			}

			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return errorTranslationMap;
	}

}
