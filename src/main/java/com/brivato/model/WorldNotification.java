package com.brivato.model;

/**
 * Object of notification sent by the server from where the app needs to parse the required information
 * 
 *
 */
public class WorldNotification {

	public String title;
	public String alert; // to contain the message
	/**
	 * The badge is kept as a string, not a number.
	 */
	public String badge;
	public String push_hash;
	public String worldName;
	
	public String worldId; // basic unique identifier to process the world update
	public String worldDesc;
	
}
