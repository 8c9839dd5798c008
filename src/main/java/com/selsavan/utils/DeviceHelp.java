/*
 * Singleton that scans installed applications on a background task for an app whose process or
 * package name matches the Device Help rules, and caches that app's launch intent.
 * CheckforDeviceHelp starts the scan; IsDeviceHelpAppAvailable and GetDeviceHelpIntent read the
 * cached intent, which stays null until a scan finds a match, so a read made before the scan
 * finishes reports the app as absent.
 */
package com.selsavan.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selsavan.libcommon.log.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Enumeration returning if Device Help is on the system or not
 */

public enum DeviceHelp {


    INSTANCE;

    // Constants and Enums
    private static final String TAG = "DeviceHelp";

     /**
      * Written by the background task and read from the caller's thread; null means not found or
      * not yet scanned.
      */
     private Intent m_DeviceHelpIntent;

    private static class CheckforDeviceHelpTask extends AsyncTask<Context, Void, Boolean> {

        // Weak reference to the DeviceHelp instance so that this AsyncTask does not hold it.
        private WeakReference<DeviceHelp> myClassWeakReference;

        CheckforDeviceHelpTask(DeviceHelp myClass) {
            this.myClassWeakReference = new WeakReference<>(myClass);
            Logger.i(TAG, "Looking for Device Help App");
        }

        @Override
        protected
        Boolean doInBackground(Context... params) {

            Context myContext = params[0];
            final DeviceHelp myClass = myClassWeakReference.get();

            // Cleared first, so a rescan that finds nothing, or throws, leaves no stale intent
            // behind.
            myClass.m_DeviceHelpIntent = null;
            try {
                PackageManager packageManager = myContext.getPackageManager();
                List<ApplicationInfo> packages =
                        packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                for (ApplicationInfo packageInfo : packages) {

                    // The process name is checked before the package name; the first app matching
                    // either rule wins and the loop stops.
                    if (!TextUtils.isEmpty(packageInfo.processName) && packageInfo.processName.contains("DeviceHelp")) {
                        // getLaunchIntentForPackage returns null for an app with no launchable
                        // activity, which still ends the loop and leads to a not-found result.
                        myClass.m_DeviceHelpIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                        break;
                    } else if (!TextUtils.isEmpty(packageInfo.packageName) && (packageInfo.packageName.contains("DeviceHelp") ||
                            packageInfo.packageName.contains("com.aetherpal.attdh.lenovo") ||
                            packageInfo.packageName.contains("com.aetherpal.attdh.zte"))) {
                        myClass.m_DeviceHelpIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Error in CheckforDeviceHelp: " + e.getMessage());
            }

            return myClass.m_DeviceHelpIntent != null;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (myClassWeakReference.get().GetDeviceHelpIntent() != null) {
                Logger.i(TAG, "Device Help found");
            } else {
                Logger.i(TAG, "Device Help not found");
            }

        }
    }

    /**
     * Each call starts a new scan; its result arrives asynchronously and is only logged, so
     * callers see it only by querying later.
     */
    public void CheckforDeviceHelp(final Context context) {
        new CheckforDeviceHelpTask(this).execute(context);
    }

    public boolean IsDeviceHelpAppAvailable() {
        return m_DeviceHelpIntent != null;
    }

    public Intent GetDeviceHelpIntent() {
        return m_DeviceHelpIntent;
    }
}
