/*
 * Holds fixed boolean switches that other code reads. All are false except
 * SIMULATE_SIM_VALIDATION, which is true.
 */
package com.selsavan.utils;

public class Tests 
{
	public static final boolean LOCATE_GPS_TO_SOPHIA = false;
	public static final boolean LOCATE_GPS_TO_USA_SAN_ANTONIO = false;
	public static final boolean LOCATE_GPS_TO_USA_SAN_FRANCISCO = false;
	
	public static final boolean MOBILE_HOTSPOT_ELIGIBILITY = false;
	
	public static final boolean MOBILE_HOTSPOT_IGNORE_TRAFFIC_NULL = false;

	public static final boolean SIMULATE_SIM_VALIDATION = true;
}
