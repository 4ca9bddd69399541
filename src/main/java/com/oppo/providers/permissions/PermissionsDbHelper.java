/*
 * Creates and upgrades the SQLite database oppo_security.db. It holds one table of per-package
 * rule rows: accept, reject, prompt, state and trust integers, plus one integer column per guarded
 * capability such as sms, contacts, camera or nfc. The provider opens the database lazily through
 * this helper. The column order here must stay in step with the provider's COLUMNS array and its
 * index table.
 */
package com.oppo.providers.permissions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class PermissionsDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the framework call onUpgrade on the next open, which wipes every
     * stored row rather than migrating it.
     */
    private static final int VERSION = 5;
    private static final String TABLE = "securitylist";

    PermissionsDbHelper(Context context) {
        super(context, "oppo_security.db", null, VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // package is the only NOT NULL column besides the autoincrement key, so an insert without
        // it fails; every other column may stay null.
        String createStatement = "CREATE TABLE " + TABLE + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "package TEXT NOT NULL," +
                "accept INTEGER," +
                "reject INTEGER," +
                "prompt INTEGER," +
                "state INTEGER," +
                "trust INTEGER," +
                "call_phone INTEGER," +
                "read_call INTEGER," +
                "write_call INTEGER," +
                "read_contacts INTEGER," +
                "write_contacts INTEGER," +
                "read_sms INTEGER," +
                "read_mms INTEGER," +
                "send_sms INTEGER," +
                "send_mms INTEGER," +
                "write_sms INTEGER," +
                "write_mms INTEGER," +
                "change_gprs_state INTEGER," +
                "change_wifi_state INTEGER," +
                "bluetooth_admin INTEGER," +
                "gps_location INTEGER," +
                "camera INTEGER," +
                "record_audio INTEGER," +
                "nfc INTEGER);";
        db.execSQL(createStatement);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // stored rules are dropped and the table is recreated on any version change
        if (newVersion != oldVersion) {
            // Dropping first lets the create below succeed even though a table from the old
            // version still exists.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            // This statement repeats the one in onCreate and must be edited together with it, or
            // fresh installs and upgraded installs end up with different schemas.
            String createStatement = "CREATE TABLE " + TABLE + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "package TEXT NOT NULL," +
                    "accept INTEGER," +
                    "reject INTEGER," +
                    "prompt INTEGER," +
                    "state INTEGER," +
                    "trust INTEGER," +
                    "call_phone INTEGER," +
                    "read_call INTEGER," +
                    "write_call INTEGER," +
                    "read_contacts INTEGER," +
                    "write_contacts INTEGER," +
                    "read_sms INTEGER," +
                    "read_mms INTEGER," +
                    "send_sms INTEGER," +
                    "send_mms INTEGER," +
                    "write_sms INTEGER," +
                    "write_mms INTEGER," +
                    "change_gprs_state INTEGER," +
                    "change_wifi_state INTEGER," +
                    "bluetooth_admin INTEGER," +
                    "gps_location INTEGER," +
                    "camera INTEGER," +
                    "record_audio INTEGER," +
                    "nfc INTEGER);";
            db.execSQL(createStatement);

        }
    }
}
