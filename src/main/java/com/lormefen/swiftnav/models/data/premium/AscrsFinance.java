/*
 * Holds a first name, last name and body text, set one field at a time or all three through the
 * constructor.
 */
package com.lormefen.swiftnav.models.data.premium;

public class AscrsFinance {
	
	public String first_name;
	public String last_name;
	public String body;
	
	public AscrsFinance(){}
	
	public AscrsFinance(String fname, String lname, String body){
		this.first_name = fname;
		this.last_name = lname;
		this.body = body;
	}

}
