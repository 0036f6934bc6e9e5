/*
 * Plain holder for a status, a message, and error reason and code.
 */
package com.brivato.model;

public class DeleteResponse {

	public String status;
	public String msg;
	public String errorReason;
	public String errorCode;
}
