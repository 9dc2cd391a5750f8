/*
 * Opens the SDK's single SQLite database through one shared helper and defines its three tables:
 * ad_index, ad_display and ad_trigger. ad_trigger rows are tied to ad_index rows by a cascading
 * foreign key. Foreign-key enforcement is switched on when a connection is configured, created and
 * opened. Schema upgrades run one version step at a time.
 */
package com.garlalin.androidsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    private static String TAG = "SqlHelper";

    private static final int DB_VERSION = 2;
    
    private static final String DB_NAME = "zedodroidsdk.sqlite";
    
    private static DatabaseHelper instance;
    
    private DatabaseHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    /**
     * Returns the one shared helper and creates it on the first call. It is synchronized so that
     * concurrent first calls still build only one instance. It keeps the application context, so
     * an Activity passed in is not retained.
     */
    public static synchronized DatabaseHelper getInstance(final Context context) {
    	if(instance == null) {
    	    instance = new DatabaseHelper(context.getApplicationContext());
    	}
        return instance;
    }
    
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off unless each connection enables them, and without this the
        // ON DELETE CASCADE from ad_trigger to ad_index would not remove trigger rows.
        db.execSQL("PRAGMA " + "foreign_keys = ON" + ";");
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("PRAGMA " + "foreign_keys = ON" + ";");

        db.execSQL("CREATE TABLE IF NOT EXISTS ad_index (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ad_id INTEGER," + "ad_type TEXT," + "keyword TEXT,"
                + "alias TEXT," + "is_shown BOOLEAN," + "is_tracked BOOLEAN,"
                + "cookie TEXT," + "dtc INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS ad_display ("
                + "ad_id INTEGER," + "content TEXT,"
                + "is_downloaded BOOLEAN," + "downloaded_path TEXT,"
                + "width INTEGER," + "height INTEGER," + "dim TEXT,"
                + "dtc INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS ad_trigger ("
                + "ad_index_id INTEGER," + "ad_id INTEGER,"
                + "impression_url TEXT," + "click_url TEXT," + "rvt TEXT,"
                + "FOREIGN KEY (ad_index_id) REFERENCES ad_index (_id) ON DELETE CASCADE);");
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA " + "foreign_keys = ON" + ";");
    }
    
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        
        // Runs every version step after oldVersion up to newVersion, so an upgrade from 1 to 2
        // executes case 2 once. ad_display is not dropped and keeps its data, because onCreate
        // creates only the tables that do not exist.
        for (int upd = oldVersion + 1; upd <= newVersion; upd++) {
            switch(upd) {
            case 2:
                db.execSQL("DROP TABLE ad_index");
                db.execSQL("DROP TABLE ad_trigger");
                onCreate(db);
                break;
            default: break;
            }
        }
    }
}
