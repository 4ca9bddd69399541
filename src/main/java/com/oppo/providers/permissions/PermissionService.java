/*
 * Keeps a permissions content provider in step with installed apps. For each non-system,
 * non-excluded package, a row holds accept, reject and prompt bitmasks for intercepted
 * permissions, plus grant columns set to 1 for permissions the package holds. A row keyed
 * "all_app_count" holds, per grant column, how many package rows have that column set.
 * onHandleIntent runs on the IntentService worker thread and dispatches: added or replaced
 * packages go to insertPackageItem or updatePackageItem, removals to a delete, boot to initData;
 * the add, replace and remove paths end by recounting the totals row. A first-boot flag and
 * per-package marks live in the private SharedPreferences file "first_boot_completed_app_list".
 */
package com.oppo.providers.permissions;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.OppoPermissionManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class PermissionService extends IntentService {
    /**
     * These names are skipped by initData, insertPackageItem and updatePackageItem, and by the
     * add/replace path of onHandleIntent; removal does not check this list.
     */
    private static List<String> excludedPackages = Arrays.asList("com.nearme.pay", "com.oppo.sysdaemon", "com.oppo.pcassistant", "com.color.uiengine");

    public PermissionService() {
        super("PermissionService");
    }

    /**
     * Recomputes the totals row like updateTotalCount(true), but counts only rows whose package
     * PackageManager still finds and reports as enabled; packages it can't find are logged and
     * left out of the count.
     */
    private void setVistorModeTotalCount() {
        Cursor cursor = null;

        Log.d("PermissionService", "1105gwb setVistorModeTotalCount ...");
        ContentValues values = new ContentValues();

        PackageManager pm = getPackageManager();
        // 18 columns starting at COLUMNS[7]: i from 0 to 17 reads COLUMNS[7] through COLUMNS[24],
        // the same range putPermissionGrants writes.
        final int sum = 18;
        for (int i = 0; i < sum; i++) {
            try {
                // For i = 0 the selection is COLUMNS[7] + "=1 AND package!=?" bound to
                // "all_app_count", so the totals row never counts itself.
                cursor = getContentResolver().query(PermissionUris.CONTENT_URI, null,
                        PermissionsProvider.COLUMNS[7 + i] + "=1 AND " + "package!=?", new String[]{"all_app_count"}, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int appCount = 0;
                    do {
                        String packageName = cursor.getString(PermissionsProvider.COLUMN_INDEXES[1]);
                        try {
                            final ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                            Log.d("PermissionService", "1105gwb packageName --- " + packageName);
                            // Disabled packages are not counted, so this total can be lower than
                            // the one updateTotalCount computes from the same rows.
                            if (applicationInfo.enabled) {
                                appCount++;
                                Log.d("PermissionService", "1105gwb ++ ...");
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    // Counts for all 18 columns collect in one ContentValues and are written by a
                    // single update after the loop.
                    values.put(PermissionsProvider.COLUMNS[7 + i], appCount);
                } else {
                    values.put(PermissionsProvider.COLUMNS[7 + i], 0);
                }
            } finally {
                // The cursor variable is reused for every column, so each one is closed in its own
                // iteration.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        String allAppCount[] = {"all_app_count"};
        // Only updates the existing totals row; that row is created once by
        // updateTotalCount(false) at the end of the first boot.
        getContentResolver().update(PermissionUris.CONTENT_URI, values, "package=?", allAppCount);
        Log.d("PermissionService", "1105gwb setVistorModeTotalCount End...");
    }

    /**
     * Sets a grant column to 1 for each permission PackageManager reports as granted to the
     * package. Columns for permissions not granted are not put at all, so an update leaves
     * whatever value the row already had there rather than writing 0. READ_SMS, SEND_SMS and
     * WRITE_SMS each mark a pair of columns: 12 and 13, 14 and 15, 16 and 17.
     */
    private void putPermissionGrants(ContentValues values, String packageName) {
        PackageManager pm = getPackageManager();
        if (pm.checkPermission(Manifest.permission.CALL_PHONE, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[7], 1);
        }

        if (pm.checkPermission(Manifest.permission.READ_CALL_LOG, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[8], 1);
        }

        if (pm.checkPermission(Manifest.permission.WRITE_CALL_LOG, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[9], 1);
        }

        if (pm.checkPermission(Manifest.permission.READ_CONTACTS, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[10], 1);
        }

        if (pm.checkPermission(Manifest.permission.WRITE_CONTACTS, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[11], 1);
        }
        if (pm.checkPermission(Manifest.permission.READ_SMS, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[12], 1);
            values.put(PermissionsProvider.COLUMNS[13], 1);
        }

        // Set only when SEND_SMS is granted, which has already put 1 into COLUMNS[15].
        boolean hasSendSMSPermission = false;
        if (pm.checkPermission(Manifest.permission.SEND_SMS, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[14], 1);
            values.put(PermissionsProvider.COLUMNS[15], 1);
            hasSendSMSPermission = true;
        }
        if (pm.checkPermission(Manifest.permission.WRITE_SMS, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[16], 1);
            values.put(PermissionsProvider.COLUMNS[17], 1);
        }
        if (pm.checkPermission(Manifest.permission.CHANGE_NETWORK_STATE, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[18], 1);
        }

        if (pm.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[19], 1);
        }

        if (pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[20], 1);
        }

        if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[21], 1);
        }

        if (pm.checkPermission(Manifest.permission.CAMERA, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[22], 1);
        }

        if (pm.checkPermission(Manifest.permission.RECORD_AUDIO, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[23], 1);
        }

        if (pm.checkPermission(Manifest.permission.NFC, packageName) == PackageManager.PERMISSION_GRANTED) {
            values.put(PermissionsProvider.COLUMNS[24], 1);
        }

        // INTERNET marks the same column as SEND_SMS unless that one already did
        if (pm.checkPermission(Manifest.permission.INTERNET, packageName) == PackageManager.PERMISSION_GRANTED && !hasSendSMSPermission) {
            values.put(PermissionsProvider.COLUMNS[15], 1);
        }

    }

    /**
     * Scans every installed package on boot and inserts a row for each non-system, non-excluded
     * package that requests permissions and has no row yet; existing rows are left untouched. On
     * the first run, each such package name is also stored in SharedPreferences. A package present
     * then is later treated as a default app, whose intercepted permissions all start as accept.
     */
    private void initData(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences("first_boot_completed_app_list", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharePref.edit();
        Boolean isDefaultApp;
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        // The key defaults to true when it has never been written, so the very first run counts as
        // first boot.
        Boolean isFirstBoot = sharePref.getBoolean("isFirstBootCompleted", true);
        if (packages != null) {
            for (PackageInfo info : packages) {
                if (info != null) {
                    if (excludedPackages.contains(info.packageName)) {
                        continue;
                    }
                    boolean isSystem = false;
                    if (info.applicationInfo != null) {
                        // Packages with null applicationInfo are treated as non-system.
                        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            isSystem = true;
                        }
                    }
                    if (isSystem) {
                        Log.d("PermissionService", "initData PACKAGE_ADDED ," + info.packageName + " is system app.");
                        continue;
                    }
                    // commit() writes synchronously, so the getBoolean below reads this mark back
                    // within the same pass.
                    if (isFirstBoot && null != info.packageName) {
                        edit.putBoolean(info.packageName, true);
                        edit.commit();
                    }
                    if (info.packageName != null && info.requestedPermissions != null) {
                        String packageName = info.packageName;
                        // Any existing row means the package was recorded earlier; it is skipped
                        // without refreshing its masks or grants.
                        Cursor cursor = context.getContentResolver().query(PermissionUris.CONTENT_URI, null,
                                "package=?", new String[]{packageName}, null);
                        boolean isAppExsit = false;
                        if (cursor != null) {
                            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                                isAppExsit = true;
                            }
                            cursor.close();
                        }
                        if (isAppExsit) {
                            continue;
                        }
                        // After the first boot, missing packages get the configured default
                        // choices, not accept.
                        if (!isFirstBoot) {
                            insertPackageItem(context, info, false);
                        } else {
                            // On first boot the loop has already stored true under this name, and
                            // the name is non-null here, so this returns true for every package
                            // reaching it and all first-boot inserts use accept.
                            isDefaultApp = sharePref.getBoolean(info.packageName, false);
                            if (isDefaultApp) {
                                Log.e("PermissionService", "initData insertNewItemForDefaultApp packageName = " + info.packageName);
                                insertPackageItem(context, info, true);
                            } else {
                                Log.e("PermissionService", "initData insertNewItem packageName = " + info.packageName);
                                insertPackageItem(context, info, false);
                            }
                        }
                    }
                }
            }
            // The totals row is inserted, not updated, only on the first boot. The flag is then
            // cleared, so later boots neither mark packages nor recount.
            if(isFirstBoot) {
                Log.d("PermissionService", "1024 updateTotalCountEx for Insert...");
                updateTotalCount(false);
                edit.putBoolean("isFirstBootCompleted", false);
                edit.commit();
            }
        }
    }

    /**
     * Merges a replaced package's current permissions into its existing row. Bits already set in
     * any of the three masks keep their earlier value. Newly requested intercepted permissions get
     * their default choice. Bits for permissions no longer requested are cleared. The caller must
     * pass a cursor already moved onto this package's row.
     */
    private void updatePackageItem(Context context, PackageInfo pkgInfo, Cursor cursor) {
        if (excludedPackages.contains(pkgInfo.packageName)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("package", pkgInfo.packageName);
        values.put("state", 1);
        // The stored masks are read by column position 2, 3 and 4 of the current row, and treated
        // in that order as accept, reject and prompt.
        int accept = cursor.getInt(2);
        int reject = cursor.getInt(3);
        int prompt = cursor.getInt(4);
        boolean isWriteMms = false;
        boolean isReadMms = false;

        String where = "package=?";
        String[] selectionArgs = new String[]{pkgInfo.packageName};
        int index;
        int defaultChoice;
        int permissionMark;
        // onHandleIntent returns before calling this when requestedPermissions is null, so the
        // loop always has an array.
        for (String permission : pkgInfo.requestedPermissions) {
            // INTERNET is looked up under the SEND_MMS name, so it shares that permission's bit.
            if(permission.equals(android.Manifest.permission.INTERNET)) {
              permission = "android.permission.SEND_MMS";
            }

            // These flags stay true for the rest of the loop, so the MMS blocks below run again on
            // later iterations; this changes nothing because they only touch unset bits.
            if(permission.equals(android.Manifest.permission.WRITE_SMS)) {
                isWriteMms = true;
            }

            if(permission.equals(android.Manifest.permission.READ_SMS)) {
                isReadMms = true;
            }
            Log.d("PermissionService","write_mms="+isWriteMms + ", read_mms="+ isReadMms);
            if (OppoPermissionManager.sInterceptingPermissions.contains(permission)) {
                index = OppoPermissionManager.sInterceptingPermissions.indexOf(permission);
                defaultChoice = OppoPermissionManager.sPermissionsDefaultChoices[index];
                // The bit position is the permission's index in sInterceptingPermissions; index 5
                // gives mark 32.
                permissionMark = 1 << index;

                // A default is applied only when the bit is unset in all three masks, so replacing
                // a package never changes a permission that already has a state.
                if ((accept & permissionMark) == 0
                        && (reject & permissionMark) == 0
                        && (prompt & permissionMark) == 0) {
                    // Default choice 0 means accept, 1 reject, 2 prompt; any other value leaves
                    // the bit unset in all three masks.
                    if (defaultChoice == 0) {
                        accept |= permissionMark;
                    } else if (1 == defaultChoice) {
                        reject |= permissionMark;
                    } else if (2 == defaultChoice) {
                        prompt |= permissionMark;
                    }
                }


            }
            // Requesting WRITE_SMS also gives the WRITE_MMS bit a default; READ_SMS does the same
            // for READ_MMS below.
            if(isWriteMms) {
                index = OppoPermissionManager.sInterceptingPermissions.indexOf("android.permission.WRITE_MMS");
                defaultChoice = OppoPermissionManager.sPermissionsDefaultChoices[index];
                permissionMark = 1 << index;

                Log.d("PermissionService","PACKAGE_ADDED, permission="+permission+", index="+index +", defaultChoice="+defaultChoice+", permissionMark="+permissionMark);
                if ((accept & permissionMark) == 0
                        && (reject & permissionMark) == 0
                        && (prompt & permissionMark) == 0) {
                    if (defaultChoice == 0) {
                        accept |= permissionMark;
                    } else if (1 == defaultChoice) {
                        reject |= permissionMark;
                    } else if (2 == defaultChoice) {
                        prompt |= permissionMark;
                    }
                }
            }
            if(isReadMms) {
                index = OppoPermissionManager.sInterceptingPermissions.indexOf("android.permission.READ_MMS");
                defaultChoice = OppoPermissionManager.sPermissionsDefaultChoices[index];
                permissionMark = 1 << index;
                Log.d("PermissionService","PACKAGE_ADDED, permission="+permission+", index="+index +", defaultChoice="+defaultChoice+", permissionMark="+permissionMark);
                if ((accept & permissionMark) == 0
                        && (reject & permissionMark) == 0
                        && (prompt & permissionMark) == 0) {
                    if (defaultChoice == 0) {
                        accept |= permissionMark;
                    } else if (1 == defaultChoice) {
                        reject |= permissionMark;
                    } else if (2 == defaultChoice) {
                        prompt |= permissionMark;
                    }
                }
            }
            Log.d("PermissionService", "oldAccept=" + accept + ", oldReject="
                    + reject + ", oldPrompt=" + prompt);
        }

        // The second pass clears, in all three masks, the bit of every intercepted permission that
        // hasRequestedPermission no longer finds. It uses the same INTERNET and SMS/MMS mapping.
        // If a package stops requesting the permission at index 3, bit 8 is removed from accept,
        // reject and prompt.
        for(int i =0; i< OppoPermissionManager.sInterceptingPermissions.size();i++) {
            permissionMark = 1 << i;
            final String permission = (String) OppoPermissionManager.sInterceptingPermissions.get(i);
            if(!hasRequestedPermission(pkgInfo.requestedPermissions, permission)) {
                accept &= ~permissionMark;
                reject &= ~permissionMark;
                prompt &= ~permissionMark;
            }
        }
        values.put("accept", accept);
        values.put("reject", reject);
        values.put("prompt", prompt);
        // Grant columns are only ever set to 1 here, so a grant that was revoked since the last
        // write stays 1 in the row.
        putPermissionGrants(values, pkgInfo.packageName);
        Log.d("PermissionService", "PACKAGE_ADDED, update values=" + values);
        context.getContentResolver().update(PermissionUris.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * Builds a new row from scratch. Every requested intercepted permission gets its bit set in
     * one of the three masks: accept when isDefaultApp is true, otherwise the choice from
     * sPermissionsDefaultChoices. The row is inserted only if at least one requested permission is
     * intercepted, so packages requesting none get no row.
     */
    private void insertPackageItem(Context context, PackageInfo pkgInfo, Boolean isDefaultApp) {
        if(excludedPackages.contains(pkgInfo.packageName)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("package", pkgInfo.packageName);
        values.put("state", 1);
        int accept = 0;
        int reject = 0;
        int prompt = 0;
        boolean isPermissionIntercepted = false;
        boolean isWriteMms = false;
        boolean isReadMms = false;
        int index;
        int defaultChoice;
        int permissionMark;
        for (String permission : pkgInfo.requestedPermissions) {
            if(permission.equals(android.Manifest.permission.INTERNET)) {
                permission = "android.permission.SEND_MMS";
            }

            if(permission.equals(android.Manifest.permission.WRITE_SMS)) {
                isWriteMms = true;
            }

            if(permission.equals(android.Manifest.permission.READ_SMS)) {
                isReadMms = true;
            }
            Log.d("PermissionService", "write_mms=" + isWriteMms + ", read_mms=" + isReadMms);
            // Unlike updatePackageItem, no unset check is needed because the masks start at 0 and
            // each bit is only ORed in.
            if (OppoPermissionManager.sInterceptingPermissions.contains(permission)) {
                isPermissionIntercepted = true;
                index = OppoPermissionManager.sInterceptingPermissions.indexOf(permission);
                // Default apps get accept (choice 0) for every intercepted permission, including
                // the WRITE_MMS and READ_MMS bits below.
                if (isDefaultApp) {
                    defaultChoice = 0;
                } else {
                    defaultChoice = OppoPermissionManager.sPermissionsDefaultChoices[index];
                }

                permissionMark = 1 << index;
                if (defaultChoice == 0) {
                    accept |= permissionMark;
                } else if (1 == defaultChoice) {
                    reject |= permissionMark;
                } else if (2 == defaultChoice) {
                    prompt |= permissionMark;
                }
            }
            if(isWriteMms) {
                index = OppoPermissionManager.sInterceptingPermissions.indexOf("android.permission.WRITE_MMS");
                if (isDefaultApp) {
                    defaultChoice = 0;
                } else {
                    defaultChoice = OppoPermissionManager.sPermissionsDefaultChoices[index];
                }
                permissionMark = 1 << index;
                Log.d("PermissionService","permission="+permission+", index="+index +", defaultChoice="+defaultChoice+", permissionMark="+permissionMark);
                if (defaultChoice == 0) {
                    accept |= permissionMark;
                } else if (1 == defaultChoice) {
                    reject |= permissionMark;
                } else if (2 == defaultChoice) {
                    prompt |= permissionMark;
                }
            }
            if(isReadMms) {
                index = OppoPermissionManager.sInterceptingPermissions.indexOf("android.permission.READ_MMS");
                if (isDefaultApp) {
                    defaultChoice = 0;
                } else {
                    defaultChoice = OppoPermissionManager.sPermissionsDefaultChoices[index];
                }
                permissionMark = 1 << index;
                Log.d("PermissionService","permission="+permission+", index="+index +", defaultChoice="+defaultChoice+", permissionMark="+permissionMark);
                if (defaultChoice == 0) {
                    accept |= permissionMark;
                } else if (1 == defaultChoice) {
                    reject |= permissionMark;
                } else if (2 == defaultChoice) {
                    prompt |= permissionMark;
                }
            }
            Log.d("PermissionService", "accept=" + accept + ", reject="
                    + reject + ", prompt=" + prompt);
        }
        values.put("accept", accept);
        values.put("reject", reject);
        values.put("prompt", prompt);
        putPermissionGrants(values, pkgInfo.packageName);
        // isPermissionIntercepted is set only by the direct lookup above, not by the MMS blocks;
        // without it, neither the masks nor the grant columns are stored.
        if (isPermissionIntercepted) {
            Log.d("PermissionService", "PACKAGE_ADDED, insert values=" + values);
            context.getContentResolver().insert(PermissionUris.CONTENT_URI, values);
        }
    }

    /**
     * For each of the 18 grant columns, counts the package rows where that column is 1, excluding
     * the totals row. With three such rows for COLUMNS[7], the totals row gets 3 there. isUpdate
     * true rewrites the existing totals row; false inserts it with package "all_app_count", which
     * initData does once on first boot.
     */
    private void updateTotalCount(boolean isUpdate) {
        Cursor cursor = null;
        int permissionSum = 18;

        Log.d("PermissionService", "1024 updateTotalCountEx IN...");
        ContentValues values = new ContentValues();
        for (int i = 0; i < permissionSum; i++) {
            try {
                cursor = getContentResolver().query(PermissionUris.CONTENT_URI, null,
                        PermissionsProvider.COLUMNS[7 + i] + "=1 AND " + "package!=?",
                        new String[]{"all_app_count"}, null);
                // moveToFirst only confirms the result is non-empty; the value stored is the row
                // count.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    Log.d("PermissionService", "1024 updateTotalCountEx cursor.getCount()=" + cursor.getCount());
                    values.put(PermissionsProvider.COLUMNS[7 + i], cursor.getCount());
                } else {
                    values.put(PermissionsProvider.COLUMNS[7 + i], 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (isUpdate) {
            String allAppCount[] = {"all_app_count"};
            getContentResolver().update(PermissionUris.CONTENT_URI, values, "package=?", allAppCount);
        } else {
            values.put("package", "all_app_count");
            getContentResolver().insert(PermissionUris.CONTENT_URI, values);
        }
        Log.d("PermissionService", "1024 updateTotalCountEx OUT...");
    }

    /**
     * Tells whether a requested permission covers the given one, using the same mapping as the
     * mask builders. INTERNET counts as SEND_MMS, READ_SMS covers READ_SMS or READ_MMS, and
     * WRITE_SMS covers WRITE_SMS or WRITE_MMS. For example, READ_MMS against {READ_SMS} returns
     * true, and a null argument returns false.
     */
    private static boolean hasRequestedPermission(String requestedPermissions[], String permission) {
        if(permission == null || requestedPermissions==null) {
            return false;
        }
        for(String requestPermission:requestedPermissions) {
            if(requestPermission.equals(android.Manifest.permission.INTERNET)) {
                requestPermission = "android.permission.SEND_MMS";
            }
            if(requestPermission.equals(android.Manifest.permission.READ_SMS)) {
                if(permission.equals(requestPermission) || permission.equals("android.permission.READ_MMS")) {
                    return true;
                }
            } else if(requestPermission.equals(android.Manifest.permission.WRITE_SMS)) {
                if(permission.equals(requestPermission) || permission.equals("android.permission.WRITE_MMS")) {
                    return true;
                }
            }else if(permission.equals(requestPermission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is invoked on the worker thread (not UI thread)
     *
     * @param intent: supply the action, packageName when add, remove, replace an app, and others don't need it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String packageName = null;
        // The outer catch logs any exception, so a failure ends only the handling of this one
        // intent.
        try {
            Log.d("PermissionService", "1013 onHandleIntent, intent=" + intent);
            String action = intent.getAction();
            if (action == null) {
                Log.e("PermissionService", "onHandleIntent, action=null");
                return;
            }
            Log.d("PermissionService", "1013 onHandleIntent, action=" + action);
            // Added and replaced share one path; whether a row already exists, not the action,
            // decides between update and insert.
            if (action.equals("action.PACKAGE_ADDED") ||
                    action.equals("action.PACKAGE_REPLACED")) {
                //if adding or replacing an app occurs, read the app's packageName from the intent.
                try {
                    packageName = intent.getStringExtra("extra.PACKAGE_NAME");
                } catch (Exception e) {
                    Log.d("PermissionService", "onHandleIntent, packageName=" + packageName, e);
                }
                Log.d("PermissionService", "onHandleIntent, packageName=" + packageName);
                // A null name arrives when the receiver could not parse the intent's data URI.
                if (packageName == null) {
                    return;
                }
                if(excludedPackages.contains(packageName)) {
                    return;
                }
                String where = "package=?";
                String[] selectionArgs = new String[]{packageName};
                PackageInfo pkgInfo = null;
                try {
                    pkgInfo = getPackageManager().getPackageInfo(
                            packageName, PackageManager.GET_PERMISSIONS);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("PermissionService", "PACKAGE_ADDED, getting PackageInfo occurs exception.", e);
                }
                if (pkgInfo == null) {
                    Log.d("PermissionService", "PACKAGE_ADDED, pkgInfo == null.");
                    return;
                }

                // System packages and the two test package names below are never recorded.
                boolean isSystem = false;
                if (pkgInfo.applicationInfo != null) {

                    if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        isSystem = true;
                    }
                }
                if (isSystem) {
                    Log.d("PermissionService", "onHandleIntent PACKAGE_ADDED ," + packageName + " is system app.");
                    return;
                }
                if (pkgInfo.applicationInfo != null &&
                      (packageName.equals("com.android.cts.permission2"))) {
                    Log.d("PermissionService", "PACKAGE_ADDED ," + packageName + " is CTS app");
                    return;
                }
                if (pkgInfo.applicationInfo != null &&
                      (packageName.equals("com.android.cts.stub"))) {
                    Log.d("PermissionService", "PACKAGE_ADDED ," + packageName + " is CTS app");
                    return;
                }

                // A package that requests no permissions gets no row, and both item builders
                // iterate this array without a null check.
                if (pkgInfo.requestedPermissions == null) {
                    Log.d("PermissionService", "PACKAGE_ADDED, pkgInfo.requestedPermissions == null.");
                    return;
                }

                // Only fresh installs do this: for each WRITE_SMS request, the app op OP_WRITE_SMS
                // is set to MODE_IGNORED for the package's uid; replacements skip this step.
                if(action.equals("action.PACKAGE_ADDED")) {
                    for (String permission : pkgInfo.requestedPermissions) {
                        Log.d("PermissionService", "requestedPermissions="+permission);
                        if(permission.equals(android.Manifest.permission.WRITE_SMS)) {
                            AppOpsManager appOpsManager = (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
                            PackageManager pm = getPackageManager();
                            try {
                                appOpsManager.setMode(AppOpsManager.OP_WRITE_SMS,pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES).applicationInfo.uid, packageName, AppOpsManager.MODE_IGNORED);
                                Log.d("PermissionService", " appOps.setMode for :" + packageName);
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.d("PermissionService", "package not found: "+packageName);
                            }
                        }
                    }
                }

                // One query decides the branch: a row for the package means update, none means
                // insert.
                Cursor cursor = getContentResolver().query(PermissionUris.CONTENT_URI, null, where, selectionArgs, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    //if the updated application has installed before, just update the recorded item.
                    updatePackageItem(this, pkgInfo, cursor);
                } else {
                    //if a new application is installed, insert new items.
                    final SharedPreferences sharedPreferences = this.getSharedPreferences("first_boot_completed_app_list", Context.MODE_PRIVATE);
                    // Only packages marked during the first boot read true here, so reinstalling
                    // such a package gives it accept defaults again; others get the configured
                    // defaults.
                    final Boolean isDefaultApp = sharedPreferences.getBoolean(pkgInfo.packageName, false);
                    if (isDefaultApp) {
                        insertPackageItem(this, pkgInfo, true);
                    } else {
                        insertPackageItem(this, pkgInfo, false);
                    }
                }
                // The totals row is recounted after either branch, before the cursor is closed.
                updateTotalCount(true);
                if (cursor != null) {
                    cursor.close();
                }

            } else if (action.equals("action.PACKAGE_REMOVED")) {
                //if removing an app occurs, read the app's packageName from the intent.
                try {
                    // Removal is not filtered by the excluded list or the system flag; the delete
                    // simply matches any rows for the name.
                    packageName = intent.getStringExtra("extra.PACKAGE_NAME");
                } catch (Exception e) {
                    Log.d("PermissionService", "onHandleIntent, packageName=" + packageName, e);
                }
                Log.d("PermissionService", "onHandleIntent, packageName=" + packageName);
                if (packageName == null) {
                    return;
                }
                String[] selectionArgs = new String[]{packageName};
                Log.d("PermissionService", "PACKAGE_REMOVED, delete package item, package=" + packageName);
                //when removing an app, delete all of the recorded valid item with the packageName.
                getContentResolver().delete(PermissionUris.CONTENT_URI,
                        "package=?", selectionArgs);
                // Recounting after the delete drops the removed package's grants from the totals.
                updateTotalCount(true);
            } else if(action.equals("action.PERMISSION_SERVICE_BOOT")
                    || action.equals("action.BOOT_COMPLETED")) {
                // Both boot actions run initData, which inserts only missing rows and recounts
                // only on the first boot.
                initData(this);
            } else if("com.oppo.vistormode.hideapp.complete".equals(action)) {
                // After the hide-app completion action, only installed, enabled packages are
                // counted.
                setVistorModeTotalCount();
            } else if("com.oppo.vistormode.showapp.complete".equals(action)) {
                // After the show-app completion action, all package rows are counted again.
                updateTotalCount(true);
            }
        } catch (Exception e) {
            Log.d("PermissionService", "onHandleIntent, some error occurs.", e);
        }

    }
}
