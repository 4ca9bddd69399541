/*
 * Forwards package add, remove and replace broadcasts, boot completion and two app-visibility
 * completion broadcasts to PermissionService as its own action strings. It extracts the package
 * name from the intent's data URI for every action except boot. An add or remove that is part of
 * an update is forwarded as a replacement.
 */
package com.oppo.providers.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PackageChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PackageChangedReceiver", "receive action: " + intent.getAction());
        String packageName = null;
        String action = null;

        // A removal or addition that carries EXTRA_REPLACING is part of an update, so both halves
        // become action.PACKAGE_REPLACED and the service never deletes the package's row during
        // the update.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                action = "action.PACKAGE_REPLACED";
            } else {
                action = "action.PACKAGE_ADDED";
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                action = "action.PACKAGE_REPLACED";
            } else {
                action = "action.PACKAGE_REMOVED";
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            action = "action.PACKAGE_REPLACED";
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            action = "action.BOOT_COMPLETED";
        } else if ("com.oppo.vistormode.hideapp.complete".equals(intent.getAction())) {
            action = "com.oppo.vistormode.hideapp.complete";
        } else if ("com.oppo.vistormode.showapp.complete".equals(intent.getAction())) {
            action = "com.oppo.vistormode.showapp.complete";
        }
        // Boot intents carry no data URI, so only the other actions are parsed for a package name.
        if (!action.equals("action.BOOT_COMPLETED")) {
            String data = null;
            try {
                data = intent.getData().toString();
                // the package name follows the scheme separator
                int start = data.indexOf(':');
                // For data "package:com.example.app", the ':' is at index 7, so the substring from
                // 8 gives "com.example.app".
                packageName = data.substring(start + 1, data.length());
            } catch (Exception e) {
                Log.d("PackageChangedReceiver", "onReceive, packageName=" + data, e);
            }
        }
        Log.d("PackageChangedReceiver", "onReceive, Forward action=" + action +
                " packageName=" + packageName);
        // The work is handed to the IntentService, which runs it off the main thread, one intent
        // at a time.
        Intent pIntent = new Intent(context, PermissionService.class);
        pIntent.setAction(action);
        pIntent.putExtra("extra.PACKAGE_NAME", packageName);
        context.startService(pIntent);
    }
}
