/*
 * Holds one attendee's profile, contact links and per-user flags for an event, and toString gives
 * a key built from the event id and the name.
 */
package com.lormefen.swiftnav.models.data.premium;

public class Attendee {

	public int userId;
    public String first_name;
    public String last_name;
    public int eventId;
    public String company;
    public String title;
    public String details;
    public String photo_url;
    public String contact_info;
    public String co_url;
    public String web_url;
    public String blog_url;
    public String facebook_photo;
    public String facebook_page;
    public String twitter_name;
    public String linkedin_page;
    public long lastUpdateDate;
    /**
     * These defaults apply to objects made with the empty constructor: not hidden, open to
     * messages, not a favorite.
     */
    public boolean hidden = false;
    public boolean messages = true;
    public boolean favorite = false;

    public Attendee(){
    }
    
    /**
     * The parameter order differs from the field order: favorite comes right after blog_url, and
     * facebook, twitter and linkedin fill facebook_page, twitter_name and linkedin_page;
     * lastUpdateDate is left at 0.
     */
    public Attendee(int userId, String first, String last, int eventId, String company,
            String title, String details, String photo_url, String contact_info,
            String co_url, String web_url, String blog_url, boolean favorite,
            String facebook_photo, String facebook, String twitter, String linkedin, 
            boolean hidden, boolean messages){
    	this.userId = userId;
    	this.first_name = first;
    	this.last_name = last;
    	this.eventId = eventId;
    	this.company = company;
    	this.title = title;
    	this.details = details;
    	this.photo_url = photo_url;
    	this.contact_info = contact_info;
    	this.co_url = co_url;
    	this.web_url = web_url;
    	this.blog_url = blog_url;
    	this.facebook_photo = facebook_photo;
    	this.facebook_page = facebook;
    	this.twitter_name = twitter;
    	this.linkedin_page = linkedin;
    	this.hidden = hidden;
    	this.messages = messages;
    	this.favorite = favorite;
    }
    
    @Override
    public String toString(){
    	// For example, eventId 7 with first name A and last name B gives 7_A_B, and a missing name
    	// prints as null.
    	return eventId +"_"+ first_name +"_"+ last_name;
    }
}
