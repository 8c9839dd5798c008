/*
 * Wraps Android's Geocoder in both directions: coordinates to an AddressLocation, and free-text
 * address to a GeoPoint in microdegrees.
 */
package com.selsavan.userlocator;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;

public class UserLocatorHelper {
	
	public static AddressLocation GetUserLocation(Context ctx,double lat,double longt)
	{
		AddressLocation adrloc = null;
		Geocoder gc = new Geocoder(ctx);
		if(Geocoder.isPresent()){
			try {
				List<Address> list = gc.getFromLocation(lat, longt, 1);
				// An empty or null result list throws here; the catch below swallows it, so the
				// method returns null.
				Address address = list.get(0);
				adrloc = new AddressLocation(lat,longt,"",address.getAddressLine(0),"",address.getLocality(),address.getPostalCode(),address.getPhone()); 
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return adrloc;
	}
	
	public static GeoPoint GetAddressLocation(Context ctx,String address)
	{
		// The (-1,-1) microdegree point is returned when no geocoder exists, nothing matches, or
		// an IOException occurs.
		GeoPoint gp = new GeoPoint(-1,-1);	
		Geocoder gc = new Geocoder(ctx);
		if(Geocoder.isPresent())
		{
			try {
				List<Address> list = gc.getFromLocationName(address,1);
				if(list != null && list.size() > 0)
				{
					Address addr = list.get(0);
					// GeoPoint takes integer microdegrees; for example, latitude 40.5 becomes
					// 40500000.
					gp = new GeoPoint(((int)(addr.getLatitude()*1E6)),(int)(addr.getLongitude()*1E6))  ;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return gp;		
	}
}
