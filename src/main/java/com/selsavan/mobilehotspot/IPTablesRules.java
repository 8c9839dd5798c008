/*
 * Holds one FORWARD-chain row parsed by IPTablesHelper.GetIpTablesRules: its number, its target
 * such as DROP, and its source and destination columns as plain text.
 */
package com.selsavan.mobilehotspot;

public class IPTablesRules {
	
	int		m_Numrule;
	String	m_Policy;
	String 	m_IPSource;
	String	m_IPDestination;
	
	public IPTablesRules(int rule,String Policy,String IPSource,String IPDestination)
	{
		m_Numrule=rule;
		m_Policy=Policy;
		m_IPSource=IPSource;
		m_IPDestination=IPDestination;
	}
	
	public int GetNumRule()	{
		return m_Numrule;
	}
	
	public String GetPolicy()	{
		return m_Policy;
	}
	
	public String GetIPSource()	{
		return m_IPSource;
	}
	
	public String GetIPDestination()	{
		return m_IPDestination;
	}
	
}
