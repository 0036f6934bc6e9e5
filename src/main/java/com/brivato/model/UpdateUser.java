/*
 * Plain holder for a status, error code and reason, and one UserData.
 */
package com.brivato.model;

public class UpdateUser {

	public String status;
	public String errorCode;
	public String errorReason;
	public UserData appUser;
}
