/*
 * Plain holder for a status, error code and reason, and worlds.
 */
package com.brivato.model;

import java.util.ArrayList;

public class WorldsList {

	public String status;
	public String errorCode;
	public String errorReason;
	public ArrayList<World> data;
}
