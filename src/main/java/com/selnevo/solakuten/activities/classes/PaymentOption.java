package com.selnevo.solakuten.activities.classes;

/**
 * A payment option from the paymentoptions reply. A null url or image url, or the text "null",
 * is stored as an empty string, so the getters never return null.
 */
public class PaymentOption {
	private String name;
	private String url;
	private String imageUrl;

	public PaymentOption(String name, String url, String imageUrl) {
		setName(name);
		setUrl(url);
		setImageUrl(imageUrl);
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	private void setName(String name) {
		this.name = name;
	}

	private void setUrl(String url) {
		this.url = (url == null || url.equalsIgnoreCase("null")) ? "" : url;
	}

	private void setImageUrl(String imageUrl) {
		this.imageUrl = (imageUrl == null || imageUrl.equalsIgnoreCase("null")) ? "" : imageUrl;
	}
}
