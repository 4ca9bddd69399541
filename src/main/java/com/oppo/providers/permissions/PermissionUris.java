/*
 * Exposes the content URI under which the provider's securitylist table is read and written.
 */
package com.oppo.providers.permissions;

import android.net.Uri;
import android.provider.BaseColumns;

final class PermissionUris implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.oppo.providers.permissions/securitylist");

}
