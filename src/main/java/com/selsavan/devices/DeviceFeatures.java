/*
 * Holds the per-device behaviour flags that DevicesInfo.init fills in for the detected handset, as
 * plain setters and getters with no checks between flags. A device that matches no branch in init
 * keeps the defaults below: reboot after activation and the ICCID check on, every other flag off.
 */
package com.selsavan.devices;

public class DeviceFeatures {

	private boolean m_LTE = false;
	private boolean m_AllowNullApnType = false;
	private boolean m_RebootModemAfterPlanExperation = false;
	/**
	 * Starts true, so any device whose branch in DevicesInfo.init does not set it explicitly still
	 * reports a reboot after activation.
	 */
	private boolean m_RebootModemAfterActivation = true;
	/**
	 * Also starts true, which is why every LTE branch in DevicesInfo.init turns it off explicitly.
	 */
	private boolean m_CheckICCIDForRebootAfterActivation = true;
	private boolean m_SwitchToActivationApnWhenReceiveCauseCode = false;
	/**
	 * Stays false unless a matching branch calls SetDeviceIsSupported(true).
	 */
	private boolean m_IsDeviceSupported = false;	
	
	public DeviceFeatures(){}
	
	public void SetLTE(boolean lte){
		m_LTE = lte;
	}
	
	public boolean GetLTE(){
		return m_LTE;
	}
	
	public void SetAllowNullApnType(boolean value){
		m_AllowNullApnType = value;
	}
	
	public boolean GetAllowNullApnType(){
		return m_AllowNullApnType;
	}

	public void SetRebootModemAfterPlanExperation(boolean value){
		m_RebootModemAfterPlanExperation = value;
	}
	
	public boolean GetRebootModemAfterPlanExperation(){
		return m_RebootModemAfterPlanExperation;
	}
	
	public void SetRebootModemAfterActivation(boolean value){
		m_RebootModemAfterActivation = value;
	}
	
	public boolean GetRebootModemAfterActivation(){
		return m_RebootModemAfterActivation;
	}
	
	public void SetCheckICCIDForRebootAfterActivation(boolean value){
		m_CheckICCIDForRebootAfterActivation = value;
	}
	
	public boolean GetCheckICCIDForRebootAfterActivation(){
		return m_CheckICCIDForRebootAfterActivation;
	}
	
	public void SetSwitchToActivationApnWhenReceiveCauseCode(boolean value){
		m_SwitchToActivationApnWhenReceiveCauseCode = value;
	}
	
	public boolean GetSwitchToActivationApnWhenReceiveCauseCode(){
		return m_SwitchToActivationApnWhenReceiveCauseCode;
	}
	
	public void SetDeviceIsSupported(boolean value){
		m_IsDeviceSupported = value;
	}
	
	public boolean GetDeviceIsSupported(){
		return m_IsDeviceSupported;
	}

}
