/*
 * Keeps the history of opened files in a SQLite table, one row per path, and moves older history
 * kept in SharedPreferences into that table. Each public method opens its own helper for the call
 * and closes it before returning, so no connection is held between calls. upsert calls findByPath
 * to choose between an insert and an update keyed by path. loadAll returns rows with the newest
 * access first, and maxNumber relies on that order to number new rows.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class HistoryStore {
    private Context context;
    private String prefsName     = "HISTORY";
    private String filenameKey   = "FILENAME";
    private String accessTimeKey = "ACCESSTIME";
    private String timestampKey  = "TIMESTAMP";
    /**
     * Number of SharedPreferences slots that restoreFromPreferences scans, with key suffixes 0
     * through 9.
     */
    private int maxEntries       = 10;

    public static class HistoryEntry {
        public long rowId;
        public int number;
        public String path;
        public String tree;
        public int selectedItem;
        public long accessTime;
        public long lastModified;

        /**
         * Path and tree start as empty strings rather than null, and numeric fields start at 0.
         */
        public HistoryEntry() {
            path = "";
            tree = "";
        }
    }

    public HistoryStore(Context context) {
        this.context = context;
    }

    // SharedPreferencesの履歴をデータベースへ移す
    public void restoreFromPreferences() {
        // 以前の履歴を取出す
        SharedPreferences prefs = context.getSharedPreferences(prefsName , Context.MODE_PRIVATE);
        // Slots may have gaps, so a missing FILENAMEn key is skipped rather than ending the scan.
        for( int pos=0; pos<maxEntries; pos++ ) {
            if( !prefs.contains(filenameKey + Integer.toString(pos)) ) {
                continue;
            }
            HistoryEntry entry = new HistoryEntry();
            entry.path = prefs.getString(filenameKey + Integer.toString(pos), "");
            entry.accessTime = prefs.getLong(accessTimeKey + Integer.toString(pos), 0);
            entry.lastModified = prefs.getLong(timestampKey + Integer.toString(pos), 0);
            // A path already in the database is left as it is, so running this twice adds no
            // duplicates.
            if( null == findByPath(entry.path) ) {
                upsert(entry);
            }
        }
        // 取得したらSharedPreferencesの内容をクリア
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit writes synchronously, so the old slots are gone before this returns; clear
        // removes every key in the HISTORY file, including keys not read above.
        editor.commit();
    }

    private String quote(String s) {
        // Doubles each single quote and wraps the result in quotes, so it's becomes 'it''s' for
        // use in a WHERE clause.
        return "'" + s.replace("'","''") + "'";
    }

    private HistoryEntry readEntry(Cursor c) {
        HistoryEntry entry = new HistoryEntry();
        // The indexes follow the column order of CREATE TABLE, because the queries here pass null
        // columns and get every column in table order.
        entry.rowId        = c.getLong(0);
        entry.number       = c.getInt(1);
        entry.path         = c.getString(2);
        entry.tree         = c.getString(3);
        entry.selectedItem = c.getInt(4);
        entry.accessTime   = c.getLong(5);
        entry.lastModified = c.getLong(6);
        return entry;
    }

    // パスを削除する
    public void deleteByPath(String path) {
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            StringBuffer where = new StringBuffer();
            where.append("Path" + " = " + quote(path));

            db.delete("Hisrories", where.toString(), null);
        } finally {
            db.close();
        }
    }

    public boolean upsert(HistoryEntry entry) {
        HistoryEntry foundEntry = findByPath(entry.path);
        // Only a path not yet stored is inserted; an existing row keeps its _id and Number, and
        // its other fields are overwritten.
        if( null == foundEntry ) {
            // 新しく挿入
            HistoryDbHelper helper = new HistoryDbHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();

            // A new row gets one more than the Number of the least recently accessed row. With
            // rows numbered 3 (newest) and 5 (oldest), the new row gets 6; with an empty table it
            // gets 1.
            int maxNumber = maxNumber() + 1;

            ContentValues values = new ContentValues();
            values.put("Number", maxNumber);
            values.put("Path", entry.path);
            values.put("Tree", entry.tree);
            values.put("SelectedItem", entry.selectedItem);
            values.put("AccessTime", entry.accessTime);
            values.put("LastModified", entry.lastModified);

            try {
                db.insert("Hisrories", null, values);
            } finally {
                helper.close();
            }
            return false;
        }
        // 更新
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Path", entry.path);
        values.put("Tree", entry.tree);
        values.put("SelectedItem", entry.selectedItem);
        values.put("AccessTime", entry.accessTime);
        values.put("LastModified", entry.lastModified);

        try {
            db.update("Hisrories", values, "_id = " + foundEntry.rowId, null);
        } finally {
            helper.close();
        }
        return false;
    }

    public HistoryEntry findByPath(String path) {
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = null;
        try {
            c = db.query("Hisrories", null, "Path = " + quote(path), null, null, null, null);
        } catch(Exception e) {
            // A failed query is treated as not found: the helper is closed and null is returned.
            helper.close();
            return null;
        }
        HistoryEntry foundEntry = null;
        // If several rows share the path, the last row read is returned.
        while(c.moveToNext()) {
            foundEntry = readEntry(c);
        }
        c.close();
        helper.close();
        return foundEntry;
    }

    // すべてのパスを削除する
    public void clearAll() {
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            db.delete("Hisrories", null, null);
        } finally {
            helper.close();
        }
    }

    // 最後の履歴（アクセス時刻が最も古いもの）の番号
    private int maxNumber() {
        List<HistoryEntry> items = loadAll();
        if( items.size() == 0 ) return 0;
        // loadAll sorts by AccessTime descending, so the last element is the least recently
        // accessed row.
        return items.get(items.size()-1).number;
    }

    public List<HistoryEntry> loadAll() {
        HistoryDbHelper helper = new HistoryDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = null;
        try {
            // Rows come newest access first, and maxNumber depends on this order.
            c = db.query("Hisrories", null, null, null, null, null, "AccessTime DESC");
        } catch(Exception e) {
            helper.close();
        }
        List<HistoryEntry> items = new ArrayList<HistoryEntry>();
        while(c.moveToNext()) {
            items.add(readEntry(c));
        }
        c.close();
        helper.close();
        return items;
    }

    private class HistoryDbHelper extends SQLiteOpenHelper {
        // データベースのバージョンは1
        public HistoryDbHelper(Context context) {
          // Opens or creates history.db at schema version 1; onCreate runs only when the file is
          // first created.
          super(context, "history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Hisrories (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "Number INTEGER ," +
                       "Path TEXT ," +
                       "Tree TEXT ," +
                       "SelectedItem INTEGER ," +
                       "AccessTime INTEGER ," +
                       "LastModified INTEGER)"
            );
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
