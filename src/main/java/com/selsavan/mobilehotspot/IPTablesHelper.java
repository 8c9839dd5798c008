/*
 * Reads and changes the root firewall's FORWARD chain through SelsaVanRootHelper to block or
 * unblock single IP addresses. GetIpTablesRules parses the listing text into IPTablesRules
 * objects, and IsIpAddressAllowed checks them. AddDropRule and RemoveRule each pass two rules, one
 * for traffic from the address and one for traffic to it.
 */
package com.selsavan.mobilehotspot;

import com.selsavan.root.SelsaVanRootHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPTablesHelper {

	public static boolean IsIpAddressAllowed(String ipaddress)
	{

		List	<IPTablesRules>	tablesrules;
		boolean 				bReturn=true;
		
		tablesrules = GetIpTablesRules();
	
		for (IPTablesRules rule :tablesrules)
		{
			if (rule.GetIPSource().equalsIgnoreCase(ipaddress) || rule.GetIPDestination().equalsIgnoreCase(ipaddress))
			{
				if (rule.GetPolicy().equalsIgnoreCase("DROP"))
				{
						bReturn=false;
				}
			}
		}
		return bReturn;
	}
	
	public static void AddDropRule(String ipaddress)
	{
		// -I inserts at the head of FORWARD, so these drops apply before any later rules in that
		// chain.
		SelsaVanRootHelper.AddFirewallRule("-I FORWARD -s "+ipaddress+" -j DROP");
		SelsaVanRootHelper.AddFirewallRule("-I FORWARD -d "+ipaddress+" -j DROP");
	}
	
	public static void RemoveRule(String ipaddress)
	{
		// -D deletes one matching rule per call, so an address blocked twice needs RemoveRule
		// twice.
		SelsaVanRootHelper.AddFirewallRule("-D FORWARD -s "+ipaddress+" -j DROP");
		SelsaVanRootHelper.AddFirewallRule("-D FORWARD -d "+ipaddress+" -j DROP");
	}
	
	
	
	public static List	<IPTablesRules>	GetIpTablesRules(){
		List<IPTablesRules> tablesrules	=new ArrayList<IPTablesRules>();
		
		String 	value=SelsaVanRootHelper.GetFirewallRule();
		
		// Empty until the first Chain header, so lines before any header are never parsed as
		// rules.
		String currentChain="";
		
		String lines[] = value.split("\n");
		for (int i=0; i< lines.length; i++)
		{
			// A header such as "Chain FORWARD (policy ACCEPT)" switches the chain that the
			// following rows belong to.
			Pattern pattern = Pattern.compile("Chain *([A-Za-z]+)");
			Matcher matcher = pattern.matcher(lines[i]);
			
			if (matcher.find())
			{
				currentChain = matcher.group(1);
			}
			
			if (currentChain.compareToIgnoreCase("FORWARD")==0)
			{		
				pattern = Pattern.compile("([0-9]+)\\s+([A-Za-z]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+([0-9/\\.]+)\\s+([0-9/\\.]+)\\s+");
				matcher = pattern.matcher(lines[i]);
				if (matcher.find())
				{
					IPTablesRules rule=new IPTablesRules(Integer.parseInt(matcher.group(1)),matcher.group(2),matcher.group(5),matcher.group(6));
					tablesrules.add(rule);
				}
			}
		}
		return tablesrules;
	}
	
}
