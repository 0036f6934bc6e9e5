/*
 * Serializable holder for a status, error reason and error code, and one Question.
 */
package com.brivato.model;

import java.io.Serializable;

public class CreateQuestion implements Serializable{

	private static final long serialVersionUID = -9141021306769089212L;
	public String status;
	public String errorReason;
	public String errorCode;
	public Question data;
}
