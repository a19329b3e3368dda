package com.vallevel.sync.client.http;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the cookies of the sync server between sessions: copies them from and to an http client
 * and saves them in the application's preferences.
 */
public class BCookiesManager
{
	private static final String PREFS = "sync_cookies";
	private static final String KEY = "cookies";

	private Map<String, Cookie> _cookies = new HashMap<String, Cookie>();

	public Map<String, Cookie> getCookies()
	{
		return _cookies;
	}

	public void setCookies(Map<String, Cookie> cookies)
	{
		_cookies = cookies != null ? cookies : new HashMap<String, Cookie>();
	}

	public boolean hasCookie(String name)
	{
		return _cookies.containsKey(name);
	}

	/** Takes the cookies the client received; the caller saves them. */
	public void getCookiesClient(Context context, DefaultHttpClient client)
	{
		_cookies.clear();
		Date now = new Date();
		for (Cookie cookie : client.getCookieStore().getCookies())
		{
			if (cookie.isExpired(now))
				continue;
			_cookies.put(cookie.getName(), cookie);
		}
	}

	/** Gives the client the cookies loaded before the request. */
	public void setCookiesClient(Context context, DefaultHttpClient client)
	{
		CookieStore store = client.getCookieStore();
		for (Cookie cookie : _cookies.values())
		{
			store.addCookie(cookie);
		}
	}

	/** Forgets every cookie, the saved ones and those of the client when one is given. */
	public void removeAllCookies(Context context, DefaultHttpClient client)
	{
		_cookies.clear();
		if (client != null)
			client.getCookieStore().clear();
		if (context != null)
			prefs(context).edit().remove(KEY).commit();
	}

	public void serializeCookies(Context context)
	{
		JSONArray array = new JSONArray();
		try
		{
			for (Cookie cookie : _cookies.values())
			{
				JSONObject o = new JSONObject();
				o.put("name", cookie.getName());
				o.put("value", cookie.getValue());
				o.put("domain", cookie.getDomain());
				o.put("path", cookie.getPath());
				if (cookie.getExpiryDate() != null)
					o.put("expiry", cookie.getExpiryDate().getTime());
				array.put(o);
			}
		}
		catch (JSONException e)
		{
			return;
		}
		prefs(context).edit().putString(KEY, array.toString()).commit();
	}

	public void deserializeCookies(Context context)
	{
		String saved = prefs(context).getString(KEY, null);
		if (saved == null)
			return;
		try
		{
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject o = array.getJSONObject(i);
				BasicClientCookie cookie = new BasicClientCookie(o.getString("name"), o.optString("value", null));
				cookie.setDomain(o.optString("domain", null));
				cookie.setPath(o.optString("path", null));
				if (o.has("expiry"))
					cookie.setExpiryDate(new Date(o.getLong("expiry")));
				if (cookie.isExpired(new Date()))
					continue;
				_cookies.put(cookie.getName(), cookie);
			}
		}
		catch (JSONException e)
		{
			// unreadable: start without cookies
		}
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
