/*
 * Holds the session and access tokens for the Ignite web service and sends HTTP requests to it.
 * The constructor restores a saved access token from the activity's private preferences, and
 * setAccessToken writes each change back there. setSessionToken trades a new session token for an
 * access token with a blocking GET to /access_token, made through request. Both request overloads
 * end in the Map version, which builds one query string from a token and the parameters, runs it
 * on the shared DefaultHttpClient and returns the response body as text, or an empty string on
 * failure.
 */
package nl.lantabex.ignite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gdata.util.common.base.PercentEscaper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.plugins.Social;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Ignite
{
	static private final String TAG = "Ignite";
	/**
	 * Prefix of every request URL, with the path given to request appended straight after it, so
	 * paths such as /access_token start with a slash. The system property ignite.base.url replaces
	 * the built-in default when set.
	 */
	static public final String IGNITE_BASE_URL = System.getProperty("ignite.base.url", "https://auth.example/api/v1");

	private Activity m_activity = null;
	/**
	 * Kept only in memory; unlike the access token it is not written to preferences.
	 */
	private String m_sessionToken = null;
	/**
	 * Sent in preference to the session token when a request is built, and mirrored in preferences
	 * under ignite_access_token.
	 */
	private String m_accessToken = null;
	private DefaultHttpClient m_httpClient = null;

	private final SharedPreferences m_prefs;

	/** Construct session handler for the given activity. */
	public Ignite(Activity activity)
	{
		m_activity = activity;
		// Preferences are per activity, so the saved token is only found again by an Ignite built
		// on the same activity class.
		m_prefs = m_activity.getPreferences(Activity.MODE_PRIVATE);

		String accessToken = m_prefs.getString("ignite_access_token", null);
		if (accessToken != null)
		{
			// m_accessToken is still null at this point, so setAccessToken takes the change branch
			// and commits the same value back to preferences.
			setAccessToken(accessToken);
		}

		m_httpClient = new DefaultHttpClient();
		// With Expect: 100-continue turned off, a POST is sent at once instead of waiting for an
		// interim reply from the server.
		m_httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
	}

	/** Obtain current session token. */
	public String getSessionToken()
	{
		return m_sessionToken;
	}

	/** Set the current session token. */
	public void setSessionToken(String sessionToken)
	{
		// Acts only on a change, so a repeated token, or null while already null, makes no network
		// call.
		if ((m_sessionToken == null) || (!m_sessionToken.equals(sessionToken)))
		{
			m_sessionToken = sessionToken;
			if (m_sessionToken != null)
			{
				try
				{
					// Blocks the calling thread on network I/O. Because request prefers
					// m_accessToken, this call sends a previously stored access token instead of
					// the new session token whenever one exists.
					String json = request("GET", "/access_token", "app_secret", Social.IgniteAppSecret);
					// A failed request returns an empty string, which JSONObject rejects with
					// JSONException and so ends in the catch below; a reply without an
					// access_token key ends there too.
					JSONObject jsonObject = new JSONObject(json);
					String accessToken = jsonObject.getString("access_token");
					// An empty token is not stored, so any earlier access token stays in use.
					if (accessToken.length() > 0)
					{
						setAccessToken(accessToken);
					}
					else
					{
						Log.d(TAG, "Empty access token in Ignite reply");
					}
				}
				catch (JSONException e)
				{
					Log.d(TAG, "No access token in Ignite reply");
				}
			}
		}
	}

	/** Obtain current access token. */
	public String getAccessToken()
	{
		return m_accessToken;
	}

	/** Set the current access token. */
	public void setAccessToken(String accessToken)
	{
		// Null over null still enters this branch and removes the key again.
		if ((m_accessToken == null) || (!m_accessToken.equals(accessToken)))
		{
			m_accessToken = accessToken;
			SharedPreferences.Editor editor = m_prefs.edit();
			if (m_accessToken == null)
			{
				editor.remove("ignite_access_token");
			}
			else
			{
				editor.putString("ignite_access_token", m_accessToken);
			}
			// commit writes synchronously, so the token is stored before the log line runs.
			editor.commit();
			Log.d(TAG, "Access token saved");
		}
	}

	/** Test if a session or access token is present. */
	public boolean isSessionValid()
	{
		return ((m_sessionToken != null) || (m_accessToken != null));
	}

	/** Request data from Ignite. */
	public String request(String method, String url, String... params)
	{
		Map<String, String> paramMap = new HashMap<String, String>();
		// Reads the varargs as key, value pairs. With an odd count the last key has no value and
		// is dropped, e.g. ("a", "1", "b") yields only a=1; a repeated key keeps its last value.
		for (int i = 0; i < params.length - 1; i += 2)
		{
			paramMap.put(params[i], params[i + 1]);
		}
		return request(method, url, paramMap);
	}

	/** Request data from Ignite. */
	public String request(String method, String url, Map<String, String> params)
	{
		try
		{
			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append(IGNITE_BASE_URL);
			sbUrl.append(url);
			sbUrl.append("?");

			// Escapes everything except letters, digits and the listed characters, and writes
			// spaces as %20 rather than +; slash, question mark, colon and the rest of the list
			// pass through unchanged.
			PercentEscaper escaper = new PercentEscaper("-_.!~*'()@:$,;/?:", false);
			// At most one token is sent: the access token if set, otherwise the session token,
			// otherwise none. With no token the query starts with the first parameter's ampersand,
			// as in ?&k=v.
			if (m_accessToken != null)
			{
				sbUrl.append("access_token=" + escaper.escape(m_accessToken));
			}
			else if (m_sessionToken != null)
			{
				sbUrl.append("session_token=" + escaper.escape(m_sessionToken));
			}

			// HashMap order is undefined, so parameters may appear in any order; entries with null
			// values are left out.
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				if (entry.getValue() != null)
				{
					sbUrl.append("&");
					sbUrl.append(escaper.escape(entry.getKey()));
					sbUrl.append("=");
					sbUrl.append(escaper.escape(entry.getValue()));
				}
			}

			HttpUriRequest httpRequest;
			if (method.equals("GET"))
			{
				httpRequest = new HttpGet(sbUrl.toString());
			}
			else if (method.equals("POST"))
			{
				// POST also carries its parameters in the URL; no body is attached.
				httpRequest = new HttpPost(sbUrl.toString());
			}
			else
			{
				Log.d(TAG, "Invalid HTTP method: " + method);
				// Any method other than GET or POST returns an empty string without sending
				// anything.
				return "";
			}

			HttpResponse httpResponse = m_httpClient.execute(httpRequest);

			// Reads the whole body whatever the status code, using the platform default charset.
			// Each line gets a trailing newline, so a one-line reply comes back as that line plus
			// a newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()), 8192);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line).append("\n");
			}
			return sb.toString();
		}
		catch (MalformedURLException e)
		{
			Log.d(TAG, "Malformed URL exception: " + e.toString());
			return "";
		}
		catch (IOException e)
		{
			// Network failures end here, and callers see an empty string, the same as for an
			// invalid method.
			Log.d(TAG, "I/O exception: " + e.toString());
			return "";
		}
	}
}
