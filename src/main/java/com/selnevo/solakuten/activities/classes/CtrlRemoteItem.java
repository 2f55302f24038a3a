/*
 * Holds an integer ID with a name and a description, fixed at construction through private setters
 * and read through getters.
 */
package com.selnevo.solakuten.activities.classes;

public class CtrlRemoteItem {
	/**
	 * This ID is an int, unlike the string values in CtrlItem, so text IDs must be parsed before
	 * construction.
	 */
	private int ctrlRemoteID;
	private String name;
	private String description;
	
	public CtrlRemoteItem(int ctrlRemoteID, String name, String description) {
		setCtrlRemoteID(ctrlRemoteID);
		setName(name);
		setDescription(description);
	}

	public int getCtrlRemoteID() {
		return ctrlRemoteID;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	private void setCtrlRemoteID(int ctrlRemoteID) {
		this.ctrlRemoteID = ctrlRemoteID;
	}

	private void setName(String name) {
		this.name = name;
	}

	private void setDescription(String description) {
		this.description = description;
	}
	
}
