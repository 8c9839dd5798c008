/*
 * Binds click actions on a home-screen widget's RemoteViews to PendingIntents. Most methods build
 * an explicit broadcast to ActivationStateReceiver or ATTWidget2x4Provider carrying one action
 * string. wrapDetails and ViewMobileHotSpotTab open an activity instead. Several methods bind the
 * same view id (play_button, layoutMobileHotSpot), so whichever is called last on a RemoteViews
 * decides what that view does. The RemoteViews still have to be pushed to the widget host for the
 * binding to show.
 */
package com.selsavan.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.selsavan.R;
import com.selsavan.activities.ActivityHome;
import com.selsavan.activities.ActivityMobileHotspot;
import com.selsavan.apnservice.ActivationStateReceiver;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.utils.ContextUtils;
import com.selsavan.utils.PreferencesUtils;

public class ActionButtonWrapper
{

		/**
		 * Chooses the play button's broadcast from the current promo mode. If MainUsageService has
		 * no instance, the mode stays 0 and the ACTIVATION_STARTED action is used. Only mode 13
		 * switches to the postpaid reactivation action.
		 */
		public static void wrapActivationButton(RemoteViews rw, Context context)
		{
			int currentPromoMode=0;
			MainUsageService usageservice=MainUsageService.getInstance();
			if (usageservice!=null)
				currentPromoMode=usageservice.GetPromoMode();
			
			Intent myIntent = new Intent(context, ActivationStateReceiver.class);
			if (currentPromoMode!=13)
				myIntent.setAction("com.selsavan.ACTIVATION_STARTED");
			else
				myIntent.setAction("com.selsavan.ACTION_PROMO_MODE_REACTIVATION_POSTPAID");
				
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT. PendingIntents are matched by component and
			// action, not extras, so each distinct action string gets its own PendingIntent, and a
			// repeat call reuses the existing one.
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			rw.setOnClickPendingIntent(R.id.play_button, pi);
		}
		
		/**
		 * Same choice as wrapActivationButton, but the normal action is ACTIVATED_STARTED. When
		 * the mode is not 13 the intent equals the one from wrapAddDataButton, so both resolve to
		 * the same PendingIntent.
		 */
		public static void wrapActivatedButton(RemoteViews rw, Context context)
		{
			int currentPromoMode=0;
			MainUsageService usageservice=MainUsageService.getInstance();
			if (usageservice!=null)
				currentPromoMode=usageservice.GetPromoMode();

			
			Intent myIntent = new Intent(context, ActivationStateReceiver.class);
			if (currentPromoMode!=13)
				myIntent.setAction("com.selsavan.ACTIVATED_STARTED");
			else
				myIntent.setAction("com.selsavan.ACTION_PROMO_MODE_REACTIVATION_POSTPAID");
			
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			rw.setOnClickPendingIntent(R.id.play_button, pi);
		}
		/**
		 * Binds the cancel broadcast only while promo mode is not activated, or when the service
		 * has no instance. Otherwise play_button keeps whatever click action was set on this
		 * RemoteViews earlier.
		 */
		public static void wrapCancelButton(RemoteViews rw, Context context)
		{
			boolean promodeActivated=false;
			MainUsageService usageservice=MainUsageService.getInstance();
			if (usageservice!=null)
				promodeActivated=usageservice.GetIsPromoModeActivated();

			if (promodeActivated==false)
			{
				Intent myIntent = new Intent(context, ActivationStateReceiver.class);
				myIntent.setAction("com.selsavan.ACTIVATION_CANCELED");
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				rw.setOnClickPendingIntent(R.id.play_button, pi);
			}
		}
		/**
		 * Binds ACTIVATION_FINISHED unconditionally, with no promo-mode check.
		 */
		public static void wrapContinueButton(RemoteViews rw, Context context)
		{
			Intent myIntent = new Intent(context, ActivationStateReceiver.class);
			myIntent.setAction("com.selsavan.ACTIVATION_FINISHED");
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			rw.setOnClickPendingIntent(R.id.play_button, pi);
		}
		
