/*
 * Holds one offer: event ID and name, discounted and full price as text, a minute count, a design
 * string and a productList flag. Values are fixed through private setters at construction and read
 * by getters, with no checks on any of them.
 */
package com.selnevo.solakuten.activities.classes;

public class ProductSlashMinute {
	private int eventID;
	private String eventName;
	private String discountedPrice;
	private String fullPrice;
	/**
	 * This is a plain int with no range check, so zero or negative values are stored as given.
	 */
	private int minute;
	private String design;
	/**
	 * This is a boxed Boolean and may be null. A caller that unboxes a null getProductList(), for
	 * example in an if test, gets a NullPointerException.
	 */
	private Boolean productList;

	public ProductSlashMinute(int eventID, String eventName, String discountedPrice, String fullPrice, int minute, String design, Boolean productList) {
		setEventID(eventID);
		setEventName(eventName);
		setDiscountedPrice(discountedPrice);
		setFullPrice(fullPrice);
		setMinute(minute);
		setDesign(design);
		setProductList(productList);
	}
	
	public int getEventID() {
		return eventID;
	}

	public String getEventName() {
		return eventName;
	}

	public String getDiscountedPrice() {
		return discountedPrice;
	}

	public String getFullPrice() {
		return fullPrice;
	}

	public int getMinute() {
		return minute;
	}
	
	public String getDesign() {
		return design;
	}

	public Boolean getProductList() {
		return productList;
	}

	private void setEventID(int eventID) {
		this.eventID = eventID;
	}

	private void setEventName(String eventName) {
		this.eventName = eventName;
	}

	private void setDiscountedPrice(String discountedPrice) {
		this.discountedPrice = discountedPrice;
	}

	private void setFullPrice(String fullPrice) {
		this.fullPrice = fullPrice;
	}

	private void setMinute(int minute) {
		this.minute = minute;
	}

	private void setDesign(String design) {
		this.design = design;
	}

	private void setProductList(Boolean productList) {
		this.productList = productList;
	}
}
