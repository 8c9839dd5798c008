/*
 * Turns one semicolon-separated SMS into a localized message for display. The constructor does all
 * the work: it matches the text against attPattern, stores the captured fields, then picks a
 * string resource by the first field's code. It fills the resource's {n} placeholders with the
 * plan, date, percentage, device number or login, and may also insert the activation URL from
 * ActivationUtils. Callers read the outcome through IsParseSucceeded, GetSmsCode and GetMessage;
 * the parser holds no other state.
 */
package com.selsavan.sms;

import android.content.Context;
import android.content.res.Resources;

import com.selsavan.R;
import com.selsavan.utils.ActivationUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttSmsParser {
	/**
	 * Eight groups: code, login, device number, an ignored field, plan, start date, time percent
	 * and data percent. The two percents must end with '%'. Example:
	 * "TIMEDM;user;0612;x;Plan;0;80%;20%" gives group 1 "TIMEDM", 2 "user", 3 "0612", 5 "Plan", 6
	 * "0", 7 "80" and 8 "20".
	 */
	public static final String attPattern = "([^;]+);([^;]*);?([^;]*);([^;]*);([^;]*);([^;]*);([^;]+)%;([^;]+)%";
	
	//SMS CODE
	//ACTDOM = Activation FORFAIT DOM
	//ACTINT = Activation FORFAIT INT
	//TIMEDM = Temps utilis DOM
	//TIMEIN = Temps utilis INT
	//DATADM = Dbit utilis DOM
	//DATAIN = Dbit utilis INT
	private String m_smscode;
	private String m_account_login;
	private String m_device_number;
	private String m_currentplan;
	private String m_datestart;
	private String m_percenttime;
	private String m_percentdata;
	
	private boolean m_bIsParseSucceeded = false;
	private String m_Message = ""; 
	
	public AttSmsParser(Context context, String msgstring) {
		java.util.regex.Pattern smsPattern = java.util.regex.Pattern.compile(attPattern);
		Matcher smsMatcher = smsPattern.matcher(msgstring);
		// find() is unanchored, so text before the first field is skipped. A message that does not
		// match, or whose percent is not a number, leaves the parse flag false and the message empty.
		try {
		if(smsMatcher.find()) {
			Resources res = context.getResources();
			m_smscode            = smsMatcher.group(1);
			m_account_login      = smsMatcher.group(2);
			// Keeps at most the first 30 characters of the login, so a 40-character login loses
			// its last 10.
			if ( ( m_account_login != null) && ( m_account_login.length() > 30 )) {
				m_account_login = m_account_login.substring(0, 30);
			}
			
			if ( m_account_login == null ) { 
				m_account_login = res.getString(R.string.unknown);
			}
			
			// Group 4 is matched but never read.
			m_device_number      = smsMatcher.group(3);
			m_currentplan        = smsMatcher.group(5);
			m_datestart          = smsMatcher.group(6);
			m_percenttime        = smsMatcher.group(7);
			m_percentdata        = smsMatcher.group(8);
			
			// Any code other than the six listed leaves the parse flag false and the message
			// empty. The codes are compared case-sensitively.
			if (m_smscode.equals("ACTDOM")) {
				m_bIsParseSucceeded = true;
				// An empty date or a date of "0" chooses the "without date" resource, which has no
				// {2} date slot.
				if ( (m_datestart.length() > 0) && !m_datestart.equals("0") ) {
					m_Message = res.getString(R.string.sms_message_activation);
					m_Message = m_Message.replace("{1}",m_currentplan);
					m_Message = m_Message.replace("{2}",m_datestart);
				} else {
					m_Message = res.getString(R.string.sms_message_activation_without_date);
					m_Message = m_Message.replace("{1}",m_currentplan);
				}
				
				String strAccountsInfo = res.getString(R.string.sms_message_mobile_account_infos);
				
				strAccountsInfo = strAccountsInfo.replace("{1}",m_device_number);
				strAccountsInfo = strAccountsInfo.replace("{2}",m_account_login);
				
				// The device number and login line is appended only for the two activation codes.
				m_Message += "\n" + strAccountsInfo;
			} else if (m_smscode.equals("ACTINT")) {
				m_bIsParseSucceeded = true;
				if ( (m_datestart.length() > 0) && !m_datestart.equals("0") ) {
					m_Message = res.getString(R.string.sms_message_activationInt);
					m_Message = m_Message.replace("{1}",m_currentplan);
					m_Message = m_Message.replace("{2}",m_datestart);
				} else {
					m_Message = res.getString(R.string.sms_message_activationInt_without_date);
					m_Message = m_Message.replace("{1}",m_currentplan);
				}
					
				String strAccountsInfo = res.getString(R.string.sms_message_mobile_account_infos);
					
				strAccountsInfo = strAccountsInfo.replace("{1}",m_device_number);
				strAccountsInfo = strAccountsInfo.replace("{2}",m_account_login);
					
				m_Message += "\n" + strAccountsInfo;
			}
			else if (m_smscode.equals("TIMEDM") || m_smscode.equals("TIMEIN")) {
				// The time percentage is read as decimal, so "010" becomes 10.
				int percent_time_pool = Integer.parseInt(m_percenttime);
				m_bIsParseSucceeded = true;
				m_Message = res.getString(R.string.sms_message_usagetime);
				m_Message = m_Message.replace("{1}",m_currentplan);
				m_Message = m_Message.replace("{2}",String.valueOf(percent_time_pool));
				m_Message = m_Message.replace("{3}", ActivationUtils.buildActivationURL(context));
			}
			else if (m_smscode.equals("DATADM")) {
				// The '%' lies outside the group, so "20%" gives "20" here. A non-numeric value
				// jumps to the catch before the flag is set.
				int percent_pool = Integer.parseInt(m_percentdata);
				m_bIsParseSucceeded = true;
				if ( (m_datestart.length() > 0) && !m_datestart.equals("0") ) {
					m_Message = res.getString(R.string.sms_message_usagedata_setup);
					m_Message = m_Message.replace("{1}",m_currentplan);
					m_Message = m_Message.replace("{2}",String.valueOf(percent_pool));
					m_Message = m_Message.replace("{3}",m_datestart);
					m_Message = m_Message.replace("{4}",ActivationUtils.buildActivationURL(context));
				}  else {
					m_Message = res.getString(R.string.sms_message_usagedata_setup_without_date);
					m_Message = m_Message.replace("{1}",m_currentplan);
					m_Message = m_Message.replace("{2}",String.valueOf(percent_pool));
					m_Message = m_Message.replace("{3}",ActivationUtils.buildActivationURL(context));
				}
			}
			else if (m_smscode.equals("DATAIN")) {
				int percent_pool = Integer.parseInt(m_percentdata);
				m_bIsParseSucceeded = true;
				if ( (m_datestart.length() > 0) && !m_datestart.equals("0") ) {
					m_Message = res.getString(R.string.sms_message_usagedata);
					// The dated form fills {4} and {3} here. The {1}, {2} and {3} replacements
					// after the branch apply to both forms, and by then the dated form's {3}
					// already holds the date.
					m_Message = m_Message.replace("{4}", ActivationUtils.buildActivationURL(context));
					m_Message = m_Message.replace("{3}", m_datestart);
				} else {
					m_Message = res.getString(R.string.sms_message_usagedata_without_date);
				}
				
				m_Message = m_Message.replace("{1}",m_currentplan);
				m_Message = m_Message.replace("{2}", String.valueOf(percent_pool));
				m_Message = m_Message.replace("{3}", ActivationUtils.buildActivationURL(context));
			}
		}
		} catch (NumberFormatException e) {
			m_Message = "";
		}
	}
	
	/**
	 * Returns true only when the text matched, the code was one of the six handled ones and any
	 * required percentage parsed as an integer.
	 */
	public boolean IsParseSucceeded() {
		return m_bIsParseSucceeded;
	}
	
	public String GetSmsCode() {
		return m_smscode;
	}
	
	public String GetMessage() {
		return m_Message;
	}
}
