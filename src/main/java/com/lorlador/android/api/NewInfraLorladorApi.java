/*
 * Wraps a file service's REST API, version 2, in one shared client. Each public call checks
 * connectivity, builds a URL from getHost plus "/v2" plus an endpoint, and sends it through an
 * HttpURLConnection from a replaceable factory, with headers added by setRequestHeaders from the
 * token kept in ApplicationPreferences. Responses pass through checkRequestResponse, which records
 * the storage quota headers and turns 401, 402 and other failures into SessionExpiredException,
 * OTLException or RequestErrorException. JSON bodies are streamed with a gson JsonReader into
 * NewInfraFileMetaData objects or into shared SQLiteStatement inserts, committed in transactions
 * of 1000 rows. All state is static, and getInstance must run first because it supplies the
 * Context and ConnectivityManager that every other call uses.
 */
package com.lorlador.android.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;
import android.util.JsonReader;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.api.datamodels.InputStreamEntityWithProgress;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.api.datamodels.SecurityQuestion;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.exceptions.NetworkUnavailableException;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.VideoTranscodingException;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.CryptUtil;
import com.lorlador.android.utils.LocaleUtils;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.M3U8Util;
import com.lorlador.android.utils.StringCustomization;
import com.lorlador.android.utils.TurnkeyConfig;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewInfraLorladorApi {

	static {
		// Runs once when the class loads. The property is process-wide, so it turns off persistent
		// connections for every HttpURLConnection in the app, not only for requests made here, and
		// each request opens its own socket.
		System.setProperty("http.keepAlive", "false");
	}

	private static final String TAG = NewInfraLorladorApi.class.getSimpleName();

	/**
	 * Created eagerly, so getInstance never builds a new object; it only refreshes the static
	 * Context and ConnectivityManager and returns this same instance to every caller.
	 */
	private static NewInfraLorladorApi sInstance = new NewInfraLorladorApi();

	/**
	 * Guards only the two assignments in getInstance; the many later reads of sContext and
	 * sConnectionManager take no lock.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Set only by getInstance. isConnected dereferences it, so calling any method that checks
	 * connectivity before getInstance fails with a NullPointerException.
	 */
	private static ConnectivityManager sConnectionManager = null;

	/**
	 * When true, isConnected reports a connection whatever the real network state is; it is set
	 * through setTesting.
	 */
	private static boolean sIsTesting = false;

	/**
	 * Left null until getConnection first needs it, then filled with HttpConnectionFactory unless
	 * setConnectionFactory already put another factory here. Every request built in this class
	 * goes through it.
	 */
	private static AbsConnectionFactory sConnectionFactory = null;

	/**
	 * Always an application context, taken in getInstance, so holding it statically keeps no
	 * Activity alive; it feeds preferences, resources, the database and the package manager.
	 */
	private static Context sContext;

	/**
	 * Lorlador Tags
	 * 
	 */
	public static final String TAG_ACCOUNT_ID = "id";
	/**
	 * Keys matched against JSON field names by the parsers below. Several constants share a value,
	 * such as "id" for TAG_ACCOUNT_ID, TAG_ID, TAG_USER_STATE_ID and TAG_SHARE_ID, so they can be
	 * used interchangeably when reading.
	 */
	public static final String TAG_ALBUM_COVER_PATH = "album_art";
	public static final String TAG_APPLICATION_DATA = "application_data";
	public static final String TAG_AUTHORIZATION = "authorization";
	public static final String TAG_LORLADOR = "_lorlador";
	public static final String TAG_BODY = "body";
	public static final String TAG_CREATED_AT = "created_at";
	public static final String TAG_DATA = "data";
	public static final String TAG_DATE_CONTENT_MOD = "date_content_last_modified";
	public static final String TAG_DATE_CREATED = "date_created";
	public static final String TAG_DATE_META_MOD = "date_meta_last_modified";
	public static final String TAG_DEVICE_NAME = "device_name";
	public static final String TAG_DIGEST = "digest";
	public static final String TAG_ERROR = "error";
	public static final String TAG_ERROR_MESSAGE = "message";
	public static final String TAG_HMAC_KEY = "hmac_key";
	public static final String TAG_ICON = "icon";
	public static final String TAG_ID = "id";
	public static final String TAG_IS_MIRRORED = "is_mirrored";
	public static final String TAG_ITEM_COUNT = "item_count";
	public static final String TAG_ITEMS = "items";
	public static final String TAG_META = "meta";
	public static final String TAG_METHOD = "method";
	public static final String TAG_MIME = "mime";
	public static final String TAG_NAME = "name";
	public static final String TAG_NEBULA = "nebula";
	public static final String TAG_NONCE = "nonce";
	public static final String TAG_OTL = "otl";
	public static final String TAG_PARENT_ID = "parent_id";
	public static final String TAG_PAYLOAD = "payload";
	public static final String TAG_RELATIVE_PATH = "relative_id_path";
	public static final String TAG_RELATIVE_URL = "relative_url";
	public static final String TAG_REQUESTS = "requests";
	public static final String TAG_RESULT = "result";
	public static final String TAG_SERVER = "_server";
	public static final String TAG_SIZE = "size";
	public static final String TAG_STORAGE = "storage";
	public static final String TAG_STORAGE_LIMIT = "limit";
	public static final String TAG_STORAGE_USAGE = "usage";
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_TYPE = "type";
	public static final String TAG_URL = "url";
	public static final String TAG_USER_STATE = "user_state";
	public static final String TAG_USER_STATE_ID = "id";
	public static final String TAG_USER_STATE_NAME = "display_name";
	public static final String TAG_VERSION = "version";
	public static final String TAG_AUTH_ERROR_CODE = "error_code";
	public static final String TAG_CRYPTO_KEY = "crypto_key";
	public static final String TAG_BLOCKLIST_ID = "blocklist_id";
	public static final String TAG_ERROR_CODE = "code";
	public static final String TAG_SHORT_URL = "short_url";
	public static final String TAG_CTA_VALUE = "cta_value";
	public static final String TAG_CTA_TEXT = "cta_text";
	public static final String TAG_FIRST_NAME = "first_name";
	public static final String TAG_LAST_NAME = "last_name";
	public static final String TAG_EMAIL = "email";
	public static final String TAG_TOKEN_TYPE = "token_type";
	public static final String TAG_ACCESS_TOKEN = "access_token";
	public static final String TAG_ACCOUNT_PLAN = "account_plan";
	public static final String TAG_ACCOUNT_NAME = "display_name";
	public static final String TAG_SHARE_ID = "id";

	// In app message tags
	private static final String TAG_BUTTON_TEXT = "button_text";
	/**
	 * Keys used by parseMessage for in-app message objects. TAG_ITEM_ID is also read by
	 * getEntryPointItemId.
	 */
	private static final String TAG_EXPIRES = "expires";
	private static final String TAG_INSTANCE_ID = "instance_id";
	private static final String TAG_ITEM_ID = "item_id";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_MESSAGES = "messages";
	private static final String TAG_MESSAGE_ID = "message_id";
	private static final String TAG_PRIORITY = "priority";
	private static final String TAG_PUBLISHED = "published";
	private static final String TAG_SLUG = "slug";
	private static final String TAG_TITLE = "title";
	private static final String TAG_TOPIC = "topic";

	// response headers
	private static final String RESPONSE_HEADER_ACCOUNT_USAGE = "X-BCS-Account-Storage-Usage";

	/**
	 * Both checkRequestResponse overloads copy these two response headers into preferences
	 * whenever they are present, so any checked call refreshes the stored storage usage and quota.
	 */
	private static final String RESPONSE_HEADER_ACCOUNT_LIMIT = "X-BCS-Account-Storage-Limit";

	// Name of Header constants
	private static final String HEADER_PATH = "path";
	/**
	 * setRequestHeaders looks for this exact key in the caller's map. When present, it keeps the
	 * caller's value, as with the signed value built in authenticate and signUp, instead of the
	 * stored access token.
	 */
	private static final String HEADER_AUTORIZATION = "Authorization";
	private static final String HEADER_USER_AGENT = "User-Agent";
	private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_IF_MODIFIED = "If-Modified-Since";
	private static final String HEADER_LOCATION = "Location";
	/**
	 * Carries the byte position in the resumable protocol: the HEAD reply of the offset methods
	 * returns it, and the PATCH upload sends the position it starts from.
	 */
	private static final String HEADER_OFFSET = "Offset";
	private static final String HEADER_CONNECTION = "Connection";
	private static final String HEADER_DATE = "Date";
	/**
	 * Sent only when a resumable session is opened, carrying FileToUpload.mSize as the size of the
	 * whole file.
	 */
	private static final String HEADER_ENTITY_LENGTH = "Entity-Length";

	private static final String CHAR_SET_UTF8 = "UTF-8";
	private static final String MULTIPART_FORMDATA = "multipart/form-data";
	/**
	 * Content-Type of the resumable PATCH bodies, which carry raw file bytes from the offset
	 * onward.
	 */
	private static final String CONTENT_TYPE_OFFSET = "application/offset+octet-stream";

	/**
	 * Filled with the token type and then the access token, for example "Bearer abc" once a stored
	 * type "bearer" has had its first letter upper-cased.
	 */
	private static final String AUTHORIZATION_STRING = "%s %s";
	private static final String USER_AGENT_STRING = "Android Version[%s], Device[%s], App Version[%s]";
	/**
	 * Used with Locale.US and a GMT zone in authenticate and signUp. Those methods cut the
	 * formatted text at the last '+', so a zone printed as "GMT+00:00" ends as "GMT".
	 */
	private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";
	/**
	 * The same text is both the Content-Type header and part of the signed string in authenticate
	 * and signUp, so the two must stay identical.
	 */
	private static final String FORM_URLENCODED = "application/x-www-form-urlencoded; charset=\"utf-8\"";

	/**
	 * Lorlador Tags for API V2
	 * 
	 */
	public static final String API_VERSION_2 = "/v2";
	/**
	 * Endpoint paths that are appended after API_VERSION_2; the prepare methods prepend the host
	 * and "/v2" themselves.
	 */
	public static final String ENTRYPOINT = "/filesystem/entrypoints";
	public static final String FILES = "/files";

	public static final String METAFOLDER = "/metafolders";
	public static final String CREATE_SHARE = "/shares/";

	public static final String FOLDERS = "/folders";
	public static final String META = "/meta";
	public static final String OAUTH_TOKEN = "/oauth2/token";
	public static final String DEVICES = "/account/devices";

	public static final String FILESYSTEM_SEARCH = "/filesystem/search";
	public static final String FILESYSTEM_LOOKUP = "/filesystem/lookup";
	public static final String MUSIC_TRANSCODE = "/transcode/audio.mp3";
	/**
	 * Format arguments are, in order: user content domain, version, nonce, payload, digest and
	 * blocklist id; getUserContentVideoTranscode passes them in that order.
	 */
	public static final String USER_CONTENT_VIDEO_TRANSCODE_URL = "%s%s/conv/video/all.m3u8?nonce=%s&payload=%s&digest=%s&blid=%s";
	/**
	 * Here the digest comes before the nonce, unlike the video format above, so
	 * getNebulaMusicTranscodeUrl supplies domain, digest, nonce, payload and blocklist id in that
	 * order.
	 */
	public static final String NEBULA_MUSIC_TRANSCODE = "%s/v2/conv/audio.mp3?digest=%s&nonce=%s&payload=%s&blid=%s";
	public static final String NEBULA_IMAGE_TRANSCODE = "%s/v2/conv/image/%s/%s.%s?digest=%s&nonce=%s&payload=%s&blid=%s";
	/**
	 * Arguments are domain, digest, nonce and payload; no blocklist id is needed, which is why
	 * getNebulaDownloadUrlForFile checks only the payload.
	 */
	public static final String NEBULA_DOWNLOAD_URL = "%s/download/v2/%s/%s/%s";
	/**
	 * Filled with type, dimension and extension, for example "/thumbnail/thumb_medium.jpg", and
	 * appended to an item's absolute path.
	 */
	public static final String THUMBNAIL = "/thumbnail/%s_%s.%s";
	public static final String USER_CONTENT_VIDEO_TRANSCODE = "%s%s/conv/video/%s";
	public static final String VIDEO_TRANSCODE = "/transcode/video/%s.m3u8";
	public static final String DOCUMENT_TRANSCODE = "/files/%s/trancode/document/%s";
	public static final String BATCH = "/batch";

	/**
	 * The entry-point continue path has no trailing slash, so the entry-point offset and upload
	 * methods add "/" before the id, while RESUMABLE_UPLOAD_CONTINUE below already ends in "/".
	 */
	private static final String ENTRYPOINT_RESUMABLE_UPLOAD_START = "/data/entry/resumable/start";
	private static final String ENTRYPOINT_RESUMABLE_UPLOAD_CONTINUE = "/data/entry/resumable/continue";
	/**
	 * These two are joined with "/v2" by the prepare methods or by the callers, so the final URLs
	 * have the form host + "/v2/resumable/start".
	 */
	private static final String RESUMABLE_UPLOAD_START = "/resumable/start";
	private static final String RESUMABLE_UPLOAD_CONTINUE = "/resumable/continue/";
	private static final String IN_APP_MSG_ENDPOINT = "/message/active";
	private static final String METHOD_MSG = "/msg/";
	private static final String METHOD_MSG_RECEIVED = "/msg/received/";

	/**
	 * Lorlador Parameters for API V2
	 * 
	 */
	private static final String PARAM_INSTANCE_ID = "instance_id";
	/**
	 * Names of query and form parameters. generateParamsString sorts by these names, so their
	 * alphabetical order fixes the order of fields in every body and in the signed strings.
	 */
	private static final String PARAM_OPERATION = "operation";
	private static final String PARAM_FOLDER_NAME = "name";
	private static final String PARAM_PATH = "path";
	private static final String PARAM_FILE = "file";
	private static final String PARAM_EXISTS = "exists";
	private static final String PARAM_QUERY = "query";
	private static final String PARAM_MEDIA_METADATA = "media-metadata";
	private static final String PARAM_HIDDEN = "hidden";
	private static final String PARAM_BLOCKLIST_ID = "blid";
	private static final String PARAM_DIGEST = "digest";
	private static final String PARAM_NONCE = "nonce";
	private static final String PARAM_PAYLOAD = "payload";
	private static final String PARAM_NOREUSE = "noreuse";
	private static final String PARAM_COUPON = "coupon";
	private static final String PARAM_AUTHORIZE = "authorize";
	private static final String PARAM_CHALLENGE_Q1 = "challenge_que1";
	private static final String PARAM_CHALLENGE_A1 = "challenge_ans1";
	private static final String PARAM_CHALLENGE_Q2 = "challenge_que2";
	private static final String PARAM_CHALLENGE_A2 = "challenge_ans2";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_LAST_NAME = "last_name";
	private static final String PARAM_FIRST_NAME = "first_name";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_USERNAME = "username";
	private static final String PARAM_VERBOSE = "verbose";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_GRANT_TYPE = "grant_type";
	private static final String PARAM_TO = "to";
	private static final String PARAM_COUNT = "count";
	private static final String PARAM_FILTER = "filter";
	private static final String PARAM_ACCESS_TOKEN = "access_token";
	private static final String PARAM_DEPTH = "depth";
	private static final String PARAM_FORCE = "force";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_PHONE_COUNTRYCODE = "phone_countrycode";
	private static final String PARAM_PHONE_NUMBER = "phone_number";
	private static final String PARAM_PHONE_EXT = "phone_ext";
	private static final String PARAM_DEVICE_NAME = "device_name";
	private static final String PARAM_VERSION_CONFLICT = "version-conflict";
	private static final String PARAM_DEVICE_ID="id";

	private static final String PARAM_APPLICATION_DATA = "application_data";

	/**
	 * Lorlador Parameter Values
	 * 
	 */
	public static final String CAMERA_BACKUP_ID = "015199f04c044c5fa95fc69556cf723e";
	/**
	 * Fixed entry point ids: camera uploads go to the folder registered under CAMERA_BACKUP_ID,
	 * and getContactRestoreFiles lists the folder under CONTACTS_BACKUP_ID.
	 */
	public static final String CONTACTS_BACKUP_ID = "3ffe8a60c7014c1ea34d89313b503f2f";
	/**
	 * When a folder's application_data._lorlador.icon equals this value, the parsers mark it as
	 * the camera backup folder, through column 14 or mIsCameraBackupFolder.
	 */
	public static final String VALUE_CAMERA_BACKUP = "camera_backup";

	/**
	 * Lorlador API utilities
	 * 
	 */
	public static final String HOST = "https://lorlador.cloudfs.io";
	/**
	 * Items whose names start with this prefix are not written by the directory and meta-item
	 * parsers and are dropped from search results.
	 */
	public static final String IGNORE_MAC_HIDDEN_FILE_PREFIX = ".";
	/**
	 * The profile paths end in "/" and are appended after "/v2", giving, for example,
	 * "/v2/user/profile/".
	 */
	public static final String ACCOUNT_PROFILE = "/account/profile/";
	public static final String PROFILE = "/user/profile/";
	public static final String LOGOUT = "/user/sessions/current/";
	public static final String USER_CREATE = "/user/create/";
	public static final String ENTRY_POINT = "/entrypoint/";
	public static final String CHALLENGE_QUESTIONS = "/challenge/questions/";

	/**
	 * Lorlador Meta Folder type
	 * 
	 * 
	 */
	public interface MetaFolderType {

		/**
		 * Each value starts and ends with "/", so METAFOLDER + PHOTOS + ALL yields
		 * "/metafolders/photos/all" without extra separators. The same value is also handed to the
		 * database as the meta-tag type.
		 */
		static final String DOCUMENTS = "/documents/";
		static final String VIDEOS = "/videos/";
		static final String MUSIC = "/music/";
		static final String PHOTOS = "/photos/";
		static final String HIGHLIGHTS = "/highlights/";
	}

	/**
	 * Lorlador Meta folder content
	 * 
	 * 
	 */
	public interface MetaFolderContentType {

		/**
		 * Appended straight after a MetaFolderType, whose trailing slash supplies the separator.
		 */
		static final String ALBUMS = "albums";
		static final String ALL = "all";
	}

	/**
	 * Lorlador Operations
	 * 
	 * 
	 */
	public interface Operation {

		/**
		 * Sent as the "operation" query value on folder and item URLs, for example
		 * "?operation=create" in createFolder.
		 */
		static final String COPY = "copy";
		static final String MOVE = "move";
		static final String CREATE = "create";
		static final String TREE = "tree";
	}

	/**
	 * Lorlador HttpMethod
	 * 
	 * 
	 */
	public interface HttpMethod {

		/**
		 * Used both for HttpURLConnection.setRequestMethod and as the method string inside batch
		 * sub-requests.
		 */
		static final String POST = "POST";
		static final String GET = "GET";
		static final String DELETE = "DELETE";
		static final String HEAD = "HEAD";
		static final String PATCH = "PATCH";
	}

	/**
	 * Lorlador Exists
	 * 
	 * 
	 */
	public interface Exists {

		/**
		 * Values for the "exists" field, which tells the server how to treat a name that already
		 * exists at the destination.
		 */
		static final String RENAME = "rename";
		static final String OVERWRITE = "overwrite";
		static final String FAIL = "fail";
	}

	/**
	 * Values for "version-conflict"; renameFile always sends IGNORE together with the item's
	 * version.
	 */
	public interface VersionConflict {

		static final String IGNORE = "ignore";
		static final String FAIL = "fail";
	}

	/**
	 * Document types
	 * 
	 * 
	 */
	public interface DocumentType {

		/**
		 * Formats for document transcoding paths.
		 */
		static final String PDF = "pdf";
		static final String HTML = "html";
	}

	/**
	 * Video Quality
	 * 
	 * 
	 */
	public interface VideoQuality {

		/**
		 * Values inserted into VIDEO_TRANSCODE: getVideoM3U8List asks for ALL, and
		 * getVideoUrlBaseOnNetwork falls back to SD.
		 */
		static final String HD = "hd";
		static final String SD = "sd";
		static final String ALL = "all";
		static final String NATIVE = "native";
	}

	/**
	 * ThumbNail Extension
	 * 
	 * 
	 */
	public interface ThumbnailExtension {

		/**
		 * Extensions for the thumbnail and preview paths; every URL built here uses JPG unless a
		 * caller passes another value to the three-argument getPreviewUrl.
		 */
		static final String JPG = "jpg";
		static final String PNG = "png";
		static final String GIF = "gif";
	}

	/**
	 * ThumbNail Type
	 * 
	 * 
	 */
	public interface ThumbnailType {

		/**
		 * THUMB is used by getThumbnailUrl and PREVIEW by getPreviewUrl, as the first part of the
		 * thumbnail file name.
		 */
		static final String THUMB = "thumb";
		static final String PREVIEW = "preview";
	}

	/**
	 * Thumbnail Dimension
	 * 
	 * 
	 */
	public interface ThumbnailDimension {

		/**
		 * getPreviewUrl picks one of these from the screen density; SMALL is never chosen there.
		 */
		static final String SMALL = "small";
		static final String MEDIUM = "medium";
		static final String LARGE = "large";
		static final String XLARGE = "xlarge";
		static final String XXLARGE = "xxlarge";
	}

	/**
	 * Method called to instantiate NewInfraLorladorApi
	 * 
	 * @param context
	 * @return
	 */
	public static NewInfraLorladorApi getInstance(Context context) {
		// Each call replaces the shared Context and ConnectivityManager, so the latest caller's
		// application context is the one used by all later requests.
		synchronized (LOCK) {
			// Only the application context is kept, so holding it statically ties no Activity to
			// this singleton.
			sContext = context.getApplicationContext();
			sConnectionManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return sInstance;
	}

	/**
	 * This method is called for authenticating with the server for existing
	 * accounts. If the authentication is successful, the access token and the
	 * token type are stored in the preferences.
	 * 
	 * @param auth
	 * @return
	 * @throws IOException
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public boolean authenticate(AuthenticationFields auth)
			throws IOException, NetworkUnavailableException,
			SessionExpiredException, RequestErrorException,
			InvalidKeyException, NoSuchAlgorithmException {
		// Every network method begins with this check, so an offline device fails fast with
		// NetworkUnavailableException before any URL is built.
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		// The same map becomes both the request body and part of the signed string, so any field
		// added here is signed as well.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_GRANT_TYPE, "password");
		params.put(PARAM_USERNAME, auth.mEmail);
		params.put(PARAM_PASSWORD, auth.mPassword);
		params.put(PARAM_DEVICE_NAME, LorladorUtil.getDeviceName());

		// A US locale keeps day and month names in English and GMT fixes the zone, so the Date
		// header and the signed date are the same text.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = sdf.format(Calendar.getInstance(Locale.US).getTime());
		// Cuts the string at the last '+', if there is one; "Tue, 3 Mar 2020 10:00:00 GMT+00:00"
		// would become "Tue, 3 Mar 2020 10:00:00 GMT".
		int index = date.lastIndexOf("+");
		if (index == -1) {
			index = date.length();
		}
		date = date.substring(0, index);

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_CONTENT_TYPE, FORM_URLENCODED);
		headers.put(HEADER_DATE, date);

		// The signed string is method & path & sorted parameters & encoded header name:encoded
		// value & Date:encoded date. For example, the middle part reads
		// "device_name=...&grant_type=password&password=...&username=..." and the content type
		// appears as "application%2Fx-www-form-urlencoded%3B+charset%3D%22utf-8%22".
		StringBuilder stringToSign = new StringBuilder();
		stringToSign.append("POST").append("&").append(API_VERSION_2)
				.append(OAUTH_TOKEN).append("&")
				.append(generateParamsString(params)).append("&")
				.append(urlEncode(HEADER_CONTENT_TYPE)).append(":")
				.append(urlEncode(FORM_URLENCODED)).append("&")
				.append(HEADER_DATE).append(":").append(urlEncode(date));

		// The header value is "BCS <app id>:<digest>", where the digest comes from CryptUtil.sha1
		// applied to the signed string with the app secret.
		StringBuilder authorizationValue = new StringBuilder();
		authorizationValue.append("BCS ")
				.append(TurnkeyConfig.getAppId(sContext)).append(":")
				.append(CryptUtil.sha1(stringToSign.toString(), TurnkeyConfig.getAppSecret(sContext)));

		// Because headers now holds an Authorization key, setRequestHeaders will not replace it
		// with a stored access token.
		headers.put(HEADER_AUTORIZATION, authorizationValue.toString());

		// The five-argument form is used with API_VERSION_2 passed explicitly; the form body is
		// written inside preparePostRequest, and getResponseCode below completes the exchange.
		HttpURLConnection connection = preparePostRequest(API_VERSION_2,
				OAUTH_TOKEN, headers, params, null);
		// Reading the status sends the request; every later step branches on this one value.
		int responseCode = connection.getResponseCode();
		String error = null;
		InputStream is = null;
		try {
			// Only a 200 stores credentials; other 2xx codes take the error branch, whose body
			// parsing then fails and is swallowed.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				JSONObject result = new JSONObject(read(is));
				ApplicationPreferences prefs = new ApplicationPreferences(
						sContext);
				// These two stored values are what getAuthorizationHeaderValue later reads to sign
				// every ordinary request.
				prefs.setAccessToken(result.getString(TAG_ACCESS_TOKEN));
				prefs.setTokenType(result.getString(TAG_TOKEN_TYPE));
				return true;
			} else {
				is = connection.getErrorStream();
				// The error body is expected to hold "error_code" and "message"; if it does not
				// parse, the exception is swallowed and error stays null.
				String errorMessages = read(is);
				LogUtil.e(TAG, errorMessages);
				JSONObject object = new JSONObject(errorMessages);
				int errorCode = object.getInt(TAG_AUTH_ERROR_CODE);
				error = object.getString(TAG_ERROR_MESSAGE);
				// For this server code the message is replaced by a customized string resource,
				// formatted with the upgrade link, but only when StringCustomization returns a
				// resource id above 0.
				if (errorCode == 20002) {
					StringCustomization customString = StringCustomization
							.getInstance(sContext);
					int id = customString
							.getCutomizedStringId(StringCustomization.CustomizationKey.KEY_ERROR_CODE_2002);
					if (id > 0) {
						error = sContext.getResources().getString(id,
								TurnkeyConfig.getUpgradeLink(sContext));
					}
				}
			}
		} catch (Exception e) {
			// Every parsing failure lands here, so a 200 body without the token fields, or an
			// error body that does not parse, ends in the false return below rather than in an
			// exception.
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
		// The outcomes are: true after storing the token, RequestErrorException when the server
		// sent a readable error message, and false in every other case.
		if (error != null) {
			throw new RequestErrorException(error);
		} else {
			return false;
		}
	}

	/**
	 * This method is used to get the profile of the user.
	 * 
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws OTLException
	 */
	public void getProfile() throws IOException, RequestErrorException,
			NetworkUnavailableException, SessionExpiredException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// Neither a header map nor parameters are sent; the Authorization value comes from the
		// stored token inside setRequestHeaders.
		HttpURLConnection connection = prepareGetRequest(PROFILE, null, null);
		checkRequestResponse(connection);

		InputStream is = null;
		try{
			is = connection.getInputStream();
			JsonReader reader = new JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
			// The reader and context are handed to ParserHelper.parseProfile; any exception it
			// throws is printed and swallowed here.
			ParserHelper.parseProfile(reader, sContext);
		}	catch (Exception e) {
			e.printStackTrace();
		}	finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
	}

	/**
	 * 
	 * @return partner id, user id and account id
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws OTLException
	 */
	public String[] getAnalyticsId() throws IOException, RequestErrorException,
			NetworkUnavailableException, SessionExpiredException, OTLException {
		// Stays null unless all three analytics fields are read, so callers must check for null.
		String[] results = null;
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// Sent as the query "analytics=1&fast=1", in sorted key order.
		params.put("fast", "1");
		params.put("analytics", "1");

		HttpURLConnection connection = prepareGetRequest(PROFILE, null, params);
		checkRequestResponse(connection);

		InputStream is = null;
		try {
			is = connection.getInputStream();
			String response = read(is);

			JSONObject object = new JSONObject(response);
			// Expects result.analytics to hold partner_id, user_id and account_id; they fill slots
			// 0, 1 and 2 of the returned array.
			JSONObject analytics = object.getJSONObject("result").getJSONObject(
					"analytics");
			results = new String[3];
			results[0] = analytics.getString("partner_id");
			results[1] = analytics.getString("user_id");
			results[2] = analytics.getString("account_id");
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
		// Holds null when the body lacked any of the expected fields, because the JSON exception
		// was caught above.
		return results;
	}

	/**
	 * 
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws OTLException
	 */
	public void getUserContentUrl() throws IOException, RequestErrorException,
			NetworkUnavailableException, SessionExpiredException, OTLException {
		// Unlike most methods, this one does no connectivity check first; an offline device fails
		// inside the connection instead.
		HttpURLConnection connection = prepareGetRequest(ACCOUNT_PROFILE, null,
				null);
		NewInfraLorladorResponse response = checkRequestResponse(connection);
		InputStream is = null;
		try{
			if (response.mResponseCode == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				String s = read(is);
				JSONObject object = new JSONObject(s);
				ApplicationPreferences prefs = new ApplicationPreferences(
						sContext);
				// The stored domain is what the Nebula URL builders and getVideoUrlBaseOnNetwork
				// test for, so until this runs those builders return null or take the fallback
				// path.
				prefs.setUserContentDomain(object.getJSONObject("result")
						.getString("usercontent_domain"));
			}
		}	catch (Exception e) {
			e.printStackTrace();
		}	finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
	}

	/**
	 * This method is called to logout.
	 * 
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public void logout() throws IOException, SessionExpiredException,
			RequestErrorException, OTLException {
		StringBuilder logout = new StringBuilder();
		logout.append(LOGOUT);
		// Sends DELETE on the current session; only the status is examined, so a 401 still raises
		// SessionExpiredException.
		HttpURLConnection connection = prepareDeleteRequest(logout.toString(),
				null, null);
		// No body is read; the response object is only logged.
		NewInfraLorladorResponse response = checkRequestResponse(connection);
		LogUtil.d(TAG, response.toString());
	}

	/**
	 * this method is used to share a file.
	 * 
	 * @param metas
	 * @return url
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws OTLException
	 */
	public String shareFiles(NewInfraFileMetaData[] metas) throws IOException,
			RequestErrorException, NetworkUnavailableException,
			SessionExpiredException, OTLException {
		// Every path sent is built relative to "/v2", and one "path" field is sent for each item.
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// url
		// POST /v2/shares/
		String link = null;
		Map<String, Object> params = new HashMap<String, Object>();
		List<String> paths = new ArrayList<String>();
		StringBuilder pathBuild = new StringBuilder();
		// pathBuild is reused for each item and reset at the end of the loop.
		for (NewInfraFileMetaData meta : metas) {
			// Meta items are addressed through their meta folder. For a file with meta folder
			// "/photos/" and id "abc", the path becomes "/metafolders/photos/all/abc". Folders and
			// roots use "albums" instead of "all".
			if (meta.mIsMeta) {
				String metaFolderType = NewInfraLorladorDatabase
						.getMetaFolderPathForMetaType(meta.mMetaTag);
				pathBuild.append(METAFOLDER);
				if (meta.mType.equals("file")) {
					pathBuild.append(metaFolderType).append(
							MetaFolderContentType.ALL);
				} else if (meta.mType.equals("folder")
						|| meta.mType.equals("root")) {
					pathBuild.append(metaFolderType).append(
							MetaFolderContentType.ALBUMS);
				}
			} else {
				// A slash is added only when the parent path lacks one: parent "a" gives "/a/abc",
				// "/a/b" gives "/a/b/abc", and a null or empty parent gives "/abc".
				if (meta.mAbsoluteParentPathId != null
						&& !meta.mAbsoluteParentPathId.equals("")) {
					if (!meta.mAbsoluteParentPathId.startsWith("/")) pathBuild.append("/");
					pathBuild.append(meta.mAbsoluteParentPathId);
				}
			}
			// The item id is always appended last, after the meta-folder part or the parent path.
			pathBuild.append("/").append(meta.mId);
			paths.add(pathBuild.toString());
			// Clears the builder so the next item's path does not start with this one.
			pathBuild.setLength(0);
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_CONTENT_TYPE, FORM_URLENCODED);
		// A List value makes generateParamsString repeat the key, producing
		// "path=%2Fa%2Fabc&path=..." with each path percent-encoded.
		params.put(PARAM_PATH, paths);
		HttpURLConnection connection = preparePostRequest(CREATE_SHARE, headers,
				params, null);
		NewInfraLorladorResponse response = checkRequestResponse(connection);

		// Only a 200 is parsed; any other 2xx returns null.
		if (response.mResponseCode == HttpURLConnection.HTTP_OK) {
			InputStream is = null;
			try {
				is = connection.getInputStream();
				link = parseCreateShareResponse(is);
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
	      if(is != null){
					is.close();
	      }
	      if (connection != null) {
	          connection.disconnect();
	      }
	  	}
		}
		// Null unless the response held result.short_url.
		return link;
	}

	/**
	 * This method is called to get contents of a folder/directory and store
	 * them in the database.
	 * 
	 * @param absoluteParentPathId
	 * @param timestamp
	 * @param parseStatus
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public void getDirectory(String absoluteParentPathId, long timestamp,
			ParsingResponseStatus parseStatus)
			throws NetworkUnavailableException, IOException,
			SessionExpiredException, RequestErrorException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		// URL format :
		// /v2/folders/5e982c466e6d4ca4bd92f535222e29a1?hidden=hide
		StringBuilder endPoint = new StringBuilder();
		// The parent id is appended as given, so it must begin with "/"; null or empty requests
		// the root as "/folders/".
		endPoint.append(FOLDERS);
		if (absoluteParentPathId != null
				&& absoluteParentPathId.equals("") == false) {
			endPoint.append(absoluteParentPathId);
		} else {
			endPoint.append("/");
		}
		// The current device time, in the default locale, is sent as If-Modified-Since, and a 304
		// reply skips the database update entirely.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT,
				Locale.getDefault());
		String date = sdf.format(Calendar.getInstance().getTime());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_IF_MODIFIED, date);

		// Sent as "hidden=hide&media-metadata=true".
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_HIDDEN, "hide");
		params.put(PARAM_MEDIA_METADATA, "true");
		HttpURLConnection connection = prepareGetRequest(endPoint.toString(),
				headers, params);
		// A 304 must be caught here, because checkRequestResponse treats every code of 300 or
		// above as an error and would throw RequestErrorException.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			connection.disconnect();
			return;
		}
		NewInfraLorladorResponse response = checkRequestResponse(connection);
		if (response.mResponseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
			InputStream is = null;
			try {
				is = connection.getInputStream();
				// Rows are written through parseDirectory, tagged with the requested parent path
				// and the caller's timestamp.
				parseDirectory(is, absoluteParentPathId, timestamp,	parseStatus);
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
	      if(is != null){
					is.close();
	      }
	      if (connection != null) {
	          connection.disconnect();
	      }
	  	}
		}
	}

	/**
	 * This method is called to create a folder in a given absoluteParentPath
	 * with the given folder name.
	 * 
	 * 
	 * @param absoluteParentPathId
	 * @param folderName
	 * @param applicationData
	 * @return List<NewInfraFileMetaData>
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public List<NewInfraFileMetaData> createFolder(
			String absoluteParentPathId, String folderName,
			JSONObject applicationData) throws NetworkUnavailableException,
			IOException, SessionExpiredException, RequestErrorException,
			OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// The operation goes in the URL because the POST body carries the form fields. For a null
		// or empty parent this gives "/folders/?operation=create".
		StringBuilder endPointWithParams = new StringBuilder();
		endPointWithParams.append(FOLDERS);
		if (absoluteParentPathId == null || absoluteParentPathId.isEmpty()) {
			endPointWithParams.append("/");
		} else {
			endPointWithParams.append(absoluteParentPathId);
		}
		// The endpoint already holds a "?", so preparePostRequest must not add a query string of
		// its own; it puts the parameters in the body instead.
		endPointWithParams.append("?");
		endPointWithParams.append(PARAM_OPERATION).append("=")
				.append(Operation.CREATE);
		// exists=rename lets the server pick another name on collision instead of failing.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(PARAM_FOLDER_NAME, folderName);
		parameters.put(PARAM_EXISTS, Exists.RENAME);

		// The application data travels as its JSON text in one form field, and is omitted when
		// null.
		if (applicationData != null) {
			parameters.put(PARAM_APPLICATION_DATA, applicationData.toString());
		}

		HttpURLConnection connection = preparePostRequest(
				endPointWithParams.toString(), null, parameters, null);
		checkRequestResponse(connection);

		InputStream is = null;
		try {
			is = connection.getInputStream();
			// Each returned item gets absoluteParentPathId as its parent path, including null when
			// the folder was created at the root.
			return parseCreateFolderResponse(is, absoluteParentPathId);
		} catch (Exception e) {
			e.printStackTrace();
			// Any parsing failure returns null, which createEntryPointFolder treats as "no
			// folder".
			return null;
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
	}

	/**
	 * This method is used to delete a folder or file.
	 * 
	 * @param meta
	 * @return
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public boolean deleteItem(NewInfraFileMetaData meta)
			throws NetworkUnavailableException, IOException,
			SessionExpiredException, RequestErrorException, OTLException {

		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// url V2/folders/5e982c466e6d4ca4bd92f535222e29a1?force=true
		// <id>
		HttpURLConnection connection = prepareDeleteRequest(meta.getAbsolutePath() + "?force=true", null, null);
		checkRequestResponse(connection);

		InputStream is = null;
		try {
			// Parsing data for delete operation
			is = connection.getInputStream();
			JSONObject jsonResponse = new JSONObject(read(is));
			// The body must hold result.success; true or false is returned as is.
			if (jsonResponse.getJSONObject(TAG_RESULT).getBoolean(TAG_SUCCESS)) {

				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
		// Reached only when parsing threw, so callers see false for both a refusal and an
		// unreadable reply.
		return false;
	}

	/**
	 * this method is for batch delete operation, a batch request is formed with
	 * all the items to be deleted and response is parsed for operation success
	 * 
	 * @param metas
	 * @return list of operation status
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public List<Boolean> batchDeleteItem(NewInfraFileMetaData[] metas)
			throws NetworkUnavailableException, IOException,
			SessionExpiredException, RequestErrorException, OTLException {

		// One DELETE sub-request per item; the server answers with results in the same order, and
		// parseBatchDelete keeps that order.
		ArrayList<NewInfraBatchRequest> batchDeleteRequests = new ArrayList<NewInfraBatchRequest>();
		// create a batch request for each item to be deleted
		for (NewInfraFileMetaData meta : metas) {
			NewInfraBatchRequest request = new NewInfraBatchRequest();
			StringBuilder delete = new StringBuilder();
			// Sub-request URLs carry the "/v2" prefix themselves, for example
			// "/v2/folders/abc/?force=true", because the batch body is not passed through the
			// prepare methods.
			delete.append(API_VERSION_2).append(meta.getAbsolutePath())
					.append("/?").append(PARAM_FORCE).append("=true");
			request.mRelativeUrl = delete.toString();
			request.mHttpMethod = HttpMethod.DELETE;
			request.mReuqestBody = null;
			batchDeleteRequests.add(request);
		}
		StringBuilder batchEndpoint = new StringBuilder();
		batchEndpoint.append(BATCH);
		Map<String, String> headers = new HashMap<String, String>();
		// The body is the JSON array from convertRequestsToJSONArray. It is sent as the body
		// argument with null params, which is the only case in which preparePostRequest writes the
		// body string.
		headers.put(HEADER_CONTENT_TYPE, "application/json");

		// execute the batch request
		HttpURLConnection connection = preparePostRequest(
				batchEndpoint.toString(), headers, null,
				NewInfraBatchRequest
						.convertRequestsToJSONArray(batchDeleteRequests));
		checkRequestResponse(connection);

		InputStream is = null;
		try {
			is = connection.getInputStream();
			return parseBatchDelete(connection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
		return null;
	}

	/**
	 * Parse response for the batch delete operation for deleting multiple
	 * 
	 * @param is
	 *            input stream
	 * @return list of status for each request in batch
	 */
	public List<Boolean> parseBatchDelete(InputStream is) {
		// Stays null until the first result is read, so an empty result array also gives null
		// rather than an empty list.
		List<Boolean> responses = null;
		try {
			// Expects {"result":[{"result":{"success":...}}, ...]}, one inner object for each
			// sub-request.
			JSONArray results = new JSONObject(read(is)).getJSONArray("result");
			for (int i = 0; i < results.length(); i++) {
				boolean delete = results.getJSONObject(i).getJSONObject(
						"result").getBoolean(TAG_SUCCESS);
				// If parsing fails partway, the statuses collected so far are returned, so the
				// list can be shorter than the request list.
				if (responses == null) {
					responses = new ArrayList<Boolean>();
				}
				responses.add(delete);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Index i of the list matches sub-request i, as long as parsing did not stop early.
		return responses;
	}

	/**
	 * This method is called to copy a file or a folder.
	 * 
	 * @param absoluteParentPathId
	 * @param meta
	 * @param absoluteDestinationPathId
	 * @return NewInfraFileMetaData
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public NewInfraFileMetaData copyItem(String absoluteParentPathId,
			NewInfraFileMetaData meta, String absoluteDestinationPathId)
			throws NetworkUnavailableException, IOException,
			SessionExpiredException, RequestErrorException, OTLException {
		// Delegates with Operation.COPY to the same request that moveItem uses.
		return itemOperation(meta, absoluteDestinationPathId,
				Operation.COPY);
	}

	/**
	 * This method is called to move a file or a folder.
	 * 
	 * @param meta
	 * @param absoluteDestinationPathId
	 * @return NewInfraFileMetaData
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public NewInfraFileMetaData moveItem(NewInfraFileMetaData meta,
			String absoluteDestinationPathId)
			throws NetworkUnavailableException, IOException,
			SessionExpiredException, RequestErrorException, OTLException {
		// Delegates with Operation.MOVE; the item keeps its current name at the destination.
		return itemOperation(meta, absoluteDestinationPathId,
				Operation.MOVE);
	}

	/**
	 * This method is called for renaming a file or a folder.
	 * 
	 * @param meta
	 * @param newName
	 * @return NewInfraFileMetaData
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public NewInfraFileMetaData renameFile(NewInfraFileMetaData meta,
			String newName) throws NetworkUnavailableException, IOException,
			SessionExpiredException, RequestErrorException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		NewInfraFileMetaData resultMeta = null;

		// url V2/<absolute path>/meta
		StringBuilder alterMeta = new StringBuilder();
		// Renames post to the item's absolute path; the "/meta" suffix is added below except for
		// meta-folder items.
		alterMeta.append(meta.getAbsolutePath());
		// Items addressed under "/metafolders" are altered at their own path, while ordinary items
		// use "<path>/meta".
		if (meta.getAbsolutePath().contains(METAFOLDER) == false) {
			alterMeta.append(META);
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_FOLDER_NAME, newName);
		params.put(PARAM_VERSION_CONFLICT, VersionConflict.IGNORE);
		// A version of -1 is sent as "0"; together with version-conflict=ignore, the rename
		// proceeds whatever version the server holds.
		params.put(PARAM_VERSION, meta.mVersion == -1 ? "0" : String.valueOf(meta.mVersion));
		HttpURLConnection connection = preparePostRequest(
				alterMeta.toString(), null, params, null);
		checkRequestResponse(connection);

		InputStream is = null;
		try {
			is = connection.getInputStream();
			// Files return their metadata directly under "result", while folders nest it in
			// result.meta, so a different parser is needed for each. Any other type returns null.
			if (meta.mType.equals("file")) {
				resultMeta = parseAlterMetaResponse(is);
			} else if (meta.mType.equals("folder")) {
				resultMeta = parseFolderOperationResponse(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
		return resultMeta;
	}

	/**
	 * This method is called for move and copy operation.
	 * 
	 * @param meta
	 * @param destinationPathId
	 * @param operation
	 *            values are move or copy
	 * @return NewInfraFileMetaData
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public NewInfraFileMetaData itemOperation(NewInfraFileMetaData meta,
			String destinationPathId, String operation)
			throws NetworkUnavailableException, IOException,
			SessionExpiredException, RequestErrorException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		NewInfraFileMetaData resultMeta = null;
		// The operation is applied to the item's current path, and the destination travels as the
		// "to" field.
		String absolutePath = meta.getAbsolutePath();

		Map<String, Object> params = new HashMap<String, Object>();
		// The body becomes "name=<current name>&to=<destination>", in sorted order.
		params.put(PARAM_TO, destinationPathId);
		params.put(PARAM_FOLDER_NAME, meta.mName);
		// The operation goes in the query string while the fields go in the POST body.
		HttpURLConnection connection = preparePostRequest(absolutePath + "?"
				+ PARAM_OPERATION + "=" + operation, null, params, null);
		checkRequestResponse(connection);

		InputStream is = null;
		try {
			is = connection.getInputStream();
			// Files and folders are parsed by different methods, as in renameFile; any other type
			// leaves the result null.
			if (meta.mType.equals("file")) {
				resultMeta = parseItemOperationResponse(is);
			} else if (meta.mType.equals("folder")) {
				resultMeta = parseFolderOperationResponse(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike most methods here, a parse failure is reported to the caller, as a plain
			// IOException without a message.
			throw new IOException();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
		return resultMeta;
	}

	/**
	 * This method is called to get all the documents of a user. It sends a
	 * request to get the list of documents of a user and then updates the
	 * database.
	 * 
	 * @param timestamp
	 * @param parseStatus
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public void getDocuments(long timestamp, ParsingResponseStatus parseStatus)
			throws NetworkUnavailableException, SessionExpiredException,
			IOException, RequestErrorException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// URL format
		// /v2/metafolders/documents/all
		StringBuilder documents = new StringBuilder();
		// Requests "/metafolders/documents/all?media-metadata=true".
		documents.append(METAFOLDER).append(MetaFolderType.DOCUMENTS)
				.append(MetaFolderContentType.ALL);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_MEDIA_METADATA, "true");
		HttpURLConnection connection = prepareGetRequest(documents.toString(),
				null, params);

		checkRequestResponse(connection);
		InputStream is = null;
		try {
			is = connection.getInputStream();
			// DOCUMENTS selects the meta-tag insert statement, so the rows are recorded as
			// documents.
			parseMetaItems(is, timestamp, MetaFolderType.DOCUMENTS, null,
					parseStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
	}

	/**
	 * This method is called to get all the music files of a user. It creates a
	 * music url, sends a request to the server using that url ,gets the list of
	 * music files and then update the database.
	 * 
	 * @param timestamp
	 * @param parseStatus
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public void getMusic(long timestamp, ParsingResponseStatus parseStatus)
			throws NetworkUnavailableException, SessionExpiredException,
			IOException, RequestErrorException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// URL format
		// /v2/metafolders/music/all
		StringBuilder music = new StringBuilder();
		// Same flow as getDocuments, with the music meta folder and MUSIC as the meta tag.
		music.append(METAFOLDER).append(MetaFolderType.MUSIC)
				.append(MetaFolderContentType.ALL);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_MEDIA_METADATA, "true");
		HttpURLConnection connection = prepareGetRequest(music.toString(),
				null, params);

		checkRequestResponse(connection);
		InputStream is = null;
		try {
			is = connection.getInputStream();
			parseMetaItems(is, timestamp, MetaFolderType.MUSIC, null,
					parseStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
	}

	/**
	 * This method is used to get the photos of user from "photos/all",
	 * optionally starting at a given id and limited to a given count, and
	 * stores them in the database.
	 * 
	 * @param startId
	 * @param limit
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws OTLException
	 * @throws SessionExpiredException
	 */
	public void getPhotos(String startId, String limit)
			throws NetworkUnavailableException, IOException,
			RequestErrorException, OTLException, SessionExpiredException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// URL format
		// /v2/metafolders/photos/all?media-metadata=true&start-id=<id>&limit=<limit>
		StringBuilder mUrl = new StringBuilder(getHost());
		// The full URL is built here, including the host, because start-id and limit are appended
		// as raw text; the two-argument prepareGetRequest then takes the URL unchanged.
		mUrl.append(API_VERSION_2).append(METAFOLDER)
				.append(MetaFolderType.PHOTOS)
				.append(MetaFolderContentType.ALL)
				.append("?media-metadata=true");

		// The values are not percent-encoded, so ids and limits must already be safe for a URL.
		if (startId != null) {
			mUrl.append("&start-id=" + startId);
		}

		if (limit != null) {
			mUrl.append("&limit=" + limit);
		}

		LogUtil.d(TAG, "Get photos url is " + mUrl.toString());

		// The two-argument form adds no host or version, since mUrl already holds both.
		HttpURLConnection connection = prepareGetRequest(mUrl.toString(), null);

		checkRequestResponse(connection);

		InputStream is = null;

		try {
			is = connection.getInputStream();
			JsonReader reader = new JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
			// The rows are stamped with the current time rather than a caller-supplied timestamp.
			ParserHelper.parseMetaItems(reader, System.currentTimeMillis(), MetaFolderType.PHOTOS, sContext);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
	}

	/**
	 * This method gets the list of available security questions.
	 * 
	 * @return
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 */
	public List<SecurityQuestion> getSecurityQuestions()
			throws NetworkUnavailableException, IOException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		// No checkRequestResponse is called. For an error status, getInputStream throws, the
		// exception is caught below, and the list is returned empty.
		StringBuilder mUrl = new StringBuilder(getHost());
		mUrl.append(API_VERSION_2).append(CHALLENGE_QUESTIONS);
		// No connection check beyond isConnected, and no special handling of 401.
		HttpURLConnection connection = prepareGetRequest(mUrl.toString(), null);

		InputStream is = null;
		List<SecurityQuestion> mQuestions = new ArrayList<SecurityQuestion>();

		try {

			is = connection.getInputStream();
			JsonReader reader = new JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
			// ParserHelper fills the list in place.
			ParserHelper.parseSecurityQuestions(reader, mQuestions);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
		// Never null; an empty list means none were read or the request failed.
		return mQuestions;
	}

	/**
	 * This method gets the photo albums (sets of photos) from the server and
	 * updates the database.
	 * 
	 * @param path
	 * @param timestamp
	 * @param parseStatus
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public void getPhotoAlbums(String path, long timestamp,
			ParsingResponseStatus parseStatus)
			throws NetworkUnavailableException, SessionExpiredException,
			IOException, RequestErrorException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// URL format
		// /v2/metafolders/photos/albums/<path>
		StringBuilder photoAlbums = new StringBuilder();
		// With path "x", the endpoint is "/metafolders/photos/albums/x"; without a path, it lists
		// every album.
		photoAlbums.append(METAFOLDER).append(MetaFolderType.PHOTOS)
				.append(MetaFolderContentType.ALBUMS);
		// A slash is inserted before the path, so path must not start with one.
		if (path != null) {
			photoAlbums.append("/").append(path);
		}

		HttpURLConnection connection = prepareGetRequest(
				photoAlbums.toString(), null, null);

		checkRequestResponse(connection);

		InputStream is = null;
		try {
			is = connection.getInputStream();
			// parsePhotoAlbums writes both the file-system rows and the album rows.
			parsePhotoAlbums(is, timestamp, parseStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
	}

	/**
	 * We call this function to load the photo album.
	 * 
	 * @param albumId
	 * @param timestamp
	 * @param parseStatus
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws IOException
	 * @throws OTLException
	 * 
	 */
	public void getPhotoAlbum(String albumId, long timestamp,
			ParsingResponseStatus parseStatus)
			throws NetworkUnavailableException, SessionExpiredException,
			RequestErrorException, IOException, OTLException {
		// Delegates with no local path and a download type of 0.
		getPhotoAlbum(albumId, timestamp, null,
				0, parseStatus);
	}

	/**
	 * This method is used to get all the photo files in one album and store
	 * them in the database.
	 * 
	 * @param albumId
	 * @param timestamp
	 * @param localpath
	 * @param downloadType
	 * @param parseStatus
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws IOException
	 * @throws OTLException
	 */
	public void getPhotoAlbum(String albumId, long timestamp, String localpath,
			int downloadType, ParsingResponseStatus parseStatus)
			throws NetworkUnavailableException, SessionExpiredException,
			RequestErrorException, IOException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// URL format
		// /v2/metafolders/photos/albums/<albumId>?media-metadata=true
		if (albumId != null) {
			// A null albumId leaves the method without any request once the connectivity check has
			// passed.
			StringBuilder photos = new StringBuilder();
			photos.append(METAFOLDER).append(MetaFolderType.PHOTOS)
					.append(MetaFolderContentType.ALBUMS).append("/");
			photos.append(albumId);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put(PARAM_MEDIA_METADATA, "true");
			HttpURLConnection connection = prepareGetRequest(photos.toString(),
					null, params);
			checkRequestResponse(connection);

			InputStream is = null;
			try {
				is = connection.getInputStream();
				// Passing the album id lets parseMetaItems tag the photos; they are stored through
				// the PHOTOS meta statement.
				parseMetaItems(is, timestamp, MetaFolderType.PHOTOS, albumId,
						parseStatus);
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
	      if(is != null){
					is.close();
	      }
	      if (connection != null) {
	          connection.disconnect();
	      }
	  	}
		}
	}

	/**
	 * We call this function to load the photos meta folder.
	 * 
	 * @param timestamp
	 * @param parseStatus
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public void getPhoto(long timestamp,
			ParsingResponseStatus parseStatus)
			throws NetworkUnavailableException, SessionExpiredException,
			IOException, RequestErrorException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// URL format
		// /v2/metafolders/photos/
		StringBuilder photos = new StringBuilder();
		// Requests the photos meta folder itself, "/metafolders/photos/", without media metadata.
		photos.append(METAFOLDER).append(MetaFolderType.PHOTOS);
		HttpURLConnection connection = prepareGetRequest(photos.toString(),
				null, null);
		checkRequestResponse(connection);

		InputStream is = null;
		try {
			is = connection.getInputStream();
			parseMetaItems(is, timestamp, MetaFolderType.PHOTOS, null,
					parseStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
	}

	/**
	 * This method is used to get all the videos of user from "videos/all" and
	 * then it updates the database.
	 * 
	 * @param timestamp
	 * @param parseStatus
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public void getVideos(long timestamp,
			ParsingResponseStatus parseStatus)
			throws NetworkUnavailableException, SessionExpiredException,
			IOException, RequestErrorException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// URL format
		// /v2/metafolders/videos/all
		StringBuilder videos = new StringBuilder();
		// Same flow as getDocuments, for "/metafolders/videos/all" with media metadata.
		videos.append(METAFOLDER).append(MetaFolderType.VIDEOS)
				.append(MetaFolderContentType.ALL);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_MEDIA_METADATA, "true");
		HttpURLConnection connection = prepareGetRequest(videos.toString(),
				null, params);
		checkRequestResponse(connection);

		InputStream is = null;
		try {
			is = connection.getInputStream();
			parseMetaItems(is, timestamp, MetaFolderType.VIDEOS, null,
					parseStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
      if(is != null){
				is.close();
      }
      if (connection != null) {
          connection.disconnect();
      }
  	}
	}

	/**
	 * 
	 * @param id
	 * @return
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 */
	public String itemLookup(String id) throws NetworkUnavailableException,
			IOException, SessionExpiredException, RequestErrorException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// {api_url}/v2/filesystem/lookup/<id>
		String absolutePath = null;
		// The id is appended straight after "/filesystem/lookup" with no separator, so it must
		// carry its own leading slash.
		StringBuilder lookup = new StringBuilder();
		// Gives the "/filesystem/lookup/<id>" form shown above only when the id starts with "/".
		lookup.append(FILESYSTEM_LOOKUP).append(id);
		try {
			HttpURLConnection connection = prepareGetRequest(lookup.toString(),
					null, null);
			// Redirects must be switched off before the response is fetched, or HttpURLConnection
			// would follow the 302 and the Location header would be lost.
			connection.setInstanceFollowRedirects(false);
			// 302 status code and the absolute path in Location header
			if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				// The path is cut from the Location header. For ".../v2/folders/abc/def/", the
				// result is "/abc/def": the text after "/v2/folders" with its last character, the
				// trailing slash, dropped.
				String location = connection.getHeaderField(HEADER_LOCATION);
				String files = API_VERSION_2 + FILES;
				String folders = API_VERSION_2 + FOLDERS;
				// The files prefix is tried first, and the folders prefix only when "/v2/files"
				// does not occur.
				if (location.contains(files)) {
					int length = files.length();
					int start = location.indexOf(files) + length;
					absolutePath = location.substring(start,
							location.length() - 1);
				} else if (location.contains(folders)) {
					int length = folders.length();
					int start = location.indexOf(folders) + length;
					absolutePath = location.substring(start,
							location.length() - 1);
				}
			} else {
				// Any status other than 302 goes through the usual checks; their exceptions are
				// caught below, so the method then returns null.
				checkRequestResponse(connection);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null whenever the lookup did not yield a 302 with a recognized Location.
		return absolutePath;
	}

	/**
	 * Batch request API for operating more than one files one at a time
	 * 
	 * @param requests
	 * @return
	 * @throws NetworkUnavailableException
	 */
	public List<NewInfraLorladorResponse> batchRequest(
			List<NewInfraBatchRequest> requests)
			throws NetworkUnavailableException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		return null;
	}

	/**
	 * This method is called to upload a file to an entry point folder. The
	 * "exists" value is sent so the file name resolution can be done at the
	 * server side.
	 * 
	 * 
	 * @param filePath
	 * @param fileName
	 * @param entryPointId
	 * @param overwrite
	 * @return NewInfraFileMetaData
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws OTLException
	 */
	public NewInfraFileMetaData entryPointUpload(String filePath,
			String fileName, String entryPointId, boolean overwrite)
			throws IOException, RequestErrorException,
			NetworkUnavailableException, SessionExpiredException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		// Builds "/filesystem/entrypoints/<id>/files/". File.separator is "/" on Android.
		String s = ENTRYPOINT + File.separator + entryPointId + FILES
				+ File.separator;
		// The boundary is built from the current time in milliseconds, so each upload gets a fresh
		// one.
		String boundary = "---" + System.currentTimeMillis() + "---";

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_CONTENT_TYPE, MULTIPART_FORMDATA
				+ "; boundary=" + boundary);
		// No params and no body are passed, so preparePostRequest leaves the output stream
		// unopened and streaming mode can still be set before the body is written.
		HttpURLConnection connection = preparePostRequest("" + s, headers,
				null, null);

		// Set things for chunked streaming here
		connection.setChunkedStreamingMode(0);

		// Opening the output stream starts the request in chunked mode, so the file never has to
		// fit in memory.
		OutputStream outputStream = connection.getOutputStream();
		// The PrintWriter and the raw stream share one output stream; text parts go through the
		// writer and file bytes go straight to outputStream.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(
				outputStream, CHAR_SET_UTF8), true);

		String exists = null;

		if (overwrite) {
			exists = Exists.OVERWRITE;
		} else {
			exists = Exists.RENAME;
		}
		// First part: the "exists" field, overwrite or rename, as text/plain.
		writer.append("--" + boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"" + PARAM_EXISTS
				+ "\"").append("\r\n");
		writer.append("Content-Type: text/plain; charset=UTF-8").append(
				"\r\n");
		writer.append("\r\n");
		writer.append(exists).append("\r\n");
		// Flushed before any raw bytes are written, so the headers of each part reach the stream
		// ahead of the data.
		writer.flush();

		// Second part: the file, under the name "file", with the caller's file name in the header.
		writer.append("--" + boundary).append("\r\n");
		writer.append(
				"Content-Disposition: form-data; name=\"" + PARAM_FILE
						+ "\"; filename=\"" + fileName + "\"").append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		writer.flush();

		FileInputStream inputStream = new FileInputStream(new File(filePath));

		byte[] buffer = new byte[4096];
		int bytesRead = -1;
		try {
			// Copies in 4096-byte blocks, checking for interruption between blocks so a cancelled
			// upload stops within one block.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				// If this thread is interrupted then abort the upload
				if (Thread.currentThread().isInterrupted()) {
					// The exception propagates to the caller; the finally below still closes the
					// file.
					throw new IOException("Thread Interrupted");
				}
				outputStream.write(buffer, 0, bytesRead);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		// The raw bytes are flushed before the writer appends the closing CRLF, so the trailer
		// follows the data.
		outputStream.flush();
		inputStream.close();

		// A CRLF ends the file part, and the closing boundary with "--" on both sides ends the
		// body.
		writer.append("\r\n");
		writer.flush();

		// Closing the writer closes the output stream, which completes the chunked request.
		writer.append("--" + boundary + "--").append("\r\n");
		writer.close();

		// The status is read before checking, so checkRequestResponse can throw for codes outside
		// 2xx.
		int status = connection.getResponseCode();
		checkRequestResponse(connection);
		// Other 2xx codes, such as 201, pass the check but are still rejected here.
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("Server returned non-OK status: " + status);
		}

		// The reply's "result" object becomes the metadata of the stored file.
		NewInfraFileMetaData nifm = parseUploadResponse(connection
				.getInputStream());
		connection.disconnect();
		return nifm;
	}

	/**
	 * This method is called to upload a file to the given folder path. The
	 * "exists" value is sent so the file name resolution can be done at the
	 * server side.
	 * 
	 * @param filetoupload
	 * @param filesize
	 * @param listener
	 * @param bOverwrite
	 * @return NewInfraFileMetaData
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws OTLException
	 */
	public NewInfraFileMetaData upload(FileToUpload filetoupload, long filesize,
			UploadManager.UploadProgressListener listener, boolean bOverwrite)
			throws IOException, RequestErrorException,
			NetworkUnavailableException, SessionExpiredException, OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		long start = System.currentTimeMillis();
		LogUtil.d(TAG, "Upload start: " + start);
		StringBuilder uploadurl = new StringBuilder();
		// Camera uploads always go to the camera backup entry point, whatever the destination path
		// is.
		if (filetoupload.mbCameraUpload) {
			uploadurl.append(ENTRYPOINT + File.separator + CAMERA_BACKUP_ID + FILES + File.separator);
		} else {
			// Destinations are appended after "/files" without a separator, so a non-empty
			// mDestinationPath must start with "/".
			if (filetoupload.mDestinationPath == null || filetoupload.mDestinationPath.isEmpty()) {
				uploadurl.append(FILES).append("/");
			} else {
				uploadurl.append(FILES).append(filetoupload.mDestinationPath);
			}
		}
		LogUtil.d(TAG, "upload name:" + filetoupload.mName + " source: "
				+ filetoupload.mSourcePath + " destination: " + filetoupload.mDestinationPath + ", uploadurl: " + uploadurl);
		// MultipartUtility opens the connection and the output stream in its constructor, so the
		// fields below are written in the order they are added.
		MultipartUtility mu = new MultipartUtility(uploadurl.toString(),
				CHAR_SET_UTF8, filetoupload, listener);
		// The "exists" field must precede the file part, since the parts go to the server in the
		// order they are added.
		if (bOverwrite) {
			mu.addFormField(PARAM_EXISTS, Exists.OVERWRITE);
		} else {
			mu.addFormField(PARAM_EXISTS, Exists.RENAME);
		}
		// The file is read from mSourcePath as a plain file path, not as a content URI.
		mu.addFilePart(PARAM_FILE, new File(filetoupload.mSourcePath));
		// finish closes the body, checks the status and parses the metadata; any non-200 status
		// raises an exception instead of returning.
		NewInfraFileMetaData result = mu.finish();
		long end = System.currentTimeMillis();
		LogUtil.d(TAG, "Upload end: " + end);
		LogUtil.d(TAG, "Total time: " + (end - start));
		LogUtil.d(TAG, "Upload Result: " + result);
		return result;
	}

	/**
	 * 
	 * @param file
	 * @return
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 * @throws NetworkUnavailableException
	 */
	public FileToUpload getEntrypointResumableUploadId(FileToUpload file)
			throws SessionExpiredException, RequestErrorException,
			OTLException, NetworkUnavailableException {
		// curl -s -i -X POST "api_url/data/entry/resumable/start" -H
		// "Content-Type: application/x-www-form-urlencoded" -H
		// "Authorization: BCS accessToken"
		// -H "Entity-Length: 40" -d "path=/data/entry/folder&name=somename" -d
		// "exists=rename"

		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// Entity-Length announces the whole file size when the session is opened.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_ENTITY_LENGTH, String.valueOf(file.mSize));
		headers.put(HEADER_CONTENT_TYPE, FORM_URLENCODED);

		Map<String, Object> params = new HashMap<String, Object>();
		// The destination path is the camera backup entry point's files folder, written without a
		// leading slash.
		params.put(PARAM_PATH, CAMERA_BACKUP_ID + FILES + "/");
		params.put(PARAM_FOLDER_NAME, file.mName);
		params.put(PARAM_EXISTS, Exists.RENAME);

		try {
			HttpURLConnection connection = preparePostRequest(
					ENTRYPOINT_RESUMABLE_UPLOAD_START, headers, params, null);
			checkRequestResponse(connection);
			int responseCode = connection.getResponseCode();
			// A new session is answered with 201, and its Location ends with the resume id; for
			// ".../continue/xyz", "xyz" is stored in mResumeId.
			if (responseCode == HttpURLConnection.HTTP_CREATED) {
				String location = connection.getHeaderField(HEADER_LOCATION);
				if (location != null) {
					// A 201 without a Location, any other 2xx, or a caught I/O error all lead to
					// the null return.
					String resumeId = location.substring(
							location.lastIndexOf('/') + 1,
							location.length());
					file.mResumeId = resumeId;
					return file;
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null means no session was opened; the caller's FileToUpload keeps its old resume id.
		return null;
	}

	/**
	 * 
	 * @param id
	 * @return the offset, -2 if the upload is not found, otherwise -1
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 * @throws NetworkUnavailableException
	 */
	public int getEntrypointResumableOffset(String id)
			throws SessionExpiredException, RequestErrorException,
			OTLException, NetworkUnavailableException {

		// curl -i -X HEAD 'api_url/data/entry/resumable/continue/{id}'

		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		StringBuilder sb = new StringBuilder();
		// Builds host + "/v2/data/entry/resumable/continue/<id>".
		sb.append(getHost()).append(API_VERSION_2)
				.append(ENTRYPOINT_RESUMABLE_UPLOAD_CONTINUE).append("/")
				.append(id);
		String url = sb.toString();
		try {
			HttpURLConnection connection = getConnection(url);
			// HEAD asks only for the stored offset, which arrives as a header.
			connection.setRequestMethod(HttpMethod.HEAD);
			setRequestHeaders(connection, null);
			// An expired or unknown upload answers 404, and a HEAD reply has no error body to read.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return -2;
			}
			// After the 404 case is handled, every other non-2xx status throws from here.
			checkRequestResponse(connection);
			int rsCode = connection.getResponseCode();
			if (rsCode == HttpURLConnection.HTTP_OK) {
				// The Offset header holds how many bytes the server already has; Integer.valueOf
				// turns "1024" into 1024.
				String offset = connection.getHeaderField(HEADER_OFFSET);
				LogUtil.d(TAG, "The resume offset is: " + offset);
				if (offset != null) {
					return Integer.valueOf(offset);
				}
			} else if (rsCode == HttpURLConnection.HTTP_NOT_FOUND) {
				return -2;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		// -1 covers a 2xx other than 200, a missing Offset header, and a caught I/O error.
		return -1;
	}

	/**
	 * 
	 * @param fileToUpload
	 * @param listener
	 * @return
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 * @throws IOException
	 * @throws NetworkUnavailableException
	 */
	public NewInfraFileMetaData entrypointResumableUpload(
			FileToUpload fileToUpload, UploadManager.UploadProgressListener listener)
			throws SessionExpiredException, RequestErrorException,
			OTLException, IOException, NetworkUnavailableException {

		// curl -s -i -X PATCH "api_url/data/entry/resumable/continue/{id}" -H
		// "Authorization: BCS accessToken"
		// -H "Offset: 0" -H "Content-Type: application/offset+octet-stream"
		// --data-binary @{someFile}

		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		// Same URL as getEntrypointResumableOffset, with the session id stored by
		// getEntrypointResumableUploadId.
		StringBuilder sb = new StringBuilder();
		sb.append(getHost()).append(API_VERSION_2)
				.append(ENTRYPOINT_RESUMABLE_UPLOAD_CONTINUE).append("/")
				.append(fileToUpload.mResumeId);
		NewInfraFileMetaData nifm = null;
		String url = sb.toString();

		// Content URIs and file paths are both accepted; null means the source could not be
		// opened, and the method returns null without any request.
		InputStream inputStream = getInputStream(fileToUpload.mSourcePath);

		if (inputStream == null) {
			return null;
		}

		// Apache HttpClient is used because HttpURLConnection rejects PATCH as a request method.
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		try {
			// prepare http client
			httpClient = HttpClients.createDefault();
			// These headers are set by hand because setRequestHeaders only accepts an
			// HttpURLConnection; the values mirror what it would add.
			HttpPatch patchRequest = new HttpPatch(url);
			// The header carries mOffset as stored.
			patchRequest.setHeader(HEADER_OFFSET,
					String.valueOf(fileToUpload.mOffset));
			patchRequest.setHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_OFFSET);
			// When no token is stored, the PATCH goes without Authorization and the server's 401
			// becomes SessionExpiredException.
			String authorizationHeaderValue = getAuthorizationHeaderValue();
			if (authorizationHeaderValue != null) {
				patchRequest.setHeader(HEADER_AUTORIZATION,
						authorizationHeaderValue);
				LogUtil.d(TAG, "we should set the auth header");
			}

			// set user agent for log tracing
			String version = "UNKNOWN";
			try {
				PackageInfo pInfo = sContext.getPackageManager()
						.getPackageInfo(sContext.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			patchRequest.setHeader(
					HEADER_USER_AGENT,
					String.format(USER_AGENT_STRING, LorladorUtil.getSDKVersion(),
							LorladorUtil.getDeviceName(), version));

			patchRequest.setHeader(
					HEADER_ACCEPT_LANGUAGE,
					LocaleUtils.generateAcceptLanguageHeader(sContext
							.getResources().getConfiguration().locale));

			// An offset of -1 means no bytes have been confirmed yet, so reading starts from byte
			// 0.
			long offset = -1;
			if (fileToUpload.mOffset == -1) {
				offset = 0;
			} else {
				offset = fileToUpload.mOffset;
			}

			// Positions the stream at the offset so only the bytes after it are sent.
			inputStream.skip(offset);
			// A length of -1 is passed; the entity is given the FileToUpload, the listener and the
			// start offset for progress reporting.
			InputStreamEntityWithProgress reqEntity = new InputStreamEntityWithProgress(
					inputStream, -1, fileToUpload, listener);
			reqEntity.setStartOffset(offset);

			patchRequest.setEntity(reqEntity);
			httpResponse = httpClient.execute(patchRequest);

			// The HttpResponse overload applies the same status rules as the connection version.
			checkRequestResponse(httpResponse);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server returned non-OK status: " + status);
			}

			// The body is parsed before the finally block closes the response, since closing
			// releases the entity's stream.
			nifm = parseUploadResponse(httpResponse.getEntity().getContent());

		} finally {
			// Response, client and file stream are closed in this order on success and on failure
			// alike.
			if (httpResponse != null) {
				httpResponse.close();
			}

			if (httpClient != null) {
				httpClient.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}

		return nifm;
	}

	/**
	 * 
	 * @param file
	 * @return
	 * @throws NetworkUnavailableException
	 * @throws OTLException
	 * @throws RequestErrorException
	 * @throws SessionExpiredException
	 */
	public FileToUpload getResumableUploadId(FileToUpload file)
			throws SessionExpiredException, RequestErrorException,
			OTLException, NetworkUnavailableException {
		// curl -s -i -X POST "api_url/v2/resumable/start" -H
		// "Content-Type: application/x-www-form-urlencoded" -H
		// "Authorization: BCS accessToken"
		// -H "Entity-Length: 40" -d "path=/folder&name=somename" -d
		// "exists=rename"

		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_ENTITY_LENGTH, String.valueOf(file.mSize));
		headers.put(HEADER_CONTENT_TYPE, FORM_URLENCODED);

		// An empty or null destination uploads to the root "/".
		String destinationPath = file.mDestinationPath;
		if (null == destinationPath || destinationPath.isEmpty()) {
			destinationPath = "/";
		}

		// Sent as "exists=rename&name=...&path=...", in sorted order.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_PATH, destinationPath);
		params.put(PARAM_FOLDER_NAME, file.mName);
		params.put(PARAM_EXISTS, Exists.RENAME);

		try {
			HttpURLConnection connection = preparePostRequest(
					RESUMABLE_UPLOAD_START, headers, params, null);
			checkRequestResponse(connection);

			int responseCode = connection.getResponseCode();
			// The 201 handling matches getEntrypointResumableUploadId: the last segment of
			// Location becomes mResumeId.
			if (responseCode == HttpURLConnection.HTTP_CREATED) {
				String location = connection.getHeaderField(HEADER_LOCATION);
				if (location != null) {
					String resumeId = location.substring(
							location.lastIndexOf('/') + 1,
							location.length());
					file.mResumeId = resumeId;
					return file;
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 
	 * @param id
	 * @return the offset, -2 if the upload is not found, otherwise -1
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 * @throws NetworkUnavailableException
	 */
	public int getResumableOffset(String id) throws SessionExpiredException,
			RequestErrorException, OTLException, NetworkUnavailableException {

		// curl -i -X HEAD 'api_url/v2/resumable/continue/{id}'

		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		StringBuilder sb = new StringBuilder();
		// RESUMABLE_UPLOAD_CONTINUE ends in "/", so the id is appended directly: host +
		// "/v2/resumable/continue/<id>".
		sb.append(getHost()).append(API_VERSION_2)
				.append(RESUMABLE_UPLOAD_CONTINUE).append(id);
		String url = sb.toString();
		try {
			HttpURLConnection connection = getConnection(url);
			connection.setRequestMethod(HttpMethod.HEAD);
			setRequestHeaders(connection, null);
			// An expired or unknown upload answers 404, and a HEAD reply has no error body to read.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return -2;
			}
			checkRequestResponse(connection);
			int rsCode = connection.getResponseCode();
			// Returns the Offset header as an int; a 2xx other than 200, or a missing header,
			// falls through to -1.
			if (rsCode == HttpURLConnection.HTTP_OK) {
				String offset = connection.getHeaderField(HEADER_OFFSET);
				LogUtil.d(TAG, "The resume offset is: " + offset);
				if (offset != null) {
					return Integer.valueOf(offset);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 
	 * @param fileToUpload
	 * @param listener
	 * @return
	 * @throws OTLException
	 * @throws RequestErrorException
	 * @throws SessionExpiredException
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 */
	public NewInfraFileMetaData resumableUpload(FileToUpload fileToUpload,
			UploadManager.UploadProgressListener listener) throws SessionExpiredException,
			RequestErrorException, OTLException, IOException,
			NetworkUnavailableException {

		// curl -s -i -X PATCH "api_url/v2/resumable/continue/{id}" -H
		// "Authorization: BCS accessToken"
		// -H "Offset: 0" -H "Content-Type: application/offset+octet-stream"
		// --data-binary @{someFile}

		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}

		StringBuilder sb = new StringBuilder();
		// The PATCH target is the session URL formed from mResumeId.
		sb.append(getHost()).append(API_VERSION_2)
				.append(RESUMABLE_UPLOAD_CONTINUE)
				.append(fileToUpload.mResumeId);
		String url = sb.toString();
		NewInfraFileMetaData nifm = null;

		InputStream inputStream = getInputStream(fileToUpload.mSourcePath);

		if (inputStream == null) {
			return null;
		}

		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		try {
			// prepare http client
			httpClient = HttpClients.createDefault();
			// Same header set as entrypointResumableUpload; only the URL differs.
			HttpPatch patchRequest = new HttpPatch(url);
			patchRequest.setHeader(HEADER_OFFSET,
					String.valueOf(fileToUpload.mOffset));
			patchRequest.setHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_OFFSET);
			String authorizationHeaderValue = getAuthorizationHeaderValue();
			if (authorizationHeaderValue != null) {
				patchRequest.setHeader(HEADER_AUTORIZATION,
						authorizationHeaderValue);
				LogUtil.d(TAG, "we should set the auth header");
			}

			// set user agent for log tracing
			String version = "UNKNOWN";
			try {
				PackageInfo pInfo = sContext.getPackageManager()
						.getPackageInfo(sContext.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			patchRequest.setHeader(
					HEADER_USER_AGENT,
					String.format(USER_AGENT_STRING, LorladorUtil.getSDKVersion(),
							LorladorUtil.getDeviceName(), version));

			patchRequest.setHeader(
					HEADER_ACCEPT_LANGUAGE,
					LocaleUtils.generateAcceptLanguageHeader(sContext
							.getResources().getConfiguration().locale));

			// As in the entry-point version, -1 becomes a start at byte 0.
			long offset = -1;
			if (fileToUpload.mOffset == -1) {
				offset = 0;
			} else {
				offset = fileToUpload.mOffset;
			}

			inputStream.skip(offset);
			InputStreamEntityWithProgress reqEntity = new InputStreamEntityWithProgress(
					inputStream, -1, fileToUpload, listener);
			reqEntity.setStartOffset(offset);

			patchRequest.setEntity(reqEntity);
			// Executes the PATCH; progress reporting happens while HttpClient pulls bytes from the
			// entity.
			httpResponse = httpClient.execute(patchRequest);

			checkRequestResponse(httpResponse);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server returned non-OK status: " + status);
			}

			nifm = parseUploadResponse(httpResponse.getEntity().getContent());

		} finally {
			// Cleanup happens in the same order as the entry-point version and also runs when
			// execute throws.
			if (httpResponse != null) {
				httpResponse.close();
			}

			if (httpClient != null) {
				httpClient.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}

		return nifm;
	}

	/**
	 * Chooses how to open the source from its prefix; a path with any other prefix yields null
	 * without an exception.
	 */
	private InputStream getInputStream(String filePath) {
		InputStream inputStream = null;

		try {
			if (filePath.startsWith("content")
					|| filePath.startsWith("android.resource")) {
				inputStream = sContext.getContentResolver().openInputStream(
						Uri.parse(filePath));
			} else if (filePath.startsWith("file") || filePath.startsWith("/")) {
				// Paths starting with "/" or "file" are opened as plain files.
				inputStream = new FileInputStream(new File(filePath));
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
		// Null also results from FileNotFoundException, which is printed and swallowed.
		return inputStream;
	}

	/**
	 * This method returns the connection object to download a file.
	 * 
	 * @param metaData
	 * @param downloaded
	 * @return conection
	 * @throws IOException
	 */
	public HttpURLConnection getDownloadConnection(
			NewInfraFileMetaData metaData, long downloaded) throws IOException {
		// The absolute path is used as the download endpoint under "/v2".
		String endPoint = metaData.getAbsolutePath();
		LogUtil.d(TAG,
				"Download File url: " + endPoint + "range: "
						+ Long.toString(downloaded));

		Map<String, String> headers = new HashMap<String, String>();
		// Asks for the file from byte N to the end; after 1048576 bytes have been saved, the
		// header is "bytes=1048576-".
		headers.put("Range", "bytes=" + Long.toString(downloaded) + "-");
		HttpURLConnection connection = prepareGetRequest(endPoint, headers, null);
		// Returned unconnected; the caller's first read sends the request and must check the
		// status.
		return connection;
	}

	/**
	 * This function is used to prepare the connection object with GET method
	 * 
	 * @param fullUrl
	 * @param headers
	 * @return
	 * @throws IOException
	 */
	public HttpURLConnection prepareGetRequest(String fullUrl,
			Map<String, String> headers) throws IOException {
		// Builds but does not send the request; the first getResponseCode or getInputStream call
		// sends it.
		HttpURLConnection rc = null;

		try {
			// The URL is used as given, with no host or version added.
			rc = getConnection(fullUrl);
			rc.setRequestMethod(HttpMethod.GET);
			rc.setDoInput(true);
			setRequestHeaders(rc, headers);

			LogUtil.d(TAG, "The url is " + fullUrl);
		} catch (MalformedURLException e) {
			// A malformed URL is swallowed and null is returned.
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * 
	 * @param endPoint
	 * @param headers
	 * @param params
	 * @return
	 * @throws IOException
	 */
	public HttpURLConnection prepareGetRequest(String endPoint,
			Map<String, String> headers, Map<String, Object> params)
			throws IOException {
		// Fills in the resolved host and "/v2".
		return prepareGetRequest(getHost(), API_VERSION_2, endPoint,
				headers, params);
	}

	public HttpURLConnection prepareGetRequest(String host, String version,
			String endPoint, Map<String, String> headers,
			Map<String, Object> params) throws IOException {

		// With endpoint "/metafolders/music/all" and media-metadata=true, the URL is
		// "<host>/v2/metafolders/music/all?media-metadata=true".
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(host).append(version);
		if (endPoint != null) {
			urlBuilder.append(endPoint);
		}

		// A null map adds no "?", so endpoints that carry their own query must be passed with null
		// params.
		String paramString = generateParamsString(params);
		if (paramString != null) {
			urlBuilder.append("?").append(paramString);
		}

		return prepareGetRequest(urlBuilder.toString(), headers);
	}

	/**
	 * This function is used to prepare the delete connection object with DELETE
	 * method
	 * 
	 * @param endPoint
	 * @param headers
	 * @param params
	 * @return
	 * @throws IOException
	 */
	public HttpURLConnection prepareDeleteRequest(String endPoint,
			Map<String, String> headers, Map<String, Object> params)
			throws IOException {

		// Same URL rules as the GET builder; the request is not sent until the caller reads the
		// status.
		StringBuilder urlBuild = new StringBuilder();
		urlBuild.append(getHost()).append(API_VERSION_2);
		if (endPoint != null) {
			urlBuild.append(endPoint);
		}
		HttpURLConnection rc = null;

		try {
			// Parameters go in the query string, since a DELETE here has no body.
			String paramString = generateParamsString(params);
			if (paramString != null) {
				urlBuild.append("?").append(paramString);
			}
			rc = getConnection(urlBuild.toString());
			rc.setRequestMethod(HttpMethod.DELETE);
			rc.setDoInput(true);

			setRequestHeaders(rc, headers);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * 
	 * This function is used to prepare the post connection object with POST
	 * method
	 * 
	 * @param version
	 * 
	 * @param endPoint
	 * @param headers
	 * @param params
	 * @param body
	 *            (for posting general information)
	 * @return
	 * @throws IOException
	 */
	public HttpURLConnection preparePostRequest(String version, String endPoint,
			Map<String, String> headers, Map<String, Object> params, String body)
			throws IOException {
		// A null version allows unversioned paths; the host always comes first.
		StringBuilder urlBuild = new StringBuilder();
		urlBuild.append(getHost());

		if (version != null) {
			urlBuild.append(version);
		}
		if (endPoint != null) {
			urlBuild.append(endPoint);
		}

		LogUtil.d(TAG, urlBuild.toString());

		HttpURLConnection rc = null;

		try {
			// The request is not sent until the caller reads the status, but it connects as soon
			// as a body is written below.
			rc = getConnection(urlBuild.toString());
			rc.setRequestMethod(HttpMethod.POST);
			rc.setDoOutput(true);
			rc.setDoInput(true);
			// Both timeouts are 300 seconds, long enough for large multipart uploads over slow
			// links.
			rc.setReadTimeout(300 * 1000);
			rc.setConnectTimeout(300 * 1000);
			rc.setUseCaches(false);

			setRequestHeaders(rc, headers);

			// Form parameters win: when params is non-null the body argument is ignored, and when
			// both are null nothing is written, leaving the stream for the caller.
			String paramString = generateParamsString(params);

			// Opening the output stream connects the request, so headers and streaming mode must
			// be set before this line.
			if (paramString != null) {
				OutputStream os = rc.getOutputStream();
				os.write(paramString.getBytes());
			} else if (body != null) {
				OutputStream os = rc.getOutputStream();
				os.write(body.getBytes());
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// Null only when the URL was malformed.
		return rc;
	}

	public HttpURLConnection preparePostRequest(String endPoint,
			Map<String, String> headers, Map<String, Object> params, String body)
			throws IOException {
		// Fills in "/v2" as the version.
		return preparePostRequest(API_VERSION_2, endPoint, headers, params,
				body);
	}

	/**
	 * This function checks the response code received for all API calls
	 * 
	 * @param httpResponse
	 * @throws SessionExpiredException
	 *             Thrown when access token expires
	 * @throws IOException
	 *             Thrown when an I/O operation occurs
	 * @throws RequestErrorException
	 *             Thrown when server is unable to process request
	 * @throws OTLException
	 */
	private NewInfraLorladorResponse checkRequestResponse(HttpResponse httpResponse)
			throws SessionExpiredException, IOException, OTLException,
			RequestErrorException {
		// Mirrors the HttpURLConnection overload for Apache HttpClient responses; the error body
		// comes from the entity instead of getErrorStream.
		NewInfraLorladorResponse response = new NewInfraLorladorResponse();
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		response.mResponseCode = responseCode;
		LogUtil.d(TAG, "The response code: " + responseCode);
		String error = null;

		// Quota and usage headers are stored before the status is judged, so even failed calls
		// refresh them.
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);

		// parse the header
		Header storageLimit = httpResponse
				.getFirstHeader(RESPONSE_HEADER_ACCOUNT_LIMIT);
		if (storageLimit != null) {
			prefs.setAccountQuota(storageLimit.getValue());
		}

		Header storageUsage = httpResponse
				.getFirstHeader(RESPONSE_HEADER_ACCOUNT_USAGE);
		if (storageUsage != null) {
			prefs.setAccountUsageString(storageUsage.getValue());
		}

		// Anything outside 200 to 299 counts as a failure, including 1xx and 3xx codes.
		if (responseCode < HttpURLConnection.HTTP_OK
				|| responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
			// 401 throws immediately without reading a body.
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new SessionExpiredException();
			} else if (responseCode == 402) {
				// A 402 body is parsed as an OTL error; when it yields a message, OTLException
				// carries that message.
				error = read(httpResponse.getEntity().getContent());
				parseOTLError(response, error);
				if (response != null && response.mError != null) {
					throw new OTLException(response.mError.mErrorMessage);
				}
			} else if (responseCode != 402) {
				// For other codes, a failure to read the body is swallowed so that
				// RequestErrorException is still raised, with a null message if nothing was read.
				try {
					error = read(httpResponse.getEntity().getContent());
					parseJsonError(response, error);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				// A parsed message is preferred; otherwise the raw body text is used.
				if (response.mError != null) {
					throw new RequestErrorException(
							response.mError.mErrorMessage);
				} else {
					throw new RequestErrorException(error);
				}
			}
		}

		return response;
	}

	/**
	 * This function checks the response code received for all API calls
	 * 
	 * @param connection
	 * @throws SessionExpiredException
	 *             Thrown when access token expires
	 * @throws IOException
	 *             Thrown when an I/O operation occurs
	 * @throws RequestErrorException
	 *             Thrown when server is unable to process request
	 * @throws OTLException
	 */
	public static NewInfraLorladorResponse checkRequestResponse(
			HttpURLConnection connection) throws SessionExpiredException,
			IOException, RequestErrorException, OTLException {
		// Static, so parsing helpers and inner classes can call it. The status read here also
		// sends a request that has not been sent yet.
		NewInfraLorladorResponse response = new NewInfraLorladorResponse();
		int responseCode = connection.getResponseCode();
		response.mResponseCode = responseCode;
		LogUtil.d(TAG, "The reponse code: " + responseCode);
		String error = null;

		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		// parse the header
		String storageLimit = connection
				.getHeaderField(RESPONSE_HEADER_ACCOUNT_LIMIT);
		// As in the other overload, storage headers are recorded before the status is checked.
		if (storageLimit != null) {
			prefs.setAccountQuota(storageLimit);
		}
		String storageUsage = connection
				.getHeaderField(RESPONSE_HEADER_ACCOUNT_USAGE);
		if (storageUsage != null) {
			prefs.setAccountUsageString(storageUsage);
		}

		// Same rules as the HttpResponse overload: 401 means an expired session, 402 an OTL error,
		// and other non-2xx codes a request error.
		if (responseCode < HttpURLConnection.HTTP_OK
				|| responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new SessionExpiredException();
			} else if (responseCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
				// The 402 error body comes from getErrorStream.
				error = read(connection.getErrorStream());
				parseOTLError(response, error);
				if (response != null && response.mError != null) {
					throw new OTLException(response.mError.mErrorMessage);
				}
			} else if (responseCode != HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
				try {
					// read closes the error stream after consuming it.
					error = read(connection.getErrorStream());
					parseJsonError(response, error);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				if (response.mError != null) {
					throw new RequestErrorException(
							response.mError.mErrorMessage);
				} else {
					throw new RequestErrorException(error);
				}
			}
		}

		return response;
	}

	/**
	 * 
	 * @param response
	 * @param error
	 */
	public static void parseOTLError(NewInfraLorladorResponse response,
			String error) {
		// Expects {"error":{"code":n,"message":"...","data":{...}}}; a missing key throws
		// JSONException, which is caught, leaving response.mError null.
		try {
			// The nested "data" object is required, so a 402 body without it produces no error
			// object.
			JSONObject errorObject = new JSONObject(error)
					.getJSONObject("error");
			int errorcode = errorObject.getInt(TAG_ERROR_CODE);
			String message = errorObject.getString(TAG_ERROR_MESSAGE);
			JSONObject dataObject = errorObject.getJSONObject("data");
			if (!dataObject.isNull(TAG_OTL)) {
				dataObject.getBoolean(TAG_OTL);
			}
			// Only the code and message are kept on the response.
			NewInfraLorladorError lorladorError = new NewInfraLorladorError(
					errorcode, message);
			response.mError = lorladorError;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This function parses the json error and sets it on the response as a
	 * NewInfraLorladorError object
	 * 
	 * @param response
	 * @param error
	 */
	public static void parseJsonError(NewInfraLorladorResponse response,
			String error) {
		// Expects {"error":{"code":n,"message":"..."}}; anything else leaves mError null, and the
		// callers then fall back to the raw text.
		try {
			LogUtil.d(TAG, "Json error: " + error);
			// The raw error text is logged before parsing, so debug logs show it even when parsing
			// fails.
			JSONObject errorJson = new JSONObject(error);
			JSONObject jsonObject = errorJson.getJSONObject(TAG_ERROR);
			int errorCode = jsonObject.getInt(TAG_ERROR_CODE);
			String errorMessage = jsonObject.getString(TAG_ERROR_MESSAGE);
			NewInfraLorladorError lorladorError = new NewInfraLorladorError(
					errorCode, errorMessage);
			response.mError = lorladorError;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This function returns the default headers holding the authorization
	 * 
	 * @return
	 */
	public Map<String, String> getDefaultHTTPHeader() {
		// Gives the same Authorization value as getAuthorizationHeaderValue, wrapped in a
		// one-entry map.
		Map<String, String> header = new HashMap<String, String>();
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		String accessToken = prefs.getAccessToken();
		// The first letter of the stored type is upper-cased; "bearer" becomes "Bearer".
		String tokenType = prefs.getTokenType().substring(0, 1).toUpperCase()
				+ prefs.getTokenType().substring(1);
		String access = String.format(AUTHORIZATION_STRING, tokenType,
				accessToken);
		header.put(HEADER_AUTORIZATION, access);
		return header;
	}

	/**
	 * This function sets request headers
	 * 
	 * @param connection
	 * @param headers
	 */
	private void setRequestHeaders(HttpURLConnection connection,
			Map<String, String> headers) {
		// Caller headers are copied first, so the fixed User-Agent and Accept-Language values set
		// below replace any caller values for those names.
		if (headers != null) {
			Set<String> headerFields = headers.keySet();
			for (String header : headerFields) {
				connection.setRequestProperty(header, headers.get(header));
			}
		}

		// This runs after the caller's headers are copied. A stored access token is sent as the
		// Authorization value unless the caller passed one in headers. User-Agent and
		// Accept-Language are always set here and replace caller values.
		String authorizationHeaderValue = getAuthorizationHeaderValue();
		if (authorizationHeaderValue != null
				&& (headers == null || !headers.containsKey(HEADER_AUTORIZATION))) {
			connection.setRequestProperty(HEADER_AUTORIZATION,
					authorizationHeaderValue);
			LogUtil.d(TAG, "we should set the auth header");
		}

		// set user agent for log tracing
		String version = "UNKNOWN";
		try {
			PackageInfo pInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// For example "Android Version[<sdk>], Device[<device name>], App Version[<version
		// name>]".
		connection.setRequestProperty(
				HEADER_USER_AGENT,
				String.format(USER_AGENT_STRING, LorladorUtil.getSDKVersion(),
						LorladorUtil.getDeviceName(), version));
		// The language list comes from the current configuration locale through LocaleUtils.
		connection.setRequestProperty(
				HEADER_ACCEPT_LANGUAGE,
				LocaleUtils.generateAcceptLanguageHeader(sContext.getResources()
						.getConfiguration().locale));

		// In debug mode each request property and its value is logged once all headers are set.
		if (LogUtil.getDebugginMode()) {
			Map<String, List<String>> properties = connection
					.getRequestProperties();
			Set<String> keys = properties.keySet();
			for (String k : keys) {
				List<String> values = properties.get(k);
				for (String v : values) {
					LogUtil.d(TAG, "Header[" + k + ", Value[" + v + "]");
				}
			}
		}
	}

	/**
	 * This function generates the post string based on the parameters
	 * 
	 * @param params
	 * @return paramsString
	 * @throws UnsupportedEncodingException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String generateParamsString(Map params)
			throws UnsupportedEncodingException {
		// Null input gives null, which the callers treat as "no query or body".
		String query = null;

		if (params != null) {
			StringBuilder paramsString = new StringBuilder();
			// Keys are sorted so that the same map always yields the same string; authenticate and
			// signUp depend on this, because the signed text must match the body byte for byte.
			TreeSet<String> keys = new TreeSet<String>(params.keySet());
			for (String key : keys) {
				Object value = params.get(key);
				// A List value repeats the key. With {b:"x y", a:["1","2"]}, the output is
				// "a=1&a=2&b=x+y": values are percent-encoded, keys are not.
				if (value instanceof List) {
					List<String> valuesList = (List<String>) value;
					for (String v : valuesList) {
						paramsString.append(key).append("=")
								.append(urlEncode(v)).append("&");
					}
				} else {
					// Values are written through toString, so a map must not hold null values;
					// signUp adds optional fields only when they are non-null.
					paramsString.append(key).append("=")
							.append(urlEncode(value.toString())).append("&");
				}
			}

			// Removes the trailing '&'. An empty map leaves the builder empty, and charAt(-1) then
			// throws StringIndexOutOfBoundsException, so callers pass null instead of an empty
			// map.
			if (paramsString.charAt(paramsString.length() - 1) == '&') {
				paramsString.deleteCharAt(paramsString.length() - 1);
			}

			query = paramsString.toString();

		}

		return query;
	}

	/**
	 * This function generate authentication header value
	 * 
	 * @return
	 */
	public String getAuthorizationHeaderValue() {
		// Returns null when no access token is stored, which tells setRequestHeaders and the PATCH
		// uploads to send no Authorization.
		String accessToken = null;

		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		accessToken = prefs.getAccessToken();
		// The token type is read only when a token exists.
		if (accessToken != null) {
			// Capitalises the first letter of the type, for example "bearer abc" becomes "Bearer
			// abc".
			String tokenType = prefs.getTokenType().substring(0, 1)
					.toUpperCase()
					+ prefs.getTokenType().substring(1);
			accessToken = String.format(AUTHORIZATION_STRING, tokenType,
					accessToken);
		}

		return accessToken;
	}

	/**
	 * This function returns the Connection object created by connection factory
	 * 
	 * @param url
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private HttpURLConnection getConnection(String url)
			throws MalformedURLException, IOException {
		// Created lazily, so a test that calls setConnectionFactory first never touches the real
		// factory.
		if (sConnectionFactory == null) {
			sConnectionFactory = HttpConnectionFactory.getInstance();
		}

		// The factory only opens the connection; the method and headers are set by the callers.
		return sConnectionFactory.createConnection(url);
	}

	/**
	 * This method is called to parse the profile/account information of the
	 * user. Parses the name, account plan and state, e-mail, storage and the
	 * authorization.
	 * 
	 * @param is
	 *            is the inputstream created from response to get profile api
	 * @throws IOException
	 *             if I/O operation fails
	 * @throws InterruptedException
	 */
	public void parseGetProfileResponse(InputStream is) throws IOException,
			InterruptedException {
		// Stores the profile in preferences as it streams, and swallows all parse errors; fields
		// read before a failure stay stored.
		com.google.gson.stream.JsonReader reader = null;
		try {
			reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
			ApplicationPreferences prefs = new ApplicationPreferences(sContext);
			reader.beginObject();
			StringBuilder userName = new StringBuilder();
			while (reader.hasNext()) {
				// Interruption is checked once per top-level key, so a cancelled thread stops
				// before reading the next key.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				String name = reader.nextName();
				if (name.equals(TAG_RESULT)) { // Parsing the result tag
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						// The first name is only buffered here; the name is stored when last_name
						// arrives, so a first_name that comes after last_name is never stored.
						if (name.equals(TAG_FIRST_NAME)) {
							userName.append(reader.nextString());
						} else if (name.equals(TAG_LAST_NAME)) {
							// A space always separates the parts, so a missing first name gives "
							// <last name>".
							userName.append(" ").append(reader.nextString());
							prefs.setName(userName.toString());
						} else if (name
								.equals(NewInfraLorladorApi.TAG_ACCOUNT_PLAN)) {
							// Reads the plan name and, when not null, the call-to-action text and
							// value; other plan fields are skipped.
							reader.beginObject();
							while (reader.hasNext()) {
								String accountPlan = reader.nextName();
								if (accountPlan.equals(TAG_ACCOUNT_NAME)) {
									prefs.setAccountPlanType(reader
											.nextString());
								} else if (accountPlan.equals(TAG_CTA_TEXT)
										&& reader.peek() != JsonToken.NULL) {
									// JSON nulls are skipped by the outer else, which keeps the
									// previously stored text.
									prefs.setCTAText(reader.nextString());
								} else if (accountPlan.equals(TAG_CTA_VALUE)
										&& reader.peek() != JsonToken.NULL) {
									prefs.setCTAValue(reader.nextString());
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (name.equals(NewInfraLorladorApi.TAG_USER_STATE)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String nameState = reader.nextName();
								if (nameState.equals(TAG_USER_STATE_NAME)) {
									prefs.setAccountState(reader.nextString());
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (name.equals(NewInfraLorladorApi.TAG_EMAIL)) {
							prefs.setEmail(reader.nextString());
						} else if (name.equals(TAG_CREATED_AT)) {
							// The creation time is stored as a long; a fractional value would
							// throw and end the parse.
							prefs.setMemberSince(reader.nextLong());
						} else if (name.equals(TAG_STORAGE)) {
							// Usage and limit are stored as decimal strings, the same format the
							// response headers use.
							reader.beginObject();
							while (reader.hasNext()) {
								String nameState = reader.nextName();
								if (nameState.equals(TAG_STORAGE_USAGE)) {
									prefs.setAccountUsageString(String
											.valueOf(reader.nextLong()));
								} else if (nameState
										.equals(TAG_STORAGE_LIMIT)) {
									prefs.setAccountQuota(String
											.valueOf(reader.nextLong()));
								} else if (nameState.equals(TAG_OTL)
										&& reader.peek() != JsonToken.NULL) {
									prefs.setAccountOTL(reader.nextBoolean());
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (name.equals(TAG_AUTHORIZATION)) {
							// Stores the access token and type returned by account creation, so
							// signUp can report success.
							reader.beginObject();
							while (reader.hasNext()) {
								String nameState = reader.nextName();
								if (nameState
										.equals(NewInfraLorladorApi.TAG_ACCESS_TOKEN)) {
									prefs.setAccessToken(reader.nextString());
								} else if (nameState
										.equals(NewInfraLorladorApi.TAG_TOKEN_TYPE)) {
									prefs.setTokenType(reader.nextString());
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
		} catch (UnsupportedEncodingException enc) {
			enc.printStackTrace();
		} catch (Exception e) {
			// Every failure is printed and swallowed; the reader is still closed below.
			e.printStackTrace();
		} finally {
			// Closing the reader also closes the response stream underneath it.
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * This method is called to parse the short url of a share from the
	 * response
	 * 
	 * @param is
	 * @return short url
	 * @throws IOException
	 */
	public String parseCreateShareResponse(InputStream is) throws IOException {
		// Reads result.short_url and skips every other field; null when it is absent.
		String link = null;
		com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is,
				CHAR_SET_UTF8));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Only the "result" object is examined.
			if (name.equals(TAG_RESULT)) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(TAG_SHORT_URL)) {
						link = reader.nextString();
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
		reader.close();
		return link;
	}

	/**
	 * If the directory is created then the result is parsed for new directory
	 * information
	 * 
	 * @param is
	 * @param absoluteParentPathId
	 * @throws IOException
	 *             if I/O operation fails
	 */
	public List<NewInfraFileMetaData> parseCreateFolderResponse(InputStream is,
			String absoluteParentPathId) throws IOException {
		// Stays null if the reply has no items array or the array is empty.
		List<NewInfraFileMetaData> files = null;
		com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is,
				CHAR_SET_UTF8));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(TAG_RESULT)) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(TAG_ITEMS)) {
						reader.beginArray();
						while (reader.hasNext()) {
							NewInfraFileMetaData file = null;
							// The list is created only when the first item is seen.
							if (files == null) {
								files = new ArrayList<NewInfraFileMetaData>();
							}
							file = parseFileMetaData(reader);
							// Overwrites any parent path found in application_data with the path
							// the caller requested.
							file.mAbsoluteParentPathId = absoluteParentPathId;
							files.add(file);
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
		reader.close();
		// Normally one item per created folder.
		return files;
	}

	/**
	 * This method parses the response of a copy or move operation on a file
	 * 
	 * @param is
	 * @return metaData
	 * @throws IOException
	 */
	public NewInfraFileMetaData parseItemOperationResponse(InputStream is)
			throws IOException {
		com.google.gson.stream.JsonReader reader = null;
		NewInfraFileMetaData metaData = null;
		reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Reads result.meta through parseFileMetaData.
			if (name.equals(TAG_RESULT)) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					// Only the "meta" field of the result is parsed.
					if (name.equals(TAG_META)) {
						metaData = parseFileMetaData(reader);
					} else {
						reader.skipValue();
					}
				}
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return metaData;
	}

	/**
	 * This method parses the response of altering the meta data of a file
	 * 
	 * @param is
	 * @return metaData
	 * @throws IOException
	 */
	public NewInfraFileMetaData parseAlterMetaResponse(InputStream is)
			throws IOException {
		com.google.gson.stream.JsonReader reader = null;
		NewInfraFileMetaData metaData = null;
		reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// For alter-meta replies, the "result" object is the file metadata itself.
			if (name.equals(TAG_RESULT)) {
				metaData = parseFileMetaData(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return metaData;
	}

	/**
	 * This method parses the response of an operation on a folder
	 * 
	 * @param is
	 * @return metaData
	 * @throws IOException
	 */
	public NewInfraFileMetaData parseFolderOperationResponse(InputStream is)
			throws IOException {
		com.google.gson.stream.JsonReader reader = null;
		NewInfraFileMetaData metaData = null;
		reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Folder replies nest the metadata in result.meta.
			if (name.equals(TAG_RESULT)) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(TAG_META)) {
						metaData = parseFileMetaData(reader);
					}

					else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return metaData;
	}

	/**
	 * This method is called to parse information of a file after upload
	 * 
	 * @param is
	 * @throws IOException
	 *             if I/O operation fails
	 */
	public NewInfraFileMetaData parseUploadResponse(InputStream is)
			throws IOException {
		// Reads the fields of result into a new object; unlike parseFileMetaData, application_data
		// is skipped.
		NewInfraFileMetaData file = null;
		com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is,
				CHAR_SET_UTF8));
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(TAG_RESULT)) {
				reader.beginObject();
				// Created when "result" starts, so a reply whose result is empty still yields an
				// object with default fields.
				file = new NewInfraFileMetaData();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(TAG_ID)) {
						file.mId = reader.nextString();
					} else if (name.equals(TAG_PARENT_ID)
							&& reader.peek() != JsonToken.NULL) {
						file.mParent = reader.nextString();
					} else if (name.equals(TAG_TYPE)) {
						file.mType = reader.nextString();
					} else if (name.equals(TAG_NAME)) {
						file.mName = reader.nextString();
					} else if (name.equals(TAG_DATE_CREATED)) {
						// nextLong throws NumberFormatException for fractional values such as
						// 1500000000.5; nextDouble then consumes the number, and the date keeps
						// its default.
						try {
							file.mDateCreated = reader.nextLong();
						} catch (NumberFormatException e) {
							reader.nextDouble();
						}
					} else if (name.equals(TAG_DATE_META_MOD)) {
						try {
							file.mLastMetaModified = reader.nextLong();
						} catch (NumberFormatException e) {
							reader.nextDouble();
						}
					} else if (name.equals(TAG_DATE_CONTENT_MOD)) {
						try {
							file.mLastContentModified = reader.nextLong();
						} catch (NumberFormatException e) {
							reader.nextDouble();
						}
					} else if (name.equals(TAG_VERSION)) {
						// version must be an integer; a fractional value throws.
						file.mVersion = reader.nextInt();
					} else if (name.equals(TAG_IS_MIRRORED)) {
						file.mIsMirrored = reader.nextBoolean();
					} else if (name.equals(TAG_MIME)
							&& reader.peek() != JsonToken.NULL) {
						file.mMime = reader.nextString();
					} else if (name.equals(TAG_SIZE)) {
						// nextString also accepts a JSON number, so the size is read whether it is
						// sent quoted or not.
						file.mSize = reader.nextString();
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
		reader.close();
		return file;
	}

	/**
	 * This method reads the file meta data and creates a NewInfraFileMetaData
	 * object
	 * 
	 * @param reader
	 * @return NewInfraFileMetaData
	 * @throws IOException
	 */
	public NewInfraFileMetaData parseFileMetaData(com.google.gson.stream.JsonReader reader)
			throws IOException {
		String name = null;
		// Gets one item object from the reader, which must be positioned just before that object.
		NewInfraFileMetaData file = new NewInfraFileMetaData();
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals(TAG_ID)) {
				file.mId = reader.nextString();
			} else if (name.equals(TAG_PARENT_ID)
					&& reader.peek() != JsonToken.NULL) {
				// A null parent_id falls to the final else and is skipped, leaving mParent unset.
				file.mParent = reader.nextString();
			} else if (name.equals(TAG_TYPE)) {
				file.mType = reader.nextString();
			} else if (name.equals(TAG_NAME)) {
				String tempName = reader.nextString();
				file.mName = tempName;
			} else if (name.equals(TAG_DATE_CREATED)) {
				// Fractional dates are consumed and dropped, as in parseUploadResponse.
				try {
					file.mDateCreated = reader.nextLong();
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_META_MOD)) {
				try {
					file.mLastMetaModified = reader.nextLong();
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_CONTENT_MOD)) {
				try {
					file.mLastContentModified = reader.nextLong();
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_VERSION)) {
				file.mVersion = reader.nextInt();
			} else if (name.equals(TAG_IS_MIRRORED)) {
				file.mIsMirrored = reader.nextBoolean();
			} else if (name.equals(TAG_MIME)
					&& reader.peek() != JsonToken.NULL) {
				file.mMime = reader.nextString();
			} else if (name.equals(TAG_SIZE)) {
				file.mSize = reader.nextString();
			} else if (name.equals(TAG_APPLICATION_DATA)) {
				// Only _server.relative_id_path and _lorlador.icon are read from application_data.
				reader.beginObject();
				try {
					while (reader.hasNext()) {
						String appdataName = reader.nextName();
						// relative_id_path arrives without a leading slash; "a/b" becomes the
						// parent path "/a/b".
						if (appdataName.equals(TAG_SERVER)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String serverName = reader.nextName();
								if (serverName.equals(TAG_RELATIVE_PATH)
										&& reader.peek() != JsonToken.NULL) {
									String temppath = reader.nextString();
									// Adds the slash so the stored parent path starts with "/".
									file.mAbsoluteParentPathId = "/" + temppath;
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (appdataName.equals(TAG_LORLADOR)) {
							// The _lorlador object marks the camera backup folder through its icon
							// name.
							reader.beginObject();
							while (reader.hasNext()) {
								String lorladorName = reader.nextName();
								if (lorladorName.equals(TAG_ICON)
										&& reader.peek() != JsonToken.NULL) {
									String iconName = reader.nextString();
									// An exact match with VALUE_CAMERA_BACKUP sets
									// mIsCameraBackupFolder.
									if (iconName
											.equals(NewInfraLorladorApi.VALUE_CAMERA_BACKUP)) {
										file.mIsCameraBackupFolder = true;
									}
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else {
							// we don't need these data
							reader.skipValue();
						}
					}
				} catch (Exception e) {
					// Errors inside application_data are swallowed so that the rest of the item
					// can still be read.
					e.printStackTrace();
				} finally {
					// Closes the application_data object so the outer loop resumes at the next
					// key.
					reader.endObject();
				}

			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return file;
	}

	/**
	 * 
	 * @param reader
	 * @param statement
	 * @param pathRequested
	 * @param timestamp
	 * @throws IOException
	 */
	public void parseDirectoryAndInsert(com.google.gson.stream.JsonReader reader,
			SQLiteStatement statement, String pathRequested, long timestamp)
			throws IOException {
		// Binds one item's fields to the shared insert statement by column index: 1 id, 2 parent,
		// 3 requested path, 4 name, 5 mime, 6 type, 7 size, 8 mirrored, 9 version, 10 created, 11
		// meta-modified, 12 timestamp, 13 a flag bound 0 here, 14 camera backup, 15 blocklist id,
		// and 16 to 18 nonce, payload and digest.
		reader.beginObject();
		// Set when the name starts with "."; such items are read fully but never inserted.
		boolean shouldHide = false;
		// When set, the device name from _server replaces the name in column 4.
		String deviceName = null;
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(TAG_ID)) {
				String id = reader.nextString();
				// SQLite keeps bindings until they are cleared, so each field is bound as soon as
				// it is read, and the whole set is cleared after the item.
				statement.bindString(1, id);
			} else if (name.equals(TAG_PARENT_ID)) {
				String parentId = reader.nextString();
				if (parentId == null) {
					parentId = "";
				}
				statement.bindString(2, parentId);
			} else if (name.equals(TAG_TYPE)) {
				String type = reader.nextString();
				statement.bindString(6, type);
			} else if (name.equals(TAG_NAME)) {
				String tempName = reader.nextString();
				// Dot-prefixed names are hidden, but reading continues so the reader stays aligned
				// with the JSON.
				if (tempName.startsWith(IGNORE_MAC_HIDDEN_FILE_PREFIX)) {
					shouldHide = true;
				}
				// The mirrored-folders name is mapped to its display name before binding.
				tempName = getItemName(tempName);
				statement.bindString(4, tempName);
			} else if (name.equals(TAG_DATE_CREATED)) {
				try {
					statement.bindLong(10, reader.nextLong());
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_META_MOD)) {
				try {
					statement.bindLong(11, reader.nextLong());
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_CONTENT_MOD)) {
				// The content-modified date is read only to consume it; it has no column here.
				try {
					// nextLong or nextDouble must still run so the reader moves past the value.
					reader.nextLong();
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_VERSION)) {
				statement.bindLong(9, reader.nextInt());
			} else if (name.equals(TAG_IS_MIRRORED)) {
				// Booleans are stored as 1 or 0.
				statement.bindLong(8, (reader.nextBoolean() ? 1 : 0));
			} else if (name.equals(TAG_MIME)
					&& reader.peek() != JsonToken.NULL) {
				statement.bindString(5, reader.nextString());
			} else if (name.equals(TAG_SIZE)) {
				statement.bindString(7, reader.nextString());
			} else if (name.equals(TAG_APPLICATION_DATA)) {
				reader.beginObject();
				try {
					while (reader.hasNext()) {
						String nameIdData = reader.nextName();
						// The _lorlador icon sets column 14 to 1 for the camera backup folder;
						// otherwise the column stays unbound.
						if (nameIdData.equals(TAG_LORLADOR)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String lorladorName = reader.nextName();
								if (lorladorName.equals(TAG_ICON)
										&& reader.peek() != JsonToken.NULL) {
									String iconName = reader.nextString();
									if (iconName
											.equals(NewInfraLorladorApi.VALUE_CAMERA_BACKUP)) {
										// Column 14 is set only on a match.
										statement.bindLong(14, 1);
									}
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else if (nameIdData.equals(TAG_SERVER)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String serverName = reader.nextName();
								// The nebula object supplies the nonce, payload and digest used by
								// the Nebula URL builders.
								if (serverName.equals(TAG_NEBULA)) {
									reader.beginObject();
									while (reader.hasNext()) {
										String innameIdData = reader.nextName();
										// Stored in columns 16, 17 and 18 in that order.
										if (innameIdData.equals(TAG_NONCE)) {
											statement.bindString(16,
													reader.nextString());
										} else if (innameIdData
												.equals(TAG_PAYLOAD)) {
											statement.bindString(17,
													reader.nextString());
										} else if (innameIdData
												.equals(TAG_DIGEST)) {
											statement.bindString(18,
													reader.nextString());
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
								} else if (serverName.equals(TAG_DEVICE_NAME)) {
									// Saved and applied after the loop, so it wins over the "name"
									// field whichever order the two fields arrive in.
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
			} else if (name.equals(TAG_BLOCKLIST_ID)
					&& reader.peek() != JsonToken.NULL) {
				// The blocklist id is stored only when it is not null.
				statement.bindString(15, reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		// Hidden items skip the insert, but the bindings are still cleared below.
		if (!shouldHide) {
			if (pathRequested != null) {
				// The requested path is column 3, the key for listing one folder's children; a
				// null request leaves it unbound.
				statement.bindString(3, pathRequested);
			}
			if (deviceName != null) {
				// Overrides the item name with the device name in column 4.
				statement.bindString(4, deviceName);
			}
			statement.bindLong(12, timestamp);
			// Column 13 is 0 for directory rows, while the meta-item and photo-album parsers bind
			// 1.
			statement.bindLong(13, 0);
			statement.execute();
		}
		// Clearing prevents values from this item from leaking into the next item's row when that
		// item lacks a field.
		statement.clearBindings();
		// Closes the item object, leaving the reader on the next array element.
		reader.endObject();
	}

	/**
	 * Maps the reserved mirrored-folders name, in any letter case, to "Mirrored Folders"; every
	 * other name is returned unchanged.
	 */
	private String getItemName(String currentName) {
		String name = currentName;
		if (name.equalsIgnoreCase("_lorlador_mirrored_folders")) {
			name = "Mirrored Folders";
		}
		return name;
	}

	/**
	 * 
	 * @param is
	 * @param timestamp
	 * @param status
	 * @throws IOException
	 */
	public void parsePhotoAlbums(InputStream is, long timestamp,
			ParsingResponseStatus status) throws IOException {
		// Writes each album to the file-system table and to the photo album table in transactions
		// of 1000 items.
		NewInfraLorladorDatabase nibd = NewInfraLorladorDatabase
				.getInstance(sContext);
		SQLiteDatabase db = NewInfraLorladorDatabase.getDatabase();
		SQLiteStatement insertFileSystem = nibd.getInsertFileSystemStatement();
		SQLiteStatement insertPhotoAlbum = nibd
				.getInsertOrReplacePhotoAlbumsStatement();
		com.google.gson.stream.JsonReader reader = null;
		try {
			reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
			// Counts items in the open transaction; a transaction begins whenever it is 0.
			int count = 0;
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals(TAG_RESULT)) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if (name.equals(TAG_ITEMS)) {
							reader.beginArray();
							try {
								while (reader.hasNext()) {
									// For 2500 albums, commits happen after 1000 and 2000 items,
									// and the last 500 are committed in the finally.
									if (count == 0) {
										db.beginTransaction();
									}

									parsePhotoAlbumsAndInsert(reader,
											insertFileSystem, insertPhotoAlbum,
											timestamp);
									count++;
									// Every 1000 items, the rows are committed and the status
									// listener is told it can refresh.
									if (count >= 1000) {
										db.setTransactionSuccessful();
										db.endTransaction();
										count = 0;
										// shouldUpdate follows each full batch; the final partial
										// batch is followed only by parsingComplete.
										if (status != null) {
											status.shouldUpdate();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Commits whatever the open transaction holds, even after an
								// error, so rows parsed before a failure are kept.
								if (db.inTransaction()) {
									db.setTransactionSuccessful();
									db.endTransaction();
									count = 0;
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
			// parsingComplete always runs, including when parsing throws.
			if (status != null) {
				status.parsingComplete();
			}
		}
	}

	/**
	 * 
	 * @param reader
	 * @param insertFileSystem
	 * @param insertPhotoAlbum
	 * @param timestamp
	 * @throws IOException
	 */
	private void parsePhotoAlbumsAndInsert(com.google.gson.stream.JsonReader reader,
			SQLiteStatement insertFileSystem, SQLiteStatement insertPhotoAlbum,
			long timestamp) throws IOException {
		// Fills two statements per album. The album statement binds 1 id, 2 parent, 3 item count,
		// 4 cover path, 5 id again and 6 timestamp.
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(TAG_ID)) {
				String id = reader.nextString();
				// The same id keys both tables.
				insertFileSystem.bindString(1, id);
				insertPhotoAlbum.bindString(1, id);
				// Column 5 of the album statement repeats the id.
				insertPhotoAlbum.bindString(5, id);
			} else if (name.equals(TAG_PARENT_ID)) {
				String parentId = reader.nextString();
				if (parentId == null) {
					parentId = "";
				}
				insertFileSystem.bindString(2, parentId);
				insertPhotoAlbum.bindString(2, parentId);
			} else if (name.equals(TAG_TYPE)) {
				insertFileSystem.bindString(6, reader.nextString());
			} else if (name.equals(TAG_NAME)) {
				String tempName = reader.nextString();
				tempName = new String(tempName.getBytes(), CHAR_SET_UTF8);
				insertFileSystem.bindString(4, tempName);
			} else if (name.equals(TAG_DATE_CREATED)) {
				try {
					insertFileSystem.bindLong(10, reader.nextLong());
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_META_MOD)) {
				try {
					insertFileSystem.bindLong(11, reader.nextLong());
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_CONTENT_MOD)) {
				try {
					reader.nextLong();
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_VERSION)) {
				insertFileSystem.bindLong(9, reader.nextInt());
			} else if (name.equals(TAG_IS_MIRRORED)) {
				insertFileSystem.bindLong(8, (reader.nextBoolean() ? 1 : 0));
			} else if (name.equals(TAG_MIME)
					&& reader.peek() != JsonToken.NULL) {
				insertFileSystem.bindString(5, reader.nextString());
			} else if (name.equals(TAG_SIZE)) {
				insertFileSystem.bindString(7, reader.nextString());
			} else if (name.equals(TAG_BLOCKLIST_ID)
					&& reader.peek() != JsonToken.NULL) {
				insertFileSystem.bindString(15, reader.nextString());
			} else if (name.equals(TAG_APPLICATION_DATA)) {
				reader.beginObject();
				try {
					while (reader.hasNext()) {
						String nameIdData = reader.nextName();
						if (nameIdData.equals(TAG_SERVER)) {
							reader.beginObject();
							try {
								while (reader.hasNext()) {
									String serverName = reader.nextName();
									// item_count and album_art come from the _server object.
									if (serverName.equals(TAG_ITEM_COUNT)) {
										insertPhotoAlbum.bindLong(3,
												reader.nextInt());
									} else if (serverName
											.equals(TAG_ALBUM_COVER_PATH)) {
										// The cover path is stored as given; getAlbumCoverArtUrl
										// later uses its last segment.
										String temp = reader.nextString();
										insertPhotoAlbum.bindString(4, temp);
									} else {
										reader.skipValue();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Closes the _server object even when reading inside it failed.
								reader.endObject();
							}
						} else if (nameIdData.equals(TAG_LORLADOR)) {
							reader.beginObject();
							while (reader.hasNext()) {
								String lorladorName = reader.nextName();
								if (lorladorName.equals(TAG_ICON)
										&& reader.peek() != JsonToken.NULL) {
									String iconName = reader.nextString();
									if (iconName
											.equals(NewInfraLorladorApi.VALUE_CAMERA_BACKUP)) {
										insertFileSystem.bindLong(14, 1);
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
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					reader.endObject();
				}
			} else {
				reader.skipValue();
			}
		}
		// Albums carry flag 1 in column 13, like meta items.
		insertFileSystem.bindLong(12, timestamp);
		// Unlike the directory and meta parsers, no album is skipped for a dot-prefixed name.
		insertFileSystem.bindLong(13, 1);
		insertFileSystem.execute();
		insertFileSystem.clearBindings();
		// The album row is stamped with the same timestamp as its file-system row.
		insertPhotoAlbum.bindLong(6, timestamp);
		insertPhotoAlbum.execute();
		insertPhotoAlbum.clearBindings();
		reader.endObject();
	}

	/**
	 * 
	 * @param is
	 * @param timestamp
	 * @param metaFolderType
	 * @param albumId
	 * @param status
	 * @throws IOException
	 */
	public void parseMetaItems(InputStream is, long timestamp,
			String metaFolderType, String albumId, ParsingResponseStatus status)
			throws IOException {
		// Same batching as parsePhotoAlbums, with a meta-tag statement selected by metaFolderType.
		NewInfraLorladorDatabase nibd = NewInfraLorladorDatabase
				.getInstance(sContext);
		SQLiteDatabase db = NewInfraLorladorDatabase.getDatabase();
		SQLiteStatement insertStatement = nibd.getInsertFileSystemStatement();
		SQLiteStatement metaStatement = nibd
				.getInsertMetaTagStatement(metaFolderType);
		com.google.gson.stream.JsonReader reader = null;
		// Counts every item parsed, including hidden ones, for the log line below.
		int itemsCount = 0;
		try {
			reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
			int count = 0;
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals(TAG_RESULT)) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if (name.equals(TAG_ITEMS)) {
							reader.beginArray();
							try {
								while (reader.hasNext()) {
									if (count == 0) {
										db.beginTransaction();
									}
									parseMetaItemsAndInsert(reader,
											insertStatement, metaStatement,
											timestamp);
									// itemsCount keeps growing while count resets with each
									// commit.
									itemsCount++;
									count++;
									if (count >= 1000) {
										db.setTransactionSuccessful();
										db.endTransaction();
										count = 0;
										if (status != null) {
											status.shouldUpdate();
										}
									}
								}

							} finally {
								// Errors are not caught here, but the finally still commits the
								// open batch before the exception leaves the method.
								if (db.inTransaction()) {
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
			// Logged and followed by parsingComplete even when parsing failed.
			LogUtil.v(TAG, "Number of items parsed for type "
					+ metaFolderType + ": " + itemsCount);
			if (status != null) {
				status.parsingComplete();
			}
		}
	}

	/**
	 * 
	 * @param reader
	 * @param insertStatement
	 * @param metaStatement
	 * @param timestamp
	 * @throws IOException
	 */
	private void parseMetaItemsAndInsert(com.google.gson.stream.JsonReader reader,
			SQLiteStatement insertStatement, SQLiteStatement metaStatement,
			long timestamp) throws IOException {

		// Fills the shared file-system insert and the meta-tag insert; the meta row holds only the
		// id and the timestamp.
		reader.beginObject();
		boolean shouldHide = false;
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(TAG_ID)) {
				String id = reader.nextString();
				insertStatement.bindString(1, id);
				// The meta statement is keyed by the same id as the file row.
				metaStatement.bindString(1, id);
			} else if (name.equals(TAG_PARENT_ID)) {
				String parentId = reader.nextString();
				if (parentId == null) {
					parentId = "";
				}
				insertStatement.bindString(2, parentId);
				// The parent id fills both the parent column and the requested-path column, so
				// meta items are listed under their real parent.
				insertStatement.bindString(3, parentId);
			} else if (name.equals(TAG_TYPE)) {
				String fileType = reader.nextString();
				insertStatement.bindString(6, fileType);
			} else if (name.equals(TAG_NAME)) {
				String tempName = reader.nextString();
				// Dot-prefixed names are hidden from both tables.
				if (tempName.startsWith(IGNORE_MAC_HIDDEN_FILE_PREFIX)) {
					shouldHide = true;
				}
				tempName = new String(tempName.getBytes(), CHAR_SET_UTF8);
				insertStatement.bindString(4, tempName);
			} else if (name.equals(TAG_DATE_CREATED)) {
				try {
					insertStatement.bindLong(10, reader.nextLong());
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_META_MOD)) {
				try {
					insertStatement.bindLong(11, reader.nextLong());
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_DATE_CONTENT_MOD)) {
				try {
					reader.nextLong();
				} catch (NumberFormatException e) {
					reader.nextDouble();
				}
			} else if (name.equals(TAG_VERSION)) {
				insertStatement.bindLong(9, reader.nextInt());
			} else if (name.equals(TAG_IS_MIRRORED)) {
				insertStatement.bindLong(8, (reader.nextBoolean() ? 1 : 0));
			} else if (name.equals(TAG_MIME)
					&& reader.peek() != JsonToken.NULL) {
				insertStatement.bindString(5, reader.nextString());
			} else if (name.equals(TAG_SIZE)) {
				insertStatement.bindString(7, reader.nextString());
			} else if (name.equals(TAG_BLOCKLIST_ID)
					&& reader.peek() != JsonToken.NULL) {
				// The blocklist id is stored only when present; the Nebula URL builders need it.
				insertStatement.bindString(15, reader.nextString());
			} else if (name.equals(TAG_APPLICATION_DATA)) {
				reader.beginObject();
				try {
					while (reader.hasNext()) {
						String nameIdData = reader.nextName();
						if (nameIdData.equals(TAG_SERVER)) {
							reader.beginObject();
							try {
								while (reader.hasNext()) {
									String serverName = reader.nextName();
									if (serverName.equals(TAG_NEBULA)) {
										reader.beginObject();
										while (reader.hasNext()) {
											String innameIdData = reader
													.nextName();
											if (innameIdData
													.equals(TAG_NONCE)) {
												insertStatement.bindString(16,
														reader.nextString());
											} else if (innameIdData
													.equals(TAG_PAYLOAD)) {
												insertStatement.bindString(17,
														reader.nextString());
											} else if (innameIdData
													.equals(TAG_DIGEST)) {
												insertStatement.bindString(18,
														reader.nextString());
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
						} else {
							reader.skipValue();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					reader.endObject();
				}
			} else {
				reader.skipValue();
			}
		}

		// Hidden items are skipped in both tables.
		if (!shouldHide) {
			insertStatement.bindLong(12, timestamp);
			insertStatement.bindLong(13, 1);
			insertStatement.execute();
			// The meta row takes the same timestamp as the file row.
			metaStatement.bindLong(2, timestamp);
			metaStatement.execute();
		}
		// Both statements are cleared so that no binding carries over to the next item.
		insertStatement.clearBindings();
		metaStatement.clearBindings();
		reader.endObject();
	}

	/**
	 * 
	 * @param is
	 * @param pathRequested
	 * @param timestamp
	 * @param status
	 * @throws IOException
	 */
	public void parseDirectory(InputStream is, String pathRequested,
			long timestamp, ParsingResponseStatus status) throws IOException {
		// Batches the directory rows like parseMetaItems, committing every 1000 items.
		NewInfraLorladorDatabase nibd = NewInfraLorladorDatabase
				.getInstance(sContext);
		SQLiteDatabase db = NewInfraLorladorDatabase.getDatabase();
		SQLiteStatement statement = nibd.getInsertFileSystemStatement();
		com.google.gson.stream.JsonReader reader = null;
		int totalCount = 0;
		try {
			reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is, CHAR_SET_UTF8));
			int count = 0;
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals(TAG_RESULT)) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if (name.equals(TAG_ITEMS)) {
							reader.beginArray();
							try {
								while (reader.hasNext()) {
									if (count == 0) {
										db.beginTransaction();
									}

									// Each item is bound, and inserted unless hidden, against the
									// shared statement.
									parseDirectoryAndInsert(reader, statement,
											pathRequested, timestamp);
									totalCount += 1;
									count++;
									if (count >= 1000) {
										db.setTransactionSuccessful();
										db.endTransaction();
										count = 0;
										if (status != null) {
											status.shouldUpdate();
										}
									}
								}
							} finally {
								// The partial last batch is committed in the finally, also when
								// parsing throws.
								if (db.inTransaction()) {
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
			// The total includes hidden items that were parsed but not inserted.
			LogUtil.v(TAG, "Total items updated in file system: "
					+ totalCount);
			if (status != null) {
				status.parsingComplete();
			}
		}
	}

	/**
	 * This method sets the connection factory used to create connections.
	 * 
	 * @param factory
	 */
	public void setConnectionFactory(AbsConnectionFactory factory) {
		// Static, so the factory applies to every caller of the singleton.
		sConnectionFactory = factory;
	}

	/**
	 * This method sets this class to Test Mode, in which the connectivity
	 * check always passes.
	 * 
	 * @param isTesting
	 */
	public void setTesting(boolean isTesting) {
		// Only isConnected reads this flag.
		sIsTesting = isTesting;
	}

	/**
	 * Returns true if the application is connected, or false is the application
	 * needs to be connected.
	 * 
	 * @return
	 */
	private boolean isConnected() {
		// getActiveNetworkInfo returns null when no network is active.
		NetworkInfo netInfo = sConnectionManager.getActiveNetworkInfo();
		// A network that is still connecting counts as connected.
		return sIsTesting
				|| (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	private String urlEncode(String s) throws UnsupportedEncodingException {
		// URLEncoder leaves '*' unencoded and turns spaces into '+'; '*' is then percent-encoded,
		// so "a*b c" becomes "a%2Ab+c".
		return URLEncoder.encode(s, CHAR_SET_UTF8).replace("*", "%2A");
	}

	/**
	 * Utility function to read a stream and return as string
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	private static String read(InputStream in) throws IOException {
		// Joins all lines without separators, which leaves JSON intact but drops any line breaks
		// inside the text.
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in,
				CHAR_SET_UTF8));
		// Reads to the end of the stream.
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		// The stream is closed here, so callers must not read it again.
		in.close();
		return sb.toString();
	}

	/**
	 * This function forms the url needed to thumbnail for an album
	 * 
	 * @param file
	 * @param dimension
	 * @return
	 */
	public String getAlbumCoverArtUrl(Album file, String dimension) {
		// Builds the thumbnail path from the album id and the last segment of the cover path.
		String albumCoverPath = file.mAlbumCoverPath;
		// With no slash, lastIndexOf gives -1 and the whole path is used; "/x/y/cover1" gives
		// "cover1".
		int lastSlashIndex = albumCoverPath.lastIndexOf("/");
		String albumCoverId = albumCoverPath.substring(lastSlashIndex + 1,
				albumCoverPath.length());
		StringBuilder sb = new StringBuilder();
		// Gives "/metafolders/photos/albums/<album id>/<cover id>" before the thumbnail suffix.
		sb.append(METAFOLDER).append(MetaFolderType.PHOTOS)
				.append(MetaFolderContentType.ALBUMS).append(File.separator)
				.append(file.mId).append(File.separator).append(albumCoverId);
		return getThumbnailUrl(sb.toString(), dimension);
	}

	/**
	 * This function forms the url needed to get a thumbnail
	 * 
	 * @param file
	 * @param dimension
	 * @return
	 */
	public String getThumbnailUrl(NewInfraFileMetaData file, String dimension) {

		// Uses the item's absolute path as the thumbnail base.
		return getThumbnailUrl(file.getAbsolutePath(), dimension);
	}

	public String getThumbailUrlWithAbsolutePath(String absolutePath,
			String dimension) {

		// The same as getThumbnailUrl with a path argument.
		return getThumbnailUrl(absolutePath, dimension);
	}

	public String getThumbnailUrl(String path, String dimension) {
		// The token travels in the query string because the returned URL carries no headers.
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		StringBuilder urlBuild = new StringBuilder();
		urlBuild.append(getHost()).append(API_VERSION_2);
		urlBuild.append(path);
		// Appends, for example, "/thumbnail/thumb_large.jpg".
		urlBuild.append(String.format(THUMBNAIL, ThumbnailType.THUMB, dimension,
				ThumbnailExtension.JPG));
		String mAccessToken = prefs.getAccessToken();
		// When no token is stored, the query reads "access_token=null".
		urlBuild.append("?" + PARAM_ACCESS_TOKEN + "=" + mAccessToken);
		return urlBuild.toString();
	}

	/**
	 * This function retrieves a preview image
	 * 
	 * @param metaData
	 * @return
	 */
	public Bitmap getPreviewBitmap(NewInfraFileMetaData metaData) {
		// Null on any failure, including an undecodable image.
		Bitmap bitmap = null;
		String url = getPreviewUrl(metaData);
		InputStream is = null;
		try {
			// A plain connection with no added headers; authentication comes from the access_token
			// in the preview URL.
			URLConnection conn = new URL(url).openConnection();
			conn.connect();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * This function forms the url needed to get a preview image, with a size
	 * chosen by the screen density.
	 * 
	 * @param file
	 * @return
	 */
	public String getPreviewUrl(NewInfraFileMetaData file) {
		// Picks the preview size from the display density factor.
		DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
		float dpi = dm.density;

		String dimension = ThumbnailDimension.MEDIUM;
		// The mapping is: up to 1.0 gives medium, up to 1.5 large, up to 2.0 xlarge, and above
		// that xxlarge; for example, 3.0 gives xxlarge.
		if (dpi <= 1.0) {
			dimension = ThumbnailDimension.MEDIUM;
		} else if (dpi > 1.0 && dpi <= 1.5) {
			dimension = ThumbnailDimension.LARGE;
		} else if (dpi > 1.5 && dpi <= 2.0) {
			dimension = ThumbnailDimension.XLARGE;
		} else if (dpi > 2.0) {
			dimension = ThumbnailDimension.XXLARGE;
		}
		return getPreviewUrl(file, dimension);
	}

	/**
	 * This function forms the url needed to get a preview image.
	 * 
	 * @param file
	 * @param dimension
	 * @return
	 */
	public String getPreviewUrl(NewInfraFileMetaData file, String dimension) {
		// JPG is the default extension.
		return getPreviewUrl(file, dimension, ThumbnailExtension.JPG);
	}

	/**
	 * This function forms the url needed to get a preview image with the given
	 * extension
	 * 
	 * @param metaData
	 * @param dimension
	 * @param extension
	 * @return
	 */
	public String getPreviewUrl(NewInfraFileMetaData metaData,
			String dimension, String extension) {
		// Like getThumbnailUrl, but the file name starts with "preview".
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		StringBuilder urlBuild = new StringBuilder();
		urlBuild.append(getHost()).append(API_VERSION_2);
		urlBuild.append(metaData.getAbsolutePath());
		// The extension argument fills the suffix, for example "/thumbnail/preview_xlarge.png".
		urlBuild.append(String.format(THUMBNAIL, ThumbnailType.PREVIEW,
				dimension, extension));
		String mAccessToken = prefs.getAccessToken();
		urlBuild.append("?" + PARAM_ACCESS_TOKEN + "=" + mAccessToken);
		return urlBuild.toString();
	}

	/**
	 * This api gets the list of available M3U8 streams of a video
	 * 
	 * @param video
	 * @return
	 * @throws IOException
	 * @throws VideoTranscodingException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 * @throws JSONException
	 */
	public ArrayList<M3U8Util.M3U8> getVideoM3U8List(NewInfraFileMetaData video)
			throws IOException, VideoTranscodingException,
			SessionExpiredException, RequestErrorException, OTLException,
			JSONException {
		// The server returns the playlist URL for quality "all"; the playlist itself is then
		// fetched from that URL.
		String allM3U8 = getTranscodeUrlForVideoWithQuality(video,
				VideoQuality.ALL);
		StringBuilder urlBuilder = new StringBuilder();
		// The returned URL is used as a full URL, with "?download=1" added.
		urlBuilder.append(allM3U8).append("?download=1");
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			// The two-argument form adds nothing to the URL.
			connection = prepareGetRequest(urlBuilder.toString(), null);
			NewInfraLorladorResponse response = checkRequestResponse(connection);
			// Only a 200 is parsed; other 2xx statuses log the error stream and return null.
			if (response.mResponseCode == HttpURLConnection.HTTP_OK) {
				return M3U8Util.parseM3U8Response(connection.getInputStream());
			} else {
				is = connection.getErrorStream();
				LogUtil.e(TAG, read(is));
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * This api forms the user content url for streaming a video.
	 * 
	 * @param video
	 * @return
	 */
	public String getUserContentVideoTranscode(NewInfraFileMetaData video) {
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		// Builds the streaming URL from the stored user content domain and the file's Nebula
		// fields.
		String url = String.format(USER_CONTENT_VIDEO_TRANSCODE_URL,
				prefs.getUserContentDomain(), API_VERSION_2, video.mNonce,
				video.mPayload, video.mDigest, video.mBlockListId);
		return url;
	}

	/**
	 * This api is used while streaming a video.
	 * 
	 * @param video
	 * @return
	 * @throws IOException
	 * @throws VideoTranscodingException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 * @throws JSONException
	 */
	public String getVideoUrlBaseOnNetwork(NewInfraFileMetaData video)
			throws IOException, VideoTranscodingException,
			SessionExpiredException, RequestErrorException, OTLException,
			JSONException {
		// Uses the user content domain when one is stored, and the API transcode URL otherwise.
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		String transcodeUrl;
		// getUserContentUrl stores this domain; without it, the SD API URL below is used.
		if (prefs.getUserContentDomain() != null) {
			ArrayList<M3U8Util.M3U8> list = getVideoM3U8List(video);
			// M3U8Util picks one stream from the list, using the context.
			M3U8Util.M3U8 bestVideo = M3U8Util.getAppropriateM3U8(list,
					sContext);

			// The chosen stream's relative URL is appended after the domain and "/v2/conv/video/".
			transcodeUrl = String.format(USER_CONTENT_VIDEO_TRANSCODE,
					prefs.getUserContentDomain(), API_VERSION_2,
					bestVideo.mRelativeUrl);
		} else {
			// The fallback asks the API for an SD playlist URL.
			transcodeUrl = getTranscodeUrlForVideoWithQuality(video,
					VideoQuality.SD);
		}
		return transcodeUrl;
	}

	/**
	 * This api is used to retrieve URL for video streaming and download
	 * 
	 * @param video
	 * @param videoQuality
	 *            Quality in which video needs to be transcoded
	 * @return
	 * @throws IOException
	 * @throws VideoTranscodingException
	 * @throws SessionExpiredException
	 * @throws JSONException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public String getTranscodeUrlForVideoWithQuality(
			NewInfraFileMetaData video, String videoQuality) throws IOException,
			VideoTranscodingException, SessionExpiredException, JSONException,
			RequestErrorException, OTLException {
		// Requests "<absolute path>/transcode/video/<quality>.m3u8" under "/v2".
		StringBuilder urlBuilder = new StringBuilder().append(
				video.getAbsolutePath()).append(
				String.format(VIDEO_TRANSCODE, videoQuality));
		HttpURLConnection connection = null;
		InputStream is = null;
		String transcodeUrl = null;
		try {
			connection = prepareGetRequest(urlBuilder.toString(), null, null);
			NewInfraLorladorResponse response = checkRequestResponse(connection);
			if (response.mResponseCode == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				// The reply's "result" field is the playlist URL itself.
				transcodeUrl = new JSONObject(read(is))
						.getString(TAG_RESULT);
			} else {
				is = connection.getErrorStream();
				LogUtil.e(TAG, read(is));
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return transcodeUrl;
	}

	/**
	 * This function forms the url needed to transcode a music file
	 * 
	 * @param music
	 * @return
	 */
	public String getMusicTranscodeUrl(NewInfraFileMetaData music) {
		// An API transcoding URL with the access token in the query, for players that cannot send
		// headers.
		StringBuilder urlBuild = new StringBuilder();
		urlBuild.append(getHost()).append(API_VERSION_2);
		// Appends "/transcode/audio.mp3" to the item path.
		urlBuild.append(music.getAbsolutePath())
				.append(MUSIC_TRANSCODE);
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		urlBuild.append("?" + PARAM_ACCESS_TOKEN + "=").append(
				prefs.getAccessToken());
		return urlBuild.toString();
	}

	/**
	 * This function forms the url needed to transcode the music file to
	 * playable format
	 * 
	 * @param music
	 * @return
	 */
	public String getNebulaMusicTranscodeUrl(NewInfraFileMetaData music) {
		String transcodeUrl = null;
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		LogUtil.d(TAG, "Nebula transcode endpoint is: "
				+ prefs.getUserContentDomain());
		// Both the domain and the blocklist id are required; otherwise the result is null.
		if (prefs.getUserContentDomain() != null
				&& music.mBlockListId != null) {
			// Arguments follow the placeholders: domain, digest, nonce, payload, blocklist id.
			transcodeUrl = String.format(NEBULA_MUSIC_TRANSCODE,
					prefs.getUserContentDomain(), music.mDigest, music.mNonce,
					music.mPayload, music.mBlockListId);
		}
		return transcodeUrl;
	}

	/**
	 * The extension argument fills the first path part after "/conv/image/", and fileExtension
	 * fills the suffix; ("a","medium","jpg") gives "/v2/conv/image/a/medium.jpg".
	 */
	public String getNebulaImageTranscodeUrl(NewInfraFileMetaData image,
			String extension, String dimension, String fileExtension) {
		String transcodeUrl = null;
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		if (prefs.getUserContentDomain() != null
				&& image.mBlockListId != null) {
			// Null unless both the domain and the blocklist id are known.
			transcodeUrl = String.format(NEBULA_IMAGE_TRANSCODE,
					prefs.getUserContentDomain(), extension, dimension,
					fileExtension, image.mDigest, image.mNonce,
					image.mPayload, image.mBlockListId);
		}
		return transcodeUrl;
	}

	public String getNebulaDownloadUrlForFile(NewInfraFileMetaData file) {
		String transcodeUrl = null;
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		// Requires the domain and a non-empty payload; the blocklist id is not needed here.
		if (prefs.getUserContentDomain() != null && file.mPayload != null
				&& file.mPayload.isEmpty() == false) {
			transcodeUrl = String.format(NEBULA_DOWNLOAD_URL,
					prefs.getUserContentDomain(), file.mDigest, file.mNonce,
					file.mPayload);
		}
		return transcodeUrl;
	}

	/**
	 * This function returns the url for a file with the access token appended
	 * 
	 * @param metaData
	 * @return
	 */
	public String fileUrlBuilderUtil(NewInfraFileMetaData metaData) {
		// A direct file URL with the access token added as a query parameter.
		StringBuilder urlBuild = new StringBuilder();
		urlBuild.append(getHost()).append(API_VERSION_2);
		urlBuild.append(metaData.getAbsolutePath());

		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		urlBuild.append("?" + PARAM_ACCESS_TOKEN + "=").append(
				prefs.getAccessToken());
		return urlBuild.toString();
	}

	public String entryPointFileUrlBuilder(NewInfraFileMetaData metaData,
			String entryPointId) {
		StringBuilder urlBuild = new StringBuilder();
		urlBuild.append(getHost()).append(API_VERSION_2);
		// The file is addressed by its id under the entry point, not by its absolute path.
		urlBuild.append(ENTRYPOINT).append(File.separator).append(entryPointId)
				.append(FILES).append(File.separator).append(metaData.mId);

		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		urlBuild.append("?" + PARAM_ACCESS_TOKEN + "=").append(
				prefs.getAccessToken());
		return urlBuild.toString();
	}

	/**
	 * Searches the whole tree from the root with a name filter.
	 */
	public ArrayList<NewInfraFileMetaData> searchFiles(String search, int count)
			throws IOException, RequestErrorException,
			NetworkUnavailableException, InterruptedException {

		ArrayList<NewInfraFileMetaData> searchResults = null;
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		StringBuilder search1 = new StringBuilder();
		// Requests "/folders/" at the root.
		search1.append(NewInfraLorladorApi.FOLDERS).append(File.separator);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_DEPTH, "0");
		// The search text is encoded here and the whole filter is encoded again as a parameter; "a
		// b" becomes "name~=a+b" and is sent as "filter=name%7E%3Da%2Bb".
		String filter = PARAM_FOLDER_NAME + "~=" + urlEncode(search);
		params.put(PARAM_FILTER, filter);

		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			// The response is not passed through checkRequestResponse, so a 401 is only logged and
			// does not raise SessionExpiredException.
			connection = prepareGetRequest(search1.toString(), null, params);
			int result = connection.getResponseCode();
			LogUtil.d(TAG, "searchFiles result: " + result);
			// Non-200 replies are logged and give null.
			if (result == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				searchResults = parseSearchFiles(is);
			} else {
				is = connection.getErrorStream();
				LogUtil.e(TAG, read(is));
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return searchResults;
	}

	public ArrayList<NewInfraFileMetaData> parseSearchFiles(InputStream is)
			throws IOException {
		String name = null;
		// Never null; an empty list means no files matched.
		ArrayList<NewInfraFileMetaData> searchResults = new ArrayList<NewInfraFileMetaData>();
		com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(is,
				CHAR_SET_UTF8));
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals(TAG_RESULT)) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(TAG_ITEMS)) {
						reader.beginArray();
						while (reader.hasNext()) {
							NewInfraFileMetaData file = parseFileMetaData(reader);
							// Keeps only files, and drops names starting with ".".
							if (file.mType
									.equals("file")
									&& file.mName
											.startsWith(IGNORE_MAC_HIDDEN_FILE_PREFIX) == false) {
								searchResults.add(file);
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
		reader.close();
		return searchResults;
	}

	/**
	 * Returns the server url, preferring the stored server url over the
	 * configured one and the default host.
	 * 
	 * @return
	 */
	public String getHost() {
		// Precedence: the server URL in preferences, then the configured API URL, then HOST.
		String apiUrl = HOST;
		// An empty configured URL is ignored, just as a missing one is.
		if (TurnkeyConfig.getAPIurl(sContext) != null
				&& !TurnkeyConfig.getAPIurl(sContext).isEmpty()) {
			apiUrl = TurnkeyConfig.getAPIurl(sContext);
		}
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		// A stored server URL overrides everything else.
		String server = prefs.getServerUrl();
		if (server != null && !server.isEmpty()) {
			apiUrl = server;
		}
		return apiUrl;
	}

	public ArrayList<NewInfraFileMetaData> getContactRestoreFiles()
			throws OTLException, RequestErrorException, IOException,
			SessionExpiredException, NetworkUnavailableException {
		// Lists the folders under the contacts entry point.
		String entryPointPath = ENTRYPOINT + File.separator
				+ CONTACTS_BACKUP_ID + FOLDERS + File.separator;
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		// The status is handled inline below instead of through checkRequestResponse.
		HttpURLConnection connection = prepareGetRequest(entryPointPath, null,
				null);
		ArrayList<NewInfraFileMetaData> files = null;
		NewInfraLorladorResponse response = new NewInfraLorladorResponse();
		int responseCode = connection.getResponseCode();
		response.mResponseCode = responseCode;
		LogUtil.d(TAG, "The reponse code: " + responseCode);
		try {
		// 2xx bodies are parsed into metadata objects.
		if (responseCode >= HttpURLConnection.HTTP_OK
				&& responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
			com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new InputStreamReader(
					connection.getInputStream(), CHAR_SET_UTF8));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals(TAG_RESULT)) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if (name.equals(TAG_ITEMS)) {
							// Created when the items key is found, so a reply without items
							// returns null.
							files = new ArrayList<NewInfraFileMetaData>();
							reader.beginArray();
							while (reader.hasNext()) {
								NewInfraFileMetaData file = new NewInfraFileMetaData();
								reader.beginObject();
								while (reader.hasNext()) {
									name = reader.nextName();
									if (name.equals(TAG_ID)) {
										file.mId = reader.nextString();
									} else if (name.equals(TAG_PARENT_ID)) {
										String parentId = reader.nextString();
										if (parentId == null) {
											parentId = "";
										}
										file.mParent = parentId;
									} else if (name.equals(TAG_TYPE)) {
										String type = reader.nextString();
										file.mType = type;
									} else if (name.equals(TAG_NAME)) {
										String tempName = reader.nextString();
										// The mirrored-folders name is mapped as in the directory
										// parser.
										tempName = getItemName(tempName);
										file.mName = tempName;
									} else if (name.equals(TAG_DATE_CREATED)) {
										try {
											file.mDateCreated = reader
													.nextLong();
										} catch (NumberFormatException e) {
											reader.nextDouble();
										}
									} else if (name
											.equals(TAG_DATE_META_MOD)) {
										try {
											file.mLastMetaModified = reader
													.nextLong();
										} catch (NumberFormatException e) {
											reader.nextDouble();
										}
									} else if (name
											.equals(TAG_DATE_CONTENT_MOD)) {
										try {
											// The content-modified date is consumed but not
											// stored.
											reader.nextLong();
										} catch (NumberFormatException e) {
											reader.nextDouble();
										}
									} else if (name.equals(TAG_VERSION)) {
										file.mVersion = reader.nextInt();
									} else if (name.equals(TAG_IS_MIRRORED)) {
										file.mIsMirrored = reader
												.nextBoolean();
									} else if (name.equals(TAG_MIME)
											&& reader.peek() != JsonToken.NULL) {
										file.mMime = reader.nextString();
									} else if (name.equals(TAG_SIZE)) {
										file.mSize = reader.nextString();
									} else if (name.equals(TAG_APPLICATION_DATA)) {
										// application_data is skipped for restore files.
										reader.skipValue();
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
								files.add(file);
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
			reader.close();
		} else {
			// 401 throws before any body is read.
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new SessionExpiredException();
			}
			String error = null;
			error = read(connection.getErrorStream());
			// Then 402 becomes OTLException, 404 returns null, and any other parsed code reaches
			// the RequestErrorException thrown after the switch.
			parseJsonError(response, error);
			if (response.mError != null) {
				// The switch runs only when the error body parsed.
				switch (response.mResponseCode) {
				case 402:
					throw new OTLException(response.mError.mErrorMessage);
				case 404:
					return null;

				}
			} else {
				throw new RequestErrorException(error);
			}
			// Codes the switch does not handle end here.
			throw new RequestErrorException(error);
		}
		} finally {
			// Runs on every exit, including the null return for 404.
			connection.disconnect();
		}
		return files;
	}

	/**
	 * 
	 * @param entryPointId
	 * @param automaticCreate
	 * @param folderName
	 * @param applicationData
	 * @return
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public synchronized Pair<Boolean, NewInfraFileMetaData> entryPointExistWithId(
			String entryPointId, boolean automaticCreate, String folderName,
			JSONObject applicationData) throws NetworkUnavailableException,
			SessionExpiredException, IOException, RequestErrorException,
			OTLException {

		// Synchronized on the singleton, so concurrent checks cannot both create a folder.
		boolean entryPointDone = false;
		NewInfraFileMetaData folder = null;
		// Gives "/filesystem/entrypoints/<id>/folders/".
		String entryPointPath = ENTRYPOINT + File.separator + entryPointId
				+ FOLDERS + File.separator;
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// A limit of 1 makes this a cheap existence probe; the body is not read.
		params.put(PARAM_LIMIT, "1");
		HttpURLConnection connection = prepareGetRequest(entryPointPath, null,
				params);
		NewInfraLorladorResponse response = new NewInfraLorladorResponse();
		int responseCode = connection.getResponseCode();
		response.mResponseCode = responseCode;
		LogUtil.d(TAG, "The reponse code: " + responseCode);
		// Any 2xx means the entry point exists, and no folder is created.
		if (responseCode >= HttpURLConnection.HTTP_OK
				&& responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {

			entryPointDone = true;
		} else {
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new SessionExpiredException();
			} else {
				String error = read(connection.getErrorStream());
				parseJsonError(response, error);
				if (response.mError != null) {
					switch (response.mResponseCode) {
					case 402:
						throw new OTLException(response.mError.mErrorMessage);
					case 404:
						// Server code 2002 on a 404 triggers creation only when automaticCreate is
						// set; without it, false and null are returned.
						if (response.mError.mErrorCode == 2002) {
							// It means the folder is deleted
							if (automaticCreate) {
								// The new folder is created at the root, and the entry point is
								// then pointed at it.
								folder = createEntryPointFolder(folderName,
										applicationData);
								if (folder != null) {
									entryPointDone = alterEntryPoint(folder,
											entryPointId);
								}
							}
						} else if (response.mError.mErrorCode == 9009) {
							// It means the entry point is deleted previously.
							folder = createEntryPointFolder(folderName,
									applicationData);
							// The entry point is registered afresh with the new folder, whatever
							// automaticCreate is.
							if (folder != null) {
								entryPointDone = assignFolderAsEntryPoint(
										folder, entryPointId);
							}
						} else {
							// Any other 404 code is reported as a request error.
							throw new RequestErrorException(
									response.mError.mErrorMessage);
						}

						break;
					default:
						throw new RequestErrorException(error);
					}
				} else {
					throw new RequestErrorException(error);
				}
			}
		}
		// The pair is (whether the entry point is usable, the folder created here or null).
		return Pair.create(entryPointDone, folder);
	}

	/**
	 * 
	 * @param folderName
	 * @param applicationData
	 * @return
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	private NewInfraFileMetaData createEntryPointFolder(String folderName,
			JSONObject applicationData) throws NetworkUnavailableException,
			IOException, SessionExpiredException, RequestErrorException,
			OTLException {
		// Creates the folder at the root, with exists=rename.
		NewInfraFileMetaData folder = null;
		List<NewInfraFileMetaData> folders = createFolder(null, folderName,
				applicationData);
		// Exactly one item is expected; any other count gives null.
		if (folders != null && folders.size() == 1) {
			folder = folders.get(0);
		}
		return folder;
	}

	/**
	 * 
	 * @param newFolder
	 * @param entryPointId
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public boolean alterEntryPoint(NewInfraFileMetaData newFolder,
			String entryPointId) throws NetworkUnavailableException,
			IOException, SessionExpiredException, RequestErrorException,
			OTLException {
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		// Gives "/filesystem/entrypoints/<id>/".
		String entryPointPath = ENTRYPOINT + File.separator + entryPointId
				+ File.separator;
		String absoluteParentPathId = newFolder.mAbsoluteParentPathId;
		StringBuilder sb = new StringBuilder();
		// The path is the parent path plus the folder id; parent "/abc" with id "def" gives
		// "/abc/def", and a null parent gives "/def".
		if (absoluteParentPathId != null && absoluteParentPathId.isEmpty()
				== false) {
			sb.append(absoluteParentPathId).append("/");
		} else {
			sb.append("/");
		}
		sb.append(newFolder.mId);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_PATH, sb.toString());
		// The status is read directly without checkRequestResponse.
		HttpURLConnection connection = preparePostRequest(entryPointPath, null,
				params, null);
		LogUtil.d(TAG, "Alter the entry point response code: "
				+ connection.getResponseCode());
		boolean entryPointDone = false;
		// Only a 200 counts; on any other status the new folder is deleted, so no orphan folder is
		// left behind.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			entryPointDone = true;
		} else {
			// If entry point does not fit with the folder, delete that folder.
			deleteItem(newFolder);
		}
		return entryPointDone;
	}

	/**
	 * 
	 * @param entryPointId
	 * @return
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public String getEntryPointItemId(String entryPointId)
			throws NetworkUnavailableException, IOException,
			SessionExpiredException, RequestErrorException, OTLException {
		String folderId = null;
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		// Reads the entry point itself to learn which folder it points to.
		String entryPointPath = ENTRYPOINT + File.separator + entryPointId
				+ File.separator;
		HttpURLConnection connection = prepareGetRequest(entryPointPath, null,
				null);
		checkRequestResponse(connection);
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject object = new JSONObject(
						read(connection.getInputStream()));
				// result.item_id is the folder id; null is returned if it is absent.
				folderId = object.getJSONObject(TAG_RESULT).getString(
						TAG_ITEM_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return folderId;
	}

	/**
	 * That's the end point for creating and registering an entry point to a
	 * folder
	 * 
	 * @param newFolder
	 * @param entryPointId
	 * @return
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 * @throws SessionExpiredException
	 * @throws RequestErrorException
	 * @throws OTLException
	 */
	public boolean assignFolderAsEntryPoint(NewInfraFileMetaData newFolder,
			String entryPointId) throws NetworkUnavailableException,
			IOException, SessionExpiredException, RequestErrorException,
			OTLException {

		// Posts to "/filesystem/entrypoints/" to create a new entry point.
		String entryPointPath = ENTRYPOINT + File.separator;
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		String absoluteParentPathId = newFolder.mAbsoluteParentPathId;
		StringBuilder sb = new StringBuilder();
		if (absoluteParentPathId != null && absoluteParentPathId.isEmpty()
				== false) {
			sb.append(absoluteParentPathId).append("/");
		} else {
			sb.append("/");
		}
		sb.append(newFolder.mId);
		Map<String, Object> params = new HashMap<String, Object>();
		// The entry point id travels as "name" and the folder as "path".
		params.put(PARAM_FOLDER_NAME, entryPointId);
		params.put(PARAM_PATH, sb.toString());
		HttpURLConnection connection = preparePostRequest(entryPointPath, null,
				params, null);
		LogUtil.d(TAG, entryPointPath);
		boolean entryPointDone = false;
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			entryPointDone = true;
		} else {
			// On 404, the entry point is re-pointed with alterEntryPoint instead; other failures
			// return false.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				entryPointDone = alterEntryPoint(newFolder, entryPointId);
			}

		}
		return entryPointDone;
	}

	/**
	 * That's the end point for checking in app messages and storing them in
	 * the database
	 * 
	 * @throws NetworkUnavailableException
	 * @throws IOException
	 */
	public void checkInAppMessages() throws IOException,
			NetworkUnavailableException {
		// Preferences are read after the fetch to get the user name for the cleanup call.
		ApplicationPreferences mPrefs = new ApplicationPreferences(sContext);
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		HttpURLConnection connection = prepareGetRequest(IN_APP_MSG_ENDPOINT,
				null, null);
		// The same timestamp goes to the parser and to the cleanup call below.
		long timestamp = System.currentTimeMillis();
		InputStream is = null;
		try {
			is = connection.getInputStream();
			JsonReader reader = new JsonReader(new InputStreamReader(is,
					CHAR_SET_UTF8));
			// Only IOException is caught; other exceptions propagate and skip the cleanup.
			ParserHelper.parseInAppMessages(reader, sContext, timestamp);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// This runs only when the response was read.
		NewInfraLorladorDatabase.getInstance(sContext).deleteMessagesNotReceived(
				timestamp, mPrefs.getUserName());
	}

	/**
	 * That's the end point for getting in app messages
	 * 
	 * @param context
	 * @return
	 * @throws RequestErrorException
	 * @throws NetworkUnavailableException
	 * @throws SessionExpiredException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public ArrayList<InAppMessage> getInAppMessage(Context context)
			throws RequestErrorException, NetworkUnavailableException,
			SessionExpiredException, IOException, InterruptedException {
		ArrayList<InAppMessage> messages = null;
		// Builds "/msg/?count=5".
		StringBuilder getmessages = new StringBuilder();
		getmessages.append(METHOD_MSG);
		Map<String, Object> params = new HashMap<String, Object>();
		// An Integer value works because generateParamsString calls toString.
		params.put(PARAM_COUNT, 5);
		LogUtil.d(TAG, "GetMessage");
		HttpURLConnection connection = prepareGetRequest(
				getmessages.toString(), null, params);
		int result = 0;
		OutputStream os = null;
		InputStream is = null;
		com.google.gson.stream.JsonReader reader = null;
		try {
			result = connection.getResponseCode();
			LogUtil.d(TAG, "Response code from msg: " + result);
			if (result == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				// The body is read through an NIO channel reader decoding UTF-8.
				ReadableByteChannel channel = Channels.newChannel(is);
				reader = new com.google.gson.stream.JsonReader(Channels.newReader(channel, "utf-8"));
				messages = parseMessage(reader);
			} else if (result == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// 401 is mapped to SessionExpiredException; other errors are only logged.
				throw new SessionExpiredException();
			} else {
				is = connection.getErrorStream();
				// The error body can be large, so it is printed in chunks by longInfo.
				if (is != null) {
					longInfo(read(is));
				}
			}
		} finally {
			// The reader is closed first, then the stream and the connection.
			if (reader != null) {
				reader.close();
			}
			if (os != null) {
				os.close();
			}
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
				LogUtil.d(TAG, "---disconnected getInAppMessage");
			}
		}
		return messages;
	}

	/**
	 * Parses the in app messages, falling back to the english texts when no
	 * text exists for the device language
	 * 
	 * @param reader
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private ArrayList<InAppMessage> parseMessage(
			com.google.gson.stream.JsonReader reader) throws IOException, InterruptedException {
		String name;
		ArrayList<InAppMessage> messagelist = new ArrayList<InAppMessage>();
		// The device language list is tested as plain text against each language key of a message.
		String deviceLan = LocaleUtils.generateAcceptLanguageHeader(sContext
				.getResources().getConfiguration().locale);
		String enTitle = null;
		String enMessage = null;
		String enButtonText = null;
		reader.beginObject();
		while (reader.hasNext()) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			name = reader.nextName();
			if (name.equals(TAG_RESULT)) {
				reader.beginObject();
				// Expects "messages" to be the first key inside result.
				if (reader.nextName().equals(TAG_MESSAGES)) {
					reader.beginArray();
					while (reader.hasNext()) {
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException();
						}
						reader.beginObject();
						InAppMessage message = new InAppMessage();
						// Fallbacks are reset for each message so English text from one message is
						// not carried into the next.
						enTitle = null;
						enMessage = null;
						enButtonText = null;
						while (reader.hasNext()) {
							if (Thread.currentThread().isInterrupted()) {
								throw new InterruptedException();
							}
							String tag = reader.nextName();
							if (tag.equals(TAG_PRIORITY)) {
								message.setmPriority(reader.nextInt());
							} else if (tag.equals(TAG_TOPIC)) {
								message.setmTopic(reader.nextString());
							} else if (tag.equals(TAG_TITLE)) {
								reader.beginObject();
								while (reader.hasNext()) {
									String title = reader.nextName();
									String value = reader.nextString();
									// Any key containing "en" is taken as the English fallback; a
									// later matching key overwrites an earlier one.
									if (title.contains("en")) {
										enTitle = value;
									}
									// A key counts as the device language when the header text
									// contains it; "de" matches any header containing "de".
									if (deviceLan.contains(title)) {
										message.setmTitle(value);
									}
								}
								reader.endObject();
							} else if (tag.equals(TAG_MESSAGE)) {
								reader.beginObject();
								while (reader.hasNext()) {
									String body = reader.nextName();
									String value = reader.nextString();
									if (body.contains("en")) {
										enMessage = value;
									}
									if (deviceLan.contains(body)) {
										message.setmMessage(value);
									}
								}
								reader.endObject();
							} else if (tag.equals(TAG_BUTTON_TEXT)) {
								reader.beginObject();
								while (reader.hasNext()) {
									String button = reader.nextName();
									String value = reader.nextString();
									if (button.contains("en")) {
										enButtonText = value;
									}
									if (deviceLan.contains(button))
										message.setmButtonText(value);
								}
								reader.endObject();
							} else if (tag.equals(TAG_URL)) {
								message.setmUrl(reader.nextString());
							} else if (tag.equals(TAG_PUBLISHED)) {
								// Non-integer timestamps are skipped, leaving the field unset.
								try {
									message.setmPublished(reader.nextLong());
								} catch (NumberFormatException e) {
									reader.skipValue();
								}
							} else if (tag.equals(TAG_EXPIRES)) {
								try {
									message.setmExpires(reader.nextLong());
								} catch (NumberFormatException e) {
									reader.skipValue();
								}
							} else if (tag.equals(TAG_SLUG)) {
								message.setmSlug(reader.nextString());
							} else if (tag.equals(TAG_INSTANCE_ID)) {
								message.setmInstanceId(reader.nextString());
							} else if (tag.equals(TAG_MESSAGE_ID)) {
								message.setMessageId(reader.nextString());
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
						if (message != null) {
							// Missing device-language texts fall back to the English ones, which
							// may also be null.
							if (message.getmTitle() == null) {
								message.setmTitle(enTitle);
							}

							if (message.getmMessage() == null) {
								message.setmMessage(enMessage);
							}

							if (message.getmButtonText() == null) {
								message.setmButtonText(enButtonText);
							}

							messagelist.add(message);
						}
					}
					reader.endArray();
				}
				reader.endObject();
			} else if (name.equals("length")) {
				// The message count is only logged.
				LogUtil.d(TAG, "Length: " + reader.nextInt());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return messagelist;
	}

	public static void longInfo(String str) {
		// Prints in 4000-character chunks; 9000 characters print as 4000, 4000 and 1000.
		if (str.length() > 4000) {
			System.out.println(str.substring(0, 4000));
			longInfo(str.substring(4000));
		} else
			System.out.println(str);
	}

	/**
	 * 
	 * @param instanceId
	 * @param context
	 * @throws RequestErrorException
	 * @throws IOException
	 */
	public boolean sendMessageReceived(String instanceId, Context context)
			throws RequestErrorException, IOException {
		// True only on 200; every other status throws.
		boolean operatinSuccess = false;

		StringBuilder sendmsgReceived = new StringBuilder();
		sendmsgReceived.append(METHOD_MSG_RECEIVED);

		LogUtil.d(TAG, "messageReceived messageId: " + instanceId);
		Map<String, Object> params = new HashMap<String, Object>();
		// Sent as "instance_id=<id>" on a GET.
		params.put(PARAM_INSTANCE_ID, instanceId);
		HttpURLConnection connection = prepareGetRequest(
				sendmsgReceived.toString(), null, params);
		InputStream is = null;
		try {
			int result = connection.getResponseCode();
			LogUtil.d(TAG, "Response code from messageReceived: " + result);
			// Only 200 counts as delivered; 400 throws "error", and other codes throw "failed".
			if (result == HttpURLConnection.HTTP_OK){
				operatinSuccess = true ;
			} else if (result == HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new RequestErrorException("error");
			} else {
				throw new RequestErrorException("failed");
			}
		} catch (MalformedURLException e) {
			// Only this caught case returns false.
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
				LogUtil.d(TAG, "---disconnected sendMessageReceived");
			}

		}
		// Reaches the caller as true on success.
		return operatinSuccess;
	}
	/* Dev hooks for partner defined headers */
	public Map<String, String> getPartnerSpecificHeaders()
	{
		// Returns an empty map; signUp copies whatever entries it holds into the request headers.
		LogUtil.d(TAG , " Adding Headers specific to lorlador");
		return new HashMap<String , String>();
	}
	/**
	 * This function creates a new account, passing the partner specific
	 * headers
	 * 
	 * @param auth
	 *            (AuthenticationFields) must be filled
	 * @return true if successful, otherwise false or exception
	 * @throws IOException
	 *             if an I/O operation fails
	 * @throws RequestErrorException
	 *             when HTTP status code is not handled
	 * @throws NetworkUnavailableException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InterruptedException
	 * @throws SessionExpiredException
	 * @throws OTLException
	 */
	public boolean newAccount(AuthenticationFields auth) throws IOException,
	RequestErrorException, NetworkUnavailableException,
	InvalidKeyException, NoSuchAlgorithmException,
	InterruptedException, SessionExpiredException, OTLException {
		// Checks connectivity here because signUp itself does not.
		if (isConnected() == false) {
			throw new NetworkUnavailableException();
		}
		/* Dev hooks for partner defined headers */
		Map<String, String> mPartnerHeaderMap = getPartnerSpecificHeaders();

		// signUp performs the request and stores the token.
		boolean bResult = signUp(auth,mPartnerHeaderMap);

		// On success the stored token state is only logged.
		if (bResult) {
			ApplicationPreferences prefs = new ApplicationPreferences(sContext);

			LogUtil.d(TAG, "accessToken set: " + (prefs.getAccessToken() != null) + ", TokenType: "
					+ prefs.getTokenType());
		}
		return bResult;
	}
	
	/**
	 * This function is called to register a new user with the server
	 * 
	 * @param auth
	 *            (AuthenticationFields) must be filled
	 * @param mPartnerHeaders Any Custom Partner Specific headers that needs to be passed
	 * @return true if successful, otherwise false or exception
	 * @throws IOException
	 *             if an I/O operation fails
	 * @throws RequestErrorException
	 *             when HTTP status code is not handled
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InterruptedException
	 * @throws SessionExpiredException
	 * @throws OTLException
	 */
	public boolean signUp(AuthenticationFields auth, Map<String, String> mPartnerHeaders)
			throws IOException, RequestErrorException,
			InvalidKeyException, NoSuchAlgorithmException,
			InterruptedException, SessionExpiredException, OTLException {
		// Params needed for the create user API
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		// The username is the phone number when TurnkeyConfig says to use mobile numbers, and the
		// email otherwise.
		params.put(PARAM_USERNAME,TurnkeyConfig.useMobileNumber(sContext)? auth.mPhoneNumber: auth.mEmail);
		params.put(PARAM_PASSWORD, auth.mPassword);

		// Optional fields are added only when non-null, because generateParamsString calls
		// toString on every value.
		if(auth.mFirstName != null) {
			params.put(PARAM_FIRST_NAME, auth.mFirstName);
		}
		if(auth.mLastName != null) {
			params.put(PARAM_LAST_NAME, auth.mLastName);
		}
		params.put(PARAM_EMAIL, auth.mEmail);
		// Question ids are sent as decimal strings.
		params.put(PARAM_CHALLENGE_Q1, Integer.toString(auth.mSecurityQ1));
		params.put(PARAM_CHALLENGE_A1, auth.mSecurityA1);
		params.put(PARAM_CHALLENGE_Q2, Integer.toString(auth.mSecurityQ2));
		params.put(PARAM_CHALLENGE_A2, auth.mSecurityA2);
		// Setting authorize as true for auto authorization of app
		params.put(PARAM_AUTHORIZE, "true");
		// The coupon field carries the device name.
		params.put(PARAM_COUPON, LorladorUtil.getDeviceName());
		params.put(PARAM_NOREUSE, "true");
		// The phone and device fields are optional in the same way.
		if (auth.mPhoneCountryCode != null) {
			params.put(PARAM_PHONE_COUNTRYCODE, auth.mPhoneCountryCode);
		}
		if (auth.mPhoneNumber != null) {
			params.put(PARAM_PHONE_NUMBER, auth.mPhoneNumber);
		}
		if (auth.mPhoneExt != null) {
			params.put(PARAM_PHONE_EXT, auth.mPhoneExt);
		}
		if (auth.mDeviceName != null) {
			params.put(PARAM_DEVICE_NAME, auth.mDeviceName);
		}

		// The date is formatted exactly as in authenticate, so the signature rules match.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = sdf.format(Calendar.getInstance(Locale.US).getTime());
		int index = date.lastIndexOf("+");
		if (index == -1) {
			index = date.length();
		}
		date = date.substring(0, index);
		
		/* Dev Hooks for partner defined headers */
		TreeMap<String, String> headers = new TreeMap<String, String>();

		// Adding partner specific headers
		if(mPartnerHeaders!= null && !mPartnerHeaders.isEmpty())
		{
		// Partner headers go in first, so the Content-Type, Date and Authorization set below
		// replace any partner values with the same names.
		for (Map.Entry<String, String> header : mPartnerHeaders.entrySet()) {
			LogUtil.d(TAG , "putting header " + header.getKey() + ", " +  header.getValue());
			headers.put(header.getKey(), header.getValue());
         }
		}
		// Partner headers are not part of the signed string; only the content type and date are.
		headers.put(HEADER_CONTENT_TYPE, FORM_URLENCODED);
		headers.put(HEADER_DATE, date);

		// Signed like authenticate, with "/v2/user/create/" as the path.
		StringBuilder stringToSign = new StringBuilder();
		stringToSign.append("POST").append("&").append(API_VERSION_2)
				.append(USER_CREATE).append("&")
				.append(generateParamsString(params)).append("&")
				.append(urlEncode(HEADER_CONTENT_TYPE)).append(":")
				.append(urlEncode(FORM_URLENCODED)).append("&")
				.append(HEADER_DATE).append(":").append(urlEncode(date));

		StringBuilder authorizationValue = new StringBuilder();

		authorizationValue.append("BCS ")
				.append(TurnkeyConfig.getAppId(sContext)).append(":")
				.append(CryptUtil.sha1(stringToSign.toString(), TurnkeyConfig.getAppSecret(sContext)));
		// Setting Authorization here keeps setRequestHeaders from adding the stored token.
		headers.put(HEADER_AUTORIZATION, authorizationValue.toString());
		// The form body is written here from the sorted params.
		HttpURLConnection connection = preparePostRequest(USER_CREATE,
				headers, params, null);
		ApplicationPreferences prefs = new ApplicationPreferences(sContext);
		InputStream is = null;
		try {
			LogUtil.d(TAG, "Checking response code");
			// getHeaderFields sends the request and waits for the reply; every response header is
			// then logged.
			Map<String, List<String>> map = connection.getHeaderFields();
			for (Map.Entry<String, List<String>> entry : map.entrySet()) {
				LogUtil.d(TAG, "The response header is  " + entry.getKey() + " Value = " + entry.getValue());
			}
			// Non-2xx statuses throw here, before any body is read.
			NewInfraLorladorResponse response = checkRequestResponse(connection);
			LogUtil.d(TAG, "Checked response code");
			if (response.mResponseCode == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				// The profile parser stores the returned access token and type.
				parseGetProfileResponse(is);
			}
		} finally {
			if(is != null){
				is.close();
			}
		}
		// Success means a token and type are stored, read from preferences after the call.
		return (prefs.getAccessToken() != null && prefs.getTokenType() != null);
	}

	/**
	 * Listener interface to check the parsing progress
	 * 
	 * 
	 */
	public static interface ParsingResponseStatus {

		/**
		 * Called once after parsing ends, whether it succeeded or not.
		 */
		public void parsingComplete();

		/**
		 * Called after each committed batch of 1000 rows so the UI can refresh early.
		 */
		public void shouldUpdate();
	}

	/**
	 * The default factory; tests can swap it through setConnectionFactory.
	 */
	public static class HttpConnectionFactory extends AbsConnectionFactory {
		/**
		 * A single shared instance; the factory keeps no state.
		 */
		private static HttpConnectionFactory sInstance = new HttpConnectionFactory();

		/**
		 * Private, so getInstance is the only way to obtain it.
		 */
		private HttpConnectionFactory() {
		}

		public static HttpConnectionFactory getInstance() {
			return sInstance;
		}

		@Override
		public HttpURLConnection createConnection(String urlPath)
				throws MalformedURLException, IOException {
			URL url = null;
			HttpURLConnection httpConnect = null;
			LogUtil.d(TAG, "Create connection to  " + urlPath);

			url = new URL(urlPath);
			// openConnection does not connect; the request goes out on first use.
			httpConnect = (HttpURLConnection) url.openConnection();

			return httpConnect;
		}
	}

	/**
	 * Inner, not static, because it uses the outer preparePostRequest, checkRequestResponse and
	 * parseUploadResponse. Calls must follow this order: constructor, addFormField, addFilePart,
	 * then finish.
	 */
	public class MultipartUtility {
		private final String mBoundary;
		private final static String LINE_FEED = "\r\n";
		/**
		 * Owned by this object and disconnected in finish.
		 */
		private HttpURLConnection mHttpConn;
		private String mCharset;
		private OutputStream mOutputStream;
		private PrintWriter mPrintWriter;
		private FileToUpload mFile;
		/**
		 * Starts at 0, so the first block always reports progress.
		 */
		private long mProgressUpdateTimer;
		private UploadManager.UploadProgressListener mListener;

		/**
		 * This constructor initializes a new HTTP POST request with content
		 * type is set to multipart/form-data
		 * 
		 * @param requestURL
		 * @param charset
		 * @param filetoupload
		 * @param listener
		 * @throws IOException
		 */
		public MultipartUtility(String requestURL, String charset,
				FileToUpload filetoupload, UploadManager.UploadProgressListener listener)
				throws IOException {

			// The boundary is taken from the current time.
			mBoundary = "---" + System.currentTimeMillis() + "---";
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(HEADER_CONTENT_TYPE, MULTIPART_FORMDATA
					+ "; boundary=" + mBoundary);
			// No params or body are given, so the stream stays unopened and chunked mode can still
			// be set.
			mHttpConn = preparePostRequest(requestURL, headers, null, null);
			// Set things for chunked streaming here
			mHttpConn.setChunkedStreamingMode(0);
			mCharset = charset;
			mFile = filetoupload;
			// Opening the stream connects in chunked mode; parts are written as they are added.
			mOutputStream = mHttpConn.getOutputStream();
			// The PrintWriter writes text parts in the given charset over the same stream that the
			// file bytes use.
			mPrintWriter = new PrintWriter(new OutputStreamWriter(
					mOutputStream, charset), true);
			mListener = listener;
		}

		/**
		 * Adds a form field to the request
		 * 
		 * @param name
		 *            field name
		 * @param value
		 *            field value
		 */
		public void addFormField(String name, String value) {
			// Writes one part: boundary, Content-Disposition with the name, Content-Type, a blank
			// line, then the value and CRLF.
			mPrintWriter.append("--" + mBoundary).append(LINE_FEED);
			mPrintWriter.append(
					"Content-Disposition: form-data; name=\"" + name + "\"")
					.append(LINE_FEED);
			mPrintWriter.append("Content-Type: text/plain; charset=" + mCharset)
					.append(LINE_FEED);
			mPrintWriter.append(LINE_FEED);
			mPrintWriter.append(value).append(LINE_FEED);
			mPrintWriter.flush();
		}

		/**
		 * Adds a upload file section to the request
		 * 
		 * @param fieldName
		 *            name attribute in <input type="file" name="..." />
		 * @param uploadFile
		 *            a File to be uploaded
		 * @throws IOException
		 */
		public void addFilePart(String fieldName, File uploadFile)
				throws IOException {
			// Writes the file part header, then copies the file in 4096-byte blocks while
			// reporting progress.
			long fileTotalSize = uploadFile.length();
			long totalTransferred = 0;

			String fileName = uploadFile.getName();
			mPrintWriter.append("--" + mBoundary).append(LINE_FEED);
			mPrintWriter.append(
					"Content-Disposition: form-data; name=\"" + fieldName
							+ "\"; filename=\"" + fileName + "\"").append(
					LINE_FEED);
			mPrintWriter.append("Content-Transfer-Encoding: binary").append(
					LINE_FEED);
			mPrintWriter.append(LINE_FEED);
			mPrintWriter.flush();

			FileInputStream inputStream = new FileInputStream(uploadFile);

			byte[] buffer = new byte[4096];

			int bytesRead = -1;
			try {
				// Interruption is checked between blocks.
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					// If this thread is interrupted then abort the upload
					if (Thread.currentThread().isInterrupted()) {
						// The listener is told about the cancellation before the exception leaves.
						mListener.uploadCanceled();
						throw new IOException("Thread Interrupted");
					}
					mOutputStream.write(buffer, 0, bytesRead);

					// Counts bytes written so far, for the progress percentage.
					totalTransferred += bytesRead;

					if (mListener != null) {
						// only update the progress every 2 secs
						if ((System.currentTimeMillis() - mProgressUpdateTimer) > 2 * 1000) {
							LogUtil.d(TAG, "file transfered so far: "	+ totalTransferred	+ " out of total file size: "	+ fileTotalSize);
							// Percent is bytes * 100 / size; 4096 of 1000000 bytes gives 0, which
							// is reported as 1. An empty file never enters the loop, so no
							// division by zero happens.
							int totalProgress = (int) ((totalTransferred * 100) / fileTotalSize);
							// Reporting 1 instead of 0 signals that sending has started.
							mListener.onProgressUpdate(mFile, ((totalProgress == 0) ? 1 : totalProgress));
							mProgressUpdateTimer = System.currentTimeMillis();
						}
					}

				}
			} finally {
				// No need to add exception since it is handled by calling
				// function
				if (inputStream != null) {
					inputStream.close();
				}
			}

			mOutputStream.flush();
			inputStream.close();

			// A CRLF ends the file part before the closing boundary.
			mPrintWriter.append(LINE_FEED);
			mPrintWriter.flush();
		}

		/**
		 * Completes the request and receives response from the server.
		 * 
		 * @return the meta data of the uploaded file in case the server
		 *         returned status OK, otherwise an exception is thrown.
		 * @throws IOException
		 * @throws RequestErrorException
		 * @throws OTLException
		 * @throws SessionExpiredException
		 */
		public NewInfraFileMetaData finish() throws IOException,
				OTLException, SessionExpiredException, RequestErrorException {

			// The final boundary carries trailing "--".
			mPrintWriter.append("--" + mBoundary + "--").append(LINE_FEED);
			// Closing the writer closes the output stream, which ends the chunked body.
			mPrintWriter.close();
			// The status is read first so checkRequestResponse can raise the mapped exceptions.
			int status = mHttpConn.getResponseCode();
			checkRequestResponse(mHttpConn);
			// checks server's status code first
			if (status != HttpURLConnection.HTTP_OK) {
				// 2xx codes other than 200 pass the check but are rejected here.
				throw new IOException("Server returned non-OK status: " + status);
			}
			// The reply's result becomes the uploaded file's metadata, and the connection is then
			// released.
			NewInfraFileMetaData nifm = parseUploadResponse(mHttpConn
					.getInputStream());
			mHttpConn.disconnect();
			return nifm;
		}
	}
}