	    /**
	     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a widget, which is not an
	     * activity context. FLAG_UPDATE_CURRENT matters here because extras are not part of a
	     * PendingIntent's identity. Without it, an existing PendingIntent would keep its old
	     * open_tab value.
	     */
	    public static void wrapDetails(RemoteViews rw, Context context) {
	        final Intent myIntent = new Intent(context, ActivityHome.class);
	        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        myIntent.putExtra("open_tab",PreferencesUtils.getTabNumber(context));
	        PendingIntent pi=PendingIntent.getActivity(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			rw.setOnClickPendingIntent(R.id.usageMeterProgress, pi);
	    }

	    public static void wrapAddDataButton(RemoteViews rw, Context context) {
	        Intent myIntent = new Intent(context, ActivationStateReceiver.class);
			myIntent.setAction("com.selsavan.ACTIVATED_STARTED");
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			rw.setOnClickPendingIntent(R.id.play_button, pi);
	    }
	    
		/**
		 * Writes tab 1 to preferences when the binding is made, not when the user clicks. Later
		 * wrapDetails calls will therefore also open tab 1. FLAG_CANCEL_CURRENT drops any earlier
		 * PendingIntent for this intent and creates a fresh one.
		 */
		public static void ViewMobileHotSpotTab(RemoteViews rw, Context context) {
			
	        final Intent myIntent = new Intent(context, ActivityMobileHotspot.class);
	        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        myIntent.putExtra("open_tab",1); // 1 for MobileHotSpot
			PreferencesUtils.setTabNumber(context, 1);
	        PendingIntent pi=PendingIntent.getActivity(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_CANCEL_CURRENT);
			rw.setOnClickPendingIntent(R.id.layoutMobileHotSpot, pi);
	    }
		
		/**
		 * Activate and Deactivate both bind layoutMobileHotSpot. The caller picks one according to
		 * the hotspot's current state.
		 */
		public static void ActivateMobileHotSpot(RemoteViews rw, Context context) {
	        Intent myIntent = new Intent(context, ActivationStateReceiver.class);
			myIntent.setAction("com.selsavan.ACTION_ACTIVATION_MOBILE_HOTSPOT");
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			rw.setOnClickPendingIntent(R.id.layoutMobileHotSpot, pi);
	    }
		public static void DeactivateMobileHotSpot(RemoteViews rw, Context context) {
	        Intent myIntent = new Intent(context, ActivationStateReceiver.class);
			myIntent.setAction("com.selsavan.ACTION_DESACTIVATION_MOBILE_HOTSPOT");
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			rw.setOnClickPendingIntent(R.id.layoutMobileHotSpot, pi);
	    }
	    
	    
	    /**
	     * Binds the whole widget layout to a broadcast rather than starting the home activity
	     * directly. The receiver handles the ACTION_OPEN_HOME_PAGE action.
	     */
	    public static void wrapOpenActivity(RemoteViews rw, Context context) {
            Intent myIntent = new Intent(context,ActivationStateReceiver.class);
			myIntent.setAction("com.selsavan.ACTION_OPEN_HOME_PAGE");
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			rw.setOnClickPendingIntent(R.id.MainWidgetLayout, pi);
        }
	    
	    
	    
		/**
		 * Sends the refresh action straight to ATTWidget2x4Provider, using that class's own action
		 * constant.
		 */
		public static void RefreshList(RemoteViews rw, Context context) {

			Intent myIntent = new Intent(context,ATTWidget2x4Provider.class);
			myIntent.setAction(ATTWidget2x4Provider.REFRESH_HOTSPOT_LIST);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			rw.setOnClickPendingIntent(R.id.button_Refresh, pi);
	    }
	    
		public static void ShowMap(RemoteViews rw, Context context) {

			Intent myIntent = new Intent(context,ATTWidget2x4Provider.class);
			myIntent.setAction(ATTWidget2x4Provider.SHOW_MAP);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for SHOW_MAP, as ShowList
			// does for SHOW_LIST.
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_CANCEL_CURRENT);
			rw.setOnClickPendingIntent(R.id.button_Location, pi);
	    }
		

		public static void ShowList(RemoteViews rw, Context context) {
			
			Intent myIntent = new Intent(context,ATTWidget2x4Provider.class);
			myIntent.setAction(ATTWidget2x4Provider.SHOW_LIST);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi=PendingIntent.getBroadcast(ContextUtils.buildContext(context), 0,myIntent,PendingIntent.FLAG_CANCEL_CURRENT);
			rw.setOnClickPendingIntent(R.id.button_List, pi);
	    }	    
}
