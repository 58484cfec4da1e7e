/*
 * Holds one note with its server id, type and body; uploaded starts false, and toString joins
 * serverId and type with an underscore.
 */
package com.lormefen.swiftnav.models.data.premium;

public class Note {
	
	public int serverId;
	public String type;
	public String body;
	public boolean uploaded = false;
	
    public Note(){
    }
	
	public Note(int serverId, String type, String body){
		this.serverId = serverId;
		this.type = type;
		this.body = body;
	}
	
	  @Override
	  public String toString(){
	    	return serverId +"_"+ type;
	  }
}
