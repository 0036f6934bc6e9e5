/*
 * Plain holder for a status, error code and reason, and users.
 */
package com.brivato.model;

import java.util.ArrayList;

public class SearchProfilesResponse {

	public String status;
	public String errorCode;
	public String errorReason;
	public ArrayList<UserData> data;
}
