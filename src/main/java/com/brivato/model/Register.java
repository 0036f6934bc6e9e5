package com.brivato.model;

/**
 * Status and error fields plus the registered user in data.
 */
public class Register {

	public String status;
	public UserData data;
	public String errorReason;
	public String errorCode;

}
