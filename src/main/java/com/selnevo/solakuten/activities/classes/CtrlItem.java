/*
 * Pairs a ctrlNr string with an IP string, both stored as passed to the constructor and exposed
 * only through getters.
 */
package com.selnevo.solakuten.activities.classes;

public class CtrlItem {
	
	private String ctrlNr;
	private String ip;
	
	public CtrlItem(String ctrlNr, String ip) {
		setCtrlNr(ctrlNr);
		setIp(ip);
	}

	public String getCtrlNr() {
		return ctrlNr;
	}

	public String getIp() {
		return ip;
	}
	
	private void setCtrlNr(String ctrlNr) {
		this.ctrlNr = ctrlNr;
	}

	private void setIp(String ip) {
		this.ip = ip;
	}
	
}
