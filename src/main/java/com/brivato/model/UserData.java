/*
 * Serializable user record with names, email, description, birth date, gender and creation date.
 * Equality and hashing both use only id, so UserData works as a set element or map key as long as
 * id does not change after insertion. The constructor sets five fields and leaves dateOfBirth,
 * gender and dateCreated null.
 */
package com.brivato.model;

import java.io.Serializable;

public class UserData implements Serializable {

	private static final long serialVersionUID = -7590868288675783538L;
	public String id;
	public String fName;
	public String lName;
	public String email;
	public String description;
	public String dateOfBirth;
	public String gender;
	public String dateCreated;
	
	public UserData(String id, String fName, String lName, String email,
			String description) {
		this.id = id;
		this.fName = fName;
		this.lName = lName;
		this.email = email;
		this.description = description;
	}
	@Override
	public String toString() {
		return "UserData [id=" + id + ", fName=" + fName + ", lName=" + lName + ", email=" + email + ", description=" + description
				+ ", dateOfBirth=" + dateOfBirth + ", gender=" + gender + ", dateCreated=" + dateCreated + "]";
	}
	 @Override
     public boolean equals(Object o) {
		 // Users with the same id are equal whatever their other fields; a null argument returns
		 // false, but a null id on this object throws NullPointerException.
		 return ((o instanceof UserData) && (id.equals(((UserData)o).id)));
     }
	 @Override
     public int hashCode() {
		 // Hashes id alone to match equals; a null id hashes to 0 instead of throwing.
		 return id == null ? 0 : id.hashCode();
     }
	
}
