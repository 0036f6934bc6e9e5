/*
 * Plain holder for a status string and a list of TagDetail.
 */
package com.brivato.model;

import java.util.ArrayList;

public class TagResponse {

	public String status;
	public ArrayList<TagDetail> tags;
}
