/*
 * Runs the main recordings screen. It first sends the user to the introduction if the terms are
 * not yet agreed, then builds the toolbar, the optional navigation drawer and a two-tab pager
 * (inbox at position 0, saved at position 1) and starts background work. Message headers live in
 * three priority queues. messageQueue is filled at create, topQueue is built lazily from
 * preferences and permission state, and bottomQueue starts empty. refreshMessageView shows the
 * main head in the container, while peekMessage hands out the top or bottom head instead. A static
 * reference to the latest created instance lets finishMainActivity and restart reach the screen
 * from elsewhere.
 */
package com.zentavan.callrecordercore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.cloud.DropboxAuth;
import com.zentavan.callrecordercore.cloud.SyncService;
import com.zentavan.callrecordercore.device.DeviceInfo;
import com.zentavan.callrecordercore.message.ErrorMessageHeader;
import com.zentavan.callrecordercore.message.MessageHeaderBase;
import com.zentavan.callrecordercore.message.MessageHeaderFactory;
import com.zentavan.callrecordercore.introscreen.IntroductionActivity;
import com.zentavan.callrecordercore.preferences.MainPreferenceFragment;
import com.zentavan.callrecordercore.preferences.MainPreferencesActivity;

import java.util.ArrayList;
import java.util.PriorityQueue;

public class AppRestarter extends BaseRecordingActivity {
    /**
     * Assigned only in onCreate, so it points to the most recently created screen; the static
     * helpers act on whichever instance that is.
     */
    private static AppRestarter instance;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Stays null when the fallback layout was inflated, because setupDrawer then skips all drawer
     * setup.
     */
    protected NavigationView navigationView;
    protected ViewGroup messageContainer;
    /**
     * A smaller priority number wins. refreshMessageView shows the messageQueue head only when it
     * beats both other heads; peekMessage hands out the top or bottom head when it ties or beats
     * it.
     */
    protected PriorityQueue<MessageHeaderBase> messageQueue;
    /**
     * Null until the first getTopQueue call, which builds it once; onCreate reaches that call
     * through refreshMessageView, so it exists before any permission result arrives.
     */
    private PriorityQueue<MessageHeaderBase> topQueue;
    /**
     * Created empty on first access; within this class it is only peeked.
     */
    private PriorityQueue<MessageHeaderBase> bottomQueue;
    protected MessageHeaderFactory messageFactory;
    /**
     * Stops showRecordingDisabledDialog from stacking a second dialog; both dialog buttons reset
     * it.
     */
    private boolean enableDialogShowing = false;
    /**
     * Set by the saved-search widget action and cleared by consumeSearchSavedRequest, so one
     * request is honoured once.
     */
    private boolean searchSavedPending = false;
    /**
     * Turned false by inflateLayout when the drawer layout cannot be inflated; setupDrawer reads
     * it afterwards.
     */
    private boolean drawerAvailable = true;
    /**
     * Written by the pager's onPageSelected; it starts at 0 to match the inbox tab.
     */
    private int currentPage = 0;

    /**
     * Called on every resume, so the service is (re)started each time the screen comes forward;
     * its class comes from AppSettings.
     */
    private void startCallService() {
        Intent i = new Intent(this, AppSettings.getServiceClass(this));

        try {
            startService(i);
        } catch (SecurityException e) {
            Log.e("MainActivity", "can't start service", e);
        }
    }

