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
import android.net.Uri;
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
import com.selsavan.libcommon.utils.PreferencesUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.reporting.ReportingManager;
import com.selsavan.sms.MainSmsService;
import com.selsavan.utils.APNServiceHelper;
import com.selsavan.utils.ZipFiles;
import com.selsavan.wifi.MainWifiService;
import com.selsavan.wifi.WifiPreferences;

import java.io.File;

/**
 * Shared UI logic for an activity. onCreate() must run before anything else, and
 * onStart()/onStop() must be forwarded in pairs.
 */
@SuppressLint("NewApi")
public class ActivityUIHelper {
    
    @SuppressWarnings("unused")
    private static final String TAG = "CarrierAPNWidget";
    private Activity instance = null;
    private LogCatProcessor m_Logcatter = null;
    private Boolean m_bVolumeUpPressed = false;
    private Boolean m_bVolumeDownPressed = false;
    /**
     * Stays 0 until refreshAPNLogic() has run.
     */
    private int m_last_status = 0;
    private static String URL_ATT_PRIVATY_POLICY = "http://www.carrier.example/privacypolicy";
    private static String URL_ATT_ALLACCESS_EULA = "http://www.carrier.example/shop/en/legalterms.html?toskey=AllaccessEULA";
    ServiceBroadCastReceiver broadcastreceiver = null;
    private Dialog m_EditUrlsDialog = null;
    private MainSmsService mBoundSmsService;
    private MainWifiService mBoundWifiService;
    private boolean mIsBoundSmsService;
    private boolean mIsBoundWifiService;
    
    public void onCreate(Activity instance){
        this.instance = instance;
    }
    
    /**
     * Services are bound first, then the receiver is registered, then the cached status is
     * refreshed. Every onStart() must be matched by onStop(), because unregistering a receiver
     * that is not registered throws.
     */
    public void onStart() {
        doBindService();
        broadcastreceiver = new ServiceBroadCastReceiver(this);
        IntentFilter filter = new IntentFilter("com.selsavan.apncheckerstate.refreshdetail");
        filter.addAction("com.selsavan.log.saved");
        filter.addAction("com.selsavan.promo_mode_activation_running");
        instance.registerReceiver(broadcastreceiver, filter);
        refreshAPNLogic();
    }
    
    /**
     * Clearing the receiver after unregistering keeps the next onStart() from reusing it.
     */
    public void onStop() {
        instance.unregisterReceiver(broadcastreceiver);
        broadcastreceiver = null;
        doUnbindService();
    }
    
    public class ServiceBroadCastReceiver extends BroadcastReceiver{
        ActivityUIHelper instance;
            
        public ServiceBroadCastReceiver(ActivityUIHelper detail){
            super();
            this.instance = detail;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions in the filter arrive here. The promo activation action currently
            // triggers nothing.
            if(intent.getAction().equals("com.selsavan.apncheckerstate.refreshdetail"))
            {
                this.instance.refreshAPNLogic();
            }
            else if(intent.getAction().equals("com.selsavan.log.saved"))
            {
                this.instance.LogSaved();
            }
            else if(intent.getAction().equals("com.selsavan.promo_mode_activation_running"))
            {
            }
        }
        
    }
    
    /**
     * Caches the state machine status for getlastStatus(). It falls back to 0 when the service is
     * unavailable or the call fails.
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
        m_last_status = current_status;
    }
    
    public int getlastStatus(){
        return m_last_status;
    }
    
    public int getAPNStatus(){
    	IApnService APNService = APNServiceHelper.GetAPNService(instance);
    	int current_status = 0;
    	try {
    		// There is no null check on the service. A missing service or a failed call is caught
    		// and leaves the result at 0.
    		current_status = APNService.getStateMachineStatus();
    	} catch (Exception e1) {
    	}
    	
    	return current_status;
    }
    
    public int getAPNFinalStatus(){
    	IApnService APNService = APNServiceHelper.GetAPNService(instance);
    	// Stays -1 when the service is missing or the call throws.
    	int nFStatus = -1;
    	try {
    		nFStatus = APNService.getStateMachineFinalStatus();
    	} catch (Exception e1) {
    	}
    	
    	return nFStatus;
    }
    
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

    	// State codes 0, 3, 4, 5 and 8 count as not activated, and so does promo mode 13. The
    	// promo mode stays -1 when the usage service or meter is absent, so it never blocks on its
    	// own. A missing APN service yields status 0, so the result is false.
    	if(APNStatus != 0 && APNStatus != 8 && APNStatus != 3 && APNStatus != 5 && APNStatus != 4
    			&& !(currentPromomode == 13) )
    		bRet = true;
    	
    	return bRet;
    }
    
    /**
     * Adds ids 0, 1, 5, 7, 8, 30 and 51 on top of the inflated resource. Ids 2, 3, 4 and 20 are
     * handled below but can only come from that resource. The volume flags unlock hidden items: up
     * adds force reporting, down adds enable log and change URLs.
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
        // Save log is offered only while logging is enabled.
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
                    // A failure to start synchronisation, including a missing usage service, is
                    // swallowed so the fall-through still forces reporting.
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
                    default :
                        return true;
                }
            }
        });
    }
    
    /**
     * Modes 1, 11, 12 and 13 are stored through UpdatePromoMode(). Mode 14 only clears promo
     * statistics. Mode 13 also switches the broadcast to the activation action. Any other value
     * just sends the update broadcast. Both broadcasts are sent in every case.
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

        Intent myIntent = new Intent(instance, ActivationStateReceiver.class);
        myIntent.setAction(strAction);
        instance.sendBroadcast(myIntent); 
        
        //broadcast to tab home to refresh state
        Intent intent = new Intent("com.selsavan.tab_home");
        instance.sendBroadcast(intent);
    }
    
    /**
     * The usage meter is updated before the APN service. Mode 13 is stored on the meter but makes
     * no service call.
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
     * False while the Wi-Fi service is not bound, whatever the stored preference.
     */
    boolean IsWifiAutoConnect(){
        boolean bRet = false;
        if(mBoundWifiService != null){
            bRet = WifiPreferences.GetAutoConnect(mBoundWifiService);
        }
        
        return bRet;
    }
    
