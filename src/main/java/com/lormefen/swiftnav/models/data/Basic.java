/*
 * Plain record of a server item. toString joins id and title; for example 7 and "Lunch" give
 * "7_Lunch".
 */
package com.lormefen.swiftnav.models.data;

public class Basic {
	public int	serverId;
	public String title;
	public String category;
	public String details;

	public Basic() { }

	public Basic(int serverId, String title, String category, String details) {
		super();
		this.serverId = serverId;
		this.title = title;
		this.category = category;
		this.details = details;
	}

	public String toString() {
		return serverId + "_" + title;
	}

}
