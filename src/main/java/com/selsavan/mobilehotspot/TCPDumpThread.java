/*
 * Background thread that runs tcpdump as root and totals the bytes seen per IP address in a shared
 * table. run starts the capture through su, parses each output line for its two endpoints and its
 * length, and adds the length to both addresses. GetUsageFromIP and GetIpStats read the totals
 * from other threads. Stop only sets a flag, which the loop checks after each line it reads.
 */
package com.selsavan.mobilehotspot;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCPDumpThread extends Thread {

    public final static String	TAG = "ATTAPNWidget";
    /**
     * Static, so each new TCPDumpThread replaces the table that every instance reads.
     */
    private static Map			m_Stats;
	private Context m_context;
	
	/**
	 * Volatile so the capture loop sees Stop from another thread. A blocked readLine still waits
	 * for the next line before the flag is checked.
	 */
	volatile boolean m_bStop=false;
	
	private int		m_UpdateTicks=0;
	
	public TCPDumpThread(Context context){
		
		m_context=context;
		
		m_Stats=new Hashtable();
	}
	
	public void Stop()
	{
		m_bStop=true;
	}
	
	public Map GetIpStats()
	{
		return 	m_Stats;
	}
	
	/**
	 * Addresses never seen return 0.
	 */
	public long GetUsageFromIP(String ipAddress)
	{
		long lBytes=0;
		
		if (m_Stats.containsKey(ipAddress)){
			Long tsize=(Long)m_Stats.get(ipAddress);
		
			lBytes=tsize.longValue();
		}
	
		return lBytes;
	}
	
	
	private void UpdateTable(String ipaddress, long size)
	{

		if (m_Stats.containsKey(ipaddress)){
			Long tsize=(Long)m_Stats.get(ipaddress);
			tsize+=size;	
			m_Stats.put(ipaddress, new Long(tsize));
		}
		else
		{
			m_Stats.put(ipaddress, new Long(size));
		}
		
	}
	
	public void run()
	{
		String command 	= "/data/tcpdump -q -n -i any";

		try{
			// The command is written to a root shell followed by exit, so the shell ends once
			// tcpdump ends. Closing the stream sends end of input to the shell.
			Process process 	= Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");  
			os.flush();
			os.close();

			try{
	
				BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				try{
					String buffer = "";
					while ( (( buffer = in.readLine()) != null) && m_bStop==false)  {

						// For "12:00:00.1 IP 192.168.43.5.443 > 10.0.0.1.80: tcp 52", group 2 is
						// the source with its port, group 4 is the destination with its port and
						// colon, and group 6 is the length 52.
						Pattern pattern = Pattern.compile("([^ ]+) *IP *([^ ]+) *([^ ]+) *([^ ]+) *([^ ]+) *([0-9]+)");
						Matcher matcher = pattern.matcher(buffer);
						if (matcher.find())
						{
							String	IP1 = matcher.group(2);
							String	IP2 = matcher.group(4);
							
							IP1=ParseIP(IP1);
							IP2=ParseIP(IP2);
							
							String size			=	matcher.group(6);
							long iSize = Long.parseLong(size); 
							
							// Endpoints that ParseIP cannot read are skipped. Each line's length
							// counts for both endpoints, so traffic between two clients counts for
							// each of them.
							if (IP1.isEmpty()==false)
							{
								UpdateTable(IP1,iSize);	
							}
							
							if (IP2.isEmpty()==false)
							{
								UpdateTable(IP2,iSize);	
							}
						}
					}
				}finally{  
					 // Ends tcpdump when the loop stops, whether from Stop, end of output or an
					 // error. Exceptions are then dropped and the thread ends with the totals
					 // gathered so far.
					 process.destroy();
					 in.close();  
				}
			}catch (IOException iEx){   }
		}catch (Exception iEx){   }

	}
	
	
	private static String ParseIP(String strIp)
	{
		String strUnIp="";
		
		Pattern pattern = Pattern.compile("^([0-9]+.[0-9]+.[0-9]+.[0-9]+)\\.");
		Matcher matcher = pattern.matcher(strIp);
		if (matcher.find())
		{
			String	ip = matcher.group(1);
			strUnIp=ip;
		}
		
		return strUnIp;
	}
	
}
