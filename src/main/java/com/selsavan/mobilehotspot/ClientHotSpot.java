/*
 * Holds one hotspot client's device name, IP and MAC addresses, allowed flag, bytes used and data
 * allowance for display by ClientsHSAdapter. After construction, only the name and the usage can
 * be changed.
 */
package com.selsavan.mobilehotspot;

public class ClientHotSpot {
	private String	m_strDeviceName;
	private String 	m_strIpAddress;
	private String 	m_strMacAddress;
	private boolean 	m_bAllowed;
	private long		m_iUsage;
	/**
	 * The allowance goes to the same byte formatter as usage, and the adapter shows a percentage
	 * only when it is above zero.
	 */
	private long		m_dataAllowed;
	
	public ClientHotSpot(String deviceName,String ipAddress,String MacAddress,boolean allowed,long usage,long dataAllowed){
		m_strDeviceName=deviceName;
		m_strIpAddress=ipAddress;
		m_strMacAddress=MacAddress;
		m_bAllowed=allowed;
		m_iUsage=usage;
		m_dataAllowed=dataAllowed;
	}
	public void SetDeviceName(String deviceName){
		m_strDeviceName=deviceName;
	}
	public String GetDeviceName(){
		return m_strDeviceName;
	}	
	public String GetIpAddress(){
		return m_strIpAddress;
	}
	public String GetMacAddress(){
		return m_strMacAddress;
	}
	public long GetUsage(){
		return m_iUsage;
	}
	public void SetUsage(long ipUsage){
		m_iUsage=ipUsage;
	}
	public boolean GetAllowed(){
		return m_bAllowed;
	}
	
	public long GetDataAllowed(){
		return m_dataAllowed;

	}

}