    /**
     * Acts only on a change of state. Disabling removes the profile only if auto-connect was on,
     * and enabling scans only if it was off. The preference is written afterwards. While the Wi-Fi
     * service is unbound nothing happens, not even the preference write.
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
            
            WifiPreferences.SetAutoConnect(mBoundWifiService, bEnable);
        }
    }
    
    private void ShowSelectSaveLogOptionsDialog(){
        final View layout = ((LayoutInflater)instance.getLayoutInflater()).
                inflate(R.layout.uiv3_dialog_savelog_options, (ViewGroup)instance.findViewById(R.id.dialog_layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setView(layout);
        builder.setTitle(R.string.log_save_title);
        builder.setCancelable(false);

        String strAppOption = instance.getString(R.string.log_save_option_app);
        // The "{1}" placeholder in the resource string takes the application name.
        strAppOption = strAppOption.replace("{1}", instance.getString(R.string.app_name));
        RadioButton radio = (RadioButton) layout.findViewById(R.id.radioApplication);
        if(radio != null)
            radio.setText(strAppOption);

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
                    if(selectedId == R.id.radioApplication)
                        bAppOption = true;
                    else if(selectedId == R.id.radioSystem)
                        bSystemOption = true;
                    else if(selectedId == R.id.radioEvents)
                        bEventsOption = true;
                }
                
                // No log capture starts unless one of the three options is checked. The processor
                // is replaced so that LogSaved() acts on the latest capture.
                if(bAppOption || bSystemOption || bEventsOption){
                    m_Logcatter = null;
                    m_Logcatter = new LogCatProcessor(instance, bAppOption, bSystemOption, bEventsOption);
                    if(m_Logcatter != null){
                        m_Logcatter.start();
                    }
                    dialog.cancel();
                }
            }
        });
        
        
        Dialog dialog = builder.create();
        dialog.show();        
    }
    
    /**
     * Runs on the log-saved broadcast. It shows the dialog only for a capture started from this
     * helper whose file exists.
     */
    public void LogSaved()
    {
        if(m_Logcatter != null)
        {
             if(m_Logcatter.LogFileExist()){

                  final View layout = ((LayoutInflater)instance.getLayoutInflater()).
                          inflate(R.layout.uiv3_dialog_share_logfile, (ViewGroup)instance.findViewById(R.id.dialog_layout_root));
                  AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                  builder.setView(layout);
                  builder.setTitle(R.string.log_save_title);
                  builder.setCancelable(false);

                  String strMsg = instance.getString(R.string.log_save_directory);
                  strMsg = strMsg.replace("{1}", m_Logcatter.GetLogsDirectory().getAbsolutePath());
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
                                  android.net.Uri.parse( m_Logcatter.GetFullPathfilename().getAbsolutePath()) );

                          MimeTypeMap map = MimeTypeMap.getSingleton();
                          // The extension is everything after the first dot, so "app.log.txt"
                          // gives "log.txt". An unknown extension gives a null MIME type.
                          String ext = m_Logcatter.GetFullPathfilename().getName().substring(m_Logcatter.GetFullPathfilename().getName().indexOf(".") + 1).toLowerCase();
                          String type = map.getMimeTypeFromExtension(ext);

                          intent.setDataAndType(Uri.fromFile(m_Logcatter.GetFullPathfilename()), type);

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
                              // The archive sits next to the log, with every ".txt" in the path
                              // turned into ".zip": "/logs/app.txt" becomes "/logs/app.zip".
                              String zippedFile = m_Logcatter.GetFullPathfilename().getAbsolutePath().replace(".txt", ".zip");
                              ZipFiles zip = new ZipFiles(new String[] {m_Logcatter.GetFullPathfilename().
                                      getAbsolutePath()}, zippedFile);
                              if(zip != null)
                              {
                                  // Nothing is shared when the archive cannot be built.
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
        }
    }

    /**
     * The caller sets these flags. They only decide which hidden items PopulateMenu() adds.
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
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. The timestamp makes the
     * browser extra differ on each call. The intent is sent through a one-shot PendingIntent with
     * request code 0.
     */
    public void OpenBrowser(Context context, String url) {
        Intent myIntent = null;

        myIntent = new Intent(Intent.ACTION_VIEW, 
                  Uri.parse(url));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra("com.android.browser.application_id",Long.toString(System.currentTimeMillis()));
        PendingIntent pi = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pi.send();                    
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
    
    private void EditUrls(Activity instance) {
        // Cleared first because the button listeners below close whichever dialog this field
        // holds.
        m_EditUrlsDialog = null;
        final View layout = ((LayoutInflater)instance.getLayoutInflater()).
                inflate(R.layout.uiv3_dialog_editurls, 
                        (ViewGroup)instance.findViewById(R.id.dialog_layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setView(layout);
        builder.setTitle(R.string.change_urls);
        builder.setCancelable(false);

        EditText editTextSbpUrl = (EditText) layout.findViewById(R.id.editTextSbpUrl);
        // Fields show the stored URLs, or the built-in ones when nothing is stored. The Default
        // button uses the same built-in values.
        if(editTextSbpUrl != null)
            editTextSbpUrl.setText(PreferencesUtils.getGenericPref(instance, "SBPUrl",
                    "https://session.carrier.example/sbd/unauth/InitiateSBD.action?ICCID=%1$s&IMEI=%2$s&version=%3$s"));
        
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
        m_EditUrlsDialog.show();
        
        // getButton() returns the dialog's buttons only once the dialog has been shown, so this
        // must stay after show(). The null checks cover a button that is missing.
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
                   PreferencesUtils.setGenericPref(instance, "SBPUrl", strSbpUrl);
                   
                   EditText editTextMagUrl = (EditText) layout.findViewById(R.id.editTextMagUrl);
                   if(editTextMagUrl != null)
                       strMagUrl = editTextMagUrl.getText().toString();

                   // The dialog closes only when both fields are non-empty. Otherwise it stays on
                   // screen so the user can correct the input.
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
        
        // Restores the built-in URLs in the fields only. Nothing is stored until Save is pressed.
        Button buttonDefault = ((AlertDialog) m_EditUrlsDialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        if(buttonDefault != null)
        {
            buttonDefault.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) { 
                   EditText editTextSbpUrl = (EditText) layout.findViewById(R.id.editTextSbpUrl);
                   if(editTextSbpUrl != null)
                       editTextSbpUrl.setText("https://session.carrier.example/sbd/unauth/InitiateSBD.action?ICCID=%1$s&IMEI=%2$s&version=%3$s");
                   EditText editTextMagUrl = (EditText) layout.findViewById(R.id.editTextMagUrl);
                   if(editTextMagUrl != null)
                       editTextMagUrl.setText("https://dashboard.carrier.example/usagegateway/services/UsageService");
               }
            });
        }
    }
    
    
    /**
     * Binds through the parent activity when this one is hosted inside another, so the bindings
     * follow the parent's lifetime. doUnbindService() must resolve the same context to unbind.
     */
    void doBindService() {
        Activity mainact = instance.getParent();
        if(mainact == null)
            mainact = instance;
        mainact.bindService(new Intent(mainact, MainWifiService.class), mConnection, Context.BIND_AUTO_CREATE);
        mainact.bindService(new Intent(mainact, MainSmsService.class), mSmsConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    void doUnbindService() {
        Activity mainact = instance.getParent();
        if(mainact == null)
            mainact = instance;
        // The flag is set only in onServiceConnected(), so nothing is unbound until the connection
        // has been reported. onServiceDisconnected() leaves the flag set because the binding
        // itself remains.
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
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder is cast to the service's own binder class, so this connection works only
            // for a service in the same process.
            mBoundWifiService = ((MainWifiService.MyBinder) service).getService();
            mIsBoundWifiService = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundWifiService = null;
        }
    };

    /**
     * {@link android.content.ServiceConnection} for communication to/from SMS service
     */
    private ServiceConnection mSmsConnection = new ServiceConnection() {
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
