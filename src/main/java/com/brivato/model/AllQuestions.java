/*
 * Carries a status string and a list of Question objects, and lets Android pass them between
 * components as a Parcelable. writeToParcel writes the status and then the list, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must change
 * together.
 */
package com.brivato.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AllQuestions implements Parcelable {

	public String status;
	public ArrayList<Question> questions;
	public int totalCount;

	public AllQuestions(String status) {

		this.status = status;

	}

	public String getStatus() {
		return status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);

		// The list elements are written as Serializable values, which is why the reader passes
		// Question's class loader to resolve them.
		dest.writeList(questions);

	}

	// Parcelling part

	public static final Parcelable.Creator<AllQuestions> CREATOR = new Parcelable.Creator<AllQuestions>() {
		public AllQuestions createFromParcel(Parcel in) {
			return new AllQuestions(in);
		}

		public AllQuestions[] newArray(int size) {
			return new AllQuestions[size];
		}
	};

	protected AllQuestions(Parcel in) {
		status = in.readString();
		questions = new ArrayList<Question>();
		in.readList(questions, Question.class.getClassLoader());

	}

}
