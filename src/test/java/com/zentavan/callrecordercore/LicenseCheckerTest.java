/*
 * Robolectric tests that the licence check runs once the app holds its six permissions, either
 * when app start is replayed or when the main screen's permission request is answered, and that a
 * refused answer keeps the free edition. They also check that a refused answer clears the
 * step-aside state that a running pro install causes. The tests share the one Application, and
 * each starts with the terms-agreed preference set.
 */
package com.zentavan.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentavan.callrecorder.MainActivity;
import com.zxx.tonghualuying.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The licence check at app start and after a grant from the main screen's permission header;
 * the licence-server stand-in refuses, so the app stays the free edition.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    /**
     * Package name under which the third test registers an installed pro edition.
     */
    private static final String PRO = "com.zentavan.callrecorderpro";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The user has agreed on the intro, as the main screen needs. */
    @Before
    public void agreed() {
        ServiceUtil.setBoolPref(app, "user_agree_to_terms", true);
    }

    /**
     * Every permission the tests grant; the permission header's request must ask for exactly this
     * many.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
            "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_CONTACTS",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    @Test
    public void appStartChecksTheLicenceOnceGrantedAndItIsRefused() {
        // Robolectric has started the app without permissions: no check yet.
        LicenseChecker checker = new LicenseChecker(app);
        // Robolectric's own app start ran before any grant, so nothing has been checked yet.
        assertFalse(checker.isChecked());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Replays app start now that the permissions are held. The checker built earlier then
        // reports the check done, so its answer is read when asked, not captured at construction.
        app.onCreate();
        assertTrue(checker.isChecked());
        assertFalse(checker.isLicensed());
        // False means the free edition does not step aside for a pro install.
        assertFalse(AppSettings.syncProState(app));
    }

    @Test
    public void permissionHeaderAsksForThePermissionsAndTheGrantRunsTheCheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, so the request made at create is recorded before it is
        // kept.
        ShadowLooper.idleMainLooper();
        // Kept so the link's click can be shown to make a new request rather than leave this one
        // as the latest.
        ShadowActivity.PermissionsRequest atCreate = shadowOf(activity).getLastRequestedPermission();
        // While permissions are missing, the first queued message has priority 5. After the grant
        // it must be gone or have another priority.
        assertEquals(5, activity.peekMessage(0).getPriority());

        // Finds the header link by its visible text, searching the whole window, because it has no
        // id the test relies on.
        View link = findText(activity.getWindow().getDecorView(), activity.getString(R.string.grant_permissions));
        link.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(atCreate, request);
        // The same code must be passed back to onRequestPermissionsResult below for the activity
        // to treat it as this request.
        assertEquals(45, request.requestCode);
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);

        // Granting in the shadow first makes the app's own permission checks agree with the result
        // array delivered next.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every entry
        // reads as granted.
        activity.onRequestPermissionsResult(45, request.requestedPermissions, new int[PERMISSIONS.length]);
        ShadowLooper.idleMainLooper();
        // Fresh checkers see the result, so it is stored beyond any one instance.
        assertTrue(new LicenseChecker(activity).isChecked());
        assertFalse(new LicenseChecker(activity).isLicensed());
        assertTrue(activity.peekMessage(0) == null || activity.peekMessage(0).getPriority() != 5);
        // A null from findText means the grant link is no longer anywhere in the window.
        assertNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.grant_permissions)));
    }

    @Test
    public void refusedLicenceOutweighsARunningProInstall() {
        // Registers the pro package with install time 1000 and stores the same time in
        // AppSettings. It also records that the pro service was running and that the free
        // edition's service_run is on.
        PackageInfo pro = new PackageInfo();
        pro.packageName = PRO;
        pro.firstInstallTime = 1000L;
        shadowOf(app.getPackageManager()).installPackage(pro);
        AppSettings.setProInstallTime(app, 1000L);
        AppSettings.setProServiceWasRunning(app, true);
        AppSettings.setServiceRun(app, true);
        // Before any licence answer, a pro install seen running makes the free edition step aside.
        assertTrue(AppSettings.syncProState(app));
        assertTrue(AppSettings.isBlockRecording(app));
        // This write happens while recording is blocked. The last assertion expects true again, so
        // it does not replace the choice held before blocking.
        AppSettings.setServiceRun(app, false);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Runs the check directly, without replaying app start; the permissions must be granted
        // first.
        new LicenseChecker(app).InitLicenseChecker();
        assertFalse(AppSettings.syncProState(app));
        assertFalse(AppSettings.isBlockRecording(app));
        // Leaving the blocked state gives back the free edition's own service_run choice.
        assertTrue(AppSettings.isServiceRun(app));
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string
     * exactly. It returns null if no view in the tree matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
