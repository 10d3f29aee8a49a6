/*
 * Wraps Android runtime permission checks and requests for storage and notifications. Default
 * SharedPreferences, keyed by the permission string, record whether each permission has been
 * requested before. The storage request methods return true only if the permission is already
 * held. Otherwise they send a request whose result arrives at the activity's permission callback,
 * or, after a refusal with no rationale to show, they open a dialog that leads to the app's
 * settings screen. Below API 23 every permission counts as granted.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import tek.games.net.jigsawpuzzle.R;

public abstract class PermissionHelper {

    /**
     * The context is cast to Activity whenever the permission is not held, so callers must pass an
     * Activity.
     */
    public static boolean requestReadStoragePermission(Context context, int permissionRequestCode) {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        return requestPermissionWithRationale(context, permissionRequestCode, permission);
    }

    /**
     * First attempt: request and mark as requested. Later attempts request again while the system
     * still offers a rationale; otherwise a non-cancelable dialog offers Settings or Cancel. All
     * of these paths return false.
     */
    private static boolean requestPermissionWithRationale(final Context context, final int permissionRequestCode, final String permission) {
        if (hasPermission(context, permission)) {
            return true;
        }
        if (!wasPermissionRequested(context, permission)) {
            requestPermissions((Activity) context, new String[]{permission}, permissionRequestCode);
            markPermissionRequested(context, permission);
        } else {
            Activity activity = (Activity) context;
            if (shouldShowRationale(activity, permission)) {
                requestPermissions(activity, new String[]{permission}, permissionRequestCode);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setTitle(R.string.permission_required);
                builder.setMessage(R.string.storage_read_permission_denied_message);
                builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(context);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        }
        return false;
    }

    public static boolean requestWriteStoragePermission(Context context, int permissionRequestCode) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // On API 30+ returns true without checking or asking; below that it follows the same flow
        // as requestPermissionWithRationale.
        if (hasPermission(context, permission) || Build.VERSION.SDK_INT >= 30) {
            return true;
        }

        if (!wasPermissionRequested(context, permission)) {
            requestPermissions((Activity) context, new String[]{permission}, permissionRequestCode);
            markPermissionRequested(context, permission);
        } else {
            Activity activity = (Activity) context;
            if (shouldShowRationale(activity, permission)) {
                requestPermissions((Activity) context, new String[]{permission}, permissionRequestCode);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setTitle(R.string.permission_required);
                builder.setMessage(R.string.storage_write_permission_denied_message);
                builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(context);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        }
        return false;
    }

    public static void openAppSettings(Context context) {
        // Opens this package's details screen in system Settings; NEW_TASK allows starting it from
        // a non-activity context.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean wasPermissionRequested(Context context, String permission) {
        // Defaults to false, so a permission never marked counts as never requested.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(permission, false);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Short-circuiting keeps checkSelfPermission, an API 23 method, from being called on older
        // versions.
        return (!isRuntimePermissionSupported()) || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void markPermissionRequested(Context context, String permission) {
        // apply writes asynchronously, but the in-memory value is visible to
        // wasPermissionRequested at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(permission, true).apply();
    }

    public static void requestPermissions(Activity activity, String[] permissions, int permissionRequestCode) {
        if (isRuntimePermissionSupported()) {
            // Below API 23 this does nothing, so no result callback arrives.
            activity.requestPermissions(permissions, permissionRequestCode);
        }
    }

    public static boolean needsPermissionRequest(Activity activity, String permission) {
        // True when the permission is missing and either was never asked for or still has a
        // rationale. For example, asked before, denied and no rationale gives false, so no request
        // is attempted.
        return (isRuntimePermissionSupported()) && !hasPermission(activity, permission) && (!wasPermissionRequested(activity, permission) || shouldShowRationale(activity, permission));
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        if (isRuntimePermissionSupported()) {
            return activity.shouldShowRequestPermissionRationale(permission);
        } else {
            return false;
        }
    }

    public static boolean isRuntimePermissionSupported() {
        // True from API 23 (Marshmallow) upward.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;

    }

}
