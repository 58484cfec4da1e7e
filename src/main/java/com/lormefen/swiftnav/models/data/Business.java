/*
 * Mutable record of a business listing with a logo, coordinates and favorite/premium flags.
 * Coordinates and logo height default to 0, and the flags default to false. The full constructor
 * takes premium before favorite. toString gives id_category_title; for example 3, "Food", "Cafe"
 * give "3_Food_Cafe".
 */
package com.lormefen.swiftnav.models.data;

public class Business {

	public int serverId;
	public String title;
	public String subtitle;
	public String category;
	public String details;
	public String logoFileName;
	public int latitude = 0;
	public int longitude = 0;
	public int logoHeight = 0;
	public boolean favorite = false;
	public boolean premium = false;

	public Business() { }

	public Business(int serverId, String title, String subtitle, String category,
			String details, String logoFileName, int latitude, int longitude,
			int logoHeight, boolean premium, boolean favorite) {
		super();
		this.serverId = serverId;
		this.title = title;
		this.subtitle = subtitle;
		this.category = category;
		this.details = details;
		this.logoFileName = logoFileName;
		this.latitude = latitude;
		this.longitude = longitude;
		this.logoHeight = logoHeight;
		this.premium = premium;
		this.favorite = favorite;
	}

	public String toString() {
		return serverId + "_" + category + "_" + title;
	}

}
