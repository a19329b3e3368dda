/*
 * Holds one alarm's settings as named values in the SettingsBase store. Each typed getter and
 * setter maps to one fixed key. An alarm can be built from JSON through SettingsBase or from
 * separate values through the setters.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmClock extends SettingsBase {

	/**
	 * These are the keys each setting is stored under. If a key is renamed, values already stored
	 * under the old key are no longer read by the getters.
	 */
	private static final String DAYS = "days";
	private static final String HOUR = "hour";
	private static final String MINUTES = "minutes";
	private static final String LENGTH = "length";
	private static final String MESSAGE = "message";
	private static final String RINGTONE = "ringtone";
	private static final String SKIP_UI = "skipui";
	private static final String VIBRATE = "vibrate";
	private static final String SILENT = "silent";

	public AlarmClock(final JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Each argument is written through its own setter, so the alarm ends up holding the same keys
	 * the getters read.
	 */
	public AlarmClock(String days, int hour, int minute, int length, String message, String ringtone, boolean skipUi, boolean vibrate, String silent) {
		setDays(days);
		setHour(hour);
		setMinute(minute);
		setLength(length);
		setMessage(message);
		setRingtone(ringtone);
		setSkipUi(skipUi);
		setVibrate(vibrate);
		setSilent(silent);
	}

	public String getDays(){
		return getStringValue(DAYS);
	}

	public int getHour(){
		return getIntValue(HOUR);
	}

	public int getLength(){
		return getIntValue(LENGTH);
	}

	public String getMessage(){
		return getStringValue(MESSAGE);
	}

	/**
	 * The minute is stored under the plural key "minutes".
	 */
	public int getMinute(){
		return getIntValue(MINUTES);
	}

	public String getRingtone(){
		return getStringValue(RINGTONE);
	}

	public boolean getSkipUi(){
		return getBoolean(SKIP_UI);
	}

	public boolean getVibrate(){
		return getBoolean(VIBRATE);
	}

	public String getSilent(){
		return getStringValue(SILENT);
	}

	public void setDays(String days){
		setStringValue(DAYS, days);
	}

	public void setHour(int hour){
		setIntValue(HOUR, hour);
	}

	public void setLength(int length){
		setIntValue(LENGTH, length);
	}

	/**
	 * Whatever the parameter is called, this writes the message key.
	 */
	public void setMessage(String sound){
		setStringValue(MESSAGE, sound);
	}

	public void setMinute(int minute){
		setIntValue(MINUTES, minute);
	}

	public void setRingtone(String ringtone){
		setStringValue(RINGTONE, ringtone);
	}

	public void setSkipUi(boolean skip){
		setBoolean(SKIP_UI, skip);
	}

	public void setVibrate(boolean vibrate){
		setBoolean(VIBRATE, vibrate);
	}

	public void setSilent(String silent){
		setStringValue(SILENT, silent);
	}
}
