/*
 * Holds one session's data, with its speaker ids kept in a plain int array that grows by copying.
 * speakerIds starts null, meaning no speakers; addSpeaker and addSpeakers append to it, and
 * replaceSpeakers swaps in a whole array.
 */
package com.lormefen.swiftnav.models.data.premium;

public class Session {
	
	public int eventId;
	public int serverId;
	public String name;
	public String slug;
	public String track;
	public String room;
	public String details;
	public String sessionType;
	public String twitterTag;
	public long date;
	public long startTime;
	public long endTime;
	/**
	 * This stays null, not an empty array, until a speaker is added or an array is assigned, so
	 * readers must handle null.
	 */
	public int[] speakerIds = null;
	public boolean favorite = false;
	public long lastUpdateDate;
	public String filter;

    public Session(){
    }
    
    public Session(int eventId, int serverId, String name, String slug, String track,
            String room, String details, String sessionType, String twitterTag,
            long mDate, long startTime, long endTime, boolean favorite, String filter){

        this.eventId = eventId;
        this.serverId = serverId;
        this.name = name;
        this.slug = slug;
        this.track = track;
        this.room = room;
        this.details = details;
        this.sessionType = sessionType;
        this.twitterTag = twitterTag;
        this.date = mDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.favorite = favorite;
        this.filter = filter;
    }
    
    /**
     * Copies the ids into a new array one longer and puts the new id last, e.g. [3, 5] plus 9
     * gives [3, 5, 9]; duplicates are not checked.
     */
    public void addSpeaker(int speakerId) {
        int[] newArr;
        if ( speakerIds != null ) {
            newArr = new int[speakerIds.length + 1];
            for( int i = 0; i < speakerIds.length; i++ ) {
                newArr[i] = speakerIds[i];
            }
            newArr[speakerIds.length] = speakerId;
            speakerIds = newArr;
        } else {
            speakerIds = new int[1];
            speakerIds[0] = speakerId;
        }
    }

    /**
     * Appends all the given ids in order after the existing ones, e.g. [3] plus [4, 6] gives [3,
     * 4, 6].
     */
    public void addSpeakers(int[] sIds) {
        int[] newArr;
        if ( speakerIds != null ) {
            newArr = new int[speakerIds.length + sIds.length];
            for( int i = 0; i < speakerIds.length; i++ ) {
                newArr[i] = speakerIds[i];
            }
            for( int j = speakerIds.length; j < speakerIds.length + sIds.length; j++ ) {
                newArr[j] = sIds[j - speakerIds.length];
            }
            speakerIds = newArr;
        } else {
            // With no speakers yet, the field takes the caller's array itself, so later writes to
            // that array change this session's speakers.
            speakerIds = sIds;
        }
    }

    public void replaceSpeakers(int[] sIds) {
        // Assigns the caller's array without copying it; passing null clears the speakers.
        speakerIds = sIds;
    }
    
  @Override
  public String toString(){
    	// Joins eventId and name with an underscore, e.g. 7_Keynote.
    	return eventId +"_"+ name;
  }
}
