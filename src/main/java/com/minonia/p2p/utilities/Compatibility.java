/*
 * Compares a local and a remote Version and adapts a JSON item collection's "standardClasses"
 * array for a peer on another version. convertItemCollection picks a path from the depth-limited
 * comparison. A downgrade rebuilds the array: message counts are merged into one entry, and call
 * log and contact entries are reshaped according to the os field, so setOs must be called before
 * converting. The upgrade path returns the collection unchanged.
 */
package com.minonia.p2p.utilities;

import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.utilities.compatibility.CompatibilityMatrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Compatibility
{
	// Defaults to the android OS.
	String os = SourceInfo.Os.android.toString();

	static final String CONTACTS = "contacts.sync";

	static final String CALL_LOGS = "calllogs.sync";

	static final String MMS = "mms.sync";

	static final String SMS = "sms.sync";

	static final String MESSAGES = "messages.sync";

	/**
	 * Depth passed to Version.compare by the two-version constructor, so only that many leading
	 * version components count in convertItemCollection.
	 */
	static final int DEFAULT_COMPARISON_DEPTH = 2;

	private CompatibilityMatrix compatibilityMatrix;

	private Version localVersion;

	private Version remoteVersion;

	private int comparisonDepth = 0;

	public void setOs(String os)
	{
		this.os = os;
	}

	public Compatibility(Version localVersion, Version remoteVersion)
	{
		compatibilityMatrix = new CompatibilityMatrix();
		this.localVersion = localVersion;
		this.remoteVersion = remoteVersion;
		comparisonDepth = DEFAULT_COMPARISON_DEPTH;
	}

	public Compatibility(Version localVersion, Version remoteVersion, int comparisonDepth)
	{
		this.compatibilityMatrix = new CompatibilityMatrix();
		this.localVersion = localVersion;
		this.remoteVersion = remoteVersion;
		this.comparisonDepth = comparisonDepth;
	}

	public Compatibility()
	{
		this(new Version(0, 0, 0, 0), new Version(0, 0, 0, 0));
	}

	public Compatibility(int comparisonDepth)
	{
		this(new Version(0, 0, 0, 0), new Version(0, 0, 0, 0), comparisonDepth);
	}

	/**
	 * @return Zero if the versions are equal. <p> Negative if the local version is newer than the remote
	 * version. <p> Positive if the local version is older than the remote version. <p>
	 */
	public int compareLocalToRemote()
	{
		return localVersion.compare(remoteVersion);
	}

	public boolean isLocalNewer()
	{
		return compareLocalToRemote() == -1;
	}

	public boolean isLocalOlder()
	{
		return compareLocalToRemote() == 1;
	}

	public Version getLocalVersion()
	{
		return localVersion;
	}

	public void setLocalVersion(Version localVersion)
	{
		this.localVersion = localVersion;
	}

	public Version getRemoteVersion()
	{
		return remoteVersion;
	}

	public void setRemoteVersion(Version remoteVersion)
	{
		this.remoteVersion = remoteVersion;
	}

	public JSONObject convertItemCollection(JSONObject newCollection) throws JSONException
	{
		return convertItemCollection(newCollection, getRemoteVersion());
	}

	public JSONObject convertItemCollection(JSONObject newCollection, Version member) throws JSONException
	{
		// The depth-limited compare is used here, unlike compareLocalToRemote. -1 downgrades, 1
		// goes to upgradeItemCollection, and any other result returns the input object as is.
		int difference = localVersion.compare(member, comparisonDepth);

		if (difference == -1) // The local version is newer than the remote version
		{
			return downgradeItemCollection(newCollection);
		}
		else if (difference == 1)
		{
			return upgradeItemCollection(newCollection);
		}
		else
		{
			return newCollection;
		}
	}

	// Convert an item collection to an older version.
	JSONObject downgradeItemCollection(JSONObject newCollection) throws JSONException
	{
		JSONArray standardClasses = newCollection.optJSONArray("standardClasses");

		if (standardClasses != null)
		{
			JSONObject obj;
			JSONArray newStandardClasses = new JSONArray();

			int mmsAndSms = 0;
			int length = standardClasses.length();
			for (int i = 0; i < length; i++)
			{
				JSONObject standardClass = standardClasses.getJSONObject(i);
				// Only the first key of each array element is read, so extra keys in the same
				// element are ignored.
				String key = standardClass.keys().next().toString();
				if (key.length() > 0)
				{
					Object value = standardClass.get(key);
					// A nested object supplies its "count" field, defaulting to 0, and otherwise
					// the value itself must be an int, or getInt throws JSONException.
					int count = (value instanceof JSONObject) ? standardClass.getJSONObject(key).optInt("count", 0) : standardClass.getInt(key);

					/* mms, sms and messages counts are combined into a single messages.sync entry */
					if (key.equals(MMS) || key.equals(SMS) || key.equals(MESSAGES))
					{
						// For example, {"sms.sync":3} and {"mms.sync":2} add up to 5 and end up as
						// one {"messages.sync":5} element.
						mmsAndSms += count;
					}
					else if (key.equals(CALL_LOGS) || key.equals(CONTACTS))
					{
						// Windows keeps the attachment collection as a JSON object; other OS's get the plain count.
						if (os.compareToIgnoreCase(SourceInfo.Os.windows.toString()) == 0)
						{
							if (value instanceof JSONObject)
							{
								obj = new JSONObject();
								// If the source object lacks path, modified or size, get throws
								// and the catch falls back to the bare count, so the entry is
								// still emitted.
								try
								{
									JSONObject object = new JSONObject();

									object.put("path", ((JSONObject)value).get("path"));
									object.put("id", key);
									object.put("count", count);
									object.put("drm", "false");
									object.put("status", "pending");
									object.put("modified", ((JSONObject)value).get("modified"));
									object.put("size", ((JSONObject)value).get("size"));

									obj.put(key, object);
								}
								catch (Exception e)
								{
									obj.put(key, count);
								}

								newStandardClasses.put(obj);
							}
						}
						else if (os.compareToIgnoreCase(SourceInfo.Os.ios.toString()) == 0)
						{
							obj = new JSONObject();
							obj.put(key, count);
							newStandardClasses.put(obj);
						}
						else
						{
							obj = new JSONObject();
							obj.put(key, count);
							newStandardClasses.put(obj);
						}
					}
				}
			}

			// The merged entry is appended after all other entries and is left out completely when
			// the total is zero.
			if (mmsAndSms > 0)
			{
				obj = new JSONObject();
				obj.put(MESSAGES, mmsAndSms);
				newStandardClasses.put(obj);
			}

			// Replaces the original array under the same key, so callers holding newCollection see
			// the converted form.
			newCollection.remove("standardClasses");
			newCollection.put("standardClasses", newStandardClasses);
		}
		return newCollection;
	}

	JSONObject upgradeItemCollection(JSONObject newCollection)
	{
		return newCollection;
	}

	public int getComparisonDepth()
	{
		return comparisonDepth;
	}

	public void setComparisonDepth(int comparisonDepth)
	{
		this.comparisonDepth = comparisonDepth;
	}

	public CompatibilityMatrix getCompatibilityMatrix()
	{
		return compatibilityMatrix;
	}
}
