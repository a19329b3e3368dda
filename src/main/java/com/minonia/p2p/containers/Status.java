/*
 * Models one transfer status message and converts it between the Statuses enum, its lower-case
 * string names and a JSON object. Strings map to enum values through stringToStatus and back
 * through statusToString, and both throw P2PException for anything they do not map. The JSON form
 * always has the "status" key. The instance forms add "currentclass" and "eta", and only the
 * progress status adds a "payload" array that JSONHelper builds from the item categories. fromJson
 * reverses this and reads the payload only when the status is progress.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Status implements Serializable
{
    /**
     * Each constant's name matches one string constant below, so a new status needs a constant
     * here, a string constant and a branch in both conversion methods.
     */
    public static enum Statuses
    {
        error, pinged, requesting , started, paused, resumed, complete, cancelled, progress, userFinished, none, appExit
    }

    public static final String ERROR = "error";
    public static final String PINGED = "pinged";
    public static final String REQUESTING = "requesting";
    public static final String STARTED = "started";
    public static final String PAUSED = "paused";
    public static final String RESUMED = "resumed";
    public static final String COMPLETE = "complete";
    public static final String PROGRESS = "progress";
    public static final String CANCELLED = "cancelled";
    public static final String USER_FINISHED = "userFinished";
    public static final String NONE = "none";
    public static final String APP_EXIT = "appExit";

    Statuses status;
    final String currentClass;
    final long eta;
    /**
     * Only written to JSON for the progress status, and null when the object is built from a
     * status string or enum alone.
     */
    ItemCategory[] categories;

    static final String STATUS_KEY = "status";
    static final String PAYLOAD_KEY = "payload";
    static final String ETA = "eta";
    static final String CURRENT_CLASS="currentclass";

    /**
     * Throws P2PException before any field is set when statusString is not one of the known names.
     */
    public Status(String statusString, ItemCategory[] c, String currentClass, long eta) throws P2PException
    {
        status = stringToStatus(statusString);
        categories = c;
        this.currentClass = currentClass;
        this.eta = eta;
    }

    /**
     * Builds a progress status that carries categories, with an empty class and zero eta.
     */
    public Status(ItemCategory[] c) throws P2PException
    {
        this(PROGRESS, c, "", 0);
    }

    public Status(String s) throws P2PException
    {
        this(s, null, "", 0);
    }

    /**
     * Takes the enum directly, so it cannot fail, and categories stay null.
     */
    public Status(Statuses status)
    {
        this.status = status;
        currentClass="";
        this.eta = 0;
    }

    public long getEta()
    {
        return eta;
    }

    public ItemCategory[] getCategories()
    {
        return categories;
    }

    public Statuses getStatus()
    {
        return status;
    }

    public String getCurrentClass()
    {
        return currentClass;
    }

    /**
     * Matches exactly and is case-sensitive, so "Progress" throws. A null argument makes compareTo
     * throw NullPointerException instead of P2PException.
     */
    public static Statuses stringToStatus(String in) throws P2PException
    {
        if (ERROR.compareTo(in) == 0) return Statuses.error;
        if (PINGED.compareTo(in) == 0) return Statuses.pinged;
        if (REQUESTING.compareTo(in) == 0) return Statuses.requesting;
        if (STARTED.compareTo(in) == 0) return Statuses.started;
        if (PAUSED.compareTo(in) == 0) return Statuses.paused;
        if (RESUMED.compareTo(in) == 0) return Statuses.resumed;
        if (COMPLETE.compareTo(in) == 0) return Statuses.complete;
        if (PROGRESS.compareTo(in) == 0) return Statuses.progress;
        if (CANCELLED.compareTo(in) == 0) return Statuses.cancelled;
        if (USER_FINISHED.compareTo(in) == 0) return Statuses.userFinished;
        if (NONE.compareTo(in) == 0) return Statuses.none;
        if (APP_EXIT.compareTo(in) == 0) return Statuses.appExit;
        throw new P2PException("Invalid status");
    }

    public static String statusToString(Statuses status) throws P2PException
    {
        switch (status)
        {
            case error:
                return ERROR;
            case pinged:
                return PINGED;
            case requesting:
                return REQUESTING;
            case started:
                return STARTED;
            case paused:
                return PAUSED;
            case resumed:
                return RESUMED;
            case complete:
                return COMPLETE;
            case progress:
                return PROGRESS;
            case cancelled:
                return CANCELLED;
            case userFinished:
                return USER_FINISHED;
            case appExit:
                return APP_EXIT;
            case none:
                return NONE;
            default:
                throw new P2PException("Invalid status");
        }
    }

    /**
     * For example, a progress status with eta 40 yields
     * {"status":"progress","currentclass":"","eta":40,"payload":[...]}, and a paused status yields
     * the same without "payload".
     */
    public JSONObject asJson() throws P2PException, JSONException
    {
        JSONObject json = asJson(getStatus());
        json.put(CURRENT_CLASS, getCurrentClass());
        json.put(ETA, getEta());
        if (getStatus() == Statuses.progress) json.put(PAYLOAD_KEY, (new JSONHelper()).asJson(getCategories()));
        return json;
    }

    @Override
    public String toString()
    {
        // Any failure while building the JSON falls back to Object's identity string, so toString
        // does not throw.
        try
        {
            return this.asJson().toString();
        }
        catch (Exception e)
        {
            return super.toString();
        }
    }

    public static JSONObject asJson(Statuses status) throws P2PException, JSONException
    {
        JSONObject json = new JSONObject();
        json.put(STATUS_KEY, statusToString(status));
        return json;
    }

    /**
     * Builds a bare progress message with only the status and payload keys, without class or eta.
     */
    public static JSONObject asJson(ItemCategory[] categories) throws P2PException, JSONException
    {
        JSONObject json = asJson(Statuses.progress);
        json.put(PAYLOAD_KEY, (new JSONHelper()).asJson(categories));
        return json;
    }

    public static JSONObject asJson(Status status) throws P2PException, JSONException
    {
        JSONObject json = asJson(status.getStatus());
        json.put(CURRENT_CLASS, status.getCurrentClass());
        json.put(ETA, status.getEta());
        if (status.getStatus() == Statuses.progress) json.put(PAYLOAD_KEY, (new JSONHelper()).asJson(status.getCategories()));
        return json;
    }

    /**
     * A missing "status" key throws JSONException, and an unknown name throws P2PException through
     * the first constructor. Only progress reads "payload" through getJSONArray, which throws if
     * that key is absent. Any other status returns the first instance, built with an empty class
     * and zero eta. "currentclass" and "eta" default to "" and 0 when missing.
     */
    public static Status fromJson(JSONObject json) throws P2PException, JSONException
    {
        String status = json.getString(STATUS_KEY);
        Status s = new Status(status);
        String c = json.has(CURRENT_CLASS) ? json.getString(CURRENT_CLASS) : "";
        long eta = json.has(ETA) ? json.getLong(ETA) : 0;
        return s.getStatus() == Statuses.progress ? new Status(status, (new JSONHelper()).itemCategoriesFromJson(json.getJSONArray(PAYLOAD_KEY)), c, eta) : s;
    }
}
