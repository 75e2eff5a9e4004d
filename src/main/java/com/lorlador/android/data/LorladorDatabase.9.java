package com.lorlador.android.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.lorlador.android.exceptions.DatabaseMigrationException;
import com.lorlador.android.utils.DatabaseModificationUtil;
import com.lorlador.android.utils.LogUtil;

import java.io.File;

/**
 * Owns the app's SQLite schema and the helper that migrates it between versions.
 */
public class LorladorDatabase {

	private static final String TAG = LorladorDatabase.class.getSimpleName();

	/**
	 * SQLiteOpenHelper calls onUpgrade when the stored schema version is lower than the helper's
	 * version. It runs the upgrade in one transaction and stores the new version only if onUpgrade
	 * returns normally.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		// Moves tables, triggers and columns forward version by version.
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {

			LogUtil.d(TAG, "Current version: " + oldVersion + ", upgarding to: "
					+ newVersion);

			// Each block runs when oldVersion is below its number, so the blocks add up. A
			// database at 57 runs the 58 through 63 blocks in order, and later blocks expect the
			// tables and columns made by earlier ones.
			if (oldVersion < 55) {

				// UNIQUE (setting_key, email) ON CONFLICT REPLACE keeps one value per key per
				// account. Writing the same key again for the same email removes the old row and
				// inserts a new one with a new _id.
				db.execSQL("CREATE TABLE IF NOT EXISTS user_settings "
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "setting_key TEXT, setting_value TEXT, "
						+ "email TEXT, "
						+ "UNIQUE (setting_key, email) ON CONFLICT REPLACE);");
			}

			if (oldVersion < 56) {

				// ADD COLUMN throws if the column already exists. Unguarded ALTERs like this rely
				// on each block running only once per database, which the stored version ensures.
				db.execSQL("ALTER TABLE pending_upload ADD COLUMN destination_path "
						+ "TEXT");
			}

			if (oldVersion < 57) {

				db.execSQL("ALTER TABLE file_structure ADD COLUMN is_deleting "
						+ "INTEGER");
				db.execSQL("ALTER TABLE file_structure ADD COLUMN last_refresh_time "
						+ "INTEGER");
				db.execSQL("ALTER TABLE content ADD COLUMN last_refresh_time "
						+ "INTEGER");
				db.execSQL("ALTER TABLE photo_albums ADD COLUMN last_refresh_time "
						+ "INTEGER");
				db.execSQL("ALTER TABLE music_albums ADD COLUMN last_refresh_time "
						+ "INTEGER");
			}

			// CREATE TRIGGER IF NOT EXISTS would keep an older trigger with the same name, so the
			// trigger is dropped first to make the new body take effect.
			if (oldVersion < 58) {

				// Recreate the insert_favorites trigger.
				db.execSQL("DROP TRIGGER IF EXISTS insert_favorites");
				// Fires only when favorite becomes 1 and no favorites row has the same mime, size,
				// id and name. Setting favorite to 1 again therefore adds no second row.
				db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_favorites AFTER UPDATE OF favorite ON content "
						+ "WHEN NEW.favorite = 1 AND "
						+ "(SELECT NOT EXISTS "
						+ "(SELECT 1 FROM favorites "
						+ "WHERE mime = NEW.mime AND size = NEW.size AND id = NEW.id AND name = NEW.name) = 1) "
						+ "BEGIN "
						+ "INSERT INTO favorites"
						+ "( album, artist, name, mime, path, id, size, file_type) "
						+ "VALUES "
						+ "(NEW.album, NEW.artist, NEW.name, NEW.mime, NEW.path, NEW.id, NEW.size, NEW.file_type );"
						+ "END");
			}

			if (oldVersion < 59) {

				// Get rid of the old favorite triggers
				db.execSQL("DROP TRIGGER IF EXISTS insert_favorites");
				db.execSQL("DROP TRIGGER IF EXISTS remove_favorites");

				// Continue to support the favorite feature.
				// Insert the trigger to set favorite to 1 in content, based on
				// query.
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS insert_content_query_favorite "
						+ "AFTER INSERT ON content "
						+ "FOR EACH ROW "
						+ "BEGIN "
						+ " UPDATE content SET favorite = ( "
						+ "SELECT 1 "
						+ "FROM favorites "
						+ "WHERE name = NEW.name AND (mime = NEW.mime OR mime IS NULL AND mime IS "
						+ "NULL) AND size = NEW.size) WHERE path = NEW.path; "
						+ "END;");

				// Insert the same trigger on file_structure.
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS insert_file_structure_query_favorite "
						+ "AFTER INSERT ON file_structure "
						+ "FOR EACH ROW "
						+ "BEGIN "
						+ " UPDATE file_structure SET favorite = ( "
						+ "SELECT 1 "
						+ "FROM favorites "
						+ "WHERE name = NEW.name AND (mime = NEW.mime OR mime IS NULL AND mime IS "
						+ "NULL) AND size = NEW.size) WHERE path = NEW.path; "
						+ "END;");

				// Add is_uploaded column for file_structure.
				db.execSQL("ALTER TABLE file_structure ADD COLUMN "
						+ "is_uploaded INTEGER");

				// Add pending_local column for file_structure
				db.execSQL("ALTER TABLE file_structure ADD COLUMN "
						+ "pending_local TEXT");

				// Add mtime for photos
				db.execSQL("ALTER TABLE photo_albums ADD COLUMN "
						+ "mtime INTEGER");

				// Add parent path for content
				db.execSQL("ALTER TABLE content ADD COLUMN "
						+ "parent_path TEXT");

				// Add parent path for favorites
				db.execSQL("ALTER TABLE favorites ADD COLUMN "
						+ "parent_path TEXT");

				// Recreate pending_upload with the new schema, keeping its rows.
				try {
					// SQLite ALTER TABLE cannot change constraints or drop columns, so the table
					// is saved to a file, dropped, recreated and refilled. The copy must come
					// before the DROP, or the rows are gone.
					File f = DatabaseModificationUtil.copyTableToFile(
							db, "pending_upload");
					db.execSQL("DROP TABLE IF EXISTS pending_upload");
					// ON CONFLICT IGNORE drops any insert whose (name, local_path,
					// destination_path, account) already exists, including rows restored from the
					// file.
					db.execSQL("CREATE TABLE IF NOT EXISTS pending_upload (_id INTEGER PRIMARY KEY "
							+ "AUTOINCREMENT, "
							+ "name TEXT, "
							+ "local_path TEXT, "
							+ "destination_path TEXT, "
							+ "uploaded INTEGER DEFAULT 0, "
							+ "account TEXT, "
							+ "auto_upload INTEGER DEFAULT 0, "
							+ "timeuploaded INTEGER DEFAULT 0, "
							+ "absolute_parent_path TEXT, "
							+ "retry_counter INTEGER DEFAULT 0, "
							+ "UNIQUE ( name, local_path, destination_path, account) ON CONFLICT IGNORE"
							+ ");");
					// If a DatabaseMigrationException is thrown anywhere in this try, the
					// remaining steps are skipped. That includes rebuilding favorites when
					// pending_upload fails. The upgrade then goes on with the triggers below.
					DatabaseModificationUtil.copyFileToTable(db, f,
							"pending_upload", oldVersion, newVersion);
					f.delete();

					// Recreate favorites with the new schema, keeping its rows.
					f = DatabaseModificationUtil.copyTableToFile(
							db, "favorites");
					db.execSQL("DROP TABLE IF EXISTS favorites");
					// ON UPDATE CASCADE carries a path rename in file_structure into favorites,
					// but only while SQLite foreign key enforcement is switched on. UNIQUE (path)
					// ON CONFLICT IGNORE keeps the first row for each path.
					db.execSQL("CREATE TABLE IF NOT EXISTS favorites ("
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, "
							+ "downloaded INTEGER DEFAULT 0, "
							+ "local_path TEXT, "
							+ "retry_counter INTEGER DEFAULT 0, "
							+ "account_email TEXT, "
							+ "UNIQUE ( path) ON CONFLICT IGNORE"
							+ ");");
					DatabaseModificationUtil.copyFileToTable(db, f,
							"favorites", oldVersion, newVersion);
					f.delete();
				} catch (final DatabaseMigrationException e) {
					e.printStackTrace();
				}

				// trigger to queue the local file for deletion
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS delete_favorite_insert_pending_delete "
						+ "AFTER DELETE ON favorites "
						+ "FOR EACH ROW "
						+ "BEGIN "
						+ " INSERT INTO pending_delete"
						+ "("
						+ "local_path) "
						+ "VALUES ( OLD.local_path); "
						+ "END;");

				// trigger to update content and file_structure (set favorite
				// status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_favorite_update_content_and_file_structure "
						+ "AFTER INSERT ON favorites "
						+ "BEGIN "
						+ " UPDATE content SET favorite = 1 "
						+ "WHERE name = NEW.name AND size = NEW.size AND "
						+ "(mime = NEW.mime OR mime IS NULL AND mime IS NULL)"
						+ "; "
						+ " UPDATE file_structure SET favorite = 1 "
						+ "WHERE name = NEW.name AND size = NEW.size AND "
						+ "(mime = NEW.mime OR mime IS NULL AND mime IS NULL)"
						+ "; "
						+ "END;");

				// trigger to update content and file_structure (set favorite
				// status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_content_and_file_structure "
						+ "AFTER DELETE ON favorites "
						+ "BEGIN "
						+ " UPDATE content SET favorite = 0 "
						+ "WHERE name = OLD.name AND size = OLD.size AND "
						+ "(mime = OLD.mime OR mime IS NULL AND mime IS NULL)"
						+ "; "
						+ " UPDATE file_structure SET favorite = 0 "
						+ "WHERE name = OLD.name AND size = OLD.size AND "
						+ "(mime = OLD.mime OR mime IS NULL AND mime IS NULL)"
						+ "; "
						+ "END;");

				// trigger to update photo (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_photo_album "
						+ "AFTER DELETE ON favorites "
						+ "WHEN  ( "
						+ "SELECT COUNT(*) "
						+ "FROM favorites "
						+ "WHERE album = OLD.album AND mime LIKE '%image%' AND "
						+ "(artist = OLD.artist OR artist IS NULL "
						+ "AND OLD.artist IS NULL)) = 0 "
						+ "BEGIN "
						+ "UPDATE photo_albums SET " + "favorite = 0 "
						+ "WHERE " + "name = OLD.album AND (artist = OLD.artist "
						+ "OR artist IS NULL AND OLD.artist IS NULL);  "
						+ "END;");

				// trigger to update music (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_music_album "
						+ "AFTER DELETE ON favorites "
						+ "WHEN  ( "
						+ "SELECT COUNT(*) "
						+ "FROM favorites "
						+ "WHERE album = OLD.album AND mime LIKE '%audio%' AND (artist = OLD"
						+ ".artist OR artist IS NULL AND OLD.artist IS NULL)) = 0 "
						+ "BEGIN "
						+ "UPDATE music_albums SET "
						+ "favorite = 0 "
						+ "WHERE " + "name = OLD.album AND (artist = OLD.artist "
						+ "OR artist IS NULL AND OLD.artist IS NULL);  "
						+ "END;");
			}

			if (oldVersion < 60) {
				// Recreate recents with the new schema, keeping its rows.
				try {
					final File f = DatabaseModificationUtil.copyTableToFile(
							db, "recents");
					db.execSQL("DROP TABLE IF EXISTS recents");
					// UNIQUE (path, recently_viewed_type) ON CONFLICT REPLACE means viewing the
					// same path again under the same type replaces the row. The newer access_time
					// then wins. last_known_position is -1 until a position is stored.
					db.execSQL("CREATE TABLE IF NOT EXISTS recents ("
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, "
							+ "access_time INTEGER, "
							+ "last_known_position INTEGER DEFAULT -1, "
							+ "recently_viewed_type INTEGER, "
							+ "UNIQUE ( path, recently_viewed_type) ON "
							+ "CONFLICT REPLACE" + ");");

					DatabaseModificationUtil.copyFileToTable(db, f,
							"recents", oldVersion, newVersion);
					f.delete();
				} catch (final DatabaseMigrationException e) {
					e.printStackTrace();
				}
				db.execSQL("DROP TRIGGER IF EXISTS delete_till_50");
				// Add a table for recently added files.
				db.execSQL("CREATE TABLE IF NOT EXISTS recently_added_files ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "album TEXT, artist TEXT, name TEXT, "
						+ "manifest_name TEXT, mime TEXT, "
						+ "path TEXT, "
						+ "type INTEGER, id TEXT NOT NULL, size TEXT, "
						+ "file_type INTEGER, "
						+ "category TEXT, "
						+ "last_refresh_time INTEGER, "
						+ "UNIQUE ( path) ON CONFLICT REPLACE);");

				// Fires after an insert that leaves more than ten 'photos' rows. The subquery
				// selects the ten 'photos' rows with the latest access_time.
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_photo_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'photos') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'photos' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");

				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_music_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'music') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'music' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_video_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'videos') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'videos' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_document_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'documents') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'documents' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_favorite_from_recent_if_more_than_ten "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE category = 'favorites') > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE category = 'favorites' "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");

				// Set up trigger to clean recent when favorite has been
				// deleted.
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_delete_recent "
						+ "AFTER DELETE ON favorites "
						+ "BEGIN "
						+ " DELETE FROM recents WHERE path = OLD.path AND category = 'favorites';  "
						+ "END;");

				// Add mirrored to all file list tables.
				db.execSQL("ALTER TABLE content ADD COLUMN "
						+ "mirrored TEXT");
				// mirrored is added to every file list table, so queries can read it from any of
				// them.
				db.execSQL("ALTER TABLE photo_albums ADD COLUMN "
						+ "mirrored TEXT");
				db.execSQL("ALTER TABLE music_albums ADD COLUMN "
						+ "mirrored TEXT");
				db.execSQL("ALTER TABLE file_structure ADD COLUMN "
						+ "mirrored TEXT");

			}

			if (oldVersion < 61) {
				// Add mtime to file_structure and music_albums.
				db.execSQL("ALTER TABLE file_structure ADD COLUMN "
						+ "mtime INTEGER");
				db.execSQL("ALTER TABLE music_albums ADD COLUMN "
						+ "mtime INTEGER");

				// Add export table.
				db.execSQL("CREATE TABLE IF NOT EXISTS exports ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "path TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, "
						+ "downloaded INTEGER DEFAULT 0, "
						+ "local_path TEXT, "
						+ "retry_counter INTEGER DEFAULT 0" + ");");
			}

			// UNIQUE (instance_id) ON CONFLICT REPLACE means a message fetched again with the same
			// instance_id replaces the stored row. sent_msg_received goes back to its default of 0
			// unless the insert sets it.
			if (oldVersion < 62) {
				// Add messages table.
				db.execSQL("CREATE TABLE IF NOT EXISTS messages ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "priority INTEGER," + "topic TEXT, title TEXT, "
						+ "message TEXT, button_text TEXT, url INTEGER, "
						+ "published INTEGER, "
						+ "expires INTEGER, slug TEXT, "
						+ "instance_id TEXT NOT NULL, "
						+ "last_refresh_time INTEGER, "
						+ "sent_msg_received INTEGER DEFAULT 0, "
						+ "UNIQUE ( instance_id) ON CONFLICT REPLACE);");
			}
			
			// These ALTERs are wrapped so that a column that already exists does not abort the
			// upgrade. Any other exception from the statement is swallowed too.
			if(oldVersion <63){
				try {
					db.execSQL("ALTER TABLE file_structure ADD COLUMN category TEXT");
				} catch (Exception e) {
					//nothing to do, column already exists 
				} 
				try {
					db.execSQL("ALTER TABLE file_structure ADD COLUMN absolute_parent_path TEXT");
					
				} catch (Exception e) {
						//nothing to do, column already exists 
				}
				
				// Order matters: parent_path must be copied into absolute_parent_path before it is
				// cleared. For example, parent_path '/a/b' ends up as absolute_parent_path '/a/b'
				// and parent_path ''.
				db.execSQL("UPDATE file_structure SET absolute_parent_path = parent_path");
				db.execSQL("UPDATE file_structure SET parent_path = ''");
				
				
				
				try {
					db.execSQL("ALTER TABLE pending_upload ADD COLUMN retry_counter TEXT" );
				} catch (Exception e) {
					//nothing to do, column already exists 
				}
				// These triggers are dropped explicitly. Triggers defined on content are removed
				// by SQLite together with the table on the next line.
				db.execSQL("DROP TRIGGER IF EXISTS insert_favorite_update_content_and_file_structure");
				db.execSQL("DROP TRIGGER IF EXISTS delete_favorite_update_content_and_file_structure");
				db.execSQL("DROP TRIGGER IF EXISTS insert_file_structure_query_favorite");
				db.execSQL("DROP TABLE IF EXISTS content");
				
				
				// f is reused by every copy below and deleted after each successful restore.
				File f = null;
				try {
					f = DatabaseModificationUtil.copyTableToFile(db, "favorites");
					// Favorites rows are written into file_structure first. favorites itself is
					// rebuilt afterwards from a second copy.
					DatabaseModificationUtil.copyFileToTable(db, f, "file_structure", oldVersion, newVersion);
					if(f != null){
						f.delete();
					}
					// A fresh copy is needed because the file from the first copy was deleted just
					// above.
					f = DatabaseModificationUtil.copyTableToFile(db, "favorites");
					db.execSQL("DROP TABLE IF EXISTS favorites");
					// Same favorites schema as the version 59 rebuild.
					db.execSQL("CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path "
							+ "TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, downloaded INTEGER DEFAULT 0, local_path TEXT, retry_counter "
							+ "INTEGER DEFAULT 0, account_email TEXT, UNIQUE ( path) ON CONFLICT IGNORE);");
					DatabaseModificationUtil.copyFileToTable(db, f, "favorites", oldVersion, newVersion);
					if(f != null){
						f.delete();
					}
					
				} catch (final DatabaseMigrationException e) {
					LogUtil.d(TAG, "migrate favorite exception!!!!!!!!!!!!!!!!!!!!!!!!");
					e.printStackTrace();
				}
				// exports is rebuilt with the columns it was created with in version 61. A failure
				// here does not stop the recents rebuild below.
				try {
					f = DatabaseModificationUtil.copyTableToFile(
							db, "exports");
					db.execSQL("DROP TABLE IF EXISTS exports");
					db.execSQL("CREATE TABLE IF NOT EXISTS exports (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path "
							+ "TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, downloaded INTEGER DEFAULT 0, local_path TEXT, retry_counter "
							+ "INTEGER DEFAULT 0);");
					DatabaseModificationUtil.copyFileToTable(db, f,
							"exports", oldVersion, newVersion);
					if(f != null){
						f.delete();
					}
				} catch (final DatabaseMigrationException e) {
					e.printStackTrace();
				}
				
				// recents is rebuilt with the version 60 schema, keeping its rows.
				try {
					f = 							DatabaseModificationUtil.copyTableToFile(db, "recents");
					db.execSQL("DROP TABLE IF EXISTS recents");
					db.execSQL("CREATE TABLE IF NOT EXISTS recents (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "path "
							+ "TEXT REFERENCES file_structure(path) ON UPDATE CASCADE, access_time INTEGER, last_known_position INTEGER DEFAULT -1, "
							+ "recently_viewed_type INTEGER, UNIQUE ( path, recently_viewed_type) ON CONFLICT REPLACE);");

					DatabaseModificationUtil.copyFileToTable(db, f,
							"recents", oldVersion, newVersion);
					if(f != null) {	
						f.delete();
					}
					
				} catch (final DatabaseMigrationException e) {
					e.printStackTrace();
				}

				//drop recent triggers
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_photo_from_recent_if_more_than_ten");
				// The category-based trim triggers are removed. Their replacements below filter on
				// recently_viewed_type.
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_music_from_recent_if_more_than_ten");
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_video_from_recent_if_more_than_ten");
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_document_from_recent_if_more_than_ten");
				db.execSQL("DROP TRIGGER IF EXISTS remove_old_favorite_from_recent_if_more_than_ten");
				
				//drop highlights and everything tables
				db.execSQL("DROP TABLE IF EXISTS highlights");
				db.execSQL("DROP TABLE IF EXISTS everything");
				
				//add new triggers, cascading favorites, file_structure, photos, music and recents
				// trigger to update file_structure (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_favorite_update_file_structure "
						+ "AFTER INSERT ON favorites "
						+ "BEGIN "
						+ " UPDATE file_structure SET favorite = 1 "
						+ "WHERE path = NEW.path; "
						+ "END;");

				// trigger to update file_structure (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_file_structure "
						+ "AFTER DELETE ON favorites "
						+ "BEGIN "
						+ " UPDATE file_structure SET favorite = 0 "
						+ "WHERE path = OLD.path; "
						+ "END;");

				// trigger to update photo (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_photo_album_63 "
						+ "AFTER UPDATE OF favorite ON file_structure "
						+ "WHEN NEW.favorite = 0 AND "
						+ " ( "
						+ "SELECT COUNT(*) "
						+ "FROM file_structure "
						+ "WHERE album = NEW.album AND mime LIKE '%image%' AND "
						+ "(artist = NEW.artist OR artist IS NULL "
						+ "AND NEW.artist IS NULL)) = 0 "
						+ "BEGIN "
						+ "UPDATE photo_albums SET " + "favorite = 0 "
						+ "WHERE " + "name = NEW.album AND (artist = NEW.artist "
						+ "OR artist IS NULL AND NEW.artist IS NULL);  "
						+ "END;");
				
				// trigger to update music (set favorite status)
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_update_music_album_63 "
						+ "AFTER UPDATE OF favorite ON file_structure "
						+ "WHEN NEW.favorite = 0 AND "
						+ " ( "
						+ "SELECT COUNT(*) "
						+ "FROM file_structure "
						+ "WHERE album = NEW.album AND mime LIKE '%audio%' AND "
						+ "(artist = NEW.artist OR artist IS NULL "
						+ "AND NEW.artist IS NULL)) = 0 "
						+ "BEGIN "
						+ "UPDATE music_albums SET " + "favorite = 0 "
						+ "WHERE " + "name = NEW.album AND (artist = NEW.artist "
						+ "OR artist IS NULL AND NEW.artist IS NULL);  "
						+ "END;");
				
				
				// Set up trigger to clean recent when favorite has been
				// deleted.
				db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_favorite_delete_recent_63 "
						+ "AFTER DELETE ON favorites "
						+ "BEGIN "
						+ " DELETE FROM recents WHERE path = OLD.path AND recently_viewed_type = 4;  "
						+ "END;");
				
				// The trigger names pair recently_viewed_type 0 with photos, 1 with video, 2 with
				// music, 3 with documents and 4 with favorites. The _63 triggers and
				// delete_favorite_delete_recent_63 use the same numbers.
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_photo_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 0) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 0 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");

				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_music_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 2) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 2 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_video_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 1) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 1 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_document_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 3) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 3 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS remove_old_favorite_from_recent_if_more_than_ten_63 "
						+ "AFTER INSERT ON recents "
						+ "WHEN "
						+ " ( SELECT COUNT(*) FROM recents WHERE recently_viewed_type = 4) > 10 "
						+ "BEGIN "
						+ "DELETE FROM recents WHERE _id NOT IN ( SELECT _id "
						+ "FROM recents "
						+ "WHERE recently_viewed_type = 4 "
						+ "ORDER BY access_time DESC " + "LIMIT 10 " + ");"
						+ "END");
				// Only an UPDATE of uploaded fires this trigger. An insert that already has
				// uploaded = 1 does not. Matching uses name and absolute_parent_path, which were
				// filled from parent_path earlier in this block.
				db.execSQL(" CREATE TRIGGER IF NOT EXISTS update_file_structure_after_update_pending_upload "
					+ "AFTER UPDATE OF uploaded ON pending_upload "
					+ "WHEN NEW.uploaded = 1 "
					+ "BEGIN "
					+ " UPDATE file_structure SET is_uploaded = 1 "
					+ "WHERE name = NEW.name AND absolute_parent_path = NEW.absolute_parent_path; "
					+ "END");
			}

		}

	}
}
