/*
 * Plain holder for a status, error reason and code, and users.
 */
package com.brivato.model;

import java.util.ArrayList;

public class BlockedUsersList {
	public String status;
	public String errorReason;
	public String errorCode;
	public ArrayList<UserData> data;
}
