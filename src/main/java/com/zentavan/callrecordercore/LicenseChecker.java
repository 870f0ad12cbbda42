package com.zentavan.callrecordercore;

import android.content.Context;

import com.zentavan.license.LicenseServer;

/**
 * Asks the licence server whether the user holds a pro licence and keeps the answer in
 * preferences, where AppSettings.computeProState reads it.
 */
public class LicenseChecker {
    private Context context;

    public LicenseChecker(Context context) {
        this.context = context;
    }

    /**
     * At app start the check runs only once the permissions are granted; otherwise it runs after
     * the grant (request code 45).
     */
    public void InitLicenseChecker() {
        if (PermissionChecker.hasPermissions(context)) {
            check();
        }
    }

    public void check() {
        boolean licensed = new LicenseServer().isLicensed("com.zentavan.callrecorderpro");
        ServiceUtil.setBoolPref(context, "license-licensed", licensed);
        ServiceUtil.setBoolPref(context, "license-checked", true);
    }

    public boolean isChecked() {
        return ServiceUtil.getBoolPref(context, "license-checked", false);
    }

    public boolean isLicensed() {
        return ServiceUtil.getBoolPref(context, "license-licensed", false);
    }
}
