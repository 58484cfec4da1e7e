/*
 * Holds one sponsor's data, with its representative ids in a plain int array that grows by
 * copying. repIds starts null; addRep and addReps append in order, and replaceReps swaps in a
 * whole array.
 */
package com.lormefen.swiftnav.models.data.premium;

public class Sponsor {
	
	public int serverId;
	public String slug;
	public String name;
	public int eventId;
	public String booth;
	public String details;
	public String web_url;
	public String blog_url;
	public String industry;
	public String logoFileName;
	public int[] repIds = null;
	public boolean premium = false;
	public boolean favorite = false;
	public boolean private_msg = false;
	public long lastUpdateDate;

    public Sponsor(){
    }
    
    /**
     * Sets every field except repIds and lastUpdateDate, which stay null and 0.
     */
    public Sponsor(int serverId, String slug, String name, int eventId, String booth,
            String details, String web_url, String blog_url, String industry, 
            String logoFileName, boolean premium, boolean favorite, boolean private_msg){

        this.serverId = serverId;
        this.slug = slug;
        this.name = name;
        this.eventId = eventId;
        this.booth = booth;
        this.details = details;
        this.web_url = web_url;
        this.blog_url = blog_url;
        this.industry = industry;
        this.premium = premium;
        this.favorite = favorite;
        this.logoFileName = logoFileName;
        this.private_msg = private_msg;
    }
    
    /**
     * Copies the ids into an array one longer with the new id last, e.g. [2] plus 8 gives [2, 8];
     * repeated ids are kept.
     */
    public void addRep(int repId) {
        int[] newArr;
        if ( repIds != null ) {
            newArr = new int[repIds.length + 1];
            for( int i = 0; i < repIds.length; i++ ) {
                newArr[i] = repIds[i];
            }
            newArr[repIds.length] = repId;
            repIds = newArr;
        } else {
            repIds = new int[1];
            repIds[0] = repId;
        }
    }

    /**
     * Appends the given ids after the existing ones, e.g. [2] plus [5, 1] gives [2, 5, 1].
     */
    public void addReps(int[] rIds) {
        int[] newArr;
        if ( repIds != null ) {
            newArr = new int[repIds.length + rIds.length];
            for( int i = 0; i < repIds.length; i++ ) {
                newArr[i] = repIds[i];
            }
            for( int j = repIds.length; j < repIds.length + rIds.length; j++ ) {
                newArr[j] = rIds[j - repIds.length];
            }
            repIds = newArr;
        } else {
            // With no reps yet, the field becomes the caller's own array, so later changes to that
            // array show here.
            repIds = rIds;
        }
    }

    public void replaceReps(int[] rIds) {
        // Assigns the array without copying it; passing null clears the reps.
        repIds = rIds;
    }
    
	  @Override
	  public String toString(){
	    	// Joins serverId and name with an underscore, e.g. 42_Alpha.
	    	return serverId +"_"+ name;
	  }
}
