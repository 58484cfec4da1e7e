/*
 * Feed record. Each check is true only for a non-null, non-empty feed URL or details string.
 */
package com.lormefen.swiftnav.models.data;

public class Feed {

	public int serverId;
	public String category;
	public String details;
	public String feedURL;
	public String account;
	public String passwd;

	public boolean hasFeedURL() {
		return (feedURL != null && feedURL.length() > 0);
	}

	public boolean hasDetails() {
		return (details != null && details.length() > 0);
	}
}
