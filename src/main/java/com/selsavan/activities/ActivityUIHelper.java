/*
 * Backs the app's screens with shared UI behaviour. It queries the APN service for activation
 * status and builds the settings popup menu, with hidden entries gated by volume-key flags. It
 * also opens dialogs for saving and sharing logs, editing server URLs, progress, messages and
 * tablet popups. The helper keeps one current activity in the field instance: per-activity use
 * sets it through onCreate, and the shared INSTANCE sets it through Init or the activity-taking
 * methods. Most later dialogs, lookups and broadcasts run against that activity. onStart binds the
 * Wi-Fi and SMS services, registers a receiver for refresh and log-saved broadcasts and caches the
 * APN state, and onStop must follow to undo the bindings and the receiver.
 */
package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.apnservice.IApnService;
import com.selsavan.app.Log;
import com.selsavan.app.LogCatProcessor;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.APNHelper;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.reporting.ReportingManager;
import com.selsavan.sms.MainSmsService;
import com.selsavan.utils.APNServiceHelper;
import com.selsavan.utils.ZipFiles;
import com.selsavan.wifi.MainWifiService;
import com.selsavan.wifi.WifiPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds per-screen state: the current activity, the cached APN status, volume-key flags, bound
 * service references and the dialogs it has opened. Methods that build or show dialogs must run on
 * the UI thread, as Android requires for views.
 */
@SuppressLint("NewApi")
public class ActivityUIHelper {
    
    @SuppressWarnings("unused")
    private static final String TAG = "CarrierAPNWidget";
    /**
     * The activity that dialogs, lookups and broadcasts use. onCreate, Init and each method that
     * calls Init replace it, so the last caller wins.
     */
    private Activity instance = null;
    /**
     * Logcat capture started from the save-log dialog. LogSaved() reads it to offer the file, and
     * LogSaved(Context, Activity) clears it so that capture is offered once.
     */
    private LogCatProcessor m_Logcatter = null;
    /**
     * Set through VolumeUp or setVolumeUp. While true, PopulateMenu adds the force-reporting entry
     * (id 30).
     */
    private Boolean m_bVolumeUpPressed = false;
    /**
     * While true, PopulateMenu adds enable-log (id 1, only when logging is off) and change-URLs
     * (id 51).
     */
    private Boolean m_bVolumeDownPressed = false;
    /**
     * APN state-machine status cached by refreshAPNLogic. It is 0 when the service is missing or
     * the call fails.
     */
    private int m_last_status = 0;
    private static String URL_ATT_PRIVATY_POLICY = "http://www.carrier.example/privacypolicy";
    private static String URL_ATT_ALLACCESS_EULA = "http://www.carrier.example/shop/en/legalterms.html?toskey=AllaccessEULA";
    /**
     * Created in onStart and registered on instance; onStop unregisters it and sets it to null, so
     * onStop requires a prior onStart.
     */
    ServiceBroadCastReceiver broadcastreceiver = null;
    /**
     * Held so the save button's listener can cancel the dialog after a successful save.
     */
    private Dialog m_EditUrlsDialog = null;
    /**
     * Filled by mSmsConnection once the SMS service connects; null before that and after a
     * disconnect.
     */
    private MainSmsService mBoundSmsService;
    /**
     * Filled by mConnection. It is null until the Wi-Fi service connects, and the auto-connect
     * methods do nothing while it is null.
     */
    private MainWifiService mBoundWifiService;
    /**
     * Both flags start from bindService's result in doBindService and are read by doUnbindService
     * to decide whether to unbind.
     */
    private boolean mIsBoundSmsService;
    private boolean mIsBoundWifiService;

    /**
     * The helper the screens share. Init(activity) points it at the activity in front; the older
     * per-activity form (new ActivityUIHelper() and onCreate) stays for the older screens.
     */
    public static final ActivityUIHelper INSTANCE = new ActivityUIHelper();

    /**
     * Tablet popup currently shown by DialogManager; ClosePopupDialog() nulls it before closing
     * it.
     */
    private ActivityDialog m_PopupDialog = null;
    /**
     * Wi-Fi selector opened by DialogManager, kept apart from m_PopupDialog and closed through
     * CloseDialogWiFiSelector.
     */
    private DialogWiFiSelector m_DialogWiFiSelector = null;
    /**
     * The single progress dialog. ShowProgressDialog dismisses any previous one first, so at most
     * one is held.
     */
    private Dialog m_ProgressDialog = null;
    private Dialog m_DisconnectWiFiDialog = null;
    private Dialog m_UpdateHasFailedDialog = null;
    /**
     * Only stored by setRequestingPermissions and returned by IsRequestingPermissions.
     */
    private boolean m_bRequestingPermissions = false;
    /**
     * Passed to DialogAppUsage when DialogManager opens the usage popup; 0 until setNextCycleDate
     * is called.
     */
    private long m_NextCycleDate = 0;
    /**
     * Observer registered by RegisterSmsObserver, kept with the context it used (next field);
     * UnregisterSmsObserver needs both.
     */
    private ContentObserver m_SmsObserver = null;
    private Context m_SmsContext = null;
    
    /**
     * Per-activity form: binds this helper to one activity. It must run before onStart, which uses
     * instance.
     */
    public void onCreate(Activity instance){
        this.instance = instance;
    }
    
    /**
     * The services are bound and the receiver registered first; refreshAPNLogic runs last to seed
     * m_last_status without waiting for a refresh broadcast.
     */
    public void onStart() {
        doBindService();
        broadcastreceiver = new ServiceBroadCastReceiver(this);
        // Admits the refresh action, the logger's log-saved event and the promo activation action;
        // the receiver ignores the last one.
        IntentFilter filter = new IntentFilter("com.selsavan.apncheckerstate.refreshdetail");
        filter.addAction(Logger.INTENT_EVENT_LOG_SAVED);
        filter.addAction("com.selsavan.promo_mode_activation_running");
        instance.registerReceiver(broadcastreceiver, filter);
        refreshAPNLogic();
    }
    
