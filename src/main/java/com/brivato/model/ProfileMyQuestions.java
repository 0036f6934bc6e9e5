/*
 * Holds a status, set by the constructor, and a list of Question.
 */
package com.brivato.model;

import java.util.ArrayList;

public class ProfileMyQuestions {

	public String status;
	public ArrayList<Question> myQues;

	public ProfileMyQuestions(String status) {

		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
