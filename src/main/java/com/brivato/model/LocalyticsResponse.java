/*
 * Holds a list of inner results, each carrying one long total.
 */
package com.brivato.model;

import java.util.ArrayList;

public class LocalyticsResponse {

	public ArrayList<LocalyticsResult> results;
	
	public class LocalyticsResult {
		public long total_clv;
	}
}
