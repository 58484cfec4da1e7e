/*
 * Plain record of a transit alert: link, title, body and an int publication date.
 */
package com.lormefen.swiftnav.models.data;

public class TransitAlert {

	public String url;
	public String title;
	public String body;
	public int pubDate;

	public TransitAlert() {
		
	}
}
