/*
 * Holds a status, one UserData and three separate lists of Question.
 */
package com.brivato.model;

import java.util.ArrayList;

public class MyProfileResponse {
	public String status;
	public UserData appUser;
	public ArrayList<Question> myQuestions;
	public ArrayList<Question> myLikedQuestions;
	public ArrayList<Question> myRepliedQuestions;
}
