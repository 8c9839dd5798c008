/*
 * Holds the group-level totals from the shared-data response, plus a record of when it was
 * requested. The constructor sets the usage and plan fields, and the caller stamps the inquiry
 * date separately before the item is saved. The string and time forms of the inquiry moment are
 * only ever filled by their setters.
 */
package com.selsavan.activities.subviews;

import java.sql.Time;
import java.util.Date;

public class SharedAccountItem {
		
	/**
	 * Parameters map one-to-one onto the fields; planDescritpion is stored as planDescription.
	 */
	public SharedAccountItem(String unitOfMeasure, double allotedUnits, double usedUnits, double remainingUnits,
			double overageUnits, String planDescritpion, int subscriberCount) {
		
		this.unitOfMeasure = unitOfMeasure;
		this.allotedUnits = allotedUnits;
		this.usedUnits = usedUnits;
		this.remainingUnits = remainingUnits;
		this.overageUnits = overageUnits;
		this.planDescription = planDescritpion;
		this.subscriberCount = subscriberCount;		
	}	
	
	/**
	 * Set by the caller to the moment of the request; null until then.
	 */
	private Date lastInquiryDate;
	/**
	 * Not derived from lastInquiryDate; stays null unless its setter is called.
	 */
	private String lastInquiryDateString;
	private Time lastInquiryTime;
	private String unitOfMeasure;
	private double allotedUnits;
	private double usedUnits;
	private double remainingUnits;
	private double overageUnits;
	private String planDescription;
	private int subscriberCount;

	
	public Date getLastInquiryDate() {
		return lastInquiryDate;
	}
	public void setLastInquiryDate(Date lastInquiryDate) {
		this.lastInquiryDate = lastInquiryDate;
	}
	public String getLastInquiryDateString() {
		return lastInquiryDateString;
	}
	public void setLastInquiryDateString(String lastInquiryDateString) {
		this.lastInquiryDateString = lastInquiryDateString;
	}
	public Time getLastInquiryTime() {
		return lastInquiryTime;
	}
	public void setLastInquiryTime(Time lastInquiryTime) {
		this.lastInquiryTime = lastInquiryTime;
	}
	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}
	public void setUnitOfMeasure(String unitOfMeasure) {
		this.unitOfMeasure = unitOfMeasure;
	}
	public double getAllotedUnits() {
		return allotedUnits;
	}
	public void setAllotedUnits(double allotedUnits) {
		this.allotedUnits = allotedUnits;
	}
	public double getUsedUnits() {
		return usedUnits;
	}
	public void setUsedUnits(double usedUnits) {
		this.usedUnits = usedUnits;
	}
	public double getRemainingUnits() {
		return remainingUnits;
	}
	public void setRemainingUnits(double remainingUnits) {
		this.remainingUnits = remainingUnits;
	}
	public double getOverageUnits() {
		return overageUnits;
	}
	public void setOverageUnits(double overageUnits) {
		this.overageUnits = overageUnits;
	}
	public String getPlanDescription() {
		return planDescription;
	}
	public void setPlanDescription(String planDescription) {
		this.planDescription = planDescription;
	}
	public int getSubscriberCount() {
		return subscriberCount;
	}
	public void setSubscriberCount(int subscriberCount) {
		this.subscriberCount = subscriberCount;
	}
	
}
