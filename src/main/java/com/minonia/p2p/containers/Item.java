/*
 * One transferable item: id, original and server paths, MIME type, status text and code, size,
 * modified date, DRM flag, count and error count. The constructors chain down to the nine-argument
 * one, filling defaults such as statusCode 0, drm false and the current time as the modified date.
 * asJSON and the JSONObject constructor convert to and from JSON. serverPath and errorCount are
 * left out of the JSON in both directions.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Item implements IJSONConstants
{
	private String id;
	private String originalPath;
	private String serverPath;
	private String mimeType;
	private String status;
	private int statusCode;
	private int errorCount;
	private long sizeInBytes;
	Date modified;
	private boolean drm;
	private int count;
	
	public Item(String id, String path, String status, long sizeInBytes, int count)
	{
		// path becomes originalPath, the MIME type is null and the modified time is now.
		this(id, path, (String)null, status, sizeInBytes, new Date(), false, count);
	}

	public Item(String id, String path, String mimeType, String status, long size, Date modified)
	{
		this(id, path, mimeType, status, size, modified, false, 0);
	}
	
	/**
	 * Same types as the five-argument form plus one String, so the second argument is the server
	 * path and the third the original path.
	 */
	public Item(String id, String serverPath, String path, String status, long size, int count)
	{
		this(id, path, (String)null, status, size, new Date(), false, count);
		setServerPath(serverPath);
	}
	
	public Item(String id, String path, String mimeType, String status, long statusCode, long size, Date modified){
		// statusCode is narrowed to int, so values outside the int range wrap.
		this(id, path, mimeType, status, (int)statusCode, size, modified, false, 0);
	}
	public Item(String id, String path, String mimeType, String status, long size, Date modified, boolean drm, int count)
	{
		this(id, path, mimeType, status, 0, size, modified, drm, count);
	}

	public Item(String id, String path, String mimeType, String status, int statusCode, long size, Date modified, boolean drm, int count)
	{
		this.id = id;
		this.originalPath = path;
		this.mimeType = mimeType;
		this.status = status;
		this.statusCode = statusCode;
		this.sizeInBytes = size;
		this.modified = modified;
		this.drm = drm;
		this.count = count;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public Item(JSONObject jo) throws JSONException
	{
		// "id" and "size" are required and throw JSONException when missing. Other keys fall back
		// to defaults: path "", status "pending", statcode 0, modified now and count 0. drm is
		// read as text and is true only when it equals "true" ignoring case, e.g. "TRUE" gives
		// true and "yes" gives false.
		this(jo.getString("id"), jo.has("path") ? jo.getString("path") : "",
						jo.has("mimetype") ? jo.getString("mimetype") : null,
						jo.has("status") ? jo.getString("status") : "pending",
						jo.has("statcode") ? jo.getInt("statcode") : 0,
						jo.getLong("size"),
						jo.has("modified") ? Utils.toDate(jo.getString("modified")) : new Date(),
						jo.has("drm") ? jo.getString("drm").toLowerCase().equals("true") : false,
						jo.has("count") ? jo.getInt("count") : 0);
	}
	
	public JSONObject asJSON() throws JSONException
	{
		JSONObject result = new JSONObject();
		
		result.put("id", id);
		result.put("size", sizeInBytes);
		// org.json drops a key put with a null value. A null MIME type is therefore omitted and
		// read back as null, while a null path reads back as "".
		result.put("mimetype", mimeType);
		result.put("path", originalPath);
		result.put("status", status);
		result.put("statcode", statusCode);
		
		// A null date is omitted and becomes the current time when read back.
		if(modified != null)
			result.put("modified", Utils.fromDate(modified));
		
		// Written as text to match how the JSON constructor parses it.
		result.put("drm", drm ? "true" : "false");
		result.put("count", count);
		
		return result;
	}

	@Override
	public String toString() {
		try {
			JSONObject jo = asJSON();

			return jo.toString();
		} catch (JSONException e) {
		}

		// Reached only when asJSON throws.
		return super.toString();
	}
	
	public boolean isDrm() {
		return drm;
	}

	public String getId() {
		return id;
	}

	public String getOriginalPath() {
		return originalPath;
	}
	
	public String getServerPath()
	{
		return this.serverPath;
	}

	public void setOriginalPath(String originalPath) {
		this.originalPath = originalPath;
	}
	
	public void setServerPath(String serverPath)
	{
		this.serverPath = serverPath;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}
	
	public Date getModified() {
		return modified;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}	
}
