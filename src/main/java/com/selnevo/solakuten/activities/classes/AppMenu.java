/*
 * Holds one menu entry. Every constructor argument passes through a private setter, and only the
 * constructor and the getters are public, so the values are fixed once the object is built. The
 * URL setter is the only one that changes its input.
 */
package com.selnevo.solakuten.activities.classes;

public class AppMenu {
	
	private String displayName;
	private String name;
	private String url;
	private int priority;
	private int disabled;
	private String imageUrl;
	
	public AppMenu(String displayname, String name, String url,
			       int priority, int disabled, String imageUrl) {
		setDisplayName(displayname);
		setName(name);
		setUrl(url);
		setPriority(priority);
		setDisabled(disabled);
		setImageUrl(imageUrl);
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public int getPriority() {
		return priority;
	}

	public int getDisabled() {
		return disabled;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	private void setDisplayName(String displayname) {
		this.displayName = displayname;
	}

	private void setName(String name) {
		this.name = name;
	}

	private void setUrl(String url) {
		// The match ignores letter case, so "NULL" or "Null" also becomes an empty string and
		// getUrl never returns null. Other values, including blanks, are kept unchanged.
		if (url == null || url.equalsIgnoreCase("null")) {
			url = "";
		}
		
		this.url = url;
	}

	private void setPriority(int priority) {
		this.priority = priority;
	}

	private void setDisabled(int disabled) {
		this.disabled = disabled;
	}

	private void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
