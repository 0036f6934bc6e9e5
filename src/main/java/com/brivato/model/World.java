/*
 * Serializable world model stored through ORMLite with only id and name as columns; owner, tags,
 * members, counts and latestQuestion live only in memory. Equality and hashing use id alone, so
 * two World objects with the same id match in sets, maps and list lookups.
 */
package com.brivato.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;

public class World implements Serializable{
	
	private static final long serialVersionUID = 2681341070458401387L;
	/**
	 * Primary key; must be non-null, and a second save with the same id addresses the same row.
	 */
	@DatabaseField(id = true, canBeNull = false) 
	public String id;
	@DatabaseField
	public String name;
	public String description;
	public UserData owner;
	public String imageFile;
	public ArrayList<TagDetail> tags;
	public int worldScore;
	public int riffStreamCount;
	public int memberCount;
	public ArrayList<UserData> memberList;
	public ArrayList<UserData> memberInviteList;
	public String worldUserCount;
	public Question latestQuestion;
	/**
	 * In-memory only; it is not a column, starts false and takes no part in equals.
	 */
	public boolean isJoinInProgress = false; // to mark whether world join is in progress
	
	 @Override
     public boolean equals(Object o) {
		 // Compares ids only; a null argument returns false, but a null id on this object throws
		 // NullPointerException.
		 return ((o instanceof World) && (id.equals(((World)o).id)));
     }
	 @Override
     public int hashCode() {
		 // Matches equals by hashing id alone; a null id gives 0.
		 return id == null ? 0 : id.hashCode();
     }
}
