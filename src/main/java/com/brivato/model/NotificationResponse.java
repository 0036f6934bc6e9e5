/*
 * Serializable holder for a list of NotificationData with a status and error code and reason, and
 * defining the action and reply types those records reference.
 */
package com.brivato.model;

import java.io.Serializable;
import java.util.ArrayList;

public class NotificationResponse implements Serializable {
		private static final long serialVersionUID = 5695861807881115282L;
	public ArrayList<NotificationData> data;
	public String status;
	public String errorCode;
	public String errorReason;
	
	/**
	 * A non-static inner class, so each instance is tied to an enclosing NotificationResponse and
	 * is serialized together with it.
	 */
	public class NotificationAction implements Serializable {
		
		private static final long serialVersionUID = 1221068244458781755L;
		public String enumType;
		public String name;
	}
	
	/**
	 * Also a non-static inner class, carrying only an id.
	 */
	public class NotificationReply implements Serializable {
		
		private static final long serialVersionUID = -6862113957593444847L;
		public String id;
	}
	
	
	
	
}
