/*
 * Serializable tag model, partly stored through ORMLite. Only id, name and preferred are columns,
 * so description and countOfPeopleInterested are not kept in the table. The empty constructor
 * gives ORMLite a way to create instances when reading rows. String conversion yields just the
 * name, which is what shows when a list of tags is printed.
 */
package com.brivato.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class TagDetail implements Serializable {
	
	private static final long serialVersionUID = 251357061675901564L;
	/**
	 * Primary key; must be non-null, and rows with the same id are the same row.
	 */
	@DatabaseField(id = true, canBeNull = false)
	public String id;
	@DatabaseField
	public String name;
	public String description;
	public int countOfPeopleInterested;
	@DatabaseField
	public boolean preferred;
	
	/**
	 * No-argument constructor left empty so ORMLite can instantiate rows before filling the
	 * annotated fields.
	 */
	public TagDetail() {
	}
	
	public TagDetail(String id, String name, String description, int countOfPeopleInterested) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.countOfPeopleInterested = countOfPeopleInterested;
	}
	
	/**
	 * Returns only the name, so a tag named "music" prints as music, and a null name prints as
	 * null inside concatenation.
	 */
	public String toString(){
		return name;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getCountOfPeopleInterested() {
		return countOfPeopleInterested;
	}


}
