/*
 * Record of one posted message: id, author, image link, creation time kept as text, and body.
 * toString returns the guid alone.
 */
package com.lormefen.swiftnav.models.data;

public class Tweet {

	public String guid;
	public String fromUser;
	public String profileImageURL;
	public String createdOn;
	public String text;

	public Tweet() { }

	public Tweet(String guid, String fromUser, String profileImageURL,
			String createdOn, String text) {
		super();
		this.guid = guid;
		this.fromUser = fromUser;
		this.profileImageURL = profileImageURL;
		this.createdOn = createdOn;
		this.text = text;
	}

	public String toString() {
		return guid;
	}
}
