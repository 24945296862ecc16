package nl.melroza.lib;

import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin for testing
 */
public class TestApiPlugin extends CordovaPlugin
{	
	private static final String TAG = "TestApiPlugin";
	/**
	 * Without a reporter every action is reported as handled but ignored.
	 */
	private JavaScriptTestReporter m_reporter;
	/**
	 * Holds the last created instance, so a second construction replaces the one tests can reach.
	 */
	private static TestApiPlugin s_instance = null;
	
	/**
	 * Static method to get the last created instance
	 */
	public static TestApiPlugin getInstance() {
		return s_instance;
	}
	
	/**
	 * Initialize plugin and remember it as the current instance.
	 */
	public TestApiPlugin() throws Exception
	{
		s_instance = this;
	}
	
	/**
	 * Process request from JS
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		boolean processed = true;
		// With no reporter this returns true even for unknown actions; only with a reporter do
		// unknown actions return false.
		if (m_reporter != null) {
			if (action.equals("testStarted")) {
				Log.d(TAG, "testStarted");
				m_reporter.testStarted();
			}
			else if (action.equals("testStopped")) {
				Log.d(TAG, "testStopped");
				m_reporter.testStopped();
			}
			else if (action.equals("reportOk")) {
				Log.d(TAG, "reportOk");
				String msg = getMessage(args);
				// Messages without a readable msg field are dropped without reporting.
				if (msg != null)
					m_reporter.reportOk(msg);
			}
			else if (action.equals("reportFail")) {
				Log.d(TAG, "reportFail");
				String msg = getMessage(args);
				if (msg != null)
					m_reporter.reportFail(msg);
			}
			else
				processed = false;
		}
		return processed;
	}
	
	public void setReporter(JavaScriptTestReporter reporter)
	{
		m_reporter = reporter;
	}
	
	/**
	 * Helper to obtain the main "msg" argument that's passed in from JS
	 * @return message or null if not found
	 */
	private String getMessage(JSONArray args)
	{
		String msg = null;
		try {
			// Expects the first argument to be an object with a msg field; a missing argument or
			// field yields null.
			Object obj = args.getJSONObject(0).get("msg");
			// Non-string values are turned into their string form.
			msg = String.valueOf(obj);
		}
		catch (JSONException e) {
			//ignore
		}
		return msg;
	}
	
	/**
	 * Interface for getting reports from the JS Jasmine tests
	 */
	public interface JavaScriptTestReporter
	{
		/** called by plugin when testing starts */
		void testStarted();
		
		/** called by plugin when testing is stopped */
		void testStopped();
		
		/** called by plugin when a test failed */
		void reportFail(String msg);
		
		/** called by plugin when a test succeeded */
		void reportOk(String msg);
	}
}