    /**
     * Undoes onStart: unregisters the receiver registered there, then releases both service
     * bindings.
     */
    public void onStop() {
        instance.unregisterReceiver(broadcastreceiver);
        broadcastreceiver = null;
        doUnbindService();
    }
    
    /**
     * Routes the helper's broadcasts by action. A refresh re-caches the APN status, a log-saved
     * event offers the saved logcat file, and the promo action is accepted and ignored. Its field
     * instance is the helper, not the activity, and hides the outer field of that name.
     */
    public class ServiceBroadCastReceiver extends BroadcastReceiver{
        ActivityUIHelper instance;
            
        public ServiceBroadCastReceiver(ActivityUIHelper detail){
            super();
            this.instance = detail;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.selsavan.apncheckerstate.refreshdetail"))
            {
                this.instance.refreshAPNLogic();
            }
            else if(intent.getAction().equals(Logger.INTENT_EVENT_LOG_SAVED))
            {
                this.instance.LogSaved();
            }
            else if(intent.getAction().equals("com.selsavan.promo_mode_activation_running"))
            {
            }
        }
        
    }
    
    /**
     * Looks up the APN service through APNServiceHelper and caches its state-machine status. A
     * missing service or a failing remote call leaves 0 cached. Called from onStart and on each
     * refresh broadcast.
     */
    public void refreshAPNLogic(){
        IApnService APNService = APNServiceHelper.GetAPNService(instance);
        int current_status = 0;
        try {
            if (APNService != null) {
                current_status = APNService.getStateMachineStatus();
            }
        } catch (Exception e1) {
        }
        // Stored even when the lookup failed, so a stale value is replaced by 0 rather than kept.
        m_last_status = current_status;
    }
    
    /**
     * Returns the value cached by the last refreshAPNLogic, with no remote call.
     */
    public int getlastStatus(){
        return m_last_status;
    }
    
    /**
     * Asks the service live, unlike getlastStatus. Any exception, including the one from calling a
     * missing service, leaves the result at 0.
     */
    public int getAPNStatus(){
    	IApnService APNService = APNServiceHelper.GetAPNService(instance);
    	int current_status = 0;
    	try {
    		current_status = APNService.getStateMachineStatus();
    	} catch (Exception e1) {
    	}
    	
    	return current_status;
    }
    
    /**
     * Same as getAPNStatus but for the final status; -1 rather than 0 is returned when the service
     * is missing or the call fails.
     */
    public int getAPNFinalStatus(){
    	IApnService APNService = APNServiceHelper.GetAPNService(instance);
    	int nFStatus = -1;
    	try {
    		nFStatus = APNService.getStateMachineFinalStatus();
    	} catch (Exception e1) {
    	}
    	
    	return nFStatus;
    }
    
    /**
     * Combines the live APN status with the usage meter's promo mode. The mode stays -1 when the
     * usage service or its meter is not there.
     */
    public boolean IsSimActivated(){
    	int APNStatus = getAPNStatus();
    	boolean bRet = false;
    	MainUsageService usageservice = MainUsageService.getInstance();
        UsageMeter usagemeter = null;
        int currentPromomode               = -1;
        if(usageservice != null)
        {
            usagemeter = usageservice.getUsage();
            if(usagemeter != null)
            {
                currentPromomode = usagemeter.GetPromoMode();
            }
        }

    	// True only when the status is none of 0, 3, 4, 5 and 8 and the promo mode is not 13.
    	// Example: status 7 with no usage meter (mode -1) gives true; status 7 with mode 13 gives
    	// false; status 5 gives false whatever the mode.
    	if(APNStatus != 0 && APNStatus != 8 && APNStatus != 3 && APNStatus != 5 && APNStatus != 4
    			&& !(currentPromomode == 13) )
    		bRet = true;
    	
    	return bRet;
    }
    
