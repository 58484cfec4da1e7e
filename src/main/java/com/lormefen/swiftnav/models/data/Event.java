/*
 * Mutable record of one event: server id, title, links, start and end as longs, and details. It
 * also holds flags for which features the event has, the floor map file with its update state, and
 * favorite and premium marks.
 */
package com.lormefen.swiftnav.models.data;

import java.util.Date;

public class Event {

	public int		serverId;
	public String	title;
	public String   websiteURL;
	public String   twitterTag;
	public long		startDate;
	public long		endDate;
	public String	details;
	/* features indicators */
	public boolean	hasSessions;
	public boolean	hasAttendees;
	public boolean	hasSponsors;
	public String	floormapFile;
	public Date 	floormapUpdateDate;
	public boolean  floormapNeedsUpdate;
	public boolean	favorite;

	public boolean	premium;


	public Event() {
	}

}
