/*
 * Plain holder for a status, error code and reason, and one World.
 */
package com.brivato.model;

public class WorldResponse {

	public String status;
	public String errorCode;
	public String errorReason;
	public World data;
}
