/*
 * Base activity for the app's screens: a subclass passes a layout and a title resource, and
 * onCreate inflates the layout and wires either a toolbar menu (when the layout has R.id.toolbar)
 * or a bottom navigation bar. The highlighted navigation tab is set through Select, from the
 * stored dialog id on resume, from toolbar broadcasts received between onStart and onStop, and
 * from D-pad keys when accessibility is on. Permission-request broadcasts lead to runtime
 * requests, and onRequestPermissionsResult may restart the usage service, schedule an update after
 * 2 seconds, or forward a location grant. CheckForEventThroughDate starts a usage sync once more
 * than two hours separate now from the stored eventThroughDate, skipping resumes caused by
 * rotation or by moving between screens.
 */
package com.selsavan.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PermissionUtils;
import com.selsavan.utils.PreferencesUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Subclasses must call the constructor with a layout and title resource, because onCreate uses
 * both. When the layout contains R.id.toolbar, the navigation bar is never set up and Select does
 * nothing.
 */
public abstract class ActivityBase extends AppCompatActivity {

    private final static String TAG = "ActivityBase";

    // Intent && parameters
    public final static String INTENT_EVENT_REQUEST_PERMISSION = "com.selsavan.request_permission";
    /**
     * Broadcast action that asks the visible activity to request READ_PHONE_STATE and READ_SMS if
     * they are not yet granted.
     */
    public final static String INTENT_EVENT_REQUEST_ALL_PERMISSIONS = "com.selsavan.request_all_permissions";
    /**
     * Extra holding a single permission name for INTENT_EVENT_REQUEST_PERMISSION; an empty or
     * missing value means no request is made.
     */
    public final static String PARAM_PERMISSION = "permission";
    /**
     * Broadcast action whose TOOLBAR_ITEM extra carries one of the DIALOG_ ids below; the receiver
     * maps that id to a navigation tab.
     */
    public final static String INTENT_EVENT_TOOLBAR = "com.selsavan.activitybase.toolbar";
    public final static String TOOLBAR_ITEM = "toolItem";
    // Held only by this app (signature): before Android 13 a receiver registered with it takes no
    // broadcasts from other apps
    public final static String RECEIVER_PERMISSION = "com.selsavan.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    // Extras to directly open a dialog
    public final static String EXTRA_OPEN_DIALOG = "open_dialog";

    // Dialogs
    public static final int NO_DIALOG = 0;
    /**
     * Dialog ids are compared by value, both in toolbar broadcasts and in the id read back through
     * PreferencesUtils.GetCurrentDialog, so each must stay distinct.
     */
    public static final int DIALOG_NOTIFICATIONS = 1;
    public static final int DIALOG_MHS = 2;
    public static final int DIALOG_WIFI_SELECTOR = 3;
    public static final int DIALOG_BUY_URL_CHECKING = 4;
    public static final int DIALOG_APP_USAGE = 6;
    public static final int DIALOG_SETTINGS = 7;
    public static final int DIALOG_NEED_DISCONNECT_WIFI_BEFORE_UPDATE = 10;
    public static final int DIALOG_UPDATE_HAS_FAILED = 11;
    public static final int DIALOG_SHOW_FEEDBACK = 12;
    public static final int DIALOG_PROMPT_FOR_RATING = 13;

    // ID for Activities
    public static final int ACTIVITY_HOME = 20;
    public static final int ACTIVITY_APP_USAGE = 21;
    public static final int ACTIVITY_MHS = 22;
    public static final int ACTIVITY_NOTIFICATIONS = 23;
    public static final int ACTIVITY_SETTINGS = 24;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it; it
     * delays StartUpdateRunnable by 2000 ms after a grant.
     */
    private Handler mHandler = new Handler();
    /**
     * Assigned only in the navigation-bar branch of InitToolBar; D-pad moves and Enter act only
     * while it reports accessibility as enabled.
     */
    private AccessibilityManager m_accessibilityManager = null;
    private Toolbar mToolbar;
    private BottomNavigationView mNavigationView;
    /**
     * Logical tabs; Select translates each one to its R.id.navigation_ item.
     */
    private enum TOOLBAR_BUTTON {HOME, USAGE_BY_APP, MOBILE_HOTSPOT, NOTIFICATIONS, SETTINGS};
    /**
     * Set to this in onCreate and used as the Context for preferences, services and broadcasts, so
     * code using it must run after onCreate.
     */
    protected Context m_instance;

