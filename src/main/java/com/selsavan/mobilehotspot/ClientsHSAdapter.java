/*
 * Fills one list row for each ClientHotSpot with its name and addresses. When the adapter was
 * built with statistics available, each row also shows the data used and the share of the
 * allowance. Rows are recycled: a new row is inflated and its text views are cached in a
 * ViewHolder tag, while a reused row gets those cached views back, so every field is rewritten on
 * each call. The list is held by reference, so changes to it show only after the adapter is
 * notified of them.
 */
package com.selsavan.mobilehotspot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.utils.UsageMeterUtils;

import java.text.DecimalFormat;
import java.util.List;

public class ClientsHSAdapter extends BaseAdapter {
	private Context						m_context;
	private LayoutInflater 				m_inflater;
	private List<ClientHotSpot>			m_clientsList;
	/**
	 * Fixed at construction, this decides for every row whether the usage lines are shown or
	 * hidden.
	 */
	private boolean						m_bStatsAvailable;
	

	public ClientsHSAdapter(Context context,List<ClientHotSpot> clientslist,boolean bStatsAvailable){
		m_context		= context;
		m_inflater		= LayoutInflater.from(context);
		m_clientsList 	= clientslist;
		m_bStatsAvailable=bStatsAvailable;
	}	
	
	public int getCount() {
		return m_clientsList.size();
	}
	public Object getItem(int position) {
		return m_clientsList.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			// The row is inflated without a parent, so layout parameters from the parent are not
			// applied to it.
			convertView = m_inflater.inflate(R.layout.uiv3_details_devices_row, null);
			holder.tvName=(TextView)convertView.findViewById(R.id.tvName);
			holder.tvIPAddress=(TextView)convertView.findViewById(R.id.tvIpAddress);
			holder.tvMACAddress=(TextView)convertView.findViewById(R.id.tvMACAddress);
			holder.tvDataUsed=(TextView)convertView.findViewById(R.id.tvDataUsed);
			holder.tvPercentUsed=(TextView)convertView.findViewById(R.id.tvPercentUsed);
			convertView.setTag(holder);
		}else{
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder)convertView.getTag();
		}

		// Setting all values in listview
		holder.tvName.setText(m_clientsList.get(position).GetDeviceName());
		holder.tvIPAddress.setText(m_clientsList.get(position).GetIpAddress());
		holder.tvMACAddress.setText(m_clientsList.get(position).GetMacAddress());
		
		if (m_bStatsAvailable)
		{
			String dataUsage=m_context.getResources().getString(R.string.mobile_hotspot_data_used_per_client);
			// The resource text carries a {1} placeholder that receives the usage formatted by
			// UsageMeterUtils.bytesToReadable.
			dataUsage=dataUsage.replace("{1}", UsageMeterUtils.bytesToReadable(m_clientsList.get(position).GetUsage(), true));
			
			holder.tvDataUsed.setText(dataUsage);
			holder.tvDataUsed.setVisibility(View.VISIBLE);
			
			String percentUsed=m_context.getResources().getString(R.string.mobile_hotspot_percent_of_plan_used_per_client);
			// A zero or negative allowance, or negative usage, shows the unknown text instead,
			// which also keeps the division below from dividing by zero.
			if (m_clientsList.get(position).GetDataAllowed() > 0 && m_clientsList.get(position).GetUsage() >= 0)
			{
				double dusage=m_clientsList.get(position).GetUsage();
				double ddataallowed=m_clientsList.get(position).GetDataAllowed();
				
                DecimalFormat df = new DecimalFormat("#0.##");
                // Usage 500 with an allowance of 2000 gives 100*500/2000 = 25, printed as 25.
                // Usage 1 of 3 gives 33.333..., printed as 33.33, because the #0.## pattern keeps
                // at most two decimals and drops trailing zeros.
                double dpercentused=(100 * dusage)/ddataallowed;
				
				percentUsed=percentUsed.replace("{1}",df.format(dpercentused));
				// {2} receives the allowance in readable form, so the line can name both the
				// percentage and the amount it is taken from.
				percentUsed=percentUsed.replace("{2}",UsageMeterUtils.bytesToReadable(m_clientsList.get(position).GetDataAllowed(),true));
			}
			else
			{
				percentUsed=m_context.getResources().getString(R.string.unknown);
			}
			holder.tvPercentUsed.setText(percentUsed);
			holder.tvPercentUsed.setVisibility(View.VISIBLE);
		}
		else
		{
			// Without statistics, the two usage lines are removed from the layout, leaving only
			// the name and addresses.
			holder.tvDataUsed.setVisibility(View.GONE);
			holder.tvPercentUsed.setVisibility(View.GONE);
		}

		return convertView;
	}
	/**
	 * Cached in each row's tag so that findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		TextView tvName;
		TextView tvIPAddress;
		TextView tvMACAddress;
		TextView tvDataUsed;
		TextView tvPercentUsed;
	}	
}
