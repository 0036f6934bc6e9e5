package com.brivato.model;

	/* Model for user details in riffstream */
public class UserInvited {

	public String name;
	/**
	 * A plain string; nothing in this class fetches or checks the image.
	 */
	public String imageUrl;
	public String inviteStatus;
	
}
