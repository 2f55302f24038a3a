/*
 * Immutable description of a wash program: name, price, discount, design, event id, wash options,
 * subscription and description. It also holds flags for ABM and for showing the price and the
 * discount. The single constructor sets all values through private setters, and they are only read
 * afterwards.
 */
package com.selnevo.solakuten.activities.classes;

// Class representing a wash program
public class WashProgram {
  private String name;
  /**
   * Price and discount are stored exactly as passed, with no rounding or range check.
   */
  private float price;
  private float discount;
  private String design;
  private int eventID;
  private int washOptions;
  private String subscription;
  private boolean isAbm;
  private boolean showPrice;
  private boolean showDiscount;
  private String description;

  /**
   * showDiscount comes before showPrice here, the reverse of the field order. Callers must pass
   * them in this order, or the two flags swap silently.
   */
  public WashProgram(String name, float price, float discount, String design, int eventID, int washOptions, String subscription, boolean isAbm, boolean showDiscount, boolean showPrice, String description) {
    setName(name);
    setPrice(price);
    setDiscount(discount);
    setDesign(design);
    setEventID(eventID);
    setWashOptions(washOptions);
    setSubscription(subscription);
    setIsAbm(isAbm);
    setShowDiscount(showDiscount);
    setShowPrice(showPrice);
    setDescription(description);
  }

  public String getName() {
    return name;
  }

  public float getPrice() {
    return price;
  }

  public float getDiscount() {
    return discount;
  }

  public String getDesign() {
    return design;
  }

  public int getEventID() {
    return eventID;
  }

  public int getWashOptions() {
    return washOptions;
  }

  public String getSubscription() {
    return subscription;
  }

  public boolean getIsAbm() {
    return isAbm;
  }

  public boolean getShowDiscount() {
    return showDiscount;
  }

  public boolean getShowPrice() {
    return showPrice;
  }

  public String getDescription() {
    return description;
  }

  private void setName(String name) {
    this.name = name;
  }

  private void setPrice(float price) {
    this.price = price;
  }

  private void setDiscount(float discount) {
    this.discount = discount;
  }

  private void setDesign(String design) {
    this.design = design;
  }

  private void setEventID(int eventID) {
    this.eventID = eventID;
  }

  private void setWashOptions(int washOptions) {
    this.washOptions = washOptions;
  }

  private void setSubscription(String subscription) {
    this.subscription = subscription;
  }

  private void setIsAbm(boolean isAbm) {
    this.isAbm = isAbm;
  }

  private void setShowDiscount(boolean showDiscount) {
    this.showDiscount = showDiscount;
  }

  private void setShowPrice(boolean showPrice) {
    this.showPrice = showPrice;
  }

  private void setDescription(String description) {
    this.description = description;
  }
}
