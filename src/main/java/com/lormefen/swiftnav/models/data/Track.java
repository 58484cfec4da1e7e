/*
 * Track record with a slug, a title and a parent name. Its string form is the slug alone.
 */
package com.lormefen.swiftnav.models.data;

public class Track {
	public int  serverId;
	public String slug;
	public String title;
	public String parent;

	public Track() { }

	public Track(int serverId, String slug, String title, String parent) {
		super();
		this.serverId = serverId;
		this.slug = slug;
		this.title = title;
		this.parent = parent;
	}

	public String toString() {
		return slug;
	}

}