    /**
     * Fills the popup from the settings_menu resource, then adds items by id: 30 while volume up
     * is flagged; 0 to disable logging when it is on, else 1 when volume down is flagged; 5 to
     * save logs while logging is on; 51 while volume down is flagged; and 7 and 8 for the two
     * legal pages. The listener also handles ids 2, 3, 4 and 20, which are not added here, so they
     * can only come from the inflated resource.
     */
    @SuppressLint("NewApi") public void PopulateMenu(final Context context, PopupMenu popup)
    {
        popup.getMenuInflater().inflate(R.layout.settings_menu, popup.getMenu());

        if(IsVolumeUp())
            popup.getMenu().add(Menu.NONE, 30, 0, context.getResources().getString(R.string.force_reporting));

        MainUsageService usageservice = MainUsageService.getInstance();
        UsageMeter usagemeter = null;
        if(usageservice != null)
        {
            usagemeter = usageservice.getUsage();
        }
        
        if(Log.GetIsLogEnabled() == true){
            popup.getMenu().add(Menu.NONE, 0, 0, context.getResources().getString(R.string.disable_log));
        }else{
            if(IsVolumeDown())
                popup.getMenu().add(Menu.NONE, 1, 0, context.getResources().getString(R.string.enable_log));
        }
        if(Log.GetIsLogEnabled())
        {        
            MenuItem itemSaveLog = popup.getMenu().add(Menu.NONE, 5, 0, context.getResources().getString(R.string.save_log));
            itemSaveLog.setEnabled(Log.GetIsLogEnabled());
        }

        if(IsVolumeDown())
        {      
            popup.getMenu().add(Menu.NONE, 51, 0, context.getResources().getString(R.string.change_urls));
        }
        
        popup.getMenu().add(Menu.NONE, 7, 0, context.getResources().getString(R.string.privacy_policy));
        popup.getMenu().add(Menu.NONE, 8, 0, context.getResources().getString(R.string.eula_title));
        
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0 :
                        Log.SetLogEnabled(false);
                        return true;
                    case 1 :
                        Log.SetLogEnabled(true);
                        return true;
                    case 5 :
                        ShowSelectSaveLogOptionsDialog();
                        return true;
                    case 7 :
                        OpenBrowser(context, URL_ATT_PRIVATY_POLICY);
                        return true;
                    case 8 :
                        OpenBrowser(context, URL_ATT_ALLACCESS_EULA);
                        return true;
                    case 2 :
                        SetWifiAutoConnect(false);
                        return true;
                    case 3 :
                        SetWifiAutoConnect(true);
                        return true;
                    case 4 :
                        // Uses the menu's context for the lookup rather than instance; a missing
                        // service skips the clearing without notice.
                        IApnService APNService = APNServiceHelper.GetAPNService(context);
                        if(APNService != null)
                        {
                            try {
                                APNService.clearLocalStatistics();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    // Starts the usage sync first and swallows any exception, including one from a
                    // missing MainUsageService instance, so the force sync of case 30 still runs.
                    case 20 :
                        try
                        {
                            MainUsageService.getInstance().startSynchro();
                        }
                        catch (Exception e)
                        {
                        }
                        // falls through to force reporting
                    case 30 :
                        //force reporting on logs
                        ReportingManager.getInstance(instance).ForceSync();
                        return true;
                    case 51 :
                        //edit urls
                        EditUrls(instance);
                        return true;
                    // Unknown ids are still reported as handled.
                    default :
                        return true;
                }
            }
        });
    }
    
    /**
     * Applies a promo mode chosen in the UI. Modes 1, 11, 12 and 13 go through UpdatePromoMode, 14
     * only clears promo statistics on the APN service, and any other value changes nothing. Both
     * broadcasts below are sent for every value, so the receiver and the home tab are notified
     * even when nothing changed.
     */
    public void setPromoMode(int promoMode) {
        String strAction = "com.selsavan.ACTION_UPDATE_WIDGET";
        switch(promoMode) {
            case 1:
                UpdatePromoMode(promoMode);
                break;
            case 11:
                UpdatePromoMode(promoMode);
                break;
            case 12:
                UpdatePromoMode(promoMode);
                break;
            case 13:
                UpdatePromoMode(promoMode);
                // Only mode 13 switches the receiver action from the widget update to promo
                // activation.
                strAction = "com.selsavan.ACTION_PROMO_MODE_ACTIVATION";
                break;
            case 14:
                try {
                    IApnService APNService = APNServiceHelper.GetAPNService(instance);
                    if(APNService != null)
                    {
                        APNService.clearPromoStatistics();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Explicit intent, so only ActivationStateReceiver gets the action chosen above.
        Intent myIntent = new Intent(instance, ActivationStateReceiver.class);
        myIntent.setAction(strAction);
        instance.sendBroadcast(myIntent); 
        
        //broadcast to tab home to refresh state
        Intent intent = new Intent("com.selsavan.tab_home");
        instance.sendBroadcast(intent);
    }
    
    /**
     * Writes the mode to the usage meter when one exists, then mirrors it on the APN service: 1
     * disables promo mode, 11 and 12 activate it, and 13 makes no remote call. Either step is
     * skipped when its target is missing; a RemoteException is printed and dropped.
     */
    private void UpdatePromoMode(int promoMode)
    {
        MainUsageService usageservice = MainUsageService.getInstance();
        UsageMeter usagemeter = null;
        if(usageservice != null)
            usagemeter = usageservice.getUsage();
        if(usagemeter != null)
            usagemeter.SetPromoMode(promoMode);
        try {
            IApnService APNService = APNServiceHelper.GetAPNService(instance);
            if(APNService != null)
            {
                switch(promoMode)
                {
                    case  1://promo_none DISABLED
                        APNService.DisablePromoMode();
                        break;
                    case 11://promo_free ENABLED
                    case 12://promo_hidden ENABLED
                        APNService.ActivatePromoMode();
                        break;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * False while the Wi-Fi service is unbound, whatever the stored preference says.
     */
    boolean IsWifiAutoConnect(){
        boolean bRet = false;
        if(mBoundWifiService != null){
            bRet = WifiPreferences.GetAutoConnect(mBoundWifiService);
        }
        
        return bRet;
    }
    
    /**
     * Acts only on a change: turning off removes the auto-connect profile when it was on, and
     * turning on starts a scan when it was off. The preference is written in both cases; with the
     * service unbound nothing happens at all. Example: enabling while already enabled skips the
     * scan and rewrites true.
     */
    void SetWifiAutoConnect(boolean bEnable){
        if(mBoundWifiService != null){
            if(bEnable == false){
                if(WifiPreferences.GetAutoConnect(mBoundWifiService) == true){
                    mBoundWifiService.RemoveAutoConnectProfil();
                }
            }else{
                if(WifiPreferences.GetAutoConnect(mBoundWifiService) != true){
                    mBoundWifiService.StartScan();
                }
            }
            
            // Written after the checks above, which must read the old value.
            WifiPreferences.SetAutoConnect(mBoundWifiService, bEnable);
        }
    }
    
    /**
     * Asks which log to capture (application, system or events) and starts a LogCatProcessor for
     * that choice. The application option's label gets the app name in place of {1}.
     */
    private void ShowSelectSaveLogOptionsDialog(){
        final View layout = ((LayoutInflater)instance.getLayoutInflater()).
                inflate(R.layout.uiv3_dialog_savelog_options, (ViewGroup)instance.findViewById(R.id.dialog_layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setView(layout);
        builder.setTitle(R.string.log_save_title);
        builder.setCancelable(false);

        String strAppOption = instance.getString(R.string.log_save_option_app);
        strAppOption = strAppOption.replace("{1}", instance.getString(R.string.app_name));
        RadioButton radio = (RadioButton) layout.findViewById(R.id.radioApplication);
        if(radio != null)
            radio.setText(strAppOption);

        // The neutral button cancels. The dialog is not cancelable, so only its buttons close it.
        builder.setNeutralButton(R.string.log_save_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.log_save_save_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                boolean bAppOption = false;
                boolean bSystemOption = false;
                boolean bEventsOption = false;

                RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.radioGroup);
                if(radioGroup != null){
                    int selectedId = radioGroup.getCheckedRadioButtonId();  
                    // At most one flag becomes true, for a known radio id; none does when nothing
                    // is selected.
                    if(selectedId == R.id.radioApplication)
                        bAppOption = true;
                    else if(selectedId == R.id.radioSystem)
                        bSystemOption = true;
                    else if(selectedId == R.id.radioEvents)
                        bEventsOption = true;
                }
                
                // With nothing selected, nothing starts. Example: with the system radio checked
                // this gives LogCatProcessor(instance, false, true, false).
                if(bAppOption || bSystemOption || bEventsOption){
                    // Replaces any earlier capture reference; only the newest one is later offered
                    // by LogSaved.
                    m_Logcatter = null;
                    m_Logcatter = new LogCatProcessor(instance, bAppOption, bSystemOption, bEventsOption);
                    if(m_Logcatter != null){
                        m_Logcatter.start();
                    }
                    // From Settings' "enable log": file logging starts on a new temp log
                    if(!Log.GetIsLogEnabled()){
                        Logger.INSTANCE.StartLogging(instance, true, true);
                        // Only on phones is the settings screen told to refresh its log controls.
                        if(!NetworkUtils.isTablet(instance))
                            instance.sendBroadcast(new Intent(ActivitySettings.INTENT_EVENT_REFRESH_SETTINGS_LOGS));
                    }
                    dialog.cancel();
                }
            }
        });
        
        
        Dialog dialog = builder.create();
        dialog.show();        
    }
    
    /**
     * Called by the receiver on the logger's log-saved broadcast; offers the current capture's
     * file when it exists. m_Logcatter is kept, so a later event can offer the same file again.
     */
    public void LogSaved()
    {
        if(m_Logcatter != null)
        {
             if(m_Logcatter.LogFileExist()){
                  ShowLogSavedDialog(m_Logcatter.GetFullPathfilename(), m_Logcatter.GetLogsDirectory());
             }
        }
    }

    /**
     * Offers to open or share a saved log file: the logcat capture of this helper not yet offered,
     * else the app's own log that Logger has just saved.
     */
    public void LogSaved(Context context, Activity activity)
    {
        Init(activity);
        // Any progress dialog shown while saving is dismissed first.
        HideProgressDialog();
        // Takes the capture and clears the field before showing, so each capture is offered at
        // most once; the logger's own file is the fallback when no capture file exists.
        LogCatProcessor logcatter = m_Logcatter;
        m_Logcatter = null;
        if(logcatter != null && logcatter.LogFileExist())
            ShowLogSavedDialog(logcatter.GetFullPathfilename(), logcatter.GetLogsDirectory());
        else if(Logger.INSTANCE.LogFileExist())
            ShowLogSavedDialog(Logger.INSTANCE.GetFullPathfilename(), Logger.INSTANCE.GetLogsDirectory());
    }

    /**
     * Shows where logs are kept, with {1} replaced by the directory path. Yes opens the file in a
     * viewer. The share button inside the layout zips and shares the file without closing the
     * dialog.
     */
    private void ShowLogSavedDialog(final File logFile, File logsDirectory)
    {
                  final View layout = ((LayoutInflater)instance.getLayoutInflater()).
                          inflate(R.layout.uiv3_dialog_share_logfile, (ViewGroup)instance.findViewById(R.id.dialog_layout_root));
                  AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                  builder.setView(layout);
                  builder.setTitle(R.string.log_save_title);
                  builder.setCancelable(false);

                  String strMsg = instance.getString(R.string.log_save_directory);
                  strMsg = strMsg.replace("{1}", logsDirectory.getAbsolutePath());
                  TextView textViewLogFile = (TextView) layout.findViewById(R.id.textViewLogFile);
                  if(textViewLogFile != null)
                      textViewLogFile.setText(strMsg);

                  builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                      }
                  });
                  builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          Intent intent = new Intent(Intent.ACTION_VIEW, 
                                  android.net.Uri.parse( logFile.getAbsolutePath()) );

                          MimeTypeMap map = MimeTypeMap.getSingleton();
                          // The extension is everything after the first dot, lowercased: log.TXT
                          // gives txt. The MIME type is null when the map does not know the
                          // extension.
                          String ext = logFile.getName().substring(logFile.getName().indexOf(".") + 1).toLowerCase();
                          String type = map.getMimeTypeFromExtension(ext);

                          // setDataAndType replaces the data set by the constructor with a file:
                          // URI.
                          intent.setDataAndType(Uri.fromFile(logFile), type);

                          // With no app to view the file, the error is printed and the dialog
                          // still closes.
                          try {
                              instance.startActivity(intent);
                          } catch (final ActivityNotFoundException e) {
                              e.printStackTrace();
                          }
                          dialog.cancel();
                      }
                  });
                  Button buttonShare = (Button) layout.findViewById(R.id.button_share);
                  if(buttonShare != null){
                      buttonShare.setOnClickListener(new View.OnClickListener() {
                          public void onClick(View v) {
                              // The zip path is the log path with .txt changed to .zip; for
                              // example, dir/app.txt becomes dir/app.zip.
                              String zippedFile = logFile.getAbsolutePath().replace(".txt", ".zip");
                              ZipFiles zip = new ZipFiles(new String[] {logFile.
                                      getAbsolutePath()}, zippedFile);
                              if(zip != null)
                              {
                                  // Sharing is offered only when the zip was written. The chooser
                                  // lets the user pick the target app, and {1} in the text becomes
                                  // the zip's file name.
                                  if(zip.MakeZip())
                                  {
                                      File theFile = new File(zippedFile);
                                      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                      String strText = instance.getString(R.string.log_save_attached_file);
                                      strText = strText.replace("{1}", theFile.getName());
                                      sharingIntent.setType("application/zip");
                                      sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(theFile));
                                      sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                                              instance.getResources().getText(R.string.log_save_title));
                                      sharingIntent.putExtra(Intent.EXTRA_TEXT, strText);
                                      instance.startActivity(Intent.createChooser(sharingIntent,
                                              instance.getResources().getText(R.string.log_save_share_to)));
                                  }
                              }
                          }
                      });
                  }
                  
                  Dialog dialog_return = builder.create();
                  dialog_return.show();                    
    }

    /**
     * The volume flags are only read by PopulateMenu in this class.
     */
    public void VolumeUp(Boolean bkeyPressed) {
        m_bVolumeUpPressed = bkeyPressed;
    }
    public Boolean IsVolumeUp()
    {
        return m_bVolumeUpPressed;
    }

    public void VolumeDown(Boolean bkeyPressed) {
        m_bVolumeDownPressed = bkeyPressed;
    }
    
    public Boolean IsVolumeDown()
    {
        return m_bVolumeDownPressed;
    }

    /**
     * Launches the URL through a one-shot PendingIntent with NEW_TASK, so a non-activity context
     * works too. A cancelled PendingIntent is printed and ignored.
     */
    public void OpenBrowser(Context context, String url) {
        Intent myIntent = null;

        myIntent = new Intent(Intent.ACTION_VIEW, 
                  Uri.parse(url));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The browser application id is the current time in milliseconds, so it differs on each
        // call.
        myIntent.putExtra("com.android.browser.application_id",Long.toString(System.currentTimeMillis()));
        PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pi.send();                    
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lets the user edit the two server URLs stored through PreferencesUtils under SBPUrl and
     * MAGUrl. Each field starts from its stored value or the built-in default. Cancel closes the
     * dialog; save and default get their own click listeners after show().
     */
    public void EditUrls(Activity instance) {
        m_EditUrlsDialog = null;
        final View layout = ((LayoutInflater)instance.getLayoutInflater()).
                inflate(R.layout.uiv3_dialog_editurls, 
                        (ViewGroup)instance.findViewById(R.id.dialog_layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setView(layout);
        builder.setTitle(R.string.change_urls);
        builder.setCancelable(false);

        EditText editTextSbpUrl = (EditText) layout.findViewById(R.id.editTextSbpUrl);
        if(editTextSbpUrl != null)
            editTextSbpUrl.setText(PreferencesUtils.getGenericPref(instance, "SBPUrl",
                    "https://sessions.carrier.example/sbd/unauth/InitiateSBD.action?ICCID=%1$s&IMEI=%2$s&version=%3$s"));
        
        EditText editTextMagUrl = (EditText) layout.findViewById(R.id.editTextMagUrl);
        if(editTextMagUrl != null)
            editTextMagUrl.setText(PreferencesUtils.getGenericPref(instance, "MAGUrl",
                    "https://dashboard.carrier.example/usagegateway/services/UsageService"));
        
        builder.setPositiveButton(R.string.edit_urls_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //replaced after show() to keep the dialog on screen after press
            }
        });
        builder.setNegativeButton(R.string.edit_urls_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNeutralButton(R.string.edit_urls_default, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //replaced after show() to keep the dialog on screen after press
            }
        });
        
        m_EditUrlsDialog = builder.create();
        // getButton returns null until the dialog is shown, which is why the button listeners are
        // attached only after show().
        m_EditUrlsDialog.show();
        
        Button buttonSave = ((AlertDialog) m_EditUrlsDialog).getButton(AlertDialog.BUTTON_POSITIVE);
        if(buttonSave != null)
        {
            buttonSave.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) { 
                   String strSbpUrl = "";
                   String strMagUrl = "";
                   EditText editTextSbpUrl = (EditText) layout.findViewById(R.id.editTextSbpUrl);
                   if(editTextSbpUrl != null)
                       strSbpUrl = editTextSbpUrl.getText().toString();
                   
                   EditText editTextMagUrl = (EditText) layout.findViewById(R.id.editTextMagUrl);
                   if(editTextMagUrl != null)
                       strMagUrl = editTextMagUrl.getText().toString();

                   // Saves only when both fields are non-empty, then closes. If either field is
                   // empty, the dialog stays open and nothing is written.
                   if(strSbpUrl != null)
                   {
                       if(strSbpUrl.length() > 0)
                       {
                           if(strMagUrl != null)
                           {
                               if(strMagUrl.length() > 0)
                               {
                                   //apply new urls and close popup
                                   PreferencesUtils.setGenericPref(instance, "SBPUrl", strSbpUrl);
                                   PreferencesUtils.setGenericPref(instance, "MAGUrl", strMagUrl);
                                   m_EditUrlsDialog.cancel();
                               }
                           }    
                       }
                   }
               }
            });
        }
        
        Button buttonDefault = ((AlertDialog) m_EditUrlsDialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        if(buttonDefault != null)
        {
            // Resets both fields to the defaults without saving; save must still be pressed to
            // store them.
            buttonDefault.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) { 
                   EditText editTextSbpUrl = (EditText) layout.findViewById(R.id.editTextSbpUrl);
                   if(editTextSbpUrl != null)
                       editTextSbpUrl.setText("https://sessions.carrier.example/sbd/unauth/InitiateSBD.action?ICCID=%1$s&IMEI=%2$s&version=%3$s");
                   EditText editTextMagUrl = (EditText) layout.findViewById(R.id.editTextMagUrl);
                   if(editTextMagUrl != null)
                       editTextMagUrl.setText("https://dashboard.carrier.example/usagegateway/services/UsageService");
               }
            });
        }
    }
    
    

    // ///// Shared helper of the screens (INSTANCE) /////////////////////////////////////////

    /** Points the helper at the activity in front; its dialogs open on that activity. */
    public void Init(Activity activity) {
        this.instance = activity;
    }

    /**
     * ContextCompat picks the color lookup that suits the running API level.
     */
    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with no focused view nothing
     * is hidden.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * These activity-taking wrappers rebind the shared helper to that activity, then run the
     * per-activity form.
     */
    public int getAPNStatus(Activity activity) {
        Init(activity);
        return getAPNStatus();
    }

    public int getAPNFinalStatus(Activity activity) {
        Init(activity);
        return getAPNFinalStatus();
    }

    public boolean IsSimActivated(Activity activity) {
        Init(activity);
        return IsSimActivated();
    }

    /**
     * Primitive-boolean aliases of VolumeUp and VolumeDown for callers of INSTANCE.
     */
    public void setVolumeUp(boolean bPressed) {
        VolumeUp(bPressed);
    }

    public void setVolumeDown(boolean bPressed) {
        VolumeDown(bPressed);
    }

    public void setRequestingPermissions(boolean bRequesting) {
        m_bRequestingPermissions = bRequesting;
    }

    public boolean IsRequestingPermissions() {
        return m_bRequestingPermissions;
    }

    /** Asks the activity in front (ActivityBase) to request one runtime permission. */
    public void RequestPermission(Activity activity, String permission) {
        // The request goes out as a broadcast; the activity that receives
        // INTENT_EVENT_REQUEST_PERMISSION does the asking.
        Intent intent = new Intent(ActivityBase.INTENT_EVENT_REQUEST_PERMISSION);
        intent.putExtra(ActivityBase.PARAM_PERMISSION, permission);
        activity.sendBroadcast(intent);
    }

    /** Asks the activity in front (ActivityBase) to request every permission not yet granted. */
    public void RequestAllPermissions(Activity activity) {
        activity.sendBroadcast(new Intent(ActivityBase.INTENT_EVENT_REQUEST_ALL_PERMISSIONS));
    }

    public void OpenApplicationSettings(Activity activity) {
        // Opens the system details page of this app, identified by a package: URI built from the
        // activity's package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public long getNextCycleDate() {
        return m_NextCycleDate;
    }

    public void setNextCycleDate(long nextCycleDate) {
        m_NextCycleDate = nextCycleDate;
    }

    /**
     * "as of now" for a time at most 30 minutes old, "as of yesterday at 3 PM" between one and two
     * days old, else "as of Mar 4 at 3 PM". Without bWithAsOf only the date and time are given.
     */
    public String getLastSyncTimeStampToString(Context context, long time, boolean bWithAsOf) {
        // Both formats use the default locale. Example: 3:40 PM on 4 March gives Mar 4 and 3 PM.
        Date date = new Date(time);
        String strDate = new SimpleDateFormat("MMM d").format(date);
        String strTime = new SimpleDateFormat("h a").format(date);
        if (!bWithAsOf) {
            return strDate + " " + strTime;
        }
        // A time in the future gives a negative duration and so also reads as now.
        long duration = System.currentTimeMillis() - time;
        // Example: a time 20 minutes old gives now. From 31 minutes up to exactly one day old
        // falls through to the date form, as does two days or more.
        if (duration <= 30 * DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.asofnow);
        }
        // Both bounds are strict: exactly 24 or 48 hours gives the date form, while 36 hours gives
        // yesterday.
        if (duration > DateUtils.DAY_IN_MILLIS && duration < 2 * DateUtils.DAY_IN_MILLIS) {
            return context.getString(R.string.asofyesterdayat).replace("{1}", strTime);
        }
        return context.getString(R.string.asofdatetime).replace("{1}", strDate).replace("{2}", strTime);
    }

    /** A GoPhone (prepaid) SIM: the APN service reports status 7 for it. */
    public boolean IsGoPhoneDetected() {
        return getAPNStatus() == 7;
    }

    /** True while the mobile data connection is up on the activation APN (lwaactivate). */
    public boolean isConnectedToLwActivate(Activity activity) {
        // Both names come from APNHelper for this activity, and case is ignored in the comparison.
        return NetworkUtils.isDataConnection(activity) && APNHelper.getActivationAPNName(activity).equalsIgnoreCase(APNHelper.getCurrentApnName(activity));
    }

    /**
     * Blocks the calling thread. An interrupt ends the wait early and sets the interrupt flag
     * again so callers can still see it.
     */
    public void Delay(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Dismisses any earlier progress dialog first, possibly one on a previous activity, then
     * builds a new one on activity from the waiting layout with the given message.
     */
    public void ShowProgressDialog(Activity activity, int resIdMessage, boolean bCancelable) {
        HideProgressDialog();
        Init(activity);
        View layout = activity.getLayoutInflater().inflate(R.layout.ui_dialog_progress_waiting, null);
        TextView message = (TextView) layout.findViewById(R.id.TextViewMessage);
        if (message != null) {
            message.setText(resIdMessage);
        }
        m_ProgressDialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(bCancelable).create();
        m_ProgressDialog.show();
    }

    public void HideProgressDialog() {
        if (m_ProgressDialog != null) {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }
    }

    /**
     * False both when none was created and when a cancelable one was cancelled but not yet cleared
     * by HideProgressDialog.
     */
    public boolean IsProgressDialog() {
        return m_ProgressDialog != null && m_ProgressDialog.isShowing();
    }

    /**
     * Turns off window animations on the popup so it goes away without one; does nothing when
     * there is no popup, dialog or window.
     */
    public void RemoveAnimationDialog() {
        if (m_PopupDialog != null && m_PopupDialog.GetDialog() != null && m_PopupDialog.GetDialog().getWindow() != null) {
            m_PopupDialog.GetDialog().getWindow().setWindowAnimations(0);
        }
    }

    /**
     * Opens dialog dialogId (ActivityBase.DIALOG_*) on the activity: the tablet popups 1, 2, 6 and
     * 7 show the control of their phone screen, 3 is the Wi-Fi selector; the popup is saved as the
     * current dialog, so it is opened again when the activity is recreated.
     */
    public void DialogManager(Activity activity, int dialogId) {
        // Popup cases set popup and layout and fall out of the switch to the common show below.
        // The Wi-Fi selector and message cases open their own dialog and return, and unknown ids
        // do nothing.
        Init(activity);
        ActivityDialog popup = null;
        int layout = 0;
        // Each popup case closes the open one first: its closing would undo the new one's dimming
        switch (dialogId) {
            case ActivityBase.DIALOG_NOTIFICATIONS:
                ClosePopupDialog();
                popup = new DialogNotifications(activity);
                layout = R.layout.activity_notifications;
                break;
            case ActivityBase.DIALOG_MHS:
                ClosePopupDialog();
                popup = new DialogMhs(activity);
                layout = R.layout.activity_mobile_hotspot;
                break;
            case ActivityBase.DIALOG_APP_USAGE:
                ClosePopupDialog();
                popup = new DialogAppUsage(activity, getNextCycleDate());
                layout = R.layout.activity_usage_by_app;
                break;
            case ActivityBase.DIALOG_SETTINGS:
                ClosePopupDialog();
                popup = new DialogSettings(activity);
                layout = R.layout.activity_settings;
                break;
            case ActivityBase.DIALOG_WIFI_SELECTOR:
                CloseDialogWiFiSelector();
                // The id is saved before showing, so it is in place even if showing fails.
                PreferencesUtils.SetCurrentDialog(activity, dialogId);
                m_DialogWiFiSelector = new DialogWiFiSelector(activity, PreferencesUtils.getActivationPlan(activity));
                m_DialogWiFiSelector.ShowDialog();
                return;
            case ActivityBase.DIALOG_NEED_DISCONNECT_WIFI_BEFORE_UPDATE:
                // Closing clears the saved dialog, so the id is saved again right after.
                CloseDisconnectWiFiDialog(activity);
                PreferencesUtils.SetCurrentDialog(activity, dialogId);
                m_DisconnectWiFiDialog = ShowMessage(activity, R.string.error_unable_to_update_usage,
                        R.string.update_need_disconnect_wifi);
                return;
            case ActivityBase.DIALOG_UPDATE_HAS_FAILED:
                OpenUpdateHasFailedDialog(activity);
                return;
            case ActivityBase.DIALOG_SHOW_FEEDBACK:
                ShowFeedBackDialog(activity);
                return;
            case ActivityBase.DIALOG_PROMPT_FOR_RATING:
                PromptForRatingDialog(activity);
                return;
            default:
                return;
        }
        // The field and the saved id are set before the popup is shown with the popup theme.
        m_PopupDialog = popup;
        PreferencesUtils.SetCurrentDialog(activity, dialogId);
        // The layout must hold a view with id navigation, since the lookup result on the next line
        // is used without a check.
        popup.ShowDialog(R.style.popup_theme, layout, 0.4f);
        // the phone screen's bottom bar has no place in the popup (the activity's toolbar leads)
        popup.GetDialog().findViewById(R.id.navigation).setVisibility(View.GONE);
        // Tells receivers of INTENT_EVENT_TOOLBAR which dialog id is now open.
        Intent intent = new Intent(ActivityBase.INTENT_EVENT_TOOLBAR);
        intent.putExtra(ActivityBase.TOOLBAR_ITEM, dialogId);
        activity.sendBroadcast(intent);
    }

    public boolean IsDialogOpen(Activity activity) {
        // True only when a popup is held and its dialog is showing.
        return m_PopupDialog != null && m_PopupDialog.GetDialog() != null && m_PopupDialog.GetDialog().isShowing();
    }

    /** Closes the open popup, clears the saved current dialog and selects home again. */
    public void ClosePopupDialog(Activity activity) {
        // When no popup is held, only the rebinding happens, so the saved dialog and the toolbar
        // stay unchanged.
        Init(activity);
        if (m_PopupDialog != null) {
            ClosePopupDialog();
            PreferencesUtils.ClearCurrentDialog(activity);
            Intent intent = new Intent(ActivityBase.INTENT_EVENT_TOOLBAR);
            intent.putExtra(ActivityBase.TOOLBAR_ITEM, ActivityBase.NO_DIALOG);
            activity.sendBroadcast(intent);
        }
    }

    /** Closes the open popup only; the saved current dialog stays (the activity is going away). */
    public void ClosePopupDialog() {
        // The field is cleared before CloseDialog runs, so a call back into this helper during
        // closing finds no popup to close again.
        ActivityDialog popup = m_PopupDialog;
        m_PopupDialog = null;
        if (popup != null) {
            popup.CloseDialog();
        }
    }

    /** Closes the Wi-Fi selector only; as with ClosePopupDialog(), the saved current dialog stays. */
    public void CloseDialogWiFiSelector() {
        DialogWiFiSelector dialog = m_DialogWiFiSelector;
        m_DialogWiFiSelector = null;
        if (dialog != null) {
            // Whatever CloseDialog does to the saved current dialog, the value read before closing
            // is written back. This uses instance, so Init must have run.
            int currentDialog = PreferencesUtils.GetCurrentDialog(instance);
            dialog.CloseDialog();
            PreferencesUtils.SetCurrentDialog(instance, currentDialog);
        }
    }

    /**
     * Unlike CloseUpdateHasFailedDialog, this also clears the saved current dialog, and only when
     * the dialog was held.
     */
    public void CloseDisconnectWiFiDialog(Activity activity) {
        if (m_DisconnectWiFiDialog != null) {
            m_DisconnectWiFiDialog.dismiss();
            m_DisconnectWiFiDialog = null;
            PreferencesUtils.ClearCurrentDialog(activity);
        }
    }

    /**
     * Replaces any earlier instance and saves its id as the current dialog before showing it.
     */
    public void OpenUpdateHasFailedDialog(Activity activity) {
        CloseUpdateHasFailedDialog();
        PreferencesUtils.SetCurrentDialog(activity, ActivityBase.DIALOG_UPDATE_HAS_FAILED);
        m_UpdateHasFailedDialog = ShowMessage(activity, R.string.error_unable_to_update_usage,
                R.string.error_unable_to_update_usage_information);
    }

    public void CloseUpdateHasFailedDialog() {
        if (m_UpdateHasFailedDialog != null) {
            m_UpdateHasFailedDialog.dismiss();
            m_UpdateHasFailedDialog = null;
        }
    }

    /**
     * The dialog is neither held nor saved as the current dialog, so this helper cannot close or
     * reopen it.
     */
    public void OpenMagCompletedDialog(Activity activity) {
        ShowMessage(activity, R.string.app_name, R.string.update_completed);
    }

    /** Offers to rate the app in the store; the choice closes the prompt. */
    public void PromptForRatingDialog(final Activity activity) {
        // Not cancelable, so only yes or no closes it, and both clear the saved current dialog.
        // The store link uses the market scheme with this package's name; without a store app the
        // error is logged.
        new AlertDialog.Builder(activity).setTitle(R.string.rating_title).setMessage(R.string.rating_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PreferencesUtils.ClearCurrentDialog(activity);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "No store to rate the app: " + e.getMessage());
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PreferencesUtils.ClearCurrentDialog(activity);
                    }
                }).setCancelable(false).show();
    }

    public void ShowFeedBackDialog(Activity activity) {
        // ClosePopupDialog(activity) clears the saved dialog only when a popup was open; the
        // second clear covers the case where none was.
        ClosePopupDialog(activity);
        PreferencesUtils.ClearCurrentDialog(activity);
        activity.startActivity(new Intent(activity, ActivityFeedBack.class));
    }

    /** Tablet: closes the popup; phone: brings the home screen back. */
    public void OpenHome(Activity activity) {
        ClosePopupDialog(activity);
        if (!(activity instanceof ActivityHome)) {
            Intent intent = new Intent(activity, ActivityHome.class);
            // CLEAR_TOP with SINGLE_TOP brings back the existing home activity, finishing those
            // above it, instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    /** Reloads the notifications popup when it is the one open. */
    public void UpdateNotification(Activity activity) {
        // Reloads only when the held popup is the notifications popup and it is showing.
        if (m_PopupDialog instanceof DialogNotifications && IsDialogOpen(activity)) {
            ((DialogNotifications) m_PopupDialog).UpdateNotification(true);
        }
    }

    public void ShowSelectSaveLogOptionsDialog(Activity activity) {
        // Rebinds the helper to activity so both the dialog and the capture it starts use that
        // activity.
        Init(activity);
        ShowSelectSaveLogOptionsDialog();
    }

    /** While TGuard SMS are shown, each new SMS in the inbox is shown in a toast and logged. */
    public void RegisterSmsObserver(final Activity activity) {
        // Queries and toasts go through the application context, not the activity.
        final Context context = activity.getApplicationContext();
        // new Handler() binds to the calling thread's looper, so onChange runs on that thread; the
        // toast needs it to be the UI thread.
        m_SmsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // On each change the newest inbox row (date DESC) is read, and its sender and body
                // are logged and shown.
                Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                        new String[] {"address", "body"}, null, null, "date DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String text = cursor.getString(0) + ": " + cursor.getString(1);
                        Log.i(TAG, "SMS received " + text);
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                    cursor.close();
                }
            }
        };
        context.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, m_SmsObserver);
        m_SmsContext = context;
    }

    /**
     * m_SmsContext is set together with the observer, so it is non-null whenever m_SmsObserver is;
     * a second call does nothing.
     */
    public void UnregisterSmsObserver() {
        if (m_SmsObserver != null) {
            m_SmsContext.getContentResolver().unregisterContentObserver(m_SmsObserver);
            m_SmsObserver = null;
        }
    }

    /**
     * A null listener on OK leaves the default button handling to dismiss the dialog. The shown
     * dialog is returned so callers can keep and dismiss it.
     */
    private Dialog ShowMessage(Activity activity, int resIdTitle, int resIdMessage) {
        return new AlertDialog.Builder(activity).setTitle(resIdTitle).setMessage(resIdMessage)
                .setPositiveButton(R.string.ok, null).show();
    }

    void doBindService() {
        // Binds through the parent activity when there is one, and doUnbindService picks the same
        // context to release the bindings. Each flag holds bindService's result, true once the
        // binding is requested even before it connects.
        Activity mainact = instance.getParent();
        if(mainact == null)
            mainact = instance;
        mIsBoundWifiService = mainact.bindService(new Intent(mainact, MainWifiService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBoundSmsService = mainact.bindService(new Intent(mainact, MainSmsService.class), mSmsConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    void doUnbindService() {
        Activity mainact = instance.getParent();
        if(mainact == null)
            mainact = instance;
        // The flag is set when the binding is made, so a binding is released even before its
        // connection has been reported. onServiceDisconnected() leaves the flag set because the
        // binding itself remains.
        if (mIsBoundWifiService) {
            // Detach our existing connection.
            mainact.unbindService(mConnection);
            mIsBoundWifiService = false;
        }
        if (mIsBoundSmsService) {
            // Detach our existing connection.
            mainact.unbindService(mSmsConnection);
            mIsBoundSmsService = false;
        }
    }
    /**
     * Fills mBoundWifiService from the local binder; the cast needs the service to run in this
     * process and return MainWifiService.MyBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            mBoundWifiService = ((MainWifiService.MyBinder) service).getService();
            mIsBoundWifiService = true;
        }

        // The binding remains after a disconnect, so only the reference is cleared and
        // doUnbindService still unbinds.
        public void onServiceDisconnected(ComponentName className) {
            mBoundWifiService = null;
        }
    };

    /**
     * {@link android.content.ServiceConnection} for communication to/from SMS service
     */
    private ServiceConnection mSmsConnection = new ServiceConnection() {
        // Same pattern as mConnection, for the SMS service and its MyBinder.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundSmsService = ((MainSmsService.MyBinder) service).getService();
            mIsBoundSmsService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundSmsService = null;
        }
    };

}
