/*
 * Keeps a local SQLite record of downloaded files in the WBFile table and deletes their copies on
 * disk. The helper and database handle are static, so every FileDao shares them. getInstance opens
 * the handle, and most queries read the static database field, so it must be called before them;
 * getTaskIdByUrl and deleteById instead ask the helper for a writable database themselves. Rows
 * are tagged per user: EXT_1 holds the current identity id at insert time and EXT_2 holds the
 * download time, which the listings sort on in descending order. fillFromCursor is the single
 * mapping from a row back to a FilePO.
 */
package com.welbefen.kit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welbefen.kit.internal.common.bean.FilePO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDao {

    private static FileDao instance = null;
    private static Object lock = new Object();
    /**
     * Static and shared with every instance; each constructor call replaces it.
     */
    private static FileDatabaseHelper dbHelper;
    private static SQLiteDatabase database;
    /**
     * Set to the application context by the constructor, but to the caller's own context by
     * resetContext.
     */
    private Context context;

    /**
     * Building an instance this way replaces the shared helper but does not open the shared
     * database.
     */
    public FileDao(Context context) {
        dbHelper = new FileDatabaseHelper(context.getApplicationContext());
        this.context = context.getApplicationContext();
    }

    /**
     * The first call builds the instance and opens the shared writable database. Later calls go
     * through resetContext, which keeps the shared helper and handle for every caller.
     */
    public static FileDao getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                instance = new FileDao(context);
                // Replaces the helper that the constructor just made with one built from the
                // caller's context, whose writable database becomes the shared handle.
                dbHelper = new FileDatabaseHelper(context);
                database = dbHelper.getWritableDatabase();
            }
        } else {
            instance.resetContext(context);
        }

        return instance;
    }

    /**
     * Keeps the context exactly as passed, not its application context, and reuses the shared
     * helper, creating it from this context only when none exists.
     */
    private void resetContext(Context context) {

        this.context = context;

        if (dbHelper == null) {
            dbHelper = new FileDatabaseHelper(context);
        }
        database = dbHelper.getWritableDatabase();
    }

    /**
     * True only when the file exists under the download root and a WBFile row has its URL. The
     * file name on disk is the one FileDownloadManager2 derives from the download URL. The
     * database is queried only after the disk check passes.
     */
    public boolean isDownloaded(FilePO file) {
        FileDownloadManager2 fileDownloadManager = FileDownloadManager2.getInstance(context);
        String filePath = fileDownloadManager.getDownloadedFileName(file.getDownload_url());
        File f = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + filePath);
        if (!f.exists()) {
            return false;
        }

        return existsByUrl(file.getDownload_url());
    }

    /**
     * Counts matching rows rather than fetching them. A null url is bound as the text "null" by
     * String.valueOf.
     */
    public boolean existsByUrl(String url) {
        int ret = 0;
        String sql = "select count(1) as num from WBFile where download_url = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(url)});
        while (cursor.moveToNext()) {
            ret = cursor.getInt(0);
        }
        cursor.close();
        if (ret > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the _id of the first row with this URL, or -1 when there is none, using a fresh
     * writable handle from the helper instead of the shared one.
     */
    public int getTaskIdByUrl(String url) {
        int id = -1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql = "select * from WBFile where download_url = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(url)});
        if (c.moveToNext()) {
            id = c.getInt(c.getColumnIndex("_id"));
        }

        c.close();

        return id;
    }

    /**
     * Matches both the URL and the owning identity in EXT_1. Every matching row is mapped, but
     * only the first is returned, and null when none match.
     */
    public FilePO findFirstByUrl(int identityId, String url) {
        String sql = "select * from WBFile where download_url = ? and EXT_1 = ?";

        ArrayList<FilePO> files = new ArrayList<FilePO>();

        Cursor cursor = database.rawQuery(sql, new String[]{url, String.valueOf(identityId)});
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            FilePO file = new FilePO();
            fillFromCursor(cursor, file);
            files.add(file);
            cursor.moveToNext();
        }

        cursor.close();

        if (files.isEmpty()) {
            return null;
        } else {
            return files.get(0);
        }
    }

    /**
     * The key is wrapped in % so it matches anywhere in the name, e.g. "rep" finds "report.pdf"; a
     * % or _ inside the key acts as a LIKE wildcard. Results are limited to the given identity and
     * sorted by EXT_2 in descending order.
     */
    public List<FilePO> searchFilesByUser(int identityId, String searchKey) {
        List<FilePO> files = new ArrayList<FilePO>();
        String ext1 = String.valueOf(identityId);
        String name = "%" + searchKey + "%";

        Cursor cursor = database.rawQuery(
                "select * from WBFile where (EXT_1 = ? and name like ?) order by EXT_2 DESC", new String[]{ext1, name});
        while (cursor.moveToNext()) {
            FilePO file = new FilePO();
            fillFromCursor(cursor, file);
            files.add(file);
        }
        cursor.close();
        return files;
    }

    /**
     * Returns the rows of every identity, not just the current one.
     */
    public ArrayList<FilePO> getAllFiles() {
        ArrayList<FilePO> files = new ArrayList<FilePO>();
        String sql = "select * from WBFile order by EXT_2 DESC";
        Cursor cursor = database.rawQuery(sql, new String[]{});
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            FilePO file = new FilePO();
            fillFromCursor(cursor, file);
            files.add(file);
            cursor.moveToNext();
        }

        cursor.close();
        return files;
    }

    public ArrayList<FilePO> getFilesByUserId(int currentIdentityId) {
        ArrayList<FilePO> files = new ArrayList<FilePO>();
        String sql = "select * from WBFile where EXT_1 = ? order by EXT_2 DESC";
        String currentId = String.valueOf(currentIdentityId);
        Cursor cursor = database.rawQuery(sql, new String[]{currentId});
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            FilePO file = new FilePO();
            fillFromCursor(cursor, file);
            files.add(file);
            cursor.moveToNext();
        }

        cursor.close();

        return files;
    }

    /**
     * Column names differ from the bean fields in places: origin_type feeds original_type,
     * updates_count feeds update_count and _id feeds id. is_followed_by is read as an int, where
     * any non-zero value means true.
     */
    private void fillFromCursor(Cursor c, FilePO file) {
        file.setOriginal_type(c.getString(c.getColumnIndex("origin_type")));
        file.setLocal_file_path(c.getString(c.getColumnIndex("local_path")));
        file.setOriginal_id(c.getString(c.getColumnIndex("origin_id")));
        file.setAccess_control(c.getString(c.getColumnIndex("access_control")));
        file.setApi_url(c.getString(c.getColumnIndex("api_url")));
        file.setCatalog(c.getString(c.getColumnIndex("catalog")));
        file.setConversation_id(c.getString(c.getColumnIndex("conversation_id")));
        file.setCreated_at(c.getString(c.getColumnIndex("created_at")));
        file.setCreator_id(c.getInt(c.getColumnIndex("creator_id")));
        file.setDescription(c.getString(c.getColumnIndex("description")));
        file.setDownload_url(c.getString(c.getColumnIndex("download_url")));
        file.setGroup_id(c.getString(c.getColumnIndex("group_id")));
        file.setIcon(c.getString(c.getColumnIndex("icon")));
        file.setId(c.getInt(c.getColumnIndex("_id")));
        file.setIs_followed_by(c.getInt(c.getColumnIndex("is_followed_by")) != 0);
        file.setName(c.getString(c.getColumnIndex("name")));
        file.setPreview_url(c.getString(c.getColumnIndex("preview_url")));
        file.setSize(c.getInt(c.getColumnIndex("size")));
        file.setThumbnail_url(c.getString(c.getColumnIndex("thumbnail_url")));
        file.setType(c.getString(c.getColumnIndex("type")));
        file.setUpdate_at(c.getString(c.getColumnIndex("update_at")));
        file.setUpdate_count(c.getInt(c.getColumnIndex("updates_count")));
        file.setOpen_preview_url(c.getString(c.getColumnIndex("open_preview_url")));
        file.setContent_type(c.getString(c.getColumnIndex("content_type")));
        file.setLocal_file_path(c.getString(c.getColumnIndex("local_path")));
        // download_at is set only when EXT_2 holds text. The inserts store it as the decimal
        // string of a long, so Long.parseLong reads it back.
        String downloadTime = c.getString(c.getColumnIndex("EXT_2"));
        if (downloadTime != null && !"".equals(downloadTime)) {
            file.setDownload_at(Long.parseLong(downloadTime));
        }
    }

    /**
     * Issues one insert per file with no surrounding transaction, so a failure part-way leaves the
     * earlier rows written. _id is not supplied, and the current identity is read again for every
     * file.
     */
    public void insertAll(List<FilePO> fileBeans) {
        for (FilePO file : fileBeans) {
            String ext1 = String.valueOf(CacheManager.getInstance().getUserAccount().getCurrentIdentity()
                    .getId());
            // The 25 columns and 25 placeholders must stay in the same order as the values array.
            // The boolean is_followed_by is bound as 1 or 0.
            database.execSQL(
                    "insert into WBFile ( access_control, api_url, catalog, conversation_id, created_at, creator_id, description, download_url, group_id, icon, is_followed_by, name, preview_url, size, thumbnail_url, type, update_at, updates_count, open_preview_url, content_type, "
                            + "EXT_1, EXT_2"
                            + ",origin_type,local_path,origin_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{file.getAccess_control(), file.getApi_url(), file.getCatalog(),
                            file.getConversation_id(), file.getCreated_at(), file
                            .getCreator_id(), file.getDescription(), file
                            .getDownload_url(), file.getGroup_id(), file.getIcon(), file
                            .isIs_followed_by(), file.getName(), file
                            .getPreview_url(), file.getSize(), file
                            .getThumbnail_url(), file.getType(), file.getUpdate_at(),
                            file.getUpdate_count(),
                            file.getOpen_preview_url(),
                            file.getContent_type(),
                            ext1, String.valueOf(file.getDownload_at()),
                            file.getOriginal_type(), file.getLocal_file_path(), file.getOriginal_id()});
        }
    }

    /**
     * Uses the same columns and order as insertAll, for one file, with EXT_1 set to the current
     * identity.
     */
    public void insert(FilePO file) {
        database.execSQL(
                "insert into WBFile ( access_control, api_url, catalog, conversation_id, created_at, creator_id, description, download_url, group_id, icon, is_followed_by, name, preview_url, size, thumbnail_url, type, update_at, updates_count, open_preview_url, content_type, "
                        + "EXT_1, EXT_2"
                        + ",origin_type,local_path,origin_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{file.getAccess_control(), file.getApi_url(), file.getCatalog(),
                        file.getConversation_id(), file.getCreated_at(), file
                        .getCreator_id(), file.getDescription(), file
                        .getDownload_url(), file.getGroup_id(), file.getIcon(), file
                        .isIs_followed_by(), file.getName(), file
                        .getPreview_url(), file.getSize(), file
                        .getThumbnail_url(), file.getType(), file.getUpdate_at(),
                        file.getUpdate_count(),
                        file.getOpen_preview_url(),
                        file.getContent_type(),
                        String.valueOf(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId()),
                        String.valueOf(file.getDownload_at()),
                        file.getOriginal_type(), file.getLocal_file_path(), file.getOriginal_id()});
    }


    /**
     * The row is deleted by _id before the disk file is touched, so it is gone even if removing
     * the file fails; such failures are only printed.
     */
    public void deleteFile(FilePO file) {
        database.delete("WBFile", "_id = ?",
                new String[]{String.valueOf(file.getId())});
        try {
            // When the origin type is the string "6", the copy lives at the stored local path.
            // Otherwise it is looked up under the download root by the file's name.
            if (TextUtils.equals(file.getOriginal_type(), String.valueOf(6))) {
                File localFile = new File(file.getLocal_file_path());
                if (localFile.exists()) {
                    localFile.delete();
                }
            } else {
                String filePath = file.getName();
                File f = new File(MXKit.getInstance().getKitConfiguration().getDownloadFileRoot() + filePath);
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks on the shared instance, reopens the database from the helper and deletes every row for
     * all identities; files on disk are left in place.
     */
    public void clearAll() {
        synchronized (FileDao.instance) {
            if (dbHelper == null) {
                dbHelper = new FileDatabaseHelper(context);
            }

            database = dbHelper.getWritableDatabase();
            database.delete("WBFile", null, null);
        }
    }

    /**
     * Uses a writable handle fetched from the helper rather than the shared field, and leaves any
     * file on disk untouched.
     */
    public void deleteById(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("WBFile", "_id = ?",
                new String[]{String.valueOf(id)});
    }
}
