// Stand-in for the device framework's android.content.pm.OppoPermissionManager, which no registry serves:
// only the two members that PermissionService reads.
package android.content.pm;

import java.util.Arrays;
import java.util.List;

public class OppoPermissionManager {
    // the permissions that the table's permission columns stand for, in their order; an index is a bit of the masks
    public static List sInterceptingPermissions = Arrays.asList(
            "android.permission.CALL_PHONE",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.READ_SMS",
            "android.permission.READ_MMS",
            "android.permission.SEND_SMS",
            "android.permission.SEND_MMS",
            "android.permission.WRITE_SMS",
            "android.permission.WRITE_MMS",
            "android.permission.CHANGE_NETWORK_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.NFC");

    // the choice for a newly seen app, per permission: 0 accept, 1 reject, 2 prompt
    public static int[] sPermissionsDefaultChoices = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
}
