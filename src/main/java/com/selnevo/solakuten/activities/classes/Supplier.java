/*
 * Immutable record of a supplier: id, name, branding, URLs, room count and a balance connection
 * flag. One of three constructors fills it, and the setters are private, so nothing changes
 * afterwards. Fields a constructor doesn't set keep Java defaults: null for strings, 0 for
 * AvailableRooms and false for BalanceConnection.
 */
package com.selnevo.solakuten.activities.classes;

public class Supplier {
  private int SupplierID;
  private String Name;
  private String Logotype;
  private String SupportEmail;
  private String AppDesign;
  private String AbmUrl;
  private String BannerText;
  private String InformationUrl;
  private String Image;
  private int AvailableRooms;
  private String AgUrl;
  private boolean BalanceConnection;


  /**
   * Only id and name are set, so every other getter returns null, 0 or false.
   */
  public Supplier(int p_supplierID, String p_supplierName){
    setSupplierID(p_supplierID);
    setSupplierName(p_supplierName);
  }

  /**
   * Sets id, name and the balance connection flag. The branding and URL fields stay null and
   * AvailableRooms stays 0.
   */
  public Supplier(int p_supplierID, String p_supplierName, boolean p_balanceConnection){
    setSupplierID(p_supplierID);
    setSupplierName(p_supplierName);
    setBalanceConnection(p_balanceConnection);


  }

  /**
   * Sets every field except BalanceConnection, which stays false.
   */
  public Supplier(int supplierID, String name, String logotype, String supportEmail, String appDesign, String abmUrl, String bannerText, String informationUrl, String image, int availableRooms, String agUrl) {
    setSupplierID(supplierID);
    setSupplierName(name);
    setLogotype(logotype);
    setSupportEmail(supportEmail);
    setAppDesign(appDesign);
    setAbmUrl(abmUrl);
    setBannerText(bannerText);
    setInformationUrl(informationUrl);
    setImage(image);
    setAvailableRooms(availableRooms);
    setAgUrl(agUrl);
  }

  public int getSupplierID(){
    return SupplierID;
  }

  public String getName(){
    return Name;
  }

  public String getLogotype() {
    return Logotype;
  }

  public String getSupportEmail() {
    return SupportEmail;
  }

  public String getAppDesign() {
    return AppDesign;
  }

  public String getAbmUrl() {
    return AbmUrl;
  }

  public String getBannerText() {
    return BannerText;
  }

  public String getInformationUrl() {
    return InformationUrl;
  }

  public String getImage() {
    return Image;
  }

  public int getAvailableRooms() {
    return AvailableRooms;
  }

  public String getAgUrl() {
    return AgUrl;
  }

  /**
   * Returns false unless the three-argument constructor set it.
   */
  public boolean getBalanceConnection(){
    return BalanceConnection;
  }

  private void setSupplierID(int p_supplierID){
    SupplierID = p_supplierID;

  }

  private void setSupplierName(String p_supplierName){
    Name = p_supplierName;
  }

  private void setLogotype(String logotype) {
    Logotype = logotype;
  }

  private void setSupportEmail(String supportEmail) {
    SupportEmail = supportEmail;
  }

  private void setAppDesign(String appDesign) {
    AppDesign = appDesign;
  }

  private void setAbmUrl(String abmUrl) {
    AbmUrl = abmUrl;
  }

  private void setBannerText(String bannerText) {
    BannerText = bannerText;
  }

  private void setInformationUrl(String informationUrl) {
    InformationUrl = informationUrl;
  }

  private void setImage(String image) {
    Image = image;
  }

  private void setAvailableRooms(int availableRooms) {
    AvailableRooms = availableRooms;
  }

  private void setAgUrl(String agUrl) {
    AgUrl = agUrl;
  }

  private void setBalanceConnection(boolean p_balanceConnection) { BalanceConnection = p_balanceConnection;}

}
