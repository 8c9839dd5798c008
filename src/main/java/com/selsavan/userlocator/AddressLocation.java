/*
 * Value holder for a geocoded place: coordinates plus a name, two address lines, a city, a zip
 * code and a phone number, read back through getters.
 */
package com.selsavan.userlocator;

public class AddressLocation {
	
	String Name;
	String Addr1;
	String Addr2;
	String City;
	String zipCode;
	String phoneNumber;
    double latitude = 0.0;
    double longitude = 0.0;
	public AddressLocation(double lat,double longt,String Name,String adr1,String adr2,String city,String zipcode,String phoneNumber)
	{
		latitude = lat;
		longitude = longt;
	    this.Name = Name;
	    Addr1 = adr1;
	    Addr2 = adr2;
	    City = city;
	    // The zip code and phone number become empty strings instead of null, so their getters
	    // never return null. The name, address lines and city are stored exactly as passed, nulls
	    // included.
	    if(zipcode != null)
		    this.zipCode = zipcode;
	    else
	    	zipCode = "";
	    if(phoneNumber != null)
		    this.phoneNumber = phoneNumber;
	    else
	    	this.phoneNumber = "";
	}
	
	public double Latitude()
	{
		return latitude;
	}
	
	public double Longitude()
	{
		return longitude;
	}
	
	public String GetName()
	{
		return Name;
	}
	
	public String GetAddr1()
	{
		return Addr1;
	}
	
	public String GetAddr2()
	{
		return Addr2;
	}
	
	public String GetCity()
	{
		return City;
	}
	
	public String GetZipCode()
	{
		return zipCode;
	}
	
	public String GetPhoneNumber()
	{
		return phoneNumber;
	}
}
