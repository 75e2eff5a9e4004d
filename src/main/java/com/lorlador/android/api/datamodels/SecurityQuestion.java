/*
 * A question text paired with an integer key, compared by value. equals and hashCode both use the
 * key and the text, so both must match for two instances to be equal.
 */
package com.lorlador.android.api.datamodels;

public class SecurityQuestion {

	private String mQuestion;
	private int key;

	public String getQuestion() {
		return mQuestion;
	}

	public void setQuestion(String mQuestion) {
		this.mQuestion = mQuestion;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SecurityQuestion that = (SecurityQuestion) o;

		if (key != that.key) return false;
		return mQuestion.equals(that.mQuestion);

	}

	@Override
	public int hashCode() {
		// Calls hashCode on mQuestion, so the question must be set before the object is hashed.
		int result = mQuestion.hashCode();
		result = 31 * result + key;
		return result;
	}

	@Override
	public String toString() {
		return "SecurityQuestion{" +
				"mQuestion='" + mQuestion + '\'' +
				", key=" + key +
				'}';
	}
}
