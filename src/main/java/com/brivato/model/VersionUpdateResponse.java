/*
 * Plain holder for two booleans: a forced update and a new build.
 */
package com.brivato.model;

public class VersionUpdateResponse {

	public boolean forceUpdate;
	public boolean newBuildAvailable;
}
