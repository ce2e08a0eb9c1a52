/*
 * Runs a runtime permission request through a fluent chain: with() binds the activity,
 * permissions() and callback() set what to ask and whom to tell, and request() starts it. When
 * everything is already held the callback hears at once; otherwise a one-off launcher is
 * registered on the activity's result registry and launched. On the answer it is unregistered
 * before the asked permissions are sorted into granted or denied. callback() has to be set before
 * request(), since both paths call it.
 */
package com.qiyukf;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks for runtime permissions through the activity's result registry and reports the outcome.
 */
public final class PermissionHelper {
    private final FragmentActivity activity;
    /**
     * Empty by default, so request() without permissions() finds nothing missing and reports
     * granted at once.
     */
    private String[] permissions = new String[0];
    private Callback callback;

    private PermissionHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(FragmentActivity activity) {
        return new PermissionHelper(activity);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public PermissionHelper permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionHelper callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Granted at once when every permission is held already; otherwise the system dialog asks
     * and the callback gets the answer, with the permissions that were refused.
     */
    public void request() {
        if (hasPermissions(activity, permissions)) {
            callback.onGranted();
            return;
        }
        // A one-slot array lets the result lambda reach the launcher it is being assigned to, so
        // the launcher can unregister itself.
        ActivityResultLauncher<String[]>[] holder = new ActivityResultLauncher[1];
        // The nanoTime suffix gives each request its own registry key, so overlapping requests
        // don't replace each other's launcher.
        holder[0] = activity.getActivityResultRegistry().register("ysf_permission_" + System.nanoTime(),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    holder[0].unregister();
                    List<String> denied = new ArrayList<>();
                    for (String permission : permissions) {
                        // A permission missing from the result map counts as denied, as does
                        // false.
                        if (!Boolean.TRUE.equals(result.get(permission))) {
                            denied.add(permission);
                        }
                    }
                    if (denied.isEmpty()) {
                        callback.onGranted();
                    } else {
                        callback.onDenied(denied);
                    }
                });
        holder[0].launch(permissions);
    }

    public interface Callback {
        void onGranted();

        void onDenied(List<String> denied);
    }
}