    /**
     * Cached by InitFonts, which loads each font only while the field is still null; the getters
     * return null before onCreate.
     */
    private Typeface m_FontRobotoMedium;
    private Typeface m_FontRobotoRegular;

    /**
     * Non-null only between onStart and onStop, so broadcasts reach the activity only while it is
     * started.
     */
    private ServiceBroadCastReceiver m_broadcastreceiver = null;

    private int mresIdTitle;
    private int mLayout;

    // Needed permissions, every requests are returned to onRequestPermissionsResult()
    public static int MY_PERMISSIONS_REQUEST_ALL_NEEDED = 1;

    /**
     * 7200 seconds is two hours; EventThroughDate syncs only when the elapsed seconds are strictly
     * greater than this.
     */
    public static final long ATT_EVENT_THROUGH_DATETIME_LEFT_BEFORE_SYNC_DELAY = 7200L; // in seconds

    /**
     * Only stores the ids; setContentView and setTitle use them later in onCreate.
     */
    public ActivityBase(int layout, int resIdTitle) {
        mLayout = layout;
        mresIdTitle = resIdTitle;
    }

    // Receives toolbar selection and permission request events
    public class ServiceBroadCastReceiver extends BroadcastReceiver {
        /**
         * Keeps the activity passed in so permission events call its package-private request
         * methods.
         */
        private ActivityBase m_instance;

        public ServiceBroadCastReceiver(ActivityBase instance) {
            m_instance = instance;
        }

        /**
         * Toolbar events map a dialog id to a tab. For example, TOOLBAR_ITEM 6 (DIALOG_APP_USAGE)
         * selects USAGE_BY_APP, and an id such as 3 is only logged. Intents with a null or empty
         * action are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String event = intent.getAction();

            if (!TextUtils.isEmpty(event)) {

                switch (event) {
                    case INTENT_EVENT_TOOLBAR: {
                        // A missing extra defaults to NO_DIALOG, so such a broadcast selects the
                        // home tab.
                        int soft = intent.getIntExtra(TOOLBAR_ITEM, NO_DIALOG);

                        switch (soft) {
                            case DIALOG_NOTIFICATIONS:
                                Select(TOOLBAR_BUTTON.NOTIFICATIONS);
                                break;
                            case DIALOG_MHS:
                                Select(TOOLBAR_BUTTON.MOBILE_HOTSPOT);
                                break;
                            case NO_DIALOG:
                                Select(TOOLBAR_BUTTON.HOME);
                                break;
                            case DIALOG_APP_USAGE:
                                Select(TOOLBAR_BUTTON.USAGE_BY_APP);
                                break;
                            case DIALOG_SETTINGS:
                                Select(TOOLBAR_BUTTON.SETTINGS);
                                break;
                            default:
                                Logger.i(TAG, "onReceive() toolbar item ignored :" + soft);
                                break;
                        }
                        break;
                    }

                    case INTENT_EVENT_REQUEST_PERMISSION: {
                        // The boolean telling whether a request was issued is not used here.
                        m_instance.NeedToRequestPermission(intent);
                        break;
                    }

                    case INTENT_EVENT_REQUEST_ALL_PERMISSIONS: {
                        m_instance.NeedToRequestAllPermissions();
                        break;
                    }

                    default:
                        Logger.i(TAG, "onReceive() intent ignored :" + event);
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The steps run in this order because InitToolBar needs the inflated views and InitFonts
        // needs the toolbar title. Vector support below Lollipop must be on before setContentView
        // inflates any vector drawables.
        super.onCreate(savedInstanceState);

        // Assigned before InitToolBar and InitFonts, which both use m_instance as their Context.
        m_instance = this;

        ActivityUIHelper.INSTANCE.Init(this);

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }

        setContentView(mLayout);

        InitToolBar();

        InitFonts();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // A fresh receiver is registered on each start for the three actions; onStop unregisters
        // it, so the register and unregister calls stay paired.
        m_broadcastreceiver = new ServiceBroadCastReceiver(this);

        IntentFilter filter = new IntentFilter(INTENT_EVENT_TOOLBAR);
        filter.addAction(INTENT_EVENT_REQUEST_PERMISSION);
        filter.addAction(INTENT_EVENT_REQUEST_ALL_PERMISSIONS);
        registerReceiver(m_broadcastreceiver, filter);
    }

    @Override
    protected void onStop() {

        // The null check avoids unregistering when no receiver was registered, and clearing the
        // field afterwards prevents a second unregister.
        if (m_broadcastreceiver != null) {
            unregisterReceiver(m_broadcastreceiver);
        }

        m_broadcastreceiver = null;

        super.onStop();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Restores the highlighted tab from the last stored dialog id. NO_DIALOG and unmapped ids
        // only log and leave the selection unchanged, unlike the broadcast path, where NO_DIALOG
        // selects home.
        int nDialogID = PreferencesUtils.GetCurrentDialog(m_instance);

        switch (nDialogID) {
            case DIALOG_NOTIFICATIONS:
                Select(TOOLBAR_BUTTON.NOTIFICATIONS);
                break;
            case DIALOG_MHS:
                Select(TOOLBAR_BUTTON.MOBILE_HOTSPOT);
                break;
            case DIALOG_APP_USAGE:
                Select(TOOLBAR_BUTTON.USAGE_BY_APP);
                break;
            case DIALOG_SETTINGS:
                Select(TOOLBAR_BUTTON.SETTINGS);
                break;
            default:
                Logger.i(TAG, "onResume(), dialog id ignored :" + nDialogID);
                break;
        }
    }


    /**
     * No-op hooks that subclasses override. The toolbar menu calls all five. The navigation bar
     * calls only onHomeClicked and starts activities directly for the other tabs.
     */
    public void onHomeClicked() {

        ;
    }

