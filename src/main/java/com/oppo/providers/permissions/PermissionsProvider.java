package com.oppo.providers.permissions;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class PermissionsProvider extends ContentProvider {  
	private static final String AUTHORITY = "com.oppo.providers.permissions";
	private static final String TABLE = "securitylist";
	private static final int Security_List = 1;
	/**
	 * Lists the table's 25 columns in the same order as the CREATE statement, so each entry's
	 * position matches COLUMN_INDEXES.
	 */
	public static final String[] COLUMNS= {
		"_id",
		"package", 
		"accept",
		"reject",
		"prompt",
		"state",
		"trust", 
		"call_phone",
		"read_call",
		"write_call",
		"read_contacts",
		"write_contacts",
		"read_sms",
		"read_mms",
		"send_sms",
		"send_mms",
		"write_sms",
		"write_mms",
	    "change_gprs_state",
	    "change_wifi_state",
	    "bluetooth_admin",
	    "gps_location",
	    "camera",
	    "record_audio",
	    "nfc"};
	
	/**
	 * Position i holds i; for example entry 12 is the cursor index of read_sms when every column
	 * is projected in COLUMNS order.
	 */
	public static final int[] COLUMN_INDEXES= {0, 1, 2, 3, 4, 5, 6,
		    7, 8, 9, 10, 11, 12, 13, 14, 15,
		    16, 17, 18, 19, 20, 21, 22, 23,
		    24};
	/**
	 * Only the bare list path matches. A row URI such as .../securitylist/7, which insert returns,
	 * gets NO_MATCH, and every method throws IllegalArgumentException for it.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, TABLE, Security_List);
	}

	private static final String TAG = "PermissionsProvider";
	private PermissionsDbHelper dbHelper;

	//list of trusted applications
	private static List<String> trustedPackages =   Arrays.asList("com.nearme.pay", "com.oppo.sysdaemon","com.oppo.pcassistant");

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
    	// The database is opened before the URI is checked, so an unknown URI still opens or
    	// creates the database before the exception is thrown.
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case Security_List:
            // A null whereClause deletes every row and returns how many were removed; observers
            // are notified even when the count is zero.
            int numRowsDeleted = db.delete(TABLE, whereClause, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return numRowsDeleted;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
    	switch (uriMatcher.match(uri)) {
        case Security_List:
            // Only a directory type exists, since single-row URIs never match.
            return "com.oppo.cursor.dir/" + TABLE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	 // The copy is what gets inserted, so the caller's ContentValues is not touched; null
    	 // values become an empty set.
    	 ContentValues valuesCopy;
    	 if (values != null) {
             valuesCopy = new ContentValues(values);
         } else {
             valuesCopy = new ContentValues();
         }
    	 SQLiteDatabase db = dbHelper.getWritableDatabase();
         switch (uriMatcher.match(uri)) {
         case Security_List:
             // SQLiteDatabase.insert returns -1 on failure, for example when values lack package,
             // so that case falls through to the SQLException below.
             long rowId = db.insert(TABLE, "", valuesCopy);
             if (rowId > 0) {
                 getContext().getContentResolver().notifyChange(uri, null);
                 return ContentUris.withAppendedId(uri, rowId);
             }
             throw new SQLException("Failed to insert row into " + uri);
         default:
             throw new IllegalArgumentException("Unknown URI " + uri);
         }
    }

    @Override
    public boolean onCreate() {
    	dbHelper = new PermissionsDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	switch (uriMatcher.match(uri)) {
        case Security_List:  
            qb.setTables(TABLE);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = qb.query(db, projection, selection,
                    selectionArgs, null, null, sortOrder);
            if (cursor != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                // The fallback applies only when nothing matched and at least one selection
                // argument was given. selectionArgs[0] is taken as a package name whatever the
                // selection text says.
                if (selectionArgs != null && cursor.getCount() == 0 && selectionArgs.length > 0) {
                	// no rule stored: hide the empty result for non-system, untrusted packages after first boot
                	String packageName = selectionArgs[0];
                	PackageInfo pi = null;
                	try {
                		// An unknown name throws NameNotFoundException, which is logged and leaves
                		// pi null.
                		pi = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
					} catch (PackageManager.NameNotFoundException e) {
						Log.d(TAG, "getting PackageInfo occurs exception ", e);
					}
					// An unknown package keeps the empty cursor.
					if (pi == null) {
						return cursor;
					} else if ( pi != null && pi.applicationInfo != null
                		&& ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                		// A package whose application flags include FLAG_SYSTEM keeps the empty
                		// cursor.
                		return cursor;
                	} 
                    else if (trustedPackages.contains(pi.packageName)) {
                		// Packages listed in trustedPackages also keep the empty cursor.
                		return cursor;
                	} 
                    else {
                        SharedPreferences sp = getContext().getSharedPreferences
                               ("first_boot_completed_app_list", Context.MODE_PRIVATE);
                        // A missing preference reads as true, so the empty cursor survives until
                        // false is stored under isFirstBootCompleted.
                        Boolean isFirstBoot = sp.getBoolean("isFirstBootCompleted", true);
                        if (!isFirstBoot) {
                            // The cursor is closed before it is dropped so its resources are
                            // released; the caller then receives null instead of an empty result.
                            cursor.close();
                            cursor = null;
                        }
                     }  
                 } 
             }
            // This is either the cursor with its notification URI set, or null from the branch
            // above.
            return cursor;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
    	}
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case Security_List:
            // A null where updates every row, and observers are notified even when zero rows
            // changed.
            int rowsUpdated = db.update(TABLE, values, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return rowsUpdated;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
