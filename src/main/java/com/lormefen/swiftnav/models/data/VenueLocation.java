/*
 * Point on a venue floor map, given as floor and x/y coordinates, plus id, type, logo, title and
 * details.
 */
package com.lormefen.swiftnav.models.data;

public class VenueLocation {

	public int serverId;
	public int type;
	public String logoFileName;
	public String title;
	public String details;
	public int floor;
	public int xCoord;
	public int yCoord;

}
