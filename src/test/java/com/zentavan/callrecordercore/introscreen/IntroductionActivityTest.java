/*
 * Drives the intro screen under Robolectric as a user would: it presses the shared next button
 * through the agreement, theme and permission pages, answers the permission request by hand and
 * checks what ends up in preferences and which activity starts next. Each click and launch idles
 * the main looper so work posted by listeners runs before the assertions. The chosen theme lives
 * in a static on IntroPage, so it is reset after every test, and the test that lowers SDK_INT
 * restores it in a finally block. Most tests must agree first, then pass the theme page, before
 * the permission page can be reached.
 */
package com.zentavan.callrecordercore.introscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zentavan.callrecorder.MainActivity;
import com.zentavan.callrecordercore.AppSettings;
import com.zentavan.callrecordercore.ServiceUtil;
import com.zxx.tonghualuying.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The intro walked through as a user would, its layouts per screen size, and the
 * licence check after the grant.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    /**
     * The six permissions the permission page is expected to ask for; the request is checked only
     * by its length, and refuse() hands back a six-entry denial array that matches it.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Robolectric's application, used for preference reads and, through its shadow, for permission
     * grants and started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * IntroPage.currentTheme is static, so without this a theme chosen in one test would carry
     * into the next.
     */
    @After
    public void resetTheme() {
        IntroPage.currentTheme = IntroPage.ThemeMode.LIGHT;
    }

    /**
     * Builds the activity from an explicit intent and runs it to the resumed state; idling
     * afterward lets posted setup, such as the pager's first page, finish before views are read.
     */
    private ActivityController<IntroductionActivity> launch() {
        ActivityController<IntroductionActivity> controller = Robolectric.buildActivity(
                IntroductionActivity.class, new Intent(app, IntroductionActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static Button next(IntroductionActivity activity) {
        return (Button) activity.findViewById(R.id.btn_next);
    }

    /**
     * Reads pages through pageManager rather than the pager's children, so a page can be inspected
     * whether or not it is the current one.
     */
    private static View page(IntroductionActivity activity, int position) {
        return activity.pageManager.getPage(position).getView();
    }

    /**
     * performClick runs the listener at once, but page switches and other work it posts run only
     * once the looper idles.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * No agreement is stored yet, so the first MainActivity finishes and starts the intro; a
     * single press of next there stores the agreement, and a second MainActivity then stays open.
     */
    @Test
    public void launcherOpensTheIntroUntilTheUserHasAgreed() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing());
        assertEquals(IntroductionActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        click(next(launch().get()));
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(second.isFinishing());
    }

    @Test
    public void walkThroughEndsOnMainScreenWithChoicesStored() {
        ActivityController<IntroductionActivity> controller = launch();
        IntroductionActivity activity = controller.get();
        assertEquals("Agree", next(activity).getText().toString());
        // Each page has its own layout: no theme choice beside the agreement, no agreement again.
        assertNull(page(activity, 0).findViewById(R.id.theme_classic_image));

        // Pressing Agree must both store user_agree_to_terms and move the pager from position 0 to
        // 1.
        click(next(activity));
        assertTrue(ServiceUtil.getBoolPref(app, "user_agree_to_terms", false));
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Next", next(activity).getText().toString());

        View themePage = page(activity, 1);
        assertNull(themePage.findViewById(R.id.user_agreement));
        // Tapping the classic image stores "1" as app-theme and moves the selection mark from the
        // light image to the classic one.
        click(themePage.findViewById(R.id.theme_classic_image));
        assertEquals("1", ServiceUtil.getStringPref(app, "app-theme", null));
        assertEquals(View.VISIBLE, themePage.findViewById(R.id.ic_selected_classic_image).getVisibility());
        assertEquals(View.GONE, themePage.findViewById(R.id.ic_selected_light_image).getVisibility());

        click(next(activity));
        assertEquals(2, pager.getCurrentItem());
        // On the last page the label becomes Finish, but the button stays disabled until the
        // permissions are granted.
        assertEquals("Finish", next(activity).getText().toString());
        assertFalse(next(activity).isEnabled());

        click(page(activity, 2).findViewById(R.id.button_give_permissions));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same request code 45 is passed back in every simulated result below, so the activity
        // has to match it to accept the answer.
        assertEquals(45, request.requestCode);
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);
        // The system dialog pauses the intro; the user grants and comes back to it.
        controller.pause();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[n] is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so this reports
        // every permission as granted.
        activity.onRequestPermissionsResult(45, request.requestedPermissions, new int[PERMISSIONS.length]);
        controller.resume();
        assertFalse(activity.isFinishing());
        assertTrue(next(activity).isEnabled());
        // White in the classic theme, so it has to lie over the page's dark body.
        Rect body = new Rect(), button = new Rect();
        page(activity, 2).findViewById(R.id.main_layout).getGlobalVisibleRect(body);
        next(activity).getGlobalVisibleRect(button);
        // The button must start below the body's top and end no lower than its bottom, i.e. lie
        // vertically inside it.
        assertTrue(body.top < button.top && body.bottom >= button.bottom);
        assertTrue(ServiceUtil.getBoolPref(app, "license-checked", false));
        // The read defaults to true, so this passes only if false was actually stored by the
        // licence check that ran after the grant.
        assertFalse(ServiceUtil.getBoolPref(app, "license-licensed", true));

        click(next(activity));
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // Feeding the started intent to a new MainActivity shows the stored choice at work:
        // colorPrimary resolves to appthemeDarkColor after classic was picked, and the unlicensed
        // result leaves pro features off.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        TypedValue primary = new TypedValue();
        main.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(main.getResources().getColor(R.color.appthemeDarkColor), primary.data);
        assertFalse(AppSettings.syncProState(main));
        assertFalse(AppSettings.hasProFeatures);
    }

    /**
     * A plain refusal keeps Finish disabled and the give button usable; a refusal with no
     * rationale to show disables the give button.
     */
    @Test
    public void refusedGrantKeepsNextOffAndGiveOffOnceNotAskable() {
        ActivityController<IntroductionActivity> controller = launch();
        IntroductionActivity activity = controller.get();
        click(next(activity));
        click(next(activity));
        Button give = (Button) page(activity, 2).findViewById(R.id.button_give_permissions);
        assertTrue(give.isEnabled());

        refuse(controller, give, true);
        assertFalse(ServiceUtil.getBoolPref(app, "license-checked", false));
        assertFalse(next(activity).isEnabled());
        assertTrue(give.isEnabled());

        // Refused with "don't ask again": the system gives no rationale, asking can grant nothing.
        refuse(controller, give, false);
        assertFalse(give.isEnabled());
        assertFalse(activity.isFinishing());
    }

    /**
     * Taps give, pauses as the system dialog would, sets the rationale answer, delivers an
     * all-denied result and resumes; -1 is PackageManager.PERMISSION_DENIED.
     */
    private void refuse(ActivityController<IntroductionActivity> controller, Button give, boolean rationale) {
        click(give);
        controller.pause();
        // The rationale flag is set for READ_CONTACTS alone, and the test relies on it to decide
        // whether the give button stays enabled.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, rationale);
        controller.get().onRequestPermissionsResult(45, PERMISSIONS, new int[]{-1, -1, -1, -1, -1, -1});
        controller.resume();
    }

    /**
     * Pausing on the agreement page keeps the intro open, but once past it, back steps from the
     * permission page to position 1 and a later pause finishes the activity.
     */
    @Test
    public void leavingPastTheAgreementClosesTheIntroButBackStepsFromPermissions() {
        ActivityController<IntroductionActivity> controller = launch();
        IntroductionActivity activity = controller.get();
        controller.pause().resume();
        assertFalse(activity.isFinishing());

        click(next(activity));
        click(next(activity));
        activity.onBackPressed();
        assertEquals(1, ((CustomViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        controller.pause();
        assertTrue(activity.isFinishing());
    }

    /**
     * On page 0 a drag from x 300 to 100, toward the next page, is refused; on page 1 a drag from
     * 100 to 300, back toward the agreement, is refused while a drag to 50, forward, is taken.
     */
    @Test
    public void swipesCannotSkipTheAgreementNorGoBackFromTheThemePage() {
        IntroductionActivity activity = launch().get();
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.view_pager);
        assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300)));
        assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100)));

        click(next(activity));
        pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300)));
        assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50)));
    }

    /**
     * Arguments are downTime, eventTime, action, x, y and metaState; y stays at 100, so only x
     * tells the pager the direction.
     */
    private static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(0, 0, action, x, 100, 0);
    }

    /**
     * The small and large qualifiers pick the resource buckets whose layouts set the icon width.
     */
    @Test
    @Config(qualifiers = "small")
    public void smallScreenUsesSmallLayouts() {
        assertIconSize(48);
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenUsesLargeLayouts() {
        assertIconSize(96);
    }

    /**
     * Converts dp to pixels with the display density, e.g. 48 dp at density 1.0 is 48 px; the 0.5
     * tolerance covers rounding to a whole pixel.
     */
    private void assertIconSize(int dp) {
        IntroductionActivity activity = launch().get();
        View icon = page(activity, 0).findViewById(R.id.app_icon);
        assertEquals(dp * activity.getResources().getDisplayMetrics().density, icon.getLayoutParams().width, 0.5f);
    }

    /**
     * With SDK_INT at LOLLIPOP_MR1 there are no runtime permissions, so the theme page is already
     * the last one: its button reads Finish and opens MainActivity.
     */
    @Test
    public void withoutRuntimePermissionsThemePageFinishes() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        IntroductionActivity activity;
        try {
            activity = launch().get();
            click(next(activity));
        } finally {
            // Set back in finally, even if launch or click throws, so the lowered SDK level cannot
            // reach later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals("Finish", next(activity).getText().toString());
        click(next(activity));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
