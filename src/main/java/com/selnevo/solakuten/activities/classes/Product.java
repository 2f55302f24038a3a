/*
 * Holds one product's description, full price, discounted price, design string and event ID.
 * Values are set once through private setters and read through getters.
 */
package com.selnevo.solakuten.activities.classes;

public class Product {
	private String description;
	/**
	 * Prices are binary floats, so a decimal value such as 9.99 is held only approximately.
	 */
	private float price;
	/**
	 * Nothing ties this value to price, so either one may be larger.
	 */
	private float discountedPrice;
	private String design;
	private int eventID;
	
	public Product(String description, float price, float discountedPrice, String design, int eventID) {
		setDescription(description);
		setPrice(price);
		setDiscountedPrice(discountedPrice);
		setDesign(design);
		setEventID(eventID);
	}
	
	public String getDescription() {
		return description;
	}

	public float getPrice() {
		return price;
	}

	public float getDiscountedPrice() {
		return discountedPrice;
	}

	public String getDesign() {
		return design;
	}

	public int getEventID() {
		return eventID;
	}
	
	private void setDescription(String description) {
		this.description = description;
	}

	private void setPrice(float price) {
		this.price = price;
	}

	private void setDiscountedPrice(float discountedPrice) {
		this.discountedPrice = discountedPrice;
	}

	private void setDesign(String design) {
		this.design = design;
	}

	private void setEventID(int eventID) {
		this.eventID = eventID;
	}

}