    protected void onCreate(Bundle savedInstance) {
        // Its return value is ignored, so the rest of onCreate still runs after finish() has been
        // requested for a user who has not agreed.
        showTermsIfNeeded();
        // The theme must be set before super.onCreate and before any view is inflated, or the
        // views keep the default theme.
        ServiceUtil.applyTheme(this);
        super.onCreate(savedInstance);
        AppSettings.selectEdition(this);
        Toolbar toolbar;
        instance = this;
        AppRater.maybeShowDialog(this);
        // Must come before setupDrawer, because it decides drawerAvailable, which setupDrawer
        // reads.
        inflateLayout();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupDrawer(toolbar);
        setTitle(R.string.recordings);
        toolbar.setTitle(R.string.recordings);
        viewPager = findViewById(R.id.viewPager);
        // The constructor attaches the adapter to the pager and registers it as page listener. The
        // slot count 2 has to cover every tab added below, because getItem stores into
        // fragments[position].
        pagerAdapter = new MainPagerAdapter(this, viewPager, 2);

        Bundle bundleInbox = new Bundle();
        // The type values 0 and 1 match the pager positions, and type 1 is the one
        // consumeSearchSavedRequest answers for.
        bundleInbox.putInt("type", 0);
        bundleInbox.putString("name", "Inbox");
        pagerAdapter.addTab(ListCallbacks.class, bundleInbox);

        Bundle bundleSaved = new Bundle();
        bundleSaved.putInt("type", 1);
        bundleSaved.putString("name", "Saved");
        pagerAdapter.addTab(ListCallbacks.class, bundleSaved);

        // Set again now that both tabs exist, so the pager picks up the final page count.
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        // Tab labels come from the adapter's getPageTitle, which maps position 0 and 1 to string
        // resources.
        tabLayout.setupWithViewPager(viewPager);

        // Past showTermsIfNeeded the user has agreed, so permissions are requested on every create.
        boolean userAgree= ServiceUtil.getBoolPref(this, "user_agree_to_terms", false);
        if(userAgree){
            PermissionChecker.requestPermissions(this);
        }

        // Runs after the adapter is attached, so setCurrentItem in handleIntentAction can switch
        // tabs.
        handleIntentAction(getIntent());

        // StartupTask runs on its own thread so its work stays off the UI thread during create.
        Thread t = new Thread(new StartupTask(this));
        t.start();

        verifyInstallation();

        RecordingNotification.getInstance(this.getApplicationContext()).onCallStopped();
        // When the call service is switched off, the user is offered to enable it.
        if (!AppSettings.isServiceRun(this)) {
            showRecordingDisabledDialog();
        }
        messageContainer = findViewById(R.id.msgContainer);
        // Must exist before addStartupMessages, refreshMessageView and peekMessage, all of which
        // use it without a null check.
        messageQueue = new PriorityQueue<MessageHeaderBase>();
        messageFactory = new MessageHeaderFactory(this);
        addStartupMessages();
        refreshMessageView();

        boolean autoVoiceCallCheck = ServiceUtil.consumeVoiceCallCheck();
        // Action code 10 goes to UtilsIntentService as the "action" extra through sendUtilsAction.
        if (autoVoiceCallCheck) {
            sendUtilsAction(10);
        }
        // Comes last, so the auth dialog is shown over the fully built screen.
        showCloudAuthDialog();
    }

