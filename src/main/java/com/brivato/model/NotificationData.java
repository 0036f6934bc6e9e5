/*
 * Notification record stored through ORMLite, whose annotated columns are id, message, the two
 * dates, isRead and stringData. The nested objects (question, world, sender, action, reply) have
 * no DatabaseField, so a row loaded from the database carries them only inside stringData as JSON.
 * Each getter parses that JSON with JsonUtils.fromJson and returns the matching field of the
 * parsed copy. The public fields of the same names are therefore separate from what the getters
 * return.
 */
package com.brivato.model;

import com.j256.ormlite.field.DatabaseField;
import com.brivato.helpers.JsonUtils;

import java.io.Serializable;

public class NotificationData implements Serializable {
	private static final long serialVersionUID = 7952809466679216858L;
	/**
	 * The id is the table's primary key and must be non-null, so saving two records with the same
	 * id addresses one row.
	 */
	@DatabaseField(id = true, canBeNull = false)
	public String id;
    @DatabaseField
	public String message;
	@DatabaseField
	public String dateCreated;
	@DatabaseField
	public String lastUpdated;
	/**
	 * These five fields are not columns; after a database load they keep only what was set in
	 * memory, and the getters read stringData instead.
	 */
	public Question question;
	public World world;
	public Login sender;
	public NotificationResponse.NotificationAction action;
	public NotificationResponse.NotificationReply reply;
	@DatabaseField
	public boolean isRead;
	
	// String which remains persisted in DB, stored to allow data parsing
	@DatabaseField
	public String stringData; 
	
	
	
	
	
	/**
	 * Every getter call parses the whole stringData again, so five getters mean five parses and
	 * each call returns a new object; edits to the returned object or to the in-memory fields are
	 * not seen by later calls.
	 */
	public NotificationResponse.NotificationAction getAction() {
		NotificationData temp = JsonUtils.fromJson(stringData, NotificationData.class);
		return temp.action;
	}
	public Question getQuestion() {
		NotificationData temp = JsonUtils.fromJson(stringData, NotificationData.class);
		return temp.question;
	}
	public World getWorld() {
		NotificationData temp = JsonUtils.fromJson(stringData, NotificationData.class);
		return temp.world;
	}
	public Login getSender() {
		NotificationData temp = JsonUtils.fromJson(stringData, NotificationData.class);
		return temp.sender;
	}
	public NotificationResponse.NotificationReply getReply() {
		NotificationData temp = JsonUtils.fromJson(stringData, NotificationData.class);
		return temp.reply;
	}
	/**
	 * The world field is not included in this text.
	 */
	@Override
	public String toString() {
		return "NotificationData [id=" + id + ", message=" + message + ", dateCreated=" + dateCreated + ", lastUpdated=" + lastUpdated
				+ ", question=" + question + ", sender=" + sender + ", action=" + action + ", reply=" + reply + ", isRead=" + isRead
				+ ", stringData=" + stringData + "]";
	}
	
	
}
