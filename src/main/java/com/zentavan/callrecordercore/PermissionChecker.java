package com.zentavan.callrecordercore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the app needs, asked for together with request code 45.
 */
public class PermissionChecker {

    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Without these the service cannot record a call at all.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static List<String> getMissing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing;
    }

    public static boolean hasPermissions(Context context) {
        return getMissing(context, PERMISSIONS).isEmpty();
    }

    public static boolean hasRequiredPermissions(Context context) {
        return getMissing(context, REQUIRED_PERMISSIONS).isEmpty();
    }

    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runtime permissions exist from Android M; before that the intro has no permissions page to
     * go to.
     */
    public static boolean hasRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True when asking again can grant nothing: every permission is held, or each missing one was
     * refused with "don't ask again" (asked before, and the system gives no rationale any more).
     */
    public static boolean isPermissionBlocked(Context context) {
        if (!(context instanceof Activity) || !ServiceUtil.getBoolPref(context, "permissions-requested", false))
            return hasPermissions(context);
        for (String permission : getMissing(context, PERMISSIONS)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission))
                return false;
        }
        return true;
    }

    /**
     * Asks for the permissions still missing; the answer comes to onRequestPermissionsResult
     * with request code 45.
     */
    public static void requestPermissions(Activity activity) {
        List<String> missing = getMissing(activity, PERMISSIONS);
        if (!missing.isEmpty()) {
            ServiceUtil.setBoolPref(activity, "permissions-requested", true);
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 45);
        }
    }
}
