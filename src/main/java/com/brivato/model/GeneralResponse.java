/*
 * Plain holder for a status plus an error reason and code.
 */
package com.brivato.model;

public class GeneralResponse {

	public String status;
	
	public String errorReason;
	public String errorCode;
}
