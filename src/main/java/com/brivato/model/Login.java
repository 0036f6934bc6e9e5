/*
 * Plain holder for a user's id, names, description, token and username.
 */
package com.brivato.model;

public class Login {

	public String  id;
	public String fName;
	public String lName;
	public String description;
	public String access_token;
	public String username;
	
}