    private void inflateLayout() {
        // Only below Lollipop can inflation fail with an exception or NoClassDefFoundError. It
        // then falls back to a layout without a drawer and marks the drawer unavailable.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            try {
                setContentView(R.layout.activity_main);
            } catch (Exception | NoClassDefFoundError e) {
                drawerAvailable = false;
                Logger.logError("MainActivity", "failed to inflate layout loading layout without drawer", e);
                setContentView(R.layout.activity_main_fallback);
            }
        } else {
            setContentView(R.layout.activity_main);
        }
    }

    /**
     * Each header is queued only when the factory returns one for its code (1, 10, 50 or 60). The
     * click listeners poll messageQueue, which removes the clicked header because
     * refreshMessageView only ever shows the queue head; the refresh then shows the next head, if
     * any.
     */
    public void addStartupMessages() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean batMsgVisible;
        final Context context = this;
        MessageHeaderBase batteryOptMsg;
        MessageHeaderBase blMessage;
        MessageHeaderBase wifiMessage;

        // The header from code 1 gets no click listener here, so it stays until the queue is
        // rebuilt.
        if (AppSettings.syncProState(this)) {
            MessageHeaderBase promoMsg = messageFactory.createMessage(1);
            if (promoMsg != null) {
                messageQueue.add(promoMsg);
            }
        }

        batMsgVisible = ServiceUtil.getBoolPref(this, "bat-optimization-message-visible", true);
        // Needs both the preference (default true) and isBatteryOptimized. Its click does not
        // clear the preference, so it comes back on the next create.
        if (batMsgVisible && ServiceUtil.isBatteryOptimized(this)) {
            batteryOptMsg = messageFactory.createMessage(10);
            if (batteryOptMsg != null) {
                batteryOptMsg.setClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppRestarter.this.messageQueue.poll();
                        AppRestarter.this.refreshMessageView();
                        AppRestarter.this.refreshList();
                    }
                });
                this.messageQueue.add(batteryOptMsg);
            }
        }

        // The preference defaults to false, and the click clears it, so once dismissed this header
        // stays away on later creates.
        if (prefs.getBoolean("bluetooth_message_flag", false)) {
            blMessage = messageFactory.createMessage(50);
            if (blMessage != null) {
                blMessage.setClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ServiceUtil.setBoolPref(context, "bluetooth_message_flag", false);
                        AppRestarter.this.messageQueue.poll();
                        AppRestarter.this.refreshMessageView();
                        AppRestarter.this.refreshList();
                    }
                });
                this.messageQueue.add(blMessage);
            }
        }

        // Same pattern as the bluetooth header: shown only after the preference is set true, and
        // cleared on click.
        if (prefs.getBoolean("usr_msg_wifi_calling_visible", false)) {
            wifiMessage = messageFactory.createMessage(60);
            if (wifiMessage != null) {
                wifiMessage.setClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ServiceUtil.setBoolPref(context, "usr_msg_wifi_calling_visible", false);
                        AppRestarter.this.messageQueue.poll();
                        AppRestarter.this.refreshMessageView();
                        AppRestarter.this.refreshList();
                    }
                });
                this.messageQueue.add(wifiMessage);
            }
        }
    }

    /**
     * Rebuilds the container with at most one view. Example: main priority 5 against top priority
     * 5 leaves the container empty, because the strict < fails, while peekMessage(0) returns the
     * top header.
     */
    public void refreshMessageView() {
        // getTopQueue builds the top queue on its first call, so this peek can also create it.
        MessageHeaderBase mainMsg = this.messageQueue.peek();
        MessageHeaderBase topMsg = getTopQueue().peek();
        MessageHeaderBase bottomMsg = getBottomQueue().peek();

        // Cleared first so that a header removed from the queue disappears even when nothing
        // replaces it.
        this.messageContainer.removeAllViews();
        // With both other queues empty the main head always shows; for example main 10 against top
        // 20 and an empty bottom queue shows the main head.
        if (mainMsg != null && ((topMsg == null || mainMsg.getPriority() < topMsg.getPriority()) && (bottomMsg == null || mainMsg.getPriority() < bottomMsg.getPriority()))) {
            this.messageContainer.addView(mainMsg.createView(null));
        }
    }

    private void showCloudAuthDialog() {
        // The dialog appears only when a non-empty secret string is stored. It is not cancelable,
        // so the user must choose one of its buttons.
        String secret = PreferenceManager.getDefaultSharedPreferences(this).getString("dropbox_auth_secret", "");
        if (secret != null && secret.length() > 0) {
            DropboxAuthDialog d = new DropboxAuthDialog();
            d.setCancelable(false);
            d.show(getSupportFragmentManager(), "Cloud Auth Dialog");
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 45 is handled; every other code is ignored.
        switch (requestCode) {
            case 45:
                Log.d("MainActivity", "Permission request result");
                // Fragments refresh their UI whether or not the permissions were granted.
                pagerAdapter.updateFragments();
                if (PermissionChecker.hasPermissions(this)) {
                    new LicenseChecker(this).check();
                    // Once permissions are held, headers of priority 5 leave the top queue;
                    // getTopQueue adds the permission header when permissions are missing.
                    for (MessageHeaderBase header : topQueue) {
                        if (header.getPriority() == 5) {
                            topQueue.remove(header);
                            refreshMessageView();
                        }
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Widget actions pick the tab: saved goes to position 1 and inbox to position 0. The
     * saved-search action also sets the pending flag before switching to the saved tab.
     */
    private void handleIntentAction(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            Logger.logDebug("MainActivity", action);
            if (action.equals("com.callrecorder.widget.saved")) {
                viewPager.setCurrentItem(1);
            } else if (action.equals("com.callrecorder.widget.inbox")) {
                viewPager.setCurrentItem(0);
            } else if (action.equals("com.callrecorder.widget.search.saved")) {
                searchSavedPending = true;
                viewPager.setCurrentItem(1);
            }
        }
    }

    @Override
    public boolean consumeSearchSavedRequest(int type) {
        if (type != 1) {
            return false;
        }
        boolean result = searchSavedPending;
        searchSavedPending = false;
        return result;
    }

    protected void onNewIntent(Intent intent) {
        // Lets a widget tap reach an already running screen and switch its tab.
        handleIntentAction(intent);
        super.onNewIntent(intent);
    }

    // Warns when the package name is not the expected one or a non-debuggable build lacks the runtime check
    private void verifyInstallation() {
        boolean isDebuggable;
        String thisPackage = getPackageName();
        String expectedPackage = AppSettings.resolvePackageName(getApplicationContext());

        if (!thisPackage.equals(expectedPackage)) {
            AlertDialog.Builder mismatchBuilder = new AlertDialog.Builder(this);
            // The mismatch dialog shows only the expected package name as its message.
            mismatchBuilder.setMessage(expectedPackage);
            mismatchBuilder.create().show();
        }

        // Tests the FLAG_DEBUGGABLE bit of the application flags.
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (!isDebuggable && !AppSettings.getRuntimeFlag()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("DUEBUG CHECK IS NOT WORKING !!!!! Please enable it and crate a new APK!!!!!!!");
            builder.create().show();
        }
    }

    /**
     * Does nothing when the drawer is unavailable, so drawerLayout, drawerToggle and
     * navigationView stay null in that case.
     */
    protected void setupDrawer(Toolbar toolbar) {
        TypedArray typedArray;
        int headerId;

        if (drawerAvailable) {
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.recordings, R.string.recordings) {
                public void onDrawerClosed(View drawerView) {
                }

                public void onDrawerOpened(View drawerView) {
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
            // Syncs the toggle icon with the drawer's current open or closed state.
            drawerToggle.syncState();
            // Reads the header background from the current theme; 0 is used when the attribute is
            // missing, and the array is recycled once the id is read.
            typedArray = getTheme().obtainStyledAttributes(new int[]{R.attr.navViewHeaderBgDrawable});
            headerId = typedArray.getResourceId(0, 0);
            typedArray.recycle();
            navigationView = findViewById(R.id.navigation_view);
            if (navigationView != null) {
                navigationView.getHeaderView(0).setBackgroundResource(headerId);
                navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Returning false from this listener leaves the tapped item unmarked as
                        // selected in the navigation view.
                        switch (menuItem.getItemId()) {
                            case R.id.drawer_cloud_settings:
                                DropboxAuth.openSettings(AppRestarter.this);
                                break;
                            case R.id.drawer_settings:
                                Intent intent = new Intent(AppRestarter.this, MainPreferencesActivity.class);
                                ServiceUtil.startActivitySafely(AppRestarter.this, intent, "MainActivity");
                                break;
                            case R.id.drawer_pro:
                                // In the pro edition the pro item does nothing. Otherwise an
                                // install time of -1 means the app is absent, so a confirm dialog
                                // offers the store listing; when installed, the app is launched.
                                if (!AppSettings.proEdition) {
                                    if (AppSettings.getInstallTime(AppRestarter.this, "com.zentavan.callrecorderpro") == -1) {
                                        AppSettings.showConfirmDialogById(AppRestarter.this, R.string.redirect_to_google_play, "market://details?id=com.zentavan.callrecorderpro");
                                    } else {
                                        Intent i = AppRestarter.this.getPackageManager().getLaunchIntentForPackage("com.zentavan.callrecorderpro");
                                        ServiceUtil.startActivitySafely(AppRestarter.this, i, "MainActivity");
                                    }
                                }
                                break;
                            case R.id.drawer_voicerecorder:
                                long voiceRecorderInstall = AppSettings.getInstallTime(AppRestarter.this, "com.zentavan.audiorecorder");
                                // Same rule as the pro item: -1 leads to the store prompt, any
                                // other value launches the installed voice recorder.
                                if (voiceRecorderInstall == -1) {
                                    AppSettings.showConfirmDialogById(AppRestarter.this, R.string.redirect_to_google_play_for_voice_recorder, "market://details?id=com.zentavan.audiorecorder");
                                } else {
                                    Intent i = AppRestarter.this.getPackageManager().getLaunchIntentForPackage("com.zentavan.audiorecorder");
                                    ServiceUtil.startActivitySafely(AppRestarter.this, i, "MainActivity");
                                }
                                break;
                            case R.id.drawer_share:
                                MainPreferenceFragment.shareApp(AppRestarter.this);
                                break;
                        }
                        return false;
                    }
                });
            }
        }
    }

    public int getCurrentPage() {
        // Reflects the last page chosen through onPageSelected, or 0 before any selection.
        return currentPage;
    }

    // Until the user has agreed on the introduction's agreement page, it opens in this screen's place
    protected boolean showTermsIfNeeded() {
        boolean userAgree = ServiceUtil.getBoolPref(this, "user_agree_to_terms", false);
        if (!userAgree) {
            // Starts the introduction on the UI thread and finishes this screen, returning true to
            // report that it is leaving.
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(AppRestarter.this, IntroductionActivity.class);
                    ServiceUtil.startActivitySafely(AppRestarter.this, intent, "MainActivity");
                }
            });
            finish();
            return true;
        }
        return false;
    }

    public static void finishMainActivity() {
        // No-op until an instance has been created.
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * Recreates the most recently created main screen; no-op when none has been created yet.
     */
    public static void restart() {
        if (instance != null) {
            instance.recreate();
        }
    }

    public void flingAppBar() {
        // Looks up the coordinator and app bar by id in the current layout.
        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator);
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);

        // Does nothing when the inflated layout has no app bar. Otherwise it passes a vertical
        // velocity of -1000 with consumed set to true to the app bar's behavior, whose type the
        // cast assumes.
        if (appBarLayout != null) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior)lp.getBehavior();
            behavior.onNestedFling(coordinatorLayout, appBarLayout, null, 0, -1000, true);
        }
    }

    @Override
    protected void refreshList() {
        pagerAdapter.resumeFragments();
    }

    /**
     * Skipped while a dialog is already up or when syncProState is true. The dialog is not
     * cancelable, so one of its buttons always runs and clears the guard.
     */
    private void showRecordingDisabledDialog() {
        if (!enableDialogShowing) {
            if (!AppSettings.syncProState(this)) {
                enableDialogShowing = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.call_recording_is_not_enabled)).setCancelable(false).setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Turns the service setting on and tells the notification the call has
                        // stopped, then releases the guard.
                        AppSettings.setServiceRun(AppRestarter.this, true);
                        RecordingNotification.getInstance(AppRestarter.this).onCallStopped();
                        enableDialogShowing = false;
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        enableDialogShowing = false;
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Built once. At most one of the multiselect header (preference defaults to true) or the
     * search-hint header is added. The permission header is added as well whenever permissions are
     * missing.
     */
    private PriorityQueue<MessageHeaderBase> getTopQueue() {
        if (topQueue == null) {
            topQueue = new PriorityQueue<MessageHeaderBase>();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            MessageHeaderBase messageHeaderBase = null;
            MessageHeaderFactory factory = new MessageHeaderFactory(this);
            if (prefs.getBoolean("multiselect-message-show", true)) {
                messageHeaderBase = factory.createMessage(30);
                if (messageHeaderBase != null) {
                    messageHeaderBase.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Polls twice, so up to two heads leave the top queue, not only the
                            // clicked header. The preference is not cleared, so the header returns
                            // when a new screen rebuilds the queue.
                            topQueue.poll();
                            topQueue.poll();
                            refreshMessageView();
                            refreshList();
                        }
                    });
                    topQueue.add(messageHeaderBase);
                }
            } else if (FlagStore.isFlagSet(this, FlagStore.searchHintFlag.intValue())) {
                messageHeaderBase = factory.createMessage(40);
                if (messageHeaderBase != null) {
                    messageHeaderBase.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the search-hint flag keeps this header out of later top
                            // queues.
                            FlagStore.setFlag(AppRestarter.this, FlagStore.searchHintFlag.intValue(), false);
                            topQueue.poll();
                            refreshMessageView();
                            refreshList();
                        }
                    });
                    topQueue.add(messageHeaderBase);
                }
            }

            if (!PermissionChecker.hasPermissions(this)) {
                // The cast assumes the factory builds an ErrorMessageHeader for code 5; its
                // fallback click asks for permissions again.
                MessageHeaderBase permissionMsg = factory.createMessage(5);
                if (permissionMsg != null) {
                    ((ErrorMessageHeader) permissionMsg).setFallbackListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            PermissionChecker.requestPermissions(AppRestarter.this);
                        }
                    });
                    topQueue.add(permissionMsg);
                }
            }
        }

        return topQueue;
    }

    /**
     * Lazily created empty queue, so peekMessage(1) works even though no header is ever queued
     * here.
     */
    private PriorityQueue<MessageHeaderBase> getBottomQueue() {
        if (bottomQueue == null) {
            bottomQueue = new PriorityQueue<MessageHeaderBase>();
        }

        return this.bottomQueue;
    }

    /**
     * 0 maps to the top queue and 1 to the bottom queue; any other type yields null, which
     * peekMessage cannot handle.
     */
    private PriorityQueue<MessageHeaderBase> getQueueForType(int type) {
        PriorityQueue<MessageHeaderBase> queue = null;

        switch (type) {
            case 0:
                queue = getTopQueue();
                break;
            case 1:
                queue = getBottomQueue();
                break;
            default:
                break;
        }

        return queue;
    }

    /**
     * Peeks only. For example, a top head of priority 3 against a main head of 7 returns the top
     * head, and against a main head of 2 returns null.
     */
    public MessageHeaderBase peekMessage(int type) {
        MessageHeaderBase msgResult = null;
        PriorityQueue<MessageHeaderBase> currentMsgQueue = getQueueForType(type);
        MessageHeaderBase currentMsg = currentMsgQueue.peek();
        MessageHeaderBase mainMsg = messageQueue.peek();

        if (currentMsg != null && (mainMsg == null || currentMsg.getPriority() <= mainMsg.getPriority())) {
            msgResult = currentMsg;
        }

        return msgResult;
    }

    public void onResume() {
        // Rebuilds the options menu so the sync item's visibility follows the current link state,
        // then restarts the call service.
        super.onResume();
        supportInvalidateOptionsMenu();
        startCallService();
        // While a call is being recorded, the manual recording dialog is rebuilt for this screen.
        if (RecordingNotification.isCallRecording) {
            CallSession.getInstance().initialize(this);
        }
    }

    private void sendUtilsAction(int action) {
        // Passes the action code as the "action" extra to UtilsIntentService.
        Intent intent = new Intent(this, UtilsIntentService.class);
        intent.putExtra("action", action);
        startService(intent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The sync item is added only when the superclass accepted the menu, and it is visible
        // only while cloudClient exists and is linked.
        if (result) {
            MenuItem syncMenuItem = menu.add(0, R.id.action_sync, 10, R.string.refresh);
            if (cloudClient == null || !cloudClient.isLinked()) {
                syncMenuItem.setVisible(false);
            } else {
                syncMenuItem.setVisible(true);
            }
        }

        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sync:
                // A sync starts only while linked; in every case the item is still passed on to
                // the superclass.
                if (cloudClient != null && cloudClient.isLinked()) {
                    SyncService.start(this, 1);
                    break;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static and public so the fragment manager can recreate the dialog after a configuration
     * change. OK starts Dropbox authentication; Later and dismissal do nothing.
     */
    public static class DropboxAuthDialog extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(R.string.dropbox_request_auth)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DropboxAuth.startAuth(getActivity(), "cloud.dropbox.login");
                        }
                    })
                    .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
        }
    }

    /**
     * Inner class because it writes the outer currentPage and posts work with the outer
     * runOnUiThread. Tab descriptions live in pages and created fragments in the fixed-size
     * fragments array, both indexed by position.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final Context context;
        private final ActionBar actionBar;
        private final ViewPager viewPager;
        private final ArrayList<FragmentInfo> pages = new ArrayList<>();
        /**
         * Slots stay null until the pager creates or restores a fragment there, and every reader
         * checks for null.
         */
        private Fragment[] fragments;
        private AppRestarter activity;

        public CharSequence getPageTitle(int pos) {
            return getTabTitle(pos);
        }

        final class FragmentInfo {
            private final Bundle arguments;
            private final Class<?> fragmentClass;

            FragmentInfo(Class<?> fragmentClass, Bundle arguments) {
                this.fragmentClass = fragmentClass;
                this.arguments = arguments;
            }
        }

        public MainPagerAdapter(Activity activity, ViewPager pager, int pageCount) {
            // The cast requires an AppRestarter; any other Activity throws ClassCastException
            // here.
            super(((AppRestarter) activity).getSupportFragmentManager());
            this.fragments = new Fragment[pageCount];
            this.activity = (AppRestarter) activity;
            this.context = activity;
            this.actionBar = this.activity.getSupportActionBar();
            this.viewPager = pager;
            this.viewPager.setAdapter(this);
            this.viewPager.addOnPageChangeListener(this);
        }

        public void addTab(Class<?> clss, Bundle args) {
            FragmentInfo info = new FragmentInfo(clss, args);
            this.pages.add(info);
            // Tells the pager that the page count has grown.
            notifyDataSetChanged();
        }

        public int getCount() {
            return this.pages.size();
        }

        public Fragment getItem(int position) {
            FragmentInfo pageInfo = this.pages.get(position);
            // Creates a new fragment from the stored class name and arguments and remembers it in
            // its slot.
            Fragment page = Fragment.instantiate(this.context, pageInfo.fragmentClass.getName(), pageInfo.arguments);
            this.fragments[position] = page;
            return page;
        }

        /**
         * After a recreation the pager reuses the fragments it restored without calling getItem,
         * so the slot is filled here too.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            this.fragments[position] = page;
            return page;
        }

        public void onPageScrolled(int position, float offset, int offsetPixels) {
            // Called repeatedly while a page scrolls, so refreshData runs many times during one
            // swipe; position is the page on the leading side.
            AbstractTabFragment fragment = (AbstractTabFragment) this.fragments[position];
            if (fragment != null) {
                fragment.refreshData();
            }
        }

        public void onPageSelected(int position) {
            // The selected page gets restoreState(null) and every other created page gets
            // setupViews.
            currentPage = position;
            for (int i = 0; i < this.fragments.length; i++) {
                AbstractTabFragment currentFragment = (AbstractTabFragment) this.fragments[i];
                if (currentFragment != null) {
                    if (i != position) {
                        currentFragment.setupViews();
                    } else {
                        currentFragment.restoreState(null);
                    }
                }
            }
        }

        public void onPageScrollStateChanged(int state) {
            // Listeners are bound when the user starts dragging.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                int pos = viewPager.getCurrentItem();
                AbstractTabFragment fragment = (AbstractTabFragment) fragments[pos];
                if (fragment != null) {
                    fragment.bindListeners();
                }
            }
        }

        public String getTabTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = this.context.getResources().getString(R.string.inbox);
                    break;
                case 1:
                    title = this.context.getResources().getString(R.string.saved);
                    break;
            }
            return title;
        }

        public void resumeFragments() {
            // Posts showContent to the UI thread for each created fragment, so it may be called
            // from any thread; empty slots are skipped.
            for (int i = 0; i < this.fragments.length; i++) {
                AbstractTabFragment fragment = (AbstractTabFragment) this.fragments[i];
                if (fragment != null) {
                    AppRestarter.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.showContent();
                        }
                    });
                }
            }
        }

        public void updateFragments() {
            // Same posting pattern as resumeFragments, but calls updateUi on each created
            // fragment.
            for (int i = 0; i < this.fragments.length; i++) {
                AbstractTabFragment fragment = (AbstractTabFragment) this.fragments[i];
                if (fragment != null) {
                    AppRestarter.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.updateUi();
                        }
                    });
                }
            }
        }
    }
}
