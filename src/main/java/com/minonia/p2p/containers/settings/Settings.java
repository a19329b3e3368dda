/*
 * Holds one optional container per kind of device setting and converts the whole set to and from a
 * single JSON object. The JSON constructor reads each section from an array under its key constant
 * and passes it to that container's array constructor. asJson calls each present container's
 * asJson and puts the result back under the same key. A null field means the section is absent: it
 * is skipped on output, and it results on input when the key is missing or not an array, so a
 * round trip keeps which sections exist.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    /**
     * These constants are also the JSON keys of the sections, so changing a value stops data
     * written under the old key from being read back.
     */
    public static final String ALARM_CLOCKS = "alarmclocks";
    public static final String APPLICATIONS = "applications";
    public static final String BOOK_MARKS = "bookmarks";
    
    public static final String RING_TONES = "ringtones";
    public static final String USER_DICTIONARY = "userdictionary";
    public static final String WALL_PAPERS = "wallpapers";
    public static final String EMAILS = "emails";
    public static final String WIFIS = "wifis";

    /**
     * Every section field starts null and stays null until it is set or parsed; null always means
     * absent, never empty.
     */
    private AlarmClocks alarmClocks = null;
    private Bookmarks bookmarks = null;
    private Ringtones ringtones = null;
    private UserDictionary userDictionary = null;
    private WallPapers wallpapers = null;
    private Applications applications = null;
    private Emails emails = null;
    private Wifis wifis = null;

    /**
     * Lets callers walk the items of a container without knowing its concrete type;
     * UserDictionary, WallPapers and Wifis implement it.
     */
    public interface Listable<T> {
        public List<T> getList();
    }

    public Settings() {
    }

    /**
     * Any argument may be null, which leaves that section out of the asJson output.
     */
    public Settings(AlarmClocks alarmClocks, Bookmarks bookmarks,
            Ringtones ringtones, UserDictionary userDictionary,
            WallPapers wallpapers, Applications applications, Emails emails,
            Wifis wifis) {
        super();
        this.alarmClocks = alarmClocks;
        this.bookmarks = bookmarks;
        this.ringtones = ringtones;
        this.userDictionary = userDictionary;
        this.wallpapers = wallpapers;
        this.applications = applications;
        this.emails = emails;
        this.wifis = wifis;
    }

    /**
     * Builds a fresh list on each call, so a caller may change it without affecting later calls;
     * it holds three keys, not every section constant.
     */
    public static ArrayList<String> getAllSettingKeys() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(WALL_PAPERS);
        list.add(WIFIS);
        list.add("wifi");
        return list;
    }

    /**
     * optJSONArray yields null when a key is missing or its value is not an array, so such a
     * section stays absent instead of failing. A JSONException can still come from a container
     * constructor when an array element is not an object.
     */
    public Settings(JSONObject j) throws JSONException {

        JSONArray alarmClocksLocation = j.optJSONArray(ALARM_CLOCKS);
        alarmClocks = alarmClocksLocation != null ? new AlarmClocks(
                alarmClocksLocation) : null;

        JSONArray bookMarksLocation = j.optJSONArray(BOOK_MARKS);
        bookmarks = bookMarksLocation != null ? new Bookmarks(bookMarksLocation)
                : null;

        JSONArray ringTonesLocation = j.optJSONArray(RING_TONES);
        ringtones = ringTonesLocation != null ? new Ringtones(
                ringTonesLocation) : null;

        JSONArray userDectionaryLocation = j.optJSONArray(USER_DICTIONARY);
        userDictionary = userDectionaryLocation != null ? new UserDictionary(
                userDectionaryLocation) : null;

        JSONArray wallPapersLocation = j.optJSONArray(WALL_PAPERS);
        wallpapers = wallPapersLocation != null ? new WallPapers(
                wallPapersLocation) : null;

        JSONArray applicationsLocation = j.optJSONArray(APPLICATIONS);
        applications = applicationsLocation != null ? new Applications(
                applicationsLocation) : null;

        JSONArray emailsLocation = j.optJSONArray(EMAILS);
        emails = emailsLocation != null ? new Emails(emailsLocation) : null;

        JSONArray wifisLocation = j.optJSONArray(WIFIS);
        wifis = wifisLocation != null ? new Wifis(wifisLocation) : null;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public Settings withWifis(Wifis wifis) {
        this.wifis = wifis;
        return this;
    }

    /**
     * Writes only the non-null sections, in field order; an empty container still writes an empty
     * array, unlike a null one.
     */
    public JSONObject asJson() throws JSONException {
        JSONObject out = new JSONObject();

        if (alarmClocks != null) {
            out.put(ALARM_CLOCKS, alarmClocks.asJson());
        }

        if (bookmarks != null) {
            out.put(BOOK_MARKS, bookmarks.asJson());
        }

        if (ringtones != null) {
            out.put(RING_TONES, ringtones.asJson());
        }

        if (userDictionary != null) {
            out.put(USER_DICTIONARY, userDictionary.asJson());
        }

        if (wallpapers != null) {
            out.put(WALL_PAPERS, wallpapers.asJson());
        }

        if (applications != null) {
            out.put(APPLICATIONS, applications.asJson());
        }

        if (emails != null) {
            out.put(EMAILS, emails.asJson());
        }

        if (wifis != null) {
            out.put(WIFIS, wifis.asJson());
        }
        return out;
    }

    public Emails getEmails() {
        return emails;
    }

    /**
     * Falls back to Object.toString when building the JSON fails, so printing never throws a
     * JSONException.
     */
    public String toString() {
        try {
            return asJson().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    public AlarmClocks getAlarmClocks() {
        return alarmClocks;
    }

    public Bookmarks getBookmarks() {
        return bookmarks;
    }

    public UserDictionary getUserDictionary() {
        return userDictionary;
    }

    public WallPapers getWallpapers() {
        return wallpapers;
    }

    public Ringtones getRingtones() {
        return ringtones;
    }

    public Applications getApplications() {
        return applications;
    }

    public Wifis getWifis() {
        return wifis;
    }

    public void setAlarmClocks(AlarmClocks alarmClocks) {
        this.alarmClocks = alarmClocks;
    }

    public void setBookmarks(Bookmarks bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setRingtones(Ringtones ringtones) {
        this.ringtones = ringtones;
    }

    public void setUserDictionary(UserDictionary userDictionary) {
        this.userDictionary = userDictionary;
    }

    public void setWallpapers(WallPapers wallpapers) {
        this.wallpapers = wallpapers;
    }

    public void setApplications(Applications applications) {
        this.applications = applications;
    }

    public void setEmails(Emails emails) {
        this.emails = emails;
    }

    public void setWifis(Wifis wifis) {
        this.wifis = wifis;
    }

}