    public void onUsageByApp() {

        ;
    }

    public void onNotifications() {

        ;
    }

    public void onMobileHotspot() {

        ;
    }


    public void onSettings() {

        ;
    }

    /**
     * Returns true for the five known item ids so the click is consumed, and false otherwise so
     * the default handling still runs.
     */
    private Toolbar.OnMenuItemClickListener OnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_home:
                    onHomeClicked();
                    return true;
                case R.id.action_usage_apps:
                    onUsageByApp();
                    return true;
                case R.id.action_mobile_hotspot:
                    onMobileHotspot();
                    return true;
                case R.id.action_notifications:
                    onNotifications();
                    return true;
                case R.id.action_settings:
                    onSettings();
                    return true;
                default:
                    Logger.i(TAG, "onMenuItemClick() ignored : " + item.getItemId());
                    return false;
            }
        }
    };

    /**
     * Home goes to the overridable hook, and each other tab starts its activity.
     * updateNavigationBarState detaches this listener while it changes the selection in code.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener OnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            switch (item.getItemId()) {
                case R.id.navigation_home:
                    onHomeClicked();
                    return true;
                case R.id.navigation_usage_apps:
                    onUsageByAppActivity();
                    return true;
                case R.id.navigation_mobile_hotspot:
                    onMobileHotspotActivity();
                    return true;
                case R.id.navigation_notifications:
                    onNotificationsActivity();
                    return true;
                case R.id.navigation_settings:
                    onSettingsActivity();
                    return true;
                default:
                    Logger.i(TAG, "onNavigationItemSelected() ignore: " + item.getItemId());
                    return false;
            }

        }
    };

    // Tablets use the toolbar menu, phones the bottom navigation bar
    private void InitToolBar() {

        // findViewById returns null when the layout has no toolbar; that null decides between the
        // toolbar branch and the navigation-bar branch.
        mToolbar = findViewById(R.id.toolbar);

        if (mToolbar != null) {

            mToolbar.setTitle(mresIdTitle);

            // Menus with the usage-by-app entry are used only from API 23 (M); older devices get
            // the menu without that entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mToolbar.inflateMenu(R.menu.tablet_toolbar);
            } else {
                mToolbar.inflateMenu(R.menu.tablet_toolbar_without_usage);
            }

            mToolbar.setOnMenuItemClickListener(OnMenuItemClickListener);

        } else {

            // The navigation-bar branch is the only place this is fetched.
            m_accessibilityManager = (AccessibilityManager) m_instance.getSystemService(Context.ACCESSIBILITY_SERVICE);

            mNavigationView = findViewById(R.id.navigation);

            if (mNavigationView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mNavigationView.inflateMenu(R.menu.phone_navigation);
                } else {
                    mNavigationView.inflateMenu(R.menu.phone_navigation_without_usage);
                }

                mNavigationView.setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener);

                // Only ACTION_DOWN is handled, so one press moves once and the key release is not
                // processed again. Left and right are consumed even when the selection cannot
                // move. Enter opens the selected tab's screen only while accessibility is enabled;
                // otherwise it falls through to return false.
                mNavigationView.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            return false;
                        }

                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:

                                MoveSelToLeft();

                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:

                                MoveSelToRight();

                                return true;
                            case KeyEvent.KEYCODE_ENTER:

                                if (m_accessibilityManager.isEnabled()) {

                                    switch (mNavigationView.getSelectedItemId())
                                    {
                                        case R.id.navigation_home:
                                            onHomeClicked();
                                            return true;
                                        case R.id.navigation_usage_apps:
                                            onUsageByAppActivity();
                                            return true;
                                        case R.id.navigation_mobile_hotspot:
                                            onMobileHotspotActivity();
                                            return true;
                                        case R.id.navigation_notifications:
                                            onNotificationsActivity();
                                            return true;
                                        case R.id.navigation_settings:
                                            onSettingsActivity();
                                            return true;
                                        default:
                                            Logger.i(TAG, "setOnKeyListener() enter ignored: " + mNavigationView.getSelectedItemId());
                                            break;
                                    }
                                }
                                break;

                            default:
                                Logger.i(TAG, "setOnKeyListener() ignored: "
                                        + event.getKeyCode());
                                break;
                        }

                        return false;
                    }
                });

                // Runs after the menu is inflated because it walks the item views created from
                // that menu.
                disableShiftMode(mNavigationView);
            }
        }
    }

    public void resetToHome() {

        // Home is reselected only when the stored current activity is home and ActivityUIHelper
        // reports no open dialog.
        boolean isActHome = (PreferencesUtils.GetCurrentActivity(this) == ACTIVITY_HOME);

        if (!ActivityUIHelper.INSTANCE.IsDialogOpen(this) && isActHome) {
            Select(TOOLBAR_BUTTON.HOME);
        }
    }

    /**
     * Acts only for navigation-bar layouts (mToolbar null); with a toolbar there is no selection
     * to update. It changes the highlight only, without starting an activity.
     */
    public void Select(TOOLBAR_BUTTON button) {

        if (mToolbar == null) {

            switch (button) {
                case HOME:
                    updateNavigationBarState(R.id.navigation_home);
                    break;
                case USAGE_BY_APP:
                    updateNavigationBarState(R.id.navigation_usage_apps);
                    break;
                case MOBILE_HOTSPOT:
                    updateNavigationBarState(R.id.navigation_mobile_hotspot);
                    break;
                case NOTIFICATIONS:
                    updateNavigationBarState(R.id.navigation_notifications);
                    break;
                case SETTINGS:
                    updateNavigationBarState(R.id.navigation_settings);
                    break;
                default:
                    Logger.i(TAG, "Select(), Button ignored :" + button);
                    break;
            }
        }
    }

    private void MoveSelToRight() {

        // Moves in the order home, usage, hotspot, notifications, settings. From settings the
        // default branch logs and the selection stays, so it never wraps around.
        if (mNavigationView != null && m_accessibilityManager.isEnabled()) {

            int id = mNavigationView.getSelectedItemId();
            switch (id) {
                case R.id.navigation_home:
                    Select(TOOLBAR_BUTTON.USAGE_BY_APP);
                    break;
                case R.id.navigation_usage_apps:
                    Select(TOOLBAR_BUTTON.MOBILE_HOTSPOT);
                    break;
                case R.id.navigation_mobile_hotspot:
                    Select(TOOLBAR_BUTTON.NOTIFICATIONS);
                    break;
                case R.id.navigation_notifications:
                    Select(TOOLBAR_BUTTON.SETTINGS);
                    break;
                default:
                    Logger.i(TAG, "MoveSelToRight(), id ignored :" + id);
                    break;
            }
        }
    }

    private void MoveSelToLeft() {

        // Mirror of MoveSelToRight: from home the default branch logs and nothing moves.
        if (mNavigationView != null && m_accessibilityManager.isEnabled()) {

            int id = mNavigationView.getSelectedItemId();
            switch (id) {
                case R.id.navigation_usage_apps:
                    Select(TOOLBAR_BUTTON.HOME);
                    break;
                case R.id.navigation_mobile_hotspot:
                    Select(TOOLBAR_BUTTON.USAGE_BY_APP);
                    break;
                case R.id.navigation_notifications:
                    Select(TOOLBAR_BUTTON.MOBILE_HOTSPOT);
                    break;
                case R.id.navigation_settings:
                    Select(TOOLBAR_BUTTON.NOTIFICATIONS);
                    break;
                default:
                    Logger.i(TAG, "MoveSelToLeft(), id ignored :" + id);
                    break;
            }
        }
    }

    private void InitFonts() {

        // The null checks keep fonts already loaded, so repeated calls do not reload them.
        if (m_FontRobotoMedium == null) {
            m_FontRobotoMedium = FontHelper.getFontRobotoMedium(m_instance);
        }

        if (m_FontRobotoRegular == null) {
            m_FontRobotoRegular = FontHelper.getFontRobotoRegular(m_instance);
        }

        // In navigation-bar layouts findViewById returns null, and getToolBarTextView then fails
        // inside its try, logs, and returns null, so the title styling is skipped. This runs after
        // InitToolBar has set the title.
        TextView title = getToolBarTextView((Toolbar) findViewById(R.id.toolbar));
        if (title != null) {
            title.setTextColor(ActivityUIHelper.getColor(this, R.color.White));
            FontHelper.setTextviewFont(title, getRobotoRegularFont());
        }
    }

    public Typeface getRobotoRegularFont() {
        return m_FontRobotoRegular;
    }

    public Typeface getRobotoMediumFont() {
        return m_FontRobotoMedium;
    }

    public void onHomeActivity() {
        // Each of these screen launchers clears the sync-on-resume flag first, so
        // CheckForEventThroughDate skips the sync on the next resume after moving between screens.
        PreferencesUtils.setMagSyncOnResume(this, false);
        Intent intent = new Intent(this, ActivityHome.class);
        startActivity(intent);
    }

    public void onUsageByAppActivity() {
        PreferencesUtils.setMagSyncOnResume(this, false);
        Intent intent = new Intent(this, ActivityUsageByApp.class);
        startActivity(intent);
    }

    public void onNotificationsActivity() {
        PreferencesUtils.setMagSyncOnResume(this, false);
        Intent intent = new Intent(this, ActivityNotifications.class);
        startActivity(intent);
    }

    public void onMobileHotspotActivity() {
        PreferencesUtils.setMagSyncOnResume(this, false);
        Intent intent = new Intent(this, ActivityMobileHotspot.class);
        startActivity(intent);
    }

    public void onSettingsActivity() {
        PreferencesUtils.setMagSyncOnResume(this, false);

        // The volume state from ActivityUIHelper is passed to the settings screen as the boolean
        // extras IsVolumeUp and IsVolumeDown.
        boolean isUp = ActivityUIHelper.INSTANCE.IsVolumeUp();
        boolean isDn = ActivityUIHelper.INSTANCE.IsVolumeDown();

        Intent intent = new Intent(this, ActivitySettings.class);

        intent.putExtra("IsVolumeUp", isUp);
        intent.putExtra("IsVolumeDown", isDn);

        PackageManager packageManager = getPackageManager();

        if (null != packageManager) {

            // resolveActivity returns null when no activity matches; then nothing is started and
            // nothing is logged.
            ComponentName cn = intent.resolveActivity(packageManager);

            if (null != cn) {

                // Make sure the resolved activity belongs to this application
                String applicationPackageName = getApplicationContext().getPackageName();

                // compareToIgnoreCase returns 0 for equal names, so the activity starts only when
                // the resolved component's package matches this app's package, ignoring case.
                if ((null != cn) && (0 == cn.getPackageName().compareToIgnoreCase(applicationPackageName))) {

                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Detaches the selection listener so that selecting in code does not reach the listener that
     * launches activities, then reattaches it at the end. The two calls must stay paired, or taps
     * would stop working.
     */
    protected void updateNavigationBarState(int actionId) {

        if (mNavigationView != null) {
            mNavigationView.setOnNavigationItemSelectedListener(null);
            mNavigationView.getMenu().performIdentifierAction(actionId, 0);
            Menu menu = mNavigationView.getMenu();

            switch (actionId) {
                case R.id.navigation_home:
                    Logger.i(TAG, "Home selected from navigation bar");
                    break;
                case R.id.navigation_usage_apps:
                    Logger.i(TAG, "Usage apps selected from navigation bar");
                    break;
                case R.id.navigation_mobile_hotspot:
                    Logger.i(TAG, "Mobile Hotspot selected from navigation bar");
                    break;
                case R.id.navigation_notifications:
                    Logger.i(TAG, "Notifications selected from navigation bar");
                    break;
                case R.id.navigation_settings:
                    Logger.i(TAG, "Settings selected from navigation bar");
                    break;
                default:
                    Logger.i(TAG, "updateNavigationBarState() action ignore : " + actionId);
                    break;
            }

            // findItem returns null when the id is not in the inflated menu, and then no item is
            // marked checked.
            MenuItem menuItem = menu.findItem(actionId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }

            mNavigationView.setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener);
        }
    }

    @SuppressLint("RestrictedApi")
    public void disableShiftMode(BottomNavigationView navigationView) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error in disableShiftMode: " + e.getMessage());
        }
    }

    /**
     * Reads Toolbar's private mTitleTextView by reflection. It returns null when the field is
     * absent, when bar is null (the getClass call throws inside the try), or when the field holds
     * null. A found title is made focusable so it can take focus.
     */
    protected TextView getToolBarTextView(Toolbar bar){

        TextView textViewTitle = null;

        try{

            Field f = bar.getClass().getDeclaredField("mTitleTextView");

            f.setAccessible(true);

            textViewTitle = (TextView) f.get(bar);

        } catch (Exception e) {
            Logger.e(TAG, "Field \"mTitleTextView\" not found");
        }

        if (textViewTitle != null) {
            textViewTitle.setFocusable(true);
        }

        return textViewTitle;
    }

    /**
     * Runtime permissions exist only from API 23, so below M this returns false at once. Otherwise
     * the single permission from the extra is requested, and the result is true when a request was
     * issued, not when it was granted.
     */
    boolean NeedToRequestPermission(Intent intent) {

        boolean needrequest = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return needrequest;
        }

        if (intent != null) {

            ArrayList<String> permissionsneeded = new ArrayList<>();

            String permission = intent.getStringExtra(PARAM_PERMISSION);

            if (!TextUtils.isEmpty(permission)) {
                permissionsneeded.add(permission);
            }

            if (permissionsneeded.size() > 0) {
                needrequest = RequestPermissions(permissionsneeded);
            }
        }

        return needrequest;
    }

    /**
     * Collects only whichever of READ_PHONE_STATE and READ_SMS is not yet granted. When both are
     * granted the list is empty, RequestPermissions returns false, and no dialog appears.
     */
    boolean NeedToRequestAllPermissions() {

        boolean needrequest = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return needrequest;
        }

        ArrayList<String> permissionsneeded = new ArrayList<>();

        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            permissionsneeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.READ_SMS)) {
            permissionsneeded.add(Manifest.permission.READ_SMS);
        }

        needrequest = RequestPermissions(permissionsneeded);

        return needrequest;
    }

    /**
     * Before requesting, it broadcasts a close-permissions-dialog action and sets the requesting
     * flag, which onRequestPermissionsResult clears. Every request uses
     * MY_PERMISSIONS_REQUEST_ALL_NEEDED, so all results come back to one branch there. A null or
     * empty list returns false.
     */
    private boolean RequestPermissions(ArrayList<String> permissionsneeded) {

        boolean bRequested = false;

        if (permissionsneeded != null && permissionsneeded.size() > 0) {

            Logger.i(TAG, "Permissions required: "
                    + permissionsneeded.toString());

            Intent in = new Intent("com.selsavan.close_permissions_dialog");
            m_instance.sendBroadcast(in);

            ActivityUIHelper.INSTANCE.setRequestingPermissions(true);
            ActivityCompat.requestPermissions(this, permissionsneeded.toArray(new String[0]),
                    MY_PERMISSIONS_REQUEST_ALL_NEEDED);

            bRequested = true;
        }

        return bRequested;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Results with any other request code are ignored, and the requesting flag is cleared only
        // for this code.
        if (requestCode == MY_PERMISSIONS_REQUEST_ALL_NEEDED) {

            ActivityUIHelper.INSTANCE.setRequestingPermissions(false);

            // The flag starts true and is ANDed with each result. With empty arrays, as when the
            // request is interrupted, it stays true and none of the permission checks below match.
            boolean bAllPermissionsGranted = true;

            // Get the results when asking many permissions
            for (int i = 0; i < permissions.length; i++) {

                // grantResults is read at the same index as permissions, one result per requested
                // name.
                boolean bIsGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                bAllPermissionsGranted = bAllPermissionsGranted && bIsGranted;

                if (bIsGranted) {
                    Logger.i(TAG, String.format("Permission requested %s is GRANTED.", permissions[i]));
                } else {
                    Logger.e(TAG, String.format("Permission requested %s is DENIED.", permissions[i]));
                }
            }

            if (bAllPermissionsGranted) {

                Logger.i(TAG, "All permissions requested are now granted, refreshing activity.");

                // Restart the usage service when the phone state permission was granted
                for (String permission : permissions) {
                    // The usage service is restarted once if READ_PHONE_STATE was part of this
                    // granted batch.
                    if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                        ReStartMainUsageService(m_instance);
                        break;
                    }
                }

                // If all permissions are granted at the same time, request update automatically
                boolean bRequestUpdate = false;
                boolean bPhoneStateGranted = false;
                boolean bReadSMSGranted = false;
                boolean bLocationGranted = false;
                for (String permission : permissions) {
                    if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                        bPhoneStateGranted = true;
                    }
                    if (permission.equalsIgnoreCase(Manifest.permission.READ_SMS)) {
                        bReadSMSGranted = true;
                    }
                    if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        bLocationGranted = true; // No need to launch a full update just for the location permission
                    }
                }

                // An update runs when phone state was in this batch, or when SMS was in it and
                // both permissions are now granted. For example, asking for [READ_SMS] with phone
                // state already granted triggers an update, while [ACCESS_COARSE_LOCATION] alone
                // falls through to the location branch.
                if (bPhoneStateGranted || (bReadSMSGranted &&
                        PermissionUtils.isPermissionGranted(m_instance, Manifest.permission.READ_PHONE_STATE) &&
                        PermissionUtils.isPermissionGranted(m_instance, Manifest.permission.READ_SMS))) {
                    bRequestUpdate = true;
                }

                if (bRequestUpdate) {
                    // The update runs 2000 ms later on mHandler.
                    mHandler.postDelayed(StartUpdateRunnable, 2000);
                } else if (bLocationGranted && PreferencesUtils.getWaitingForLocationPermissionResult(m_instance) != ActivationUtils.ActivationPlan.None) {
                    Intent i = new Intent("com.selsavan.wifi_location_permission_granted");
                    i.putExtra("plan", PreferencesUtils.getWaitingForLocationPermissionResult(m_instance).getValue());
                    m_instance.sendBroadcast(i);
                    PreferencesUtils.setWaitingForLocationPermissionResult(m_instance, ActivationUtils.ActivationPlan.None);
                }
            } else {
                Logger.i(TAG, "One or more permissions not granted.");

                // Clear any pending location permission request
                PreferencesUtils.setWaitingForLocationPermissionResult(m_instance, ActivationUtils.ActivationPlan.None);

                // shouldShowRequestPermissionRationale also returns false for granted permissions,
                // so each branch re-checks the grant before recording the don't-ask-again flag.
                for (String permission : permissions) {

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        // The user declined the permission, and checked "Don't ask again.
                        Logger.i(TAG, "No permission " + permission + " granted. Open Application Settings.");

                        if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (!PermissionUtils.isPermissionGranted(m_instance, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                PreferencesUtils.setUserHasCheckDoNotAskMeAgainForLocationPermission(m_instance, true);
                            }
                        } else if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                            if (!PermissionUtils.isPermissionGranted(m_instance, Manifest.permission.READ_PHONE_STATE)) {
                                PreferencesUtils.setUserHasCheckDoNotAskMeAgainForPhonePermission(m_instance, true);
                            }
                        } else if (permission.equalsIgnoreCase(Manifest.permission.READ_SMS)) {
                            if (!PermissionUtils.isPermissionGranted(m_instance, Manifest.permission.READ_SMS)) {
                                PreferencesUtils.setUserHasCheckDoNotAskMeAgainForSmsPermission(m_instance, true);
                            }
                        }
                    }
                }

                // The first-time flag is cleared only here, after a denial.
                PreferencesUtils.setFirstTimeRequestPermission(m_instance, false);
            }
        }
    }

    /**
     * Initialises MainUsageService, then broadcasts the activation update and hotspot refresh
     * actions so their listeners act after the grant.
     */
    private Runnable StartUpdateRunnable = new Runnable() {
        public void run() {

            Logger.i(TAG, "Starting \"MainUsageService\" service...");

            MainUsageService.INSTANCE.Init(m_instance);

            // Retrigger the update
            Intent startUpdateForLocationServiceIntent = new Intent("com.selsavan.activation_start_update");
            m_instance.sendBroadcast(startUpdateForLocationServiceIntent);

            // Refresh the hotspot details
            Intent intent = new Intent("com.selsavan.mobilehotspot.refreshdetail");
            m_instance.sendBroadcast(intent);
        }
    };

    /**
     * Stops and then starts the service so it comes back up after the grant. Any exception is only
     * logged, which can leave the service stopped.
     */
    private void ReStartMainUsageService(Context context) {
        try {
            Intent serviceStartIntent = new Intent(context, MainUsageService.class);
            context.stopService(serviceStartIntent);
            context.startService(serviceStartIntent);
        } catch (Exception x) {
            Logger.e(TAG, "Error when restarting Usage service.");
        }
    }

    /**
     * A sync is attempted only when the flag is true and the orientation is unknown (stored -1) or
     * unchanged. Both paths store the current orientation and set the flag back to true, so a
     * resume caused by rotation, or one following a screen launcher that cleared the flag, skips
     * exactly one check.
     */
    public void CheckForEventThroughDate() {

        boolean canSync = PreferencesUtils.isMagSyncOnResume(m_instance);
        int currentOrientation = getResources().getConfiguration().orientation;
        int previousOrientation = PreferencesUtils.getCurrentOrientation(m_instance);

        if ((previousOrientation == -1
                || currentOrientation == previousOrientation)) {

            boolean canSynchroLoc = canSync;

            PreferencesUtils.setCurrentOrientation(m_instance, currentOrientation);

            if (canSynchroLoc) {
                EventThroughDate();
            }

            PreferencesUtils.setMagSyncOnResume(this, true);

        } else {

            PreferencesUtils.setCurrentOrientation(m_instance, currentOrientation);

            PreferencesUtils.setMagSyncOnResume(this, true);
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds. For example, 93784 gives 1563 minutes
     * and 26 hours, then 1 day, 2h, 3m and 4s, so the result is "1 day(s), 2h 3m 4s". Zero or
     * negative input returns an empty string.
     */
    private String getDeltaToString(long deltaSeconds) {

        String strDelta = "";

        if (deltaSeconds > 0) {

            long calcvalue = (deltaSeconds / 60); // minutes

            long hours = (calcvalue / 60); // hours
            long days = (hours / 24); // Remaining days
            long seconds = deltaSeconds % 60; // Remaining seconds
            long minutes = calcvalue % 60; // Remaining minutes
            hours = hours % 24; // Remaining hours

            strDelta = days + " day(s), " + hours + "h " + minutes + "m " + seconds + "s";
        }

        return strDelta;
    }

    private void EventThroughDate() {

        // Nothing happens until MainUsageService has a usage object.
        if (MainUsageService.INSTANCE.getUsage() == null) return;

        //Get EventThroughDate from settings
        long prefssEventThroughDate = MainUsageService.INSTANCE.getUsage().GetOptionInt(
                "eventThroughDate", 0L);

        // Check to run the process for sync
        // Monitor if current UTC time is more than 2H since last sync.

        if (prefssEventThroughDate > 0) {

            // Get currentDateTime
            Calendar currentCal = Calendar.getInstance();
            // The stored eventThroughDate is treated as epoch milliseconds and compared with the
            // current time.
            long currentUtcTime = currentCal.getTimeInMillis();

            // Taking the absolute value makes a stored time in the future count the same as one in
            // the past.
            long delta = Math.abs(currentUtcTime - prefssEventThroughDate);

            boolean syncCountAllowed = false;

            // For example, a value 3 hours old gives 10,800,000 ms, which is 10,800 s and above
            // 7200, so the sync starts. At 1.5 hours (5400 s) only the remaining-time log is
            // written, and a gap of 1000 ms or less is only logged.
            if (delta > 1000) {

                long deltaSeconds = delta / 1000;

                if (deltaSeconds > 0) {

                    String token = getDeltaToString(deltaSeconds);

                    if (deltaSeconds > ATT_EVENT_THROUGH_DATETIME_LEFT_BEFORE_SYNC_DELAY) {
                        syncCountAllowed = true;

                        Logger.i(TAG, "eventThroughDate over 2 hours (" + token + "), Starts sync...");
                    } else {
                        Logger.i(TAG, "----------------------------------------------------------");
                        Logger.i(TAG, "Only " + token + " elapsed before next sync");
                        Logger.i(TAG, "----------------------------------------------------------");
                    }

                } else {
                    Logger.i(TAG, "Delta from eventThroughDate is " + deltaSeconds + " in seconds");
                }

            } else {
                Logger.i(TAG, "Delta from eventThroughDate is " + delta);
            }

            if (syncCountAllowed) {

                // Start sync
                MainUsageService.INSTANCE.startSynchro(m_instance);

                // App usage stats are refreshed only when usage access is allowed, using the
                // stored options and the next cycle date from ActivityUIHelper.
                if (UsageStatsHelper.INSTANCE.IsAppUsageAllowed(this)) {
                    UsageStatsHelper.INSTANCE.UpdateUsageStatsList(m_instance,
                            PreferencesUtils.getAppUsageOptions(this),
                            ActivityUIHelper.INSTANCE.getNextCycleDate());
                }

            }
        }
    }
}
