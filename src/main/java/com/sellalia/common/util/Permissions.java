/*
 * Wraps Android runtime-permission requests for an AppCompatActivity or support Fragment passed as
 * a plain Object, and reports the outcomes. A request first asks the requester whether a rationale
 * is due. If so, a Snackbar shows the message and the request is sent only when its action is
 * tapped; otherwise the request goes out at once. The caller then passes the system's result
 * arrays to dispatchPermissionResults, which splits them into granted and denied lists for a
 * PermissionCallback. Outcomes and trips to the app settings screen are sent as analytics events
 * through PermissionResult.
 */
package com.sellalia.common.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class Permissions {

    /**
     * Receives the split results. Each method is called only with a non-empty list, and both can
     * fire for one request.
     */
    public interface PermissionCallback {
        void onGranted(@NonNull List<String> permissions);

        void onDenied(@NonNull List<String> permissions);
    }

    /**
     * Each constant carries the status and permission name passed as the second and third
     * arguments of a "Permissions" analytics event; for example BILLING_DENY sends "denied" and
     * "billing".
     */
    public enum PermissionResult {
        LOCATION_ACCEPT("accepted", "location"),
        LOCATION_DENY("denied", "location"),
        BILLING_ACCEPT("accepted", "billing"),
        BILLING_DENY("denied", "billing"),
        WRITE_EXTERNAL_STORAGE_ACCEPT("accepted", "write_external_storage"),
        WRITE_EXTERNAL_STORAGE_DENY("denied", "write_external_storage"),
        WRITE_EXTERNAL_STORAGE_SETTINGS("settings", "write_external_storage");

        private final String status;
        private final String permissionName;

        PermissionResult(String status, String permissionName) {
            this.status = status;
            this.permissionName = permissionName;
        }
    }

    /**
     * Passed to DebugLog as the source of this class's log lines.
     */
    public static final Class<?> TAG = Permissions.class;

    /**
     * Does nothing below API 23 (Marshmallow), where permissions are granted at install. Other
     * requester types skip the rationale check and reach only the log line in
     * requestPermissionsCompat. The Snackbar is indefinite, so in the rationale case the request
     * waits until the user taps its action.
     */
    public static void requestPermissionsWithRationale(@NonNull Object requester, @NonNull View view, @NonNull String message, int requestCode, @NonNull String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean shouldShowDialog = false;
            // Check if we should show a rationale dialog (only the first permission is checked)
            for (int i = 0; i < 1; i++) {
                String permission = permissions[0];

                // shouldShowRequestPermissionRationale is true only after the user has denied the
                // permission without choosing not to be asked again.
                if (requester instanceof AppCompatActivity) {
                    shouldShowDialog = ((AppCompatActivity) requester).shouldShowRequestPermissionRationale(permission);
                } else if (requester instanceof Fragment) {
                    shouldShowDialog = ((Fragment) requester).shouldShowRequestPermissionRationale(permission);
                }

                if (shouldShowDialog) {
                    break;
                }
            }

            // If we should show a rationale dialog, show it
            // Otherwise continue with the permission request
            if (shouldShowDialog) {
                Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.permission_snackbar_positive, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // requester, permissions and requestCode are captured by the
                                // listener, so the deferred request uses the same values as the
                                // original call.
                                Permissions.requestPermissionsCompat(requester, permissions, requestCode);
                            }
                        }).show();
            } else {
                Permissions.requestPermissionsCompat(requester, permissions, requestCode);
            }
        }
    }

    /**
     * grantResults is read by index alongside permissions, so the two arrays must be the same
     * length, as the system supplies them. For example, permissions [CAMERA, LOCATION] with
     * results [GRANTED, DENIED] call onGranted([CAMERA]) and then onDenied([LOCATION]); empty
     * arrays call neither.
     */
    public static void dispatchPermissionResults(@NonNull String[] permissions, @NonNull int[] grantResults, PermissionCallback callback) {
        List<String> grantedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission);
            } else {
                deniedPermissions.add(permission);
            }
        }


        // Granted is reported before denied, so a callback that acts on both sees them in this
        // order.
        if (!grantedPermissions.isEmpty()) {
            callback.onGranted(grantedPermissions);
        }

        if (!deniedPermissions.isEmpty()) {
            callback.onDenied(deniedPermissions);
        }
    }

    /**
     * The Snackbar action opens this app's details page in system settings, where the user can
     * grant a permission by hand. The analytics event is sent only if startActivity returns
     * without throwing; any exception is logged and swallowed.
     */
    public static void showSettingsSnackbar(@NonNull String rationale, @NonNull View view, @NonNull final Permissions.PermissionResult result) {
        Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.permission_snackbar_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
                            // from the application context rather than from an Activity.
                            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of
                            // the back stack and the recents list.
                            final Intent intent = new Intent()
                                    .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .setData(Uri.parse("package:" + BaseApplication.getAppContext().getPackageName()))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                            BaseApplication.getAppContext().startActivity(intent);
                            Permissions.trackPermissionResult(result);
                        } catch (Exception ex) {
                            DebugLog.logException(TAG, "Unable to open permission settings activity", ex);
                        }
                    }
                })
                .show();
    }

    /**
     * Uses the requester's own requestPermissions, so the result comes back to that activity's or
     * fragment's onRequestPermissionsResult. Within this class it is reached only from the API 23
     * branch of requestPermissionsWithRationale.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static void requestPermissionsCompat(@NonNull Object requester, @NonNull String[] permissions, int requestCode) {
        if (requester instanceof AppCompatActivity) {
            ((AppCompatActivity) requester).requestPermissions(permissions, requestCode);
        } else if (requester instanceof Fragment) {
            ((Fragment) requester).requestPermissions(permissions, requestCode);
        } else {
            DebugLog.log(TAG, "Invalid object passed. Must pass a AppCompatActivity or support Fragment");
        }
    }

    public static void trackPermissionResult(@NonNull final PermissionResult result) {
        AnalyticsTracker.trackEvent("Permissions", result.status, result.permissionName);
    }

}
