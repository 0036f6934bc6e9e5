/*
 * Serializable holder for a status, error reason and code, and two Replies objects.
 */
package com.brivato.model;

import java.io.Serializable;

public class CreateReply implements Serializable {

	private static final long serialVersionUID = 1L;
	public String status;
	public String errorReason;
	public String errorCode;
	public Replies data;
	public Replies myReply;
	

	
}
