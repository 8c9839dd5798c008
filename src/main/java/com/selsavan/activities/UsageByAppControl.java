/*
 * Shows a per-app usage list for a period the user picks from a spinner, plus a line telling how
 * current the data is. InitControls must run after the constructor: it wires a toolbar refresh
 * action and the period spinner, whose choice is saved through PreferencesUtils, and it attaches
 * the spinner listener one second later, which then triggers the first load. On Android M and
 * later, UpdateList shows usage already held by UsageStatsHelper; if there is none, it runs
 * UsageStatsTask in the background behind a waiting dialog with the controls disabled. UpdateUI
 * then sorts the items into a new AppUsageAdapter. On the first fill, a one-shot observer moves
 * accessibility focus to the toolbar title before the list becomes reachable.
 */
package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selsavan.R;
import com.selsavan.appusage.AppUsageAdapter;
import com.selsavan.appusage.AppUsageItem;
import com.selsavan.appusage.UsageStatsHelper;
import com.selsavan.appusage.UsageStatsHelper.AppUsageOptions;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.NetworkUtils;
import com.selsavan.utils.PreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsageByAppControl {
    private static final String TAG = "UsageByAppControl";
    private Activity m_Activity;
    private View m_View;
    private Spinner m_SpinneOptions = null;
    private ListView m_ListViewUsageByApp = null;
    /**
     * Only a default: InitControls replaces it with the stored preference before the spinner
     * selection is computed.
     */
    private UsageStatsHelper.AppUsageOptions m_AppUsageOptions = UsageStatsHelper.AppUsageOptions.CurrentBillCycle;
    /**
     * Zero means there is no bill cycle, which drops the first spinner entry and shifts every
     * spinner position down by one.
     */
    private long m_NextCycleDate;
    /**
     * Bound to the looper of the thread that constructs this object; it runs both delayed
     * runnables, the spinner listener setup and the settings hint.
     */
    private Handler m_Handler = new Handler();
    private Bitmap m_Bmp_Arrow_Down = null;
    private Bitmap m_Bmp_Arrow_Down_disabled = null;
    /**
     * Null means no waiting dialog is up; ShowProgressDialog relies on this so it never shows a
     * second dialog.
     */
    private Dialog m_dialogWaiting = null;
    /**
     * The value -1 leaves the adapter's own text size in place; any other value is applied in dip
     * to both the spinner view and its dropdown rows.
     */
    private int m_Textsize = -1;
    private Typeface m_FontRobotoRegular;
    private Typeface m_FontRobotoMedium;
    private AccessibilityManager m_accessibilityManager;
    private TextView m_ToolBarTextView = null;
    /**
     * True until the first adapter change has run the one-time title selection.
     */
    private boolean m_FirstTitleSelect = true;
    /**
     * Static, so it is shared by every instance and guards the creation and clearing of
     * m_dialogWaiting.
     */
    private static final Lock dialogWaitingLock = new ReentrantLock();

    UsageByAppControl(Activity activity, View view, long NextCycleDate) {
        m_Activity = activity;
        ActivityUIHelper.INSTANCE.Init(m_Activity);
        m_View = view;
        // Cached so SelectTitle and RestoreAccessibilityForList can skip their delayed work when
        // no accessibility service is enabled.
        m_accessibilityManager = (AccessibilityManager) m_Activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        m_NextCycleDate = NextCycleDate;
        if (m_FontRobotoRegular == null)
            m_FontRobotoRegular = FontHelper.getFontRobotoRegular(m_Activity);
        if (m_FontRobotoMedium == null)
            m_FontRobotoMedium = FontHelper.getFontRobotoMedium(m_Activity);
    }

    /**
     * Does nothing when the control was built without a view.
     */
    public void InitControls() {
        if (m_View == null)
            return;

        Toolbar toolbar = m_View.findViewById(R.id.dialogtoolbar);

        toolbar.inflateMenu(R.menu.app_usage);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Clearing the stored usage makes UpdateList find no previous usage, so it
                // collects the data again with the waiting dialog.
                if (item.getItemId() == R.id.action_Refresh){
                    UsageStatsHelper.INSTANCE.ResetDataBase(m_Activity);
                    UpdateList(true);
                }
                else{
                    Logger.d(TAG, "InitControls() item ignored: " + item.getItemId());
                    // Returning false leaves any other menu item to other handlers.
                    return false;
                }
                return true;
            }
        });

        m_Bmp_Arrow_Down = BitmapFactory.decodeResource(m_Activity.getResources(), R.drawable.arrow_down);
        m_Bmp_Arrow_Down_disabled = BitmapFactory.decodeResource(m_Activity.getResources(), R.drawable.arrow_down_disabled);
        m_AppUsageOptions = PreferencesUtils.getAppUsageOptions(m_Activity);

        m_ListViewUsageByApp = m_View.findViewById(R.id.ListViewUsageByApp);
        if (m_ListViewUsageByApp != null)
            m_ListViewUsageByApp.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            m_SpinneOptions = m_View.findViewById(R.id.SpinnerAppUsageOptions);
        if (m_SpinneOptions != null) {
            ArrayAdapter<String> AppUsageOptions;
            if (m_NextCycleDate == 0) {
                // Without a next cycle date the bill cycle option (first entry) is left out
                ArrayList<String> OptionsStringArray = new ArrayList<String>(Arrays.asList(m_Activity.getResources().getStringArray(R.array.app_usage_options)));
                ArrayList<String> OptionsSubStringArray = new ArrayList<String>();
                for (int i = 0; i < OptionsStringArray.size(); i++) {
                    if (i == 0)
                        continue;
                    OptionsSubStringArray.add(OptionsStringArray.get(i));
                }
                // A saved CurrentBillCycle has no entry to select once the first entry is dropped,
                // so it falls back to Last_30_days.
                if (m_AppUsageOptions == UsageStatsHelper.AppUsageOptions.CurrentBillCycle)
                    m_AppUsageOptions = UsageStatsHelper.AppUsageOptions.Last_30_days;
                AppUsageOptions = new MySpinnerAdapter(m_Activity, R.layout.spinner_dropdown_item, OptionsSubStringArray);
            } else
                AppUsageOptions = new MySpinnerAdapter(m_Activity, R.layout.spinner_dropdown_item, Arrays.asList(m_Activity.getResources().getStringArray(R.array.app_usage_options)));
            m_SpinneOptions.setAdapter(AppUsageOptions);

            // The spinner position equals the enum value, less one without a cycle date; for
            // example, a value of 2 selects position 1.
            int SelectedPosition = m_AppUsageOptions.getValue();
            if (m_NextCycleDate == 0)
                SelectedPosition--;
            m_SpinneOptions.setSelection(SelectedPosition);
            // The listener is attached a second later, so the selection made just above, which the
            // spinner reports once laid out, does not reset the database and reload.
            m_Handler.postDelayed(SetSpinnerListener, 1000L);
        }
    }

    /**
     * Applies the Roboto Regular font and the optional text size to both the closed spinner view
     * and each dropdown row.
     */
    private class MySpinnerAdapter extends ArrayAdapter<String> {
        MySpinnerAdapter(Context context, int viewId, List<String> objects) {
            super(context, viewId, objects);
        }

        public @NonNull
        View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Assumes the root of the item layout is a TextView; any other view would throw
            // ClassCastException.
            TextView textView = (TextView) view;
            FontHelper.setTextviewFont(textView, m_FontRobotoRegular);
            if (m_Textsize != -1)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_Textsize);
            return view;
        }

        public View getDropDownView(int position, View convertView,
                                    @NonNull ViewGroup parent) {

            View view = super.getDropDownView(position, convertView, parent);
            TextView tv = (TextView) view;

            if (tv != null) {
                FontHelper.setTextviewFont(tv, m_FontRobotoRegular);
                if (m_Textsize != -1)
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_Textsize);
            }
            return view;
        }
    }

    private Runnable SetSpinnerListener = new Runnable() {
        @Override
        public void run() {
            m_SpinneOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {

                    // Reverses the shift made in InitControls, turning the spinner position back
                    // into an enum value.
                    if (m_NextCycleDate == 0)
                        pos++;
                    Logger.i(TAG, "onItemSelected( " + AppUsageOptions.toString(pos) + " )");
                    m_AppUsageOptions = AppUsageOptions.intToEnum(pos);
                    // The new period is saved first, then the stored usage is cleared, so the
                    // reload collects data for that period.
                    PreferencesUtils.setAppUsageOptions(m_Activity, m_AppUsageOptions);
                    UsageStatsHelper.INSTANCE.ResetDataBase(m_Activity);
                    UpdateList(true);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            boolean IsPreviousUsage;
            IsPreviousUsage = UsageStatsHelper.INSTANCE.IsPreviousUsage(m_Activity);
            // The waiting dialog is requested only when nothing is stored; stored usage is shown
            // at once without background work.
            UpdateList(!IsPreviousUsage);
        }
    };

    public void SetToolBarTextView(TextView txt) {
        m_ToolBarTextView = txt;
    }

    /**
     * Moves accessibility selection and focus to the toolbar title, but only while an
     * accessibility service is enabled.
     */
    private void SelectTitle(final TextView tv) {
        if (tv == null)
            return;
        if (!m_accessibilityManager.isEnabled())
            return;

        Runnable runnable = new Runnable() {
            public void run() {
                tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                tv.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        // The events are sent one second later on the UI thread.
        tv.postDelayed(runnable, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * One-shot: on the first change it selects the title and schedules the list restore, then
     * unregisters itself and nulls the field. After that, UpdateUI neither registers it nor hides
     * the list.
     */
    private DataSetObserver m_DataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            if (m_FirstTitleSelect) {
                m_FirstTitleSelect = false;
                SelectTitle(m_ToolBarTextView);
                RestoreAccessibilityForList();
            }

            if (m_ListViewUsageByApp == null || m_DataSetObserver == null)
                return;
            AppUsageAdapter adapter = (AppUsageAdapter) m_ListViewUsageByApp.getAdapter();
            if (adapter != null)
                adapter.unregisterDataSetObserver(m_DataSetObserver);
            m_DataSetObserver = null;
        }
    };

    /**
     * Makes the list reachable for accessibility again after two seconds. The title events fire
     * after one second, so they come first.
     */
    private void RestoreAccessibilityForList() {
        if (m_ListViewUsageByApp == null)
            return;
        if (!m_accessibilityManager.isEnabled())
            return;

        Runnable runnable = new Runnable() {
            public void run() {
                m_ListViewUsageByApp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        };
        m_ListViewUsageByApp.postDelayed(runnable, 2000L);
    }

    /**
     * Swaps the arrow image and the spinner's enabled state. Before InitControls decodes the
     * bitmaps, the arrow is left as it is.
     */
    private void EnableControls(boolean Enable) {
        if (m_View == null)
            return;

        ImageView imageViewArrow = m_View.findViewById(R.id.imageViewspinnerAppUsageOptions);
        if (imageViewArrow != null && m_Bmp_Arrow_Down != null && m_Bmp_Arrow_Down_disabled != null)
            imageViewArrow.setImageBitmap(Enable ? m_Bmp_Arrow_Down : m_Bmp_Arrow_Down_disabled);

        if (m_SpinneOptions != null)
            m_SpinneOptions.setEnabled(Enable);
    }

    /**
     * Below Android M it shows an empty list. With usage access granted it shows stored usage or
     * starts collection; without it, it opens the usage access settings.
     */
    @SuppressLint("InlinedApi")
    private void UpdateList(boolean ShowHourglass) {
        if (m_View == null)
            return;
        if (m_ListViewUsageByApp == null) {
            Logger.e(TAG, "UpdateList(): Listview is null");
            return;
        }
        Logger.i(TAG, "UpdateList( " + ShowHourglass + " )");
        List<AppUsageItem> usageStatsList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (UsageStatsHelper.INSTANCE.IsAppUsageAllowed(m_Activity)) {
                List<AppUsageItem> PreviousUsage = UsageStatsHelper.INSTANCE.GetPreviousUsage(m_Activity);
                // A null or empty stored list falls through to a fresh background collection.
                if (PreviousUsage != null && PreviousUsage.size() > 0)
                    UpdateUI(PreviousUsage);
                else
                    GetUsageStats(ShowHourglass);
            } else {
                // Opens the system usage access settings, closes the popup dialog and, a second
                // later, shows a hint explaining the permission.
                Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                m_Activity.startActivity(intent);
                ActivityUIHelper.INSTANCE.ClosePopupDialog(m_Activity);
                m_Handler.postDelayed(ShowSettingsInfos, 1000L);
                Logger.e(TAG, "Permission required.");
            }
        } else
            UpdateUI(usageStatsList);
        Logger.i(TAG, "UpdateList() completed");
    }

    /**
     * Builds a custom bottom toast from layout_user_alert that holds the permission hint text.
     */
    private Runnable ShowSettingsInfos = new Runnable() {
        @Override
        public void run() {
            LayoutInflater inflater1 = m_Activity.getLayoutInflater();
            View layout = inflater1.inflate(R.layout.layout_user_alert, (ViewGroup) m_Activity.findViewById(R.id.toast_layout_root));
            TextView textView = layout.findViewById(R.id.text);
            textView.setText(m_Activity.getResources().getString(R.string.app_usage_alert));
            final Toast toast = new Toast(m_Activity.getApplicationContext());
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            // Shows the toast again on each tick and at the end, about every second for five
            // seconds, so the hint stays up longer than one LENGTH_LONG toast.
            CountDownTimer toastCountDown = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                public void onFinish() {
                    toast.show();
                }
            };
            toastCountDown.start();
        }
    };

    private void UpdateUI(List<AppUsageItem> usageStatsList) {
        // The items are copied, so sorting never reorders the caller's list; a null list gives an
        // empty adapter.
        List<AppUsageItem> dataCopy = new ArrayList<>();
        if (usageStatsList != null)
            dataCopy.addAll(usageStatsList);
        Logger.i(TAG, "Updating UI...");
        AppUsageAdapter adapter = new AppUsageAdapter(m_Activity, dataCopy);
        if (m_View != null) {
            // Sorted by the natural ordering of AppUsageItem.
            Collections.sort(dataCopy);
            if (m_ListViewUsageByApp != null) {
                m_ListViewUsageByApp.setAdapter(adapter);
                // Only the first fill hides the list from accessibility and registers the one-shot
                // observer. The notifyDataSetChanged call below then fires its onChanged.
                if (m_FirstTitleSelect && m_DataSetObserver != null) {
                    m_ListViewUsageByApp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    adapter.registerDataSetObserver(m_DataSetObserver);
                } else
                    m_ListViewUsageByApp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                adapter.notifyDataSetChanged();
                Logger.i(TAG, "List contents updated. (" + adapter.getCount() + " items in adapter)");
            } else
                Logger.e(TAG, "UpdateUI() : Listview is null");

            TextView textView_AppUsageInformation = m_View.findViewById(R.id.TextViewAppUsageInformation);
            if (textView_AppUsageInformation != null) {
                String Msg = m_Activity.getResources().getString(R.string.app_usage_information);
                long InformationTime = ((UsageStatsHelper.INSTANCE).getLastRequestEndTime());
                // A nonzero end time of the last request switches to the "as of" message, with {0}
                // replaced by the formatted timestamp.
                if (InformationTime != 0) {
                    String msg = m_Activity.getResources().getString(R.string.app_usage_information_as_of);
                    msg = msg.replace("{0}", ActivityUIHelper.INSTANCE.getLastSyncTimeStampToString(m_Activity, InformationTime, true));
                    Msg = msg;
                }
                textView_AppUsageInformation.setText(Msg);
            }
        } else
            Logger.e(TAG, "UpdateUI() : Adapter or Dialog is null");
        Logger.i(TAG, "UI updated (" + dataCopy.size() + " items).");
    }

    /**
     * Static and holding only a weak reference, so a pending task does not keep the control alive;
     * if the control is collected, both phases return without doing anything.
     */
    private static class UsageStatsTask extends AsyncTask<Void, Void, List<AppUsageItem>> {
        private WeakReference<UsageByAppControl> myClassWeakReference;

        UsageStatsTask(UsageByAppControl context) {
            myClassWeakReference = new WeakReference<>(context);
        }

        @Override
        protected List<AppUsageItem> doInBackground(Void... params) {
            // Reads the activity, the selected option and the cycle date of the control from the
            // worker thread.
            UsageByAppControl Context = myClassWeakReference.get();
            if (Context == null)
                return null;
            Thread.currentThread().setName("UsageStats (AsyncTask)");
            Logger.i(TAG, "Collecting data...");
            List<AppUsageItem> usageStatsList = UsageStatsHelper.INSTANCE.getUsageStatsList(Context.m_Activity, Context.m_AppUsageOptions, Context.m_NextCycleDate);
            Logger.i(TAG, "Data collected. " + String.valueOf((usageStatsList != null) ? usageStatsList.size() : 0) + " Entries found.");
            return usageStatsList;
        }

        @Override
        protected void onPostExecute(List<AppUsageItem> usageStatsList) {
            UsageByAppControl Context = myClassWeakReference.get();
            if (Context == null)
                return;
            // The result is dropped when the view is gone or UsageStatsHelper reports a cancel.
            // The controls are re-enabled and the dialog hidden in every case.
            if (Context.m_View != null && !UsageStatsHelper.INSTANCE.IsCanceled())
                Context.UpdateUI(usageStatsList);
            Context.EnableControls(true);
            Context.HideProgressDialog();
        }
    }

    /**
     * The controls stay disabled until UsageStatsTask re-enables them in onPostExecute.
     */
    private void GetUsageStats(boolean ShowHourglass) {
        if (ShowHourglass)
            ShowProgressDialog(m_Activity);
        EnableControls(false);
        UsageStatsTask task = new UsageStatsTask(this);
        task.execute();
    }

    /**
     * Returns at once if a dialog already exists. On phones it hides the default progress bar and
     * shows the phone one, when both are present.
     */
    private void ShowProgressDialog(Activity activity) {
        if (m_dialogWaiting != null)
            return;
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.ui_dialog_progress_waiting, (ViewGroup) activity.findViewById(R.id.dialog_layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        // Holds the shared lock while m_dialogWaiting is assigned and shown, so HideProgressDialog
        // cannot clear it halfway.
        dialogWaitingLock.lock();
        m_dialogWaiting = builder.create();
        m_dialogWaiting.show();
        if (!(NetworkUtils.isTablet(m_Activity))) {
            ProgressBar progressBar1 = m_dialogWaiting.findViewById(R.id.progressBar);
            ProgressBar progressBar2 = m_dialogWaiting.findViewById(R.id.progressBarPhone);
            if (progressBar1 != null && progressBar2 != null) {
                progressBar1.setVisibility(View.GONE);
                progressBar2.setVisibility(View.VISIBLE);
            }
        }
        dialogWaitingLock.unlock();
        TextView textView = m_dialogWaiting.findViewById(R.id.TextViewMessage);
        if (textView != null)
            FontHelper.setTextviewFont(textView, m_FontRobotoMedium);
    }

    /**
     * Can be called with no dialog up. It cancels the dialog only if it is showing, and always
     * clears the field so the next ShowProgressDialog builds a new one.
     */
    public void HideProgressDialog() {
        dialogWaitingLock.lock();
        if (m_dialogWaiting != null && m_dialogWaiting.isShowing())
            m_dialogWaiting.cancel();
        m_dialogWaiting = null;
        dialogWaitingLock.unlock();
    }
}
