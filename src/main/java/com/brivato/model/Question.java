/*
 * Serializable model of one question with its counts, author, tags, replies, world and per-user
 * flags. Identity is decided by id alone through equals, so a copy with the same id but different
 * counts or text is treated as the same question. The two in-progress flags are plain in-memory
 * switches that start false and are not tied to any other member here. QuestionStatus is a nested
 * type holding an enum type string and a name.
 */
package com.brivato.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Question implements Serializable {

	private static final long serialVersionUID = -5742543430104192L;
	public String id;
	public String questionText;
	public String dateCreated;
	public String lastUpdated;
	public int noOfLikes;
	public int noOfReplies;
	public boolean likedByMe;
	public boolean isEdited;
	public String lastEdited;
	public QuestionStatus questionStatus;
	public UserData askedBy;
	public ArrayList<TagDetail> tags;
	public ArrayList<Replies> replies;
	public boolean flaggedHiddenByMe;
	public boolean flaggedAmbiguousByMe;
	public boolean flaggedInappropriateByMe;
	/**
	 * The field shares its name with the World type; references to it must go through an instance,
	 * as in question.World.
	 */
	public World World;
	/* Boolean variables defined and initialized, for working of toggle state of Like button 
	 * for a particular thread.
	 * When pressed it should be disabled till the result from the API call returns, which would set it 
	 * back to false */
	public boolean isLikeInProgress = false; 
	public boolean isMoreInProgress = false; // used for the More button within thread
	
	/**
	 * Sets only the scalar fields; questionStatus, askedBy, tags, replies and World stay null
	 * until assigned, and the flag booleans stay false.
	 */
	public Question(String id, String questionText, String dateCreated,
			String lastUpdated, int noOfLikes, int noOfReplies,boolean likedByMe) {

		this.id = id;
		this.questionText = questionText;
		this.dateCreated = dateCreated;
		this.lastUpdated = lastUpdated;
		this.noOfLikes = noOfLikes;
		this.noOfReplies = noOfReplies;
		this.likedByMe = likedByMe;

	}

	public String getQID() {
		return id;
	}

	public String getText() {
		return questionText;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public int getLikes() {
		return noOfLikes;
	}

	public int getReplies() {
		return noOfReplies;
	}
	
	public boolean getLikedByMe() {
		return likedByMe;
	}
	 @Override
     public boolean equals(Object o) {
		 // Compares ids only: two objects with id "q1" are equal even if noOfLikes is 3 in one and
		 // 4 in the other. A null argument or other type gives false through instanceof, but a
		 // null id on this object throws NullPointerException.
		 return ((o instanceof Question) && (id.equals(((Question)o).id)));
     }
	 
	 
	 /**
	  * Non-static inner class, so creating one needs an existing Question instance, as in
	  * question.new QuestionStatus(type, name).
	  */
	 public class QuestionStatus implements Serializable {

		private static final long serialVersionUID = -8205121003113077896L;
		public String enumType;
		public String name;

			public QuestionStatus(String enumType, String name) {
				this.enumType = enumType;
				this.name = name;
			}

			public String getEnumType() {
				return enumType;
			}

			public String getName() {
				return name;
			}
		}

	/**
	 * Omits the flag fields, World and lastEdited; tags print through TagDetail.toString, so only
	 * their names appear.
	 */
	@Override
	public String toString() {
		return "Question [id=" + id + ", questionText=" + questionText + ", dateCreated=" + dateCreated + ", lastUpdated=" + lastUpdated
				+ ", noOfLikes=" + noOfLikes + ", noOfReplies=" + noOfReplies + ", likedByMe=" + likedByMe + ", questionStatus="
				+ questionStatus + ", askedBy=" + askedBy + ", tags=" + tags + ", replies=" + replies + "]";
	}

	
	
}
