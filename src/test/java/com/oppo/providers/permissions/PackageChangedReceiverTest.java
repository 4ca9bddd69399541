/*
 * Checks that PackageChangedReceiver turns system broadcasts into a start of PermissionService.
 * Each incoming action must map to the service's own action, and a package broadcast must pass the
 * package name from its data URI as extra.PACKAGE_NAME. The boot and visitor-mode cases go through
 * a real sendBroadcast, so they also prove the receiver is registered for those actions. The
 * package cases call onReceive directly.
 */
package com.oppo.providers.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageChangedReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the oldest queued service start, so each loop turn must consume exactly the start its
     * own broadcast caused, and it fails unless that start targets PermissionService.
     */
    Intent startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PermissionService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void forwardsBootAndVisitorModeBroadcasts() {
        String[][] cases = {
                {Intent.ACTION_BOOT_COMPLETED, "action.BOOT_COMPLETED"},
                {"com.oppo.vistormode.hideapp.complete", "com.oppo.vistormode.hideapp.complete"},
                {"com.oppo.vistormode.showapp.complete", "com.oppo.vistormode.showapp.complete"}};
        for (String[] c : cases) {
            app.sendBroadcast(new Intent(c[0]));
            // sendBroadcast only queues delivery on the main looper; idling it runs the receiver
            // before the started service is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = startedService();
            assertEquals(c[1], started.getAction());
            assertNull(started.getStringExtra("extra.PACKAGE_NAME"));
        }
    }

    @Test
    public void forwardsPackageBroadcastsWithTheirPackageName() {
        Object[][] cases = {
                {Intent.ACTION_PACKAGE_ADDED, false, "action.PACKAGE_ADDED"},
                {Intent.ACTION_PACKAGE_ADDED, true, "action.PACKAGE_REPLACED"},
                {Intent.ACTION_PACKAGE_REMOVED, false, "action.PACKAGE_REMOVED"},
                {Intent.ACTION_PACKAGE_REMOVED, true, "action.PACKAGE_REPLACED"},
                {Intent.ACTION_PACKAGE_REPLACED, true, "action.PACKAGE_REPLACED"}};
        for (Object[] c : cases) {
            Intent intent = new Intent((String) c[0], Uri.parse("package:com.example.app"));
            // With EXTRA_REPLACING true, an ADDED or REMOVED broadcast is expected to collapse
            // into action.PACKAGE_REPLACED; for example, row two (ADDED, true) must start the
            // service with action.PACKAGE_REPLACED.
            intent.putExtra(Intent.EXTRA_REPLACING, (Boolean) c[1]);
            new PackageChangedReceiver().onReceive(app, intent);
            Intent started = startedService();
            assertEquals(c[2], started.getAction());
            // The name is expected to come from the scheme-specific part of
            // package:com.example.app.
            assertEquals("com.example.app", started.getStringExtra("extra.PACKAGE_NAME"));
        }
    }
}
