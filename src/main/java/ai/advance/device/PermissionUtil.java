package ai.advance.device;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    /**
     * True when this app holds the permission.
     */
    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
