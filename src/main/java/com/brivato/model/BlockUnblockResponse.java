/*
 * Plain holder pairing a status string with one UserData record.
 */
package com.brivato.model;

public class BlockUnblockResponse {
	public String status;
	public UserData appUser;
}
