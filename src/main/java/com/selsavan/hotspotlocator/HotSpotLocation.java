/*
 * Holds one hotspot's display data: its icon, map position, name, address lines, phone number and
 * distance. It also holds two UI flags that HotspotAdapter reads to choose the row icon and
 * layout. Objects come either from an address lookup result or from explicit field values.
 */
package com.selsavan.hotspotlocator;

import com.google.android.maps.GeoPoint;
import com.selsavan.userlocator.AddressLocation;

public class HotSpotLocation {

	int icon = 0;
	GeoPoint position;
	String name;
	String addr1;
	String addr2;
	String city;
	String zipCode;
	String state;
	String phoneNumber;
	/**
	 * Only the second constructor sets this. HotspotAdapter multiplies it by the kilometre-to-mile
	 * factor before showing it.
	 */
	double distance = 0.0;
	/**
	 * These are per-item UI state: selection switches the collapsed-row icon, and expansion
	 * selects the larger row layout.
	 */
	boolean bItemSelected = false;
	boolean bItemExpanded = false;
	
	public HotSpotLocation(int icon, AddressLocation addr, GeoPoint pos) {
		this.icon = icon;
		this.position = pos;
		
		// A null address gives empty strings rather than nulls, so callers that call length() on
		// the name, address1 or city do not fail. state is empty in both branches.
		if (addr!=null){
			this.name = addr.GetName();
			this.addr1 = addr.GetAddr1();
			this.addr2 = addr.GetAddr2();
			this.city = addr.GetCity();
			this.zipCode = addr.GetZipCode();
			this.state = "";
			this.phoneNumber = addr.GetPhoneNumber();
		} else {
			this.name = "";
			this.addr1 = "";
			this.addr2 = "";
			this.city = "";
			this.zipCode = "";
			this.state = "";
			this.phoneNumber = "";			
		}
	}
		
	public HotSpotLocation(int icon, String name, String addr1,
			               String addr2,  String city, String zipcode,
			               String state,  String phoneNumber, GeoPoint pos,
			               double distance) {
		this.icon = icon;
		this.name = name;
		this.addr1 = addr1;
		this.addr2 = addr2;
		this.city = city;
		this.zipCode = zipcode;
		this.state = state;
		this.phoneNumber = phoneNumber;
		this.position = pos;
		this.distance = distance;
	}
	
	public int GetIcon(){
		return icon;
	}
	
	public String GetName(){
		return name;
	}
	
	public String GetAddress1(){
		return addr1;
	}
	
	public String GetAddress2(){
		return addr2;
	}
	
	public String GetCity(){
		return city;
	}
	
	public String GetZipCode(){
		return zipCode;
	}
	
	public String GetState(){
		return state;
	}
	
	public String GetPhoneNumber(){
		return phoneNumber;
	}
	
	public GeoPoint GetPosition(){
		return position;
	}
	
	public double GetDistance(){
		return distance;
	}
	
	public boolean isItemSelected() {
		return bItemSelected;
	}
	
	public void setItemSelected(boolean bselected) {
		bItemSelected = bselected;
	}
	
	public boolean isItemExpanded() {
		return bItemExpanded;
	}
	
	public void setItemExpanded(boolean bExpanded) {
		bItemExpanded = bExpanded;
	}
}
