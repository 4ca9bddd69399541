/*
 * Drives PermissionService end to end the way the device would. Packages are installed into
 * Robolectric's package manager, and a broadcast goes through PackageChangedReceiver to a queued
 * service start. That start is then run synchronously, and the rows are read back through the
 * content provider. Mask bits and permission columns follow the index order of
 * OppoPermissionManager.sInterceptingPermissions, so bit 15 is CAMERA and bit 14 is
 * ACCESS_FINE_LOCATION. The all_app_count row holds, per permission column, how many recorded apps
 * request it. Most tests send BOOT_COMPLETED first, because apps added after first boot are
 * expected to get prompt masks rather than accept.
 */
package com.oppo.providers.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.OppoPermissionManager;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionServiceTest {
    static final String CAMERA = "android.permission.CAMERA";
    static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    static final String WRITE_SMS = "android.permission.WRITE_SMS";
    static final String READ_SMS = "android.permission.READ_SMS";
    static final String INTERNET = "android.permission.INTERNET";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every requested permission is marked granted and every package gets uid 10001; installing an
     * existing name again replaces its PackageInfo, which the replace test relies on.
     */
    static PackageInfo install(String name, int flags, boolean enabled, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = enabled;
        info.applicationInfo.uid = 10001;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** The system's side: a broadcast without data reaches the manifest's receiver, which starts the service. */
    static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
    }

    /** The system hands package broadcasts to the receiver. */
    static void packageBroadcast(String action, String packageName) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        new PackageChangedReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        runStartedService();
    }

    /**
     * Takes the next queued start and runs the IntentService's handler on the test thread, so the
     * table is already updated when this returns.
     */
    static void runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(PermissionService.class, started).create().handleIntent();
    }

    /** A column of a package's row, or null where there is none. */
    static Integer value(String packageName, String column) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(PermissionUris.CONTENT_URI,
                new String[]{column}, "package=?", new String[]{packageName}, null);
        try {
            // A missing row yields null rather than 0, letting tests tell an unrecorded app from
            // an empty mask.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Sets one bit per index; for example bits(15, 8) is 32768 + 256 = 33024.
     */
    static int bits(int... indexes) {
        int mask = 0;
        for (int index : indexes) mask |= 1 << index;
        return mask;
    }

    @Test
    public void firstBootRecordsEveryAppWithAcceptAll() {
        install("com.example.camera", 0, true, CAMERA, INTERNET);
        install("com.example.plain", 0, true, "android.permission.VIBRATE");
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, true, CAMERA);
        install("com.color.uiengine", 0, true, CAMERA);

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        // CAMERA is index 15 and bit 8 is SEND_MMS, which the test expects, along with the
        // send_mms column, for an app that requests INTERNET; apps present at first boot get
        // accept and an empty prompt mask.
        assertEquals(Integer.valueOf(bits(15, 8)), value("com.example.camera", "accept"));
        assertEquals(Integer.valueOf(0), value("com.example.camera", "prompt"));
        assertEquals(Integer.valueOf(1), value("com.example.camera", "camera"));
        assertEquals(Integer.valueOf(1), value("com.example.camera", "send_mms"));
        assertEquals(Integer.valueOf(1), value("all_app_count", "camera"));
        // VIBRATE is not in the intercepted list, so that app gets no row; the system-flagged app
        // and com.color.uiengine are expected to be skipped as well.
        assertNull(value("com.example.plain", "accept"));
        assertNull(value("com.example.system", "accept"));
        assertNull(value("com.color.uiengine", "accept"));
        // The default of true makes a missing key fail, so this proves first boot was marked as
        // done.
        assertEquals(false, app.getSharedPreferences("first_boot_completed_app_list", 0)
                .getBoolean("isFirstBootCompleted", true));
    }

    @Test
    public void installAfterFirstBootPromptsAndIgnoresWriteSms() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        PackageInfo info = install("com.example.maps", 0, true, LOCATION, WRITE_SMS);

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps");

        // 17920 = 1<<14 (ACCESS_FINE_LOCATION) + 1<<9 (WRITE_SMS) + 1<<10 (WRITE_MMS); WRITE_MMS
        // is expected even though only WRITE_SMS was requested.
        assertEquals(Integer.valueOf(17920), value("com.example.maps", "prompt"));
        assertEquals(Integer.valueOf(0), value("com.example.maps", "accept"));
        assertEquals(Integer.valueOf(1), value("com.example.maps", "write_mms"));
        assertEquals(Integer.valueOf(1), value("all_app_count", "gps_location"));
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // The WRITE_SMS app op is expected to be set to ignored for the app's uid, even though its
        // rule is prompt.
        assertEquals(AppOpsManager.MODE_IGNORED,
                appOps.checkOpNoThrow(AppOpsManager.OP_WRITE_SMS, info.applicationInfo.uid, "com.example.maps"));
    }

    @Test
    public void defaultsSetTheMasksAndSmsBringsMms() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        install("com.example.chat", 0, true, READ_SMS, INTERNET);
        // Index 5 is READ_SMS and 1 means reject; the static array is shared by every test, so
        // finally restores the default 2 even if the broadcast throws.
        OppoPermissionManager.sPermissionsDefaultChoices[5] = 1;
        try {
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chat");
        } finally {
            OppoPermissionManager.sPermissionsDefaultChoices[5] = 2;
        }
        assertEquals(Integer.valueOf(bits(5)), value("com.example.chat", "reject"));
        // READ_SMS is expected to bring READ_MMS (bit 6) at the default prompt, and INTERNET
        // brings bit 8 as in the first-boot test.
        assertEquals(Integer.valueOf(bits(6, 8)), value("com.example.chat", "prompt"));
        assertEquals(Integer.valueOf(1), value("com.example.chat", "read_mms"));
        assertEquals(Integer.valueOf(1), value("com.example.chat", "send_mms"));
    }

    @Test
    public void replacedAppKeepsChoicesAndLosesDroppedPermissions() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        install("com.example.maps", 0, true, LOCATION, WRITE_SMS);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps");
        ContentValues choice = new ContentValues();
        // Acts as a stored user choice: accept location, and prompt for WRITE_SMS and WRITE_MMS.
        choice.put("accept", bits(14));
        choice.put("prompt", bits(9, 10));
        app.getContentResolver().update(PermissionUris.CONTENT_URI, choice, "package=?", new String[]{"com.example.maps"});

        // The new version drops WRITE_SMS and adds CAMERA under the same package name.
        install("com.example.maps", 0, true, LOCATION, CAMERA);
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.maps");

        assertEquals(Integer.valueOf(bits(14)), value("com.example.maps", "accept"));
        // The choice for a still-requested permission survives, bits 9 and 10 leave with
        // WRITE_SMS, and the new CAMERA (bit 15) starts at prompt.
        assertEquals(Integer.valueOf(bits(15)), value("com.example.maps", "prompt"));
        assertEquals(Integer.valueOf(1), value("all_app_count", "camera"));
    }

    @Test
    public void systemExcludedAndCtsAppsAreSkipped() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        for (String name : new String[]{"com.example.system", "com.oppo.sysdaemon", "com.android.cts.stub"}) {
            // Only the first name carries FLAG_SYSTEM; the other two are ordinary apps expected to
            // be skipped because of their names.
            install(name, name.equals("com.example.system") ? ApplicationInfo.FLAG_SYSTEM : 0, true, CAMERA);
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, name);
            assertNull(value(name, "prompt"));
        }
        // The all_app_count row exists after boot, so a value of 0 shows that none of the three
        // was added to the CAMERA count.
        assertEquals(Integer.valueOf(0), value("all_app_count", "camera"));
    }

    @Test
    public void removedAppLosesItsRow() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        install("com.example.camera", 0, true, CAMERA);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.camera");
        assertEquals(Integer.valueOf(1), value("all_app_count", "camera"));

        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.camera");

        assertNull(value("com.example.camera", "prompt"));
        // Removal must lower the count as well as delete the app's row.
        assertEquals(Integer.valueOf(0), value("all_app_count", "camera"));
    }

    @Test
    public void visitorModeCountsEnabledAppsOnHideAndAllOnShow() {
        install("com.example.shown", 0, true, CAMERA);
        // This app is installed disabled, so it counts at boot but not once hiding completes.
        install("com.example.hidden", 0, false, CAMERA);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(Integer.valueOf(2), value("all_app_count", "camera"));

        // After the hide broadcast only enabled apps are counted, and the show broadcast counts
        // both apps again.
        broadcast("com.oppo.vistormode.hideapp.complete");
        assertEquals(Integer.valueOf(1), value("all_app_count", "camera"));

        broadcast("com.oppo.vistormode.showapp.complete");
        assertEquals(Integer.valueOf(2), value("all_app_count", "camera"));
    }
}
