package com.brivato.model;

/**
 * Refers to the Left and Right side menu fragments
 *
 */

public class MenuOptions {

	public String name;
	/**
	 * An Android drawable resource id, resolved to an image later from resources.
	 */
	public int drawable;
	
	public boolean isProfile;
	public boolean isNotification;
	
	public MenuOptions(int drawable, String name, boolean isProfile, boolean isNotification) {
		this.drawable = drawable;
		this.name = name;
		this.isProfile = isProfile;
		this.isNotification = isNotification;
	}
}
