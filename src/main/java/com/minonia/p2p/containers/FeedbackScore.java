/*
 * Feedback score and crash flag stored as NpValues entries under "score" and "isAppCrashed".
 */
package com.minonia.p2p.containers;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackScore extends NpValues {
	/**
	 * These fields only seed the no-argument constructor. The getters read the stored values, so
	 * the fields do not follow later changes.
	 */
	int score = 0;
	boolean isAppCrashed = false;
	static final String IS_APP_CRASHED = "isAppCrashed";
	static final String SCORE = "score";
	
	public FeedbackScore() {
		super();
		setIntValue(SCORE, score);
		setBoolean(IS_APP_CRASHED, isAppCrashed);
	}
	public FeedbackScore(int score, boolean isAppCrashed) {
		setIntValue(SCORE, score);
		setBoolean(IS_APP_CRASHED, isAppCrashed);
	}	
	public FeedbackScore(JSONObject jo) throws JSONException {
		// Unlike the other constructors, this one seeds no defaults, so a key is present only if
		// the JSON had it.
		super(jo);
	}
	
	public int getScore() {
		return getIntValue(FeedbackScore.SCORE);
	}
	
	public boolean isAppCrashed() {
		return getBoolean(FeedbackScore.IS_APP_CRASHED);
	}
	
	public void setScore(int score) {
		setIntValue(FeedbackScore.SCORE, score);
	}
	
	public void setAppCrashed(boolean isAppCrashed) {
		setBoolean(IS_APP_CRASHED, isAppCrashed);
	}
	
	public void addScore(int anySc) {
		// Reads the stored score and writes back the sum, e.g. a score of 3 after addScore(2)
		// becomes 5.
		setScore(anySc + getScore());
	}
	
	public String toString() {
		return super.toString();
	}
}
