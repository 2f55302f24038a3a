/*
 * Describes a studio by name, distance text and coordinates, with an optional reader group, start
 * method, message and maximum distance. Three constructors fill different subsets of the fields.
 * Skipped fields keep Java defaults: 0 for the ints and null for the String and Double fields.
 * Values are fixed after construction, and the coordinates are returned as text.
 */
package com.selnevo.solakuten.activities.classes;

public class NearStudio {

	private int readergroupID;
	private String studioName;
	private String distance;
	/**
	 * The coordinates are boxed Doubles, so the two-argument constructor leaves them null.
	 */
	private Double gpsLat;
	private Double gpsLong;
	private int startMethod;
	private String closeToMessage;
	private int maxDistance;
	
	public NearStudio(int readergroupID, String studioName, String distance, Double gpsLat, Double gpsLong, int startMethod, String closeToMessage, int maxDistance) {
		setReadergroupID(readergroupID);
		setStudioName(studioName);
		setDistance(distance);
		setGpsLat(gpsLat);
		setGpsLong(gpsLong);
		setStartMethod(startMethod);
		setCloseToMessage(closeToMessage);
		setMaxDistance(maxDistance);
	}
	
	public NearStudio(String studioName, String distance, Double gpsLat, Double gpsLong) {
		setStudioName(studioName);
		setDistance(distance);
		setGpsLat(gpsLat);
		setGpsLong(gpsLong);
	}
	
	/**
	 * This form leaves gpsLat and gpsLong null, and readergroupID, startMethod and maxDistance 0.
	 */
	public NearStudio(String studioName, String distance) {
		setStudioName(studioName);
		setDistance(distance);
	}
	
	public int getReadergroupID() {
		return readergroupID;
	}

	public String getStudioName() {
		return studioName;
	}

	public String getDistance() {
		return distance;
	}

	/**
	 * Returns the Double.toString text, for example 59.33 gives "59.33". It throws
	 * NullPointerException when the coordinate was never set, as with the two-argument
	 * constructor; getGpsLong behaves the same way.
	 */
	public String getGpsLat() {
		return gpsLat.toString();
	}

	public String getGpsLong() {
		return gpsLong.toString();
	}

	public int getStartMethod() {
		return startMethod;
	}

	public String getCloseToMessage() {
		return closeToMessage;
	}

	public int getMaxDistance() {
		return maxDistance;
	}

	private void setReadergroupID(int readergroupID) {
		this.readergroupID = readergroupID;
	}

	private void setStudioName(String studioName) {
		this.studioName = studioName;
	}

	private void setDistance(String distance) {
		this.distance = distance;
	}

	private void setGpsLat(Double gpsLat) {
		this.gpsLat = gpsLat;
	}

	private void setGpsLong(Double gpsLong) {
		this.gpsLong = gpsLong;
	}

	private void setStartMethod(int startMethod) {
		this.startMethod = startMethod;
	}

	private void setCloseToMessage(String closeToMessage) {
		this.closeToMessage = closeToMessage;
	}

	private void setMaxDistance(int maxDistance) {
		this.maxDistance = maxDistance;
	}

}
