/*
 * Holds the permission lists and request codes the app asks for at runtime, with a helper that
 * reports whether every listed permission is already granted.
 */
package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class Common {
/**********      PERMISOS      *************/

    public static String PERMISSIONS_Q [] = new String[]
    {Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    /**
     * Request code paired with PERMISSIONS_Q, which adds network-state access to the three
     * permissions in PERMISSIONS, so the result callback can tell the two requests apart.
     */
    public static int REQUEST_PERMISSIONS_Q = 101;

    public static String PERMISSIONS [] = new String[]
            {Manifest.permission.RECEIVE_BOOT_COMPLETED
                    , Manifest.permission.FOREGROUND_SERVICE
                    , Manifest.permission.POST_NOTIFICATIONS
            };

    public static int REQUEST_PERMISSIONS = 104;

    /**
     * Stops at the first permission not granted and returns false; with no permissions given the
     * loop never runs and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions)

    {
        for (String permission : permissions)
        {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

}
