/*
 * Exercises PermissionsProvider through the ContentResolver on its securitylist URI. It covers
 * insert, update, query, getType and delete on one row, and it checks that every other path is
 * rejected. It also covers how query results change for an ordinary app once first boot has run,
 * and the upgrade from an older database schema. It reuses PermissionServiceTest's install and
 * broadcast helpers to reach the post-boot state.
 */
package com.oppo.providers.permissions;

import static com.oppo.providers.permissions.PermissionServiceTest.broadcast;
import static com.oppo.providers.permissions.PermissionServiceTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsProviderTest {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    final Uri uri = Uri.parse("content://com.oppo.providers.permissions/securitylist");

    Cursor rule(String packageName) {
        return resolver.query(uri, null, "package=?", new String[]{packageName}, null);
    }

    @Test
    public void keepsRulesThroughTheResolver() {
        ContentValues values = new ContentValues();
        values.put("package", "com.example.app");
        values.put("accept", 3);
        resolver.insert(uri, values);
        values.put("accept", 5);
        // Update returns the number of rows matched, which is one here.
        assertEquals(1, resolver.update(uri, values, "package=?", new String[]{"com.example.app"}));

        Cursor cursor = rule("com.example.app");
        cursor.moveToFirst();
        assertEquals(5, cursor.getInt(cursor.getColumnIndex("accept")));
        // A full row has 25 columns, the same count the upgrade test expects after the table is
        // recreated.
        assertEquals(25, cursor.getColumnCount());
        cursor.close();
        assertEquals("com.oppo.cursor.dir/securitylist", resolver.getType(uri));
        assertEquals(1, resolver.delete(uri, "package=?", new String[]{"com.example.app"}));
        assertEquals(0, rule("com.example.app").getCount());
    }

    @Test
    public void refusesOtherUrisAndRowsWithoutPackage() {
        Uri other = Uri.parse("content://com.oppo.providers.permissions/other");
        ContentValues values = new ContentValues();
        values.put("accept", 1);
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, values));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(other, values, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(other));
        // A row without a package value is refused with SQLException rather than
        // IllegalArgumentException, since the URI itself is valid.
        assertThrows(SQLException.class, () -> resolver.insert(uri, values));
    }

    @Test
    public void hidesNoRuleFromUntrustedAppsAfterFirstBoot() {
        // No permissions are passed, so these packages exist but request nothing.
        install("com.example.app", 0, true);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.nearme.pay", 0, true);
        // Before first boot the query runs normally and simply finds no row.
        assertEquals(0, rule("com.example.app").getCount());

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        // After first boot, the ordinary third-party app gets a null cursor instead of an empty
        // one, while the system app, com.nearme.pay and an uninstalled name still get empty
        // cursors.
        assertNull(rule("com.example.app"));
        assertEquals(0, rule("com.example.system").getCount());
        assertEquals(0, rule("com.nearme.pay").getCount());
        assertEquals(0, rule("com.example.unknown").getCount());
    }

    @Test
    public void upgradeDropsTheRulesAndRecreatesTheTable() {
        // Builds the provider's database file by hand at schema version 4, with a narrower table
        // and one row, before the provider first opens it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("oppo_security.db"), null);
        old.execSQL("CREATE TABLE securitylist (_id INTEGER PRIMARY KEY, package TEXT)");
        old.execSQL("INSERT INTO securitylist (package) VALUES ('com.example.app')");
        old.setVersion(4);
        old.close();

        // Opening the database through the provider runs the upgrade, so the old row is gone and
        // the table has the full 25 columns.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertEquals(0, cursor.getCount());
        assertEquals(25, cursor.getColumnCount());
    }
}
