/*
 * Binds a list of AppUsageItem objects to list rows. Each row shows an app icon, its name, a
 * formatted count of sent plus received bytes, and a progress bar giving that count as a
 * percentage of the item's getTotalUsed value. getView inflates a row once and caches its child
 * views in a ViewHolder stored as the row's tag. Recycled rows read their views back from that
 * tag. The adapter keeps the caller's list reference, so getCount, getItem and getView all read
 * that same list.
 */
package com.selsavan.appusage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.UsageMeterUtils;

import java.util.List;

public class AppUsageAdapter extends BaseAdapter {
    private static final String TAG = "AppUsageAdapter";

    private LayoutInflater m_Inflater;
    private Typeface m_FontRobotoRegular;
    /**
     * Positions passed to getItem and getView index straight into this list, so any position must
     * be below its size.
     */
    private List<AppUsageItem> m_UsageStatsList;

    public AppUsageAdapter(Context context, List<AppUsageItem> usageStatsList) {
        m_Inflater = LayoutInflater.from(context);
        m_UsageStatsList = usageStatsList;
        m_FontRobotoRegular = FontHelper.getFontRobotoRegular(context);
    }

    @Override
    public int getCount() {
        return m_UsageStatsList.size();
    }

    @Override
    public Object getItem(int i) {
        return m_UsageStatsList.get(i);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logger.i(TAG, "getView(" + position + ")");
        ImageView iconApp;
        TextView nameApp;
        TextView mbUsedApp;
        ProgressBar progressApp;

        AppUsageItem item = m_UsageStatsList.get(position);

        if (convertView == null) {
            // Inflated with no parent, so the row is not attached here and the ListView attaches
            // the returned view itself; the lint warning about the null root is suppressed on the
            // method.
            convertView = m_Inflater.inflate(R.layout.ui_details_stats_row, null);
            iconApp = convertView.findViewById(R.id.ImageViewIconApp);
            nameApp = convertView.findViewById(R.id.TextViewAppName);
            mbUsedApp = convertView.findViewById(R.id.TextViewAppMBUsed);
            progressApp = convertView.findViewById(R.id.ProgressBarAppStats);
            // Caching the four views in the tag lets recycled rows skip findViewById; any of them
            // may be null if the layout lacks that id.
            convertView.setTag(new ViewHolder(iconApp, nameApp, mbUsedApp, progressApp));
        }
        else {
            // Relies on every convertView having been built by the branch above, so its tag is
            // always a ViewHolder.
            ViewHolder holder = (ViewHolder)convertView.getTag();

            iconApp = holder.getIconApp();
            nameApp = holder.getNameApp();
            mbUsedApp = holder.getMbUsedApp();
            progressApp = holder.getProgressApp();
        }

        if (item != null) {

            // Holds bytes, the sum of sent and received, and drives both the usage text and the
            // bar.
            long totalMB = item.getTotalTxBytes() + item.getTotalRxBytes();

            // Below 1 MB one unit mode is used, otherwise another
            String usedMBText = UsageMeterUtils.bytesToReadableWithUnits(totalMB, totalMB < 1048576L ? 1 : 2);

            Logger.i(TAG, "App Name=" + item.getApplicationName() + ", Mb Used=" + usedMBText);

            // Each view is null-checked so a layout missing one of the ids still binds the rest.
            if (iconApp != null)
                iconApp.setImageDrawable(item.getApplicationIcon());

            // Fonts are reapplied on every bind, recycled rows included, so every row gets the
            // same typeface.
            if (nameApp != null) {
                // Apply font
                FontHelper.setTextviewFont(nameApp, m_FontRobotoRegular);

                nameApp.setText(item.getApplicationName());
            }
            else
                Logger.e(TAG, "getView(): nameApp is null");

            if (mbUsedApp != null) {
                // Apply font
                FontHelper.setTextviewFont(mbUsedApp, m_FontRobotoRegular);

                mbUsedApp.setText(usedMBText);
            }

            if (progressApp != null) {
                progressApp.setMax(100);
                // Rounded percentage of this app's bytes against getTotalUsed: 250 bytes of a 1000
                // total gives Math.round(25.0) = 25 on a bar whose maximum is 100.
                progressApp.setProgress((int)Math.round(totalMB * 100.0 / item.getTotalUsed()));
            }
        }
        else
            Logger.e(TAG, "AppUsageItem is null at position " + position);

        return  convertView;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so it follows the row's place in the list rather than the
        // item.
        return i;
    }

    /**
     * Holds a row's child views so a recycled row reuses them instead of looking them up again.
     */
    private class ViewHolder {
        private ImageView iconApp;
        private TextView nameApp;
        private TextView mbUsedApp;
        private ProgressBar progressApp;

        ViewHolder(ImageView iconApp, TextView nameApp, TextView mbUsedApp, ProgressBar progressApp) {
            this.iconApp = iconApp;
            this.nameApp = nameApp;
            this.mbUsedApp = mbUsedApp;
            this.progressApp = progressApp;
        }

        ImageView getIconApp() {
            return  iconApp;
        }

        TextView getNameApp() {
            return nameApp;
        }

        TextView getMbUsedApp() {
            return mbUsedApp;
        }

        ProgressBar getProgressApp() {
            return progressApp;
        }
    }
}
