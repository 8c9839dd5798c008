/*
 * Holds one device's values as a plain mutable object. The six-argument constructor takes the
 * fields that DeviceHelper stores in and reads from table_devices, and every other field is set
 * afterwards through setters. The image, the data state, the overage and the used and max counters
 * start at Java defaults (null, false, 0.0) until they are set. compareTo orders items by
 * deviceId, so sorting a list puts lower ids first.
 */
package com.selsavan.activities.subviews;

/**
 * The <code>DeviceItem</code> Class holds the information about one of a subscriber's devices.
 */
public class DeviceItem implements Comparable<DeviceItem> {

	/**
	 * Public, and also reachable through its getter and setter; DeviceHelper does not set it, so
	 * items it builds keep 0.
	 */
	public long deviceId = 0;
	private String deviceName;
	private String deviceModel;
	private String devicePhoneNumber;
	private String subscriberIndicator;
	private String subscriberUnitOfMeasure;
	/**
	 * insertDevice writes this to the table, but it is not filled back when DeviceHelper rebuilds
	 * items.
	 */
	private String deviceImage;
	private boolean mobileDataState;
	private double mobileShareData;
	/**
	 * Not a constructor argument, so readers of the table set it afterwards with
	 * setMobileShareOverage.
	 */
	private double mobileShareOverage;
	
	/**
	 * DeviceHelper neither stores nor reads these counters; they exist only in memory.
	 */
	private double dataConnectUsed;
	private double dataConnectMax;
	private double minutesUsed;
	private double minutesMax;
	private double messagesUsed;
	private double messagesMax;


	/**
	 * Parameter order matches DeviceHelper's cursor columns 1 to 6: name, model, phone number,
	 * indicator, unit, share.
	 */
	public DeviceItem(String deviceName, String deviceModel, String devicePhoneNumber, String subscriberIndicator, String subscriberUnitOfMeasure, double mobileShareData) {
		this.deviceName = deviceName;
		this.deviceModel = deviceModel;
		this.devicePhoneNumber = devicePhoneNumber;
		this.subscriberIndicator = subscriberIndicator;
		this.subscriberUnitOfMeasure = subscriberUnitOfMeasure;
		this.mobileShareData = mobileShareData;
    }
    
    public long getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getDeviceImage() {
		return deviceImage;
	}
	public void setDeviceImage(String deviceImage) {
		this.deviceImage = deviceImage;
	}
	public String getSubscriberIndicator() {
		return subscriberIndicator;
	}
	public void setSubscriberIndicator(String subscriberIndicator) {
		this.subscriberIndicator = subscriberIndicator;
	}
	public String getSubscriberUnitOfMeasure() {
		return subscriberUnitOfMeasure;
	}
	public void setSubscriberUnitOfMeasure(String subscriberUnitOfMeasure) {
		this.subscriberUnitOfMeasure = subscriberUnitOfMeasure;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getDeviceModel() {
		return deviceModel;
	}
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	public String getDevicePhoneNumber() {
		return devicePhoneNumber;
	}
	public void setDevicePhoneNumber(String devicePhoneNumber) {
		this.devicePhoneNumber = devicePhoneNumber;
	}
	public boolean isMobileDataState() {
		return mobileDataState;
	}
	public void setMobileDataState(boolean mobileDataState) {
		this.mobileDataState = mobileDataState;
	}
	public double getMobileShareData() {
		return mobileShareData;
	}
	public void setMobileShareData(double mobileShareData) {
		this.mobileShareData = mobileShareData;
	}
	public double getMobileShareOverage() {
		return mobileShareOverage;
	}
	public void setMobileShareOverage(double mobileShareOverage) {
		this.mobileShareOverage = mobileShareOverage;
	}
	
	public double getDataConnectUsed() {
		return dataConnectUsed;
	}
	public void setDataConnectUsed(double dataConnectUsed) {
		this.dataConnectUsed = dataConnectUsed;
	}
	public double getDataConnectMax() {
		return dataConnectMax;
	}
	public void setDataConnectMax(double dataConnectMax) {
		this.dataConnectMax = dataConnectMax;
	}
	
	public double getMinutesUsed() {
		return minutesUsed;
	}
	public void setMinutesUsed(double minutesUsed) {
		this.minutesUsed = minutesUsed;
	}
	public double getMinutesMax() {
		return minutesMax;
	}
	public void setMinutesMax(double minutesMax) {
		this.minutesMax = minutesMax;
	}
	
	public double getMessagesUsed() {
		return messagesUsed;
	}
	public void setMessagesUsed(double messagesUsed) {
		this.messagesUsed = messagesUsed;
	}
	/**
	 * Reads messagesMax, the field written by setMessagesMax.
	 */
	public double getMessagingMax() {
		return messagesMax;
	}
	public void setMessagesMax(double messagesMax) {
		this.messagesMax = messagesMax;
	}


	@Override
	public int compareTo(DeviceItem another) {
		// The sign of the difference gives the order: ids 5 and 2 give 3, so 5 sorts after 2.
		// Equal ids give 0, so items that all keep the default id 0 compare as equal.
		return (int) (this.deviceId - another.deviceId);
	}
}
