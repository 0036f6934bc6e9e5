/*
 * Serializable model of a reply to a question, with its author, counts, video link, per-user flags
 * and in-memory progress switches. Equality is decided by id alone, which lets the one-argument
 * constructor build a key that matches a stored reply in list lookups. The video link is stored as
 * received and URL-decoded each time its getter is called. PostedBy is a nested type with its own
 * id and name fields.
 */
package com.brivato.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Replies implements Serializable {

	private static final long serialVersionUID = -802479659428308747L;
	public String id;
	public UserData postedBy;
	public String dateCreated;
	public String lastUpdated;
	public int noOfLikes;
	public int views;
	public String replyVideoAzureURL;
	public String questionId;
	public boolean likedByMe;
	public boolean flaggedHiddenByMe;
	public boolean flaggedAmbiguousByMe;
	public boolean flaggedInappropriateByMe;
	/**
	 * In-memory flag only; it starts false and nothing in this class changes it.
	 */
	public boolean isFlagInProgress; // tracks the reply options button inside threaded view
	/* Boolean variables defined and initialized, for working of toggle state of Like button 
	 * for a particular thread.
	 * When pressed it should be disabled till the result from the API call returns, which would set it 
	 * back to false */
	public boolean isLikeInProgress = false;
	public boolean toPlayFirst = false;

	/**
	 * Sets only id and leaves all other fields at their defaults; enough for equals, which
	 * compares ids only.
	 */
	public Replies(String id){
		this.id = id;
	}
	
	public Replies(String id, String dateCreated, String lastUpdated,
			int noOfLikes, int views,
			String questionId,boolean likedByMe, String replyVideoAzureURL) {
		super();
		this.id = id;
		this.dateCreated = dateCreated;
		this.lastUpdated = lastUpdated;
		this.noOfLikes = noOfLikes;
		this.views = views;
		this.questionId = questionId;
		this.likedByMe = likedByMe;
		this.replyVideoAzureURL = replyVideoAzureURL;
	}
    @Override
    public boolean equals(Object o) {
		 // Same rule as Question.equals: two replies with id "r7" are equal whatever their counts,
		 // a null argument returns false, and a null id on this object throws
		 // NullPointerException.
		 return ((o instanceof Replies) && (id.equals(((Replies)o).id)));
    }
	public String getID() {
		return id;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public int getNoOfLikes() {
		return noOfLikes;
	}



	public String getQuestionId() {
		return questionId;
	}

	public boolean getLikedByMe() {
		return likedByMe;
	}

	/**
	 * Decodes percent escapes with UTF-8 on every call, so "a%2Fb%20c" comes back as "a/b c", and
	 * any plus sign in the stored value becomes a space. If the UTF-8 charset were reported
	 * unsupported, the stack trace is printed and the stored value is returned undecoded; the
	 * field itself is never changed.
	 */
	public String getReplyVideoAzureURL() {
		String decodedURL = replyVideoAzureURL;
		
		try {
			decodedURL = URLDecoder.decode(replyVideoAzureURL,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return decodedURL;
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing Replies; postedBy itself is
	 * typed UserData, not this class.
	 */
	public class PostedBy implements Serializable {

		private static final long serialVersionUID = 6376946608158828072L;
		public String id;
		public String fName;
		public String lName;
		public String description;

		public PostedBy(String id, String fName, String lName, String description) {
			this.id = id;
			this.fName = fName;
			this.lName = lName;
			this.description = description;
		}

		public String getID() {
			return id;
		}

		public String getFName() {
			return fName;
		}

		public String getLName() {
			return lName;
		}

		public String getDescription() {
			return description;
		}
	}
	
}
