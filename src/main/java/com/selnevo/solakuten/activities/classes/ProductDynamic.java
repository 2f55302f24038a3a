/*
 * Holds a product's event ID, big and small texts, price and discount. All are strings, kept
 * exactly as passed to the constructor and returned by the getters.
 */
package com.selnevo.solakuten.activities.classes;

public class ProductDynamic {
	/**
	 * Here the event ID is a String, unlike the int in Product and ProductSlashMinute. Compare it
	 * with equals, and parse it before any numeric use.
	 */
	private String eventID;
	private String big;
	private String small;
	private String price;
	private String discount;
	
	public ProductDynamic(String eventID, String big, String small, String price, String discount) {
		setEventID(eventID);
		setBig(big);
		setSmall(small);
		setPrice(price);
		setDiscount(discount);
	}

	public String getEventID() {
		return eventID;
	}

	public String getBig() {
		return big;
	}

	public String getSmall() {
		return small;
	}

	public String getPrice() {
		return price;
	}

	public String getDiscount() {
		return discount;
	}
	
	private void setEventID(String eventID) {
		this.eventID = eventID;
	}

	private void setBig(String big) {
		this.big = big;
	}

	private void setSmall(String small) {
		this.small = small;
	}

	private void setPrice(String price) {
		this.price = price;
	}

	private void setDiscount(String discount) {
		this.discount = discount;
	}
}
