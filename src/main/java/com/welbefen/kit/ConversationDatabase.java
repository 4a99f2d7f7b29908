/*
 * Opens the encrypted conversation store through SQLCipher and builds or upgrades its schema.
 * Every instance shares one static ConversationDatabaseHelper and a reference count guarded by
 * lock: each constructor increments the count, and close decrements it once per instance and
 * closes the helper when it reaches zero. On first creation the helper builds the tables, imports
 * an older unencrypted store if one exists, and then replays every schema step listed in VERSIONS.
 * openDatabase tries three keys in turn and re-keys the file to the device's unique identifier
 * when a fallback key opened it.
 */
package com.welbefen.kit;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class ConversationDatabase {
	public static final String DATABASE_NAME = "CONVERSATION_CIPHERED.db";
	/**
	 * Must equal the last VERSIONS entry, because onUpgrade walks VERSIONS to choose its steps; a
	 * new schema version needs an entry in VERSIONS, a case in onUpgrade and this constant raised,
	 * all together.
	 */
	public static final int DATABASE_VERSION = 53725;
	/**
	 * Ordered list of schema versions. A step's position, not its numeric value, decides what runs
	 * after a given old version. Entries 0, 1 and 2 have no upgrade case and serve only as
	 * starting points.
	 */
	private static Integer[] VERSIONS = new Integer[] { 0, 1, 2, 52923, 53300,
			53400, 53505, 53725 };

	/**
	 * Kept per instance, so close decrements refCount at most once for each object, even when it
	 * is called again or from finalize.
	 */
	private boolean isOpened = false;
	/**
	 * Shared by every instance and created by the first constructor. close closes it but keeps the
	 * reference, so later instances reuse the same helper object.
	 */
	private static ConversationDatabaseHelper helper = null;
	private static int refCount = 0;
	private static Object lock = new Object();

	static class ConversationDatabaseHelper extends ProgressDialogDbHelper {

		public ConversationDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Logger2.log("debug",
					"DBStoreHelper [DatabaseHelper]Create finish");
		}

		/**
		 * Creates the tables and indexes for a brand-new file. Each unique index pairs a server id
		 * with current_user_id, so one file holds rows for several users, and an INSERT OR REPLACE
		 * on the same pair overwrites the row instead of adding a second. Columns from later
		 * versions are absent here; onCreate adds them by running onUpgrade from 0.
		 */
		private void firstCreate(SQLiteDatabase db) {
			// 消息会话表
			String sql = "CREATE TABLE conversation_list ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "conversation_id INTEGER, "
					+ "conversation_name TEXT, "
					+ "creator_id INTEGER, "
					+ "current_user_id INTEGER, "
					+ "feed_id INTEGER, "
					+ "interlocutor_user_ids TEXT, "
					+ "last_msg_id INTEGER, "
					+ "last_msg_system TEXT, "
					+ "last_msg_sender_id INTEGER, "
					+ "last_msg_type TEXT, "
					+ "last_msg_text TEXT, "
					+ "last_msg_att_id INTEGER, "
					+ "last_msg_att_catalog TEXT, "
					+ "last_msg_att_title TEXT, "
					+ "last_msg_article_title TEXT, "
					+ "ocu_id INTEGER, "
					+ "update_at TEXT, "
					+ "msg_count INTEGER, "
					+ "unread_msg_count INTEGER, "
					+ "multi_user TEXT, "
					+ "type TEXT, "
					+ "web_url TEXT, "
					+ "api_url TEXT, "
					+ "top_at TEXT, "
					+ "display_order INTEGER, "
					+ "is_draft TEXT, "
					+ "graph_id TEXT, "
					+ "graph_json TEXT, "
					+ "last_msg_state INTEGER, "
					+ "is_notify TEXT, "
					+ "avatar_url TEXT, "
					+ "state INTEGER, "
					+ "draft_text TEXT, "
					+ "catalog_id TEXT, "
					+ "interlocutor_user_names TEXT, "
					+ "vip_user_ids TEXT, "
					+ "message_order TEXT, "
					+ "custom_key TEXT, "
					+ "EXT_1 TEXT, "
					+ "EXT_2 TEXT, "
					+ "EXT_3 TEXT, "
					+ "EXT_4 TEXT, "
					+ "EXT_5 TEXT, "
					+ "EXT_6 TEXT, "
					+ "EXT_7 TEXT, "
					+ "EXT_8 TEXT, "
					+ "EXT_9 TEXT, "
					+ "EXT_10 TEXT)";
			db.execSQL(sql);

			sql = "CREATE INDEX c_id ON conversation_list("
					+ "conversation_id ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX u_id ON conversation_list("
					+ "current_user_id ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX iu_id ON conversation_list("
					+ "interlocutor_user_ids ASC)";
			db.execSQL(sql);

			sql = "CREATE UNIQUE INDEX conversation_key ON "
					+ "conversation_list("
					+ "conversation_id, "
					+ "current_user_id)";
			db.execSQL(sql);

			// 消息列表
			sql = "CREATE TABLE message_list ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "message_id INTEGER, "
					+ "conversation_id INTEGER, "
					+ "current_user_id INTEGER, "
					+ "sender_id INTEGER, "
					+ "type TEXT, " + "created_at"
					+ " TEXT, " + "message_type TEXT, "
					+ "body_text TEXT, "
					+ "article_count INTEGER, "
					+ "articles_json TEXT, "
					+ "content_type TEXT, "
					+ "file_id INTEGER, "
					+ "icon TEXT, " + "name"
					+ " TEXT, " + "size INTEGER, "
					+ "duration INTEGER, "
					+ "new_flag TEXT, "
					+ "download_url TEXT, "
					+ "open_preview_url TEXT, "
					+ "preview TEXT, "
					+ "preview_url TEXT, "
					+ "thumbnail_url TEXT, "
					+ "system TEXT, " + "state"
					+ " TEXT, " + "local_attach TEXT, "
					+ "graph_json TEXT, "
					+ "file_upload_start_index TEXT, "
					+ "original_image TEXT, "
					+ "owa_url TEXT, "
					+ "EXT_1 TEXT, " + "EXT_2"
					+ " TEXT, " + "EXT_3 TEXT, "
					+ "EXT_4 TEXT, " + "EXT_5"
					+ " TEXT, " + "EXT_6 TEXT, "
					+ "EXT_7 TEXT, " + "EXT_8"
					+ " TEXT, " + "EXT_9 TEXT, "
					+ "EXT_10 TEXT)";

			db.execSQL(sql);

			sql = "CREATE INDEX m_c_id ON message_list("
					+ "conversation_id ASC)";

			db.execSQL(sql);

			sql = "CREATE INDEX m_u_id ON message_list("
					+ "current_user_id ASC)";

			db.execSQL(sql);

			sql = "CREATE UNIQUE INDEX conversation_message_key ON "
					+ "message_list(" + "message_id"
					+ ", " + "current_user_id)";
			db.execSQL(sql);

			// 个人联系人
			sql = "CREATE TABLE personal_contact_list ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "current_user_id INTEGER, "
					+ "person_id INTEGER, "
					+ "person_name TEXT, "
					+ "mobile_number TEXT, "
					+ "preferred_mobile TEXT, "
					+ "pinyin TEXT, "
					+ "short_pinyin TEXT, "
					+ "role_code INTEGER, "
					+ "avatar_url TEXT, "
					+ "department_name TEXT, "
					+ "email TEXT, "
					+ "work_number TEXT, "
					+ "call_phones TEXT, "
					+ "login_name TEXT, "
					+ "email_exts TEXT, "
					+ "EXT_1 TEXT, "
					+ "EXT_2 TEXT, "
					+ "EXT_3 TEXT, "
					+ "EXT_4 TEXT, "
					+ "EXT_5 TEXT, "
					+ "EXT_6 TEXT, "
					+ "EXT_7 TEXT, "
					+ "EXT_8 TEXT, "
					+ "EXT_9 TEXT, "
					+ "EXT_10 TEXT)";

			db.execSQL(sql);

			sql = "CREATE INDEX pc_pn_si ON personal_contact_list"
					+ "(" + "person_name ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX pc_mn_si ON personal_contact_list"
					+ "(" + "mobile_number ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX pc_pmn_si ON "
					+ "personal_contact_list" + "("
					+ "preferred_mobile ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX pc_py_si ON personal_contact_list"
					+ "(" + "pinyin ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX pc_spy_si ON personal_contact_list"
					+ "(" + "short_pinyin ASC)";
			db.execSQL(sql);

			// 公众号
			sql = "CREATE TABLE ocu_info_list ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "current_user_id INTEGER, "
					+ "public_person_id INTEGER, "
					+ "person_name TEXT, "
					+ "role_code INTEGER, "
					+ "avatar_url TEXT, "
					+ "signature TEXT, "
					+ "ocu_json TEXT, "
					+ "display_order TEXT, "
					+ "ocu_type TEXT, "
					+ "EXT_1 TEXT, " + "EXT_2"
					+ " TEXT, " + "EXT_3 TEXT, "
					+ "EXT_4 TEXT, " + "EXT_5"
					+ " TEXT, " + "EXT_6 TEXT, "
					+ "EXT_7 TEXT, " + "EXT_8"
					+ " TEXT, " + "EXT_9 TEXT, "
					+ "EXT_10 TEXT)";
			db.execSQL(sql);

			sql = "CREATE INDEX o_p_id ON ocu_info_list("
					+ "public_person_id ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX o_c_id ON ocu_info_list("
					+ "current_user_id ASC)";
			db.execSQL(sql);

			sql = "CREATE UNIQUE INDEX ocu_info_key ON ocu_info_list"
					+ "(" + "public_person_id, "
					+ "current_user_id)";
			db.execSQL(sql);

			// 邮件联系人
			sql = "CREATE TABLE mail_contact_list ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, "
					+ "address TEXT, "
					+ "user_id INTEGER, "
					+ "user_avatar TEXT, "
					+ "type TEXT, "
					+ "update_at TEXT, "
					+ "current_user_id INTEGER, "
					+ "EXT_1 TEXT, "
					+ "EXT_2 TEXT, "
					+ "EXT_3 TEXT, "
					+ "EXT_4 TEXT, "
					+ "EXT_5 TEXT, "
					+ "EXT_6 TEXT, "
					+ "EXT_7 TEXT, "
					+ "EXT_8 TEXT, "
					+ "EXT_9 TEXT, "
					+ "EXT_10 TEXT)";
			db.execSQL(sql);

			sql = "CREATE INDEX a_i ON mail_contact_list("
					+ "address ASC)";
			db.execSQL(sql);

			// AppstoreApp
			sql = "CREATE TABLE appstore_app_list ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "oid INTEGER, " + "type"
					+ " INTEGER, " + "current_user_id INTEGER, "
					+ "android_launcher TEXT, "
					+ "app_id TEXT, "
					+ "description TEXT, "
					+ "avatar_url TEXT, "
					+ "is_default_install char(1), "
					+ "show_in_flipper char(1), "
					+ "name TEXT, " + "version"
					+ " TEXT, " + "version_code INTEGER, "
					+ "network_id INTEGER, "
					+ "app_order INTEGER, "
					+ "package_name TEXT, "
					+ "upgrade_info_url TEXT, "
					+ "url TEXT, " + "EXT_1"
					+ " TEXT, " + "EXT_2 TEXT, "
					+ "EXT_3 TEXT, " + "EXT_4"
					+ " TEXT, " + "EXT_5 TEXT, "
					+ "EXT_6 TEXT, " + "EXT_7"
					+ " TEXT, " + "EXT_8 TEXT, "
					+ "EXT_9 TEXT, "
					+ "EXT_10 TEXT)";
			db.execSQL(sql);

			// VIP 联系人表
			sql = "CREATE TABLE vip_contact_list ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "current_user_id INTEGER, "
					+ "person_id INTEGER, "
					+ "person_name TEXT, "
					+ "mobile_number TEXT, "
					+ "preferred_mobile TEXT, "
					+ "pinyin TEXT, "
					+ "short_pinyin TEXT, "
					+ "role_code INTEGER, "
					+ "avatar_url TEXT, "
					+ "department_name TEXT, "
					+ "email TEXT, "
					+ "work_number TEXT, "
					+ "call_phones TEXT, "
					+ "login_name TEXT, "
					+ "email_exts TEXT, "
					+ "EXT_1 TEXT, "
					+ "EXT_2 TEXT, "
					+ "EXT_3 TEXT, "
					+ "EXT_4 TEXT, "
					+ "EXT_5 TEXT, "
					+ "EXT_6 TEXT, "
					+ "EXT_7 TEXT, "
					+ "EXT_8 TEXT, "
					+ "EXT_9 TEXT, "
					+ "EXT_10 TEXT)";
			db.execSQL(sql);

			sql = "CREATE INDEX vp_pn_si ON vip_contact_list("
					+ "person_name ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX vp_mn_si ON vip_contact_list("
					+ "mobile_number ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX vp_pmn_si ON vip_contact_list("
					+ "preferred_mobile ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX vp_py_si ON vip_contact_list("
					+ "pinyin ASC)";
			db.execSQL(sql);

			sql = "CREATE INDEX vp_spy_si ON vip_contact_list("
					+ "short_pinyin ASC)";
			db.execSQL(sql);

			// 初始化标志
			sql = "CREATE TABLE init_flag (is_init INTEGER)";
			db.execSQL(sql);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Order matters: the tables must exist before the legacy import writes into them and
			// before onUpgrade alters them. Starting onUpgrade at 0 adds every later column, so a
			// fresh file ends with the same schema as an upgraded one.
			firstCreate(db);

			migrateLegacyConversationDb(db);

			onUpgrade(db, 0, ConversationDatabase.DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Finds oldVersion's index in VERSIONS and runs each later step in order inside one
			// transaction. Example: oldVersion 53300 is index 4, so the steps for 53400, 53505 and
			// 53725 run. An oldVersion not in the list leaves old at 0, so every step runs.
			// newVersion is not read, and the loop always runs to the end of VERSIONS.
			try {
				db.beginTransaction();
				int old = 0;
				for (int i = 0; i < VERSIONS.length; i++) {
					if (VERSIONS[i] == oldVersion) {
						old = i;
						break;
					}
				}

				for (int i = old + 1; i < VERSIONS.length; i++) {
					// Each step catches its own exceptions, so one failed ALTER, such as a column
					// that already exists, is logged while the remaining steps still run and the
					// transaction is still marked successful.
					switch (VERSIONS[i]) {
						case 52923:
							addFollowedByColumn(db);
							break;
						case 53300:
							addAppCenterColumns(db);
							break;
						case 53400:
							addPermissionColumn(db);
							break;
						case 53505:
							addDeptColumns(db);
							break;
						case 53725:
							addInviteConfirmColumn(db);
							break;
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Step for 52923. SQLite's ADD COLUMN leaves existing rows with NULL in the new column.
		 */
		private void addFollowedByColumn(SQLiteDatabase db) {
			try {
				String fixSql = "ALTER TABLE  ocu_info_list"
						+ " ADD COLUMN followed_by_current TEXT";
				db.execSQL(fixSql);
			} catch (Exception ex) {
				Log.e("ConversationDbAccess", "fixAddFollowedBy error!");
				ex.printStackTrace();
			}
		}

		/**
		 * Step for 53300. The four columns share one try, so a failure skips the columns after it
		 * while those added before it stay.
		 */
		private void addAppCenterColumns(SQLiteDatabase db) {
			try {
				String fixSql = "ALTER TABLE  appstore_app_list"
						+ " ADD COLUMN appsID TEXT";
				db.execSQL(fixSql);
				fixSql = "ALTER TABLE  appstore_app_list"
						+ " ADD COLUMN bundled_install"
						+ " char(1)";
				db.execSQL(fixSql);
				fixSql = "ALTER TABLE  appstore_app_list"
						+ " ADD COLUMN categories TEXT";
				db.execSQL(fixSql);
				fixSql = "ALTER TABLE  appstore_app_list"
						+ " ADD COLUMN flipper_avatar_url"
						+ " TEXT";
				db.execSQL(fixSql);
			} catch (Exception ex) {
				Log.e("ConversationDbAccess", "appCenterCategroy error!");
				ex.printStackTrace();
			}
		}

		/**
		 * Step for 53400.
		 */
		public void addPermissionColumn(SQLiteDatabase db) {
			try {
				String fixSql = "ALTER TABLE  personal_contact_list"
						+ " ADD COLUMN permission"
						+ " INTEGER";
				db.execSQL(fixSql);
			} catch (Exception ex) {
				Log.e("ConversationDbAccess", "personal_contact_list upgrade  error!");
				ex.printStackTrace();
			}
		}

		/**
		 * Step for 53505. dept_id is added only if adding dept_code succeeded, since both share
		 * one try.
		 */
		public void addDeptColumns(SQLiteDatabase db) {
			try {
				String fixSql = "ALTER TABLE  personal_contact_list"
						+ " ADD COLUMN dept_code TEXT";
				db.execSQL(fixSql);
				fixSql = "ALTER TABLE  personal_contact_list"
						+ " ADD COLUMN dept_id INTEGER";
				db.execSQL(fixSql);
			} catch (Exception ex) {
				Log.e("ConversationDbAccess", "personal_contact_list upgrade  error!");
				ex.printStackTrace();
			}
		}

		/**
		 * Step for 53725, which is the current DATABASE_VERSION, so this is the last step any
		 * upgrade runs.
		 */
		private void addInviteConfirmColumn(SQLiteDatabase database) {
			try {
				String fixSql = "ALTER TABLE  conversation_list"
						+ " ADD COLUMN invite_confirm TEXT";
				database.execSQL(fixSql);
			} catch (Exception ex) {
				Log.e("ConversationDbAccess", "personal_contact_list upgrade  error!");
				ex.printStackTrace();
			}
		}

		/**
		 * Runs only from onCreate. If the older file exists, MXKitDBCipherMigrater copies its
		 * contents into db, any progress dialog the base class showed is dismissed, and the old
		 * file is deleted. Otherwise init_flag receives a row with 1, so this method writes the
		 * flag only when there was nothing to import.
		 */
		private void migrateLegacyConversationDb(SQLiteDatabase db) {
			// 查看是否有未加密的旧库需要迁移
			Log.e("MXKitDBCipherMigrater", "[doDBMigrate]");

			if (UiHelper.databaseExists("CONVERSATION.db")) {
				MXKitDBCipherMigrater.migrateConversationDB(context, db);
				// dismiss dialog
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				UiHelper.deleteDatabase("CONVERSATION.db");
			} else {
				String sql = "INSERT OR REPLACE INTO init_flag (is_init) VALUES (1)";
				db.execSQL(sql, new Object[0]);
			}
		}
	};

	/**
	 * 构造方法
	 */
	public ConversationDatabase(Context context) {
		// Only the first instance creates the helper with its context; later instances raise the
		// count and leave the existing helper as it is.
		synchronized (lock) {
			refCount++;
			isOpened = true;
			if (helper == null) {
				helper = new ConversationDatabaseHelper(context);
			}
		}
	}

	/**
	 * Tries keys in order: the device's unique identifier, then the app key, then the empty key. A
	 * database opened by either fallback is re-keyed with changePassword to the unique identifier
	 * and reopened, so the next call succeeds on the first try. Returns null only when all three
	 * attempts fail.
	 */
	public SQLiteDatabase openDatabase(Context context) {
		String appKey = UiHelper.getDbCipherKey(context);
		String uniqueIdentifier = UiHelper.getUniqueIdentifier(context);
		SQLiteDatabase mDatabase = null;

		try {
			mDatabase = helper.getWritableDatabase(uniqueIdentifier);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mDatabase == null) {
			try {
				mDatabase = helper.getWritableDatabase(appKey);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (mDatabase == null) {
				try {
					mDatabase = helper.getWritableDatabase("");
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (mDatabase != null) {
					// unencrypted database: re-key it with the unique identifier
					mDatabase.changePassword(uniqueIdentifier);
					mDatabase = helper
							.getWritableDatabase(uniqueIdentifier);

				} else {
					return null;
				}
			} else {
				// database keyed with the app key: re-key it with the unique identifier
				mDatabase.changePassword(uniqueIdentifier);
				mDatabase = helper
						.getWritableDatabase(uniqueIdentifier);
			}
		}
		return mDatabase;
	}

	/**
	 * 关闭操作
	 */
	public void close() {
		// A second close on the same instance returns here without touching refCount, which keeps
		// the count balanced with constructor calls.
		if(!isOpened) return;
		synchronized (lock) {
			isOpened = false;
			refCount--;
			// Example: with three instances constructed and then closed, the count goes 3, 2, 1,
			// 0, and only the last close calls helper.close.
			if (refCount <= 0 && helper != null) {
				helper.close();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if(isOpened) {
			close();
		}
		super.finalize();
	}
}
