/*
 * Creates and migrates the local WBFile table that stores file records. onUpgrade maps the old
 * version to a position in UPGRADE_VERSIONS and runs every later step in order inside one
 * transaction; onCreate builds the table and then replays the steps from version 2.
 */
package com.welbefen.kit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FileDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 53300;

    private static final String DATABASE_NAME = "welbefen.db";
    
    /**
     * Order matters: onUpgrade walks this array from the old version's index to the end, and the
     * step for that index is itself run again.
     */
    private static Integer[] UPGRADE_VERSIONS = new Integer[] { 0, 1, 2, 3 ,DATABASE_VERSION};

    public FileDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE if exists WBFile");
        db.execSQL("create table WBFile (" + "_id integer primary key autoincrement, "
                + "access_control char(20), api_url char(50), catalog char(20), conversation_id char(10), "
                + "created_at char(30), creator_id integer, description char(50), download_url char(50), "
                + "group_id char(10), icon char(50), id integer, is_followed_by char(10), name char(50), "
                + "preview_url char(50), size integer, thumbnail_url char(50), type char(20), update_at char(30), "
                + "updates_count integer, open_preview_url char(50), content_type TEXT, EXT_1 TEXT, EXT_2 TEXT, EXT_3 TEXT, EXT_4 TEXT, EXT_5 TEXT);");
        // The columns created above make the ALTERs of step 2 fail; addContentColumns catches
        // that, so the run goes on to the delete of step 3 and the origin columns.
        onUpgrade(db, 2, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			// An old version not in the array leaves fromIndex at 0, so every step runs. Example:
			// oldVersion 3 gives index 3, running the delete and then addOriginColumns.
			int fromIndex = 0;
			for (int index = 0; index < UPGRADE_VERSIONS.length; ++index) {
				if (oldVersion == UPGRADE_VERSIONS[index]) {
					fromIndex = index;
					break;
				}
			}
			
			// Apply every upgrade step from the old version onwards
			for (int index = fromIndex; index < UPGRADE_VERSIONS.length; ++index) {
				switch (UPGRADE_VERSIONS[index]) {
				case 2:
					addContentColumns(db);
					break;
					
				case 3:
					deleteLocalContactFiles(db);
					break;
				case DATABASE_VERSION:
					addOriginColumns(db);
					break;
				default:
					break;
				}
			}
			
			// Reached only if no step threw out; addOriginColumns has no catch of its own, so its
			// failure skips this and endTransaction rolls back every step.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
    }
    
    private void addContentColumns(SQLiteDatabase db) {
    	try {
            db.execSQL("ALTER TABLE WBFile ADD COLUMN content_type TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_1 TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_2 TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_3 TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_4 TEXT");
            db.execSQL("ALTER TABLE WBFile ADD COLUMN EXT_5 TEXT");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void deleteLocalContactFiles(SQLiteDatabase db) {
    	try {
            db.execSQL("DELETE FROM WBFile where name like 'LOCALCONTACT_%'");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    private void addOriginColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE WBFile ADD COLUMN origin_type TEXT");
        db.execSQL("ALTER TABLE WBFile ADD COLUMN local_path TEXT");
        db.execSQL("ALTER TABLE WBFile ADD COLUMN origin_id TEXT");
        // Conversation rows are tagged first; a row with both ids set ends with the group id and
        // circle type, as the second update runs later.
        db.execSQL("UPDATE WBFile SET origin_id = conversation_id,  origin_type = \"conversation\"  WHERE conversation_id IS NOT NULL");
        db.execSQL("UPDATE WBFile SET origin_id = group_id ,  origin_type =\"circle\" WHERE group_id IS  NOT NULL");
    }

}
