/*
 * Bridges JavaScript actions to Facebook, Hyves, Twitter, Ignite and e-mail for logging in,
 * sharing, sending raw API requests, picking friends and dropping credentials. Saved tokens live
 * in the activity's private SharedPreferences and are loaded back into the factory's service
 * objects before each session check. Network calls run on Cordova's thread pool, and the share
 * dispatch runs on the UI thread. Logins that leave the app record the service in m_currentService
 * and register this plugin for activity results, so onActivityResult can hand the result back.
 * ChainedCallbackContext lets a share wait for a login and then run with the same callback id.
 */
package org.apache.cordova.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.List;

import me.grantland.twitter.Twitter;
import me.grantland.twitter.TwitterError;

import nl.hyves.api.Hyves;
import nl.hyves.api.HyvesError;
import nl.lantabex.SocialServiceException;
import nl.lantabex.SocialServiceFactorySingleton;
import nl.lantabex.Util;
import nl.lantabex.container.FriendSelectorActivity;
import nl.lantabex.ignite.Ignite;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Social extends CordovaPlugin {
	/**
	 * Configuration values set from outside this class. Of these, the methods here read only
	 * FacebookPermissions, HyvesMethods and IgniteAppKey.
	 */
	public static String FacebookAppId;
	public static String[] FacebookPermissions;
	public static String HyvesOAuthKey;
	public static String HyvesOAuthSecret;
	public static String HyvesMethods;
	public static String TwitterOAuthKey;
	public static String TwitterOAuthSecret;
	public static String IgniteAppKey;
	public static String IgniteAppSecret;

	/**
	 * Records which service's login result onActivityResult should pass on. With None, no branch
	 * of that switch runs.
	 */
	private enum Service {None, Facebook, Hyves, Twitter};
	
	private static final String TAG = "Social";
	/**
	 * Gives the shared service objects. Tokens set on them here stay in memory for as long as the
	 * singleton lives.
	 */
	private SocialServiceFactorySingleton m_socialServiceFactory;
	private SharedPreferences m_prefs;
	/**
	 * Written only by setCurrentActivity and read in onActivityResult. No code here puts it back
	 * to None after a login finishes.
	 */
	private Service m_currentService = Service.None;
	
	/**
	 * Every action method uses the factory and m_prefs, so these must be set before execute runs.
	 * getPreferences returns a preferences file private to this activity.
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	    super.initialize(cordova, webView);
	    final Activity activity = cordova.getActivity();
	    m_socialServiceFactory = SocialServiceFactorySingleton.getInstance();
	    m_socialServiceFactory.setActivity(activity);
	    m_prefs = activity.getPreferences(Context.MODE_PRIVATE);
	}
	
    /**
     * Any exception is logged and reported, and its message goes to the callback as the error.
     */
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    	// This try only covers the work done on the calling thread. Runnables sent to the UI
    	// thread or the pool catch their own errors, because those errors never reach this
    	// handler.
    	try {
	    	if (action.equals("requestAccess")) {
	            String service = args.getString(0);
	            this.requestAccess(service, callbackContext);
	            return true;
	        } else if (action.equals("hasIgniteAccess")) {
	        	this.hasIgniteAccess(callbackContext);
	        	return true;
	        } else if (action.equals("getIgniteToken")) {
	        	this.getIgniteToken(callbackContext);
	        	return true;
	        } else if (action.equals("requestIgniteSession")) {
	        	String service = args.getString(0);
	            String accessToken = args.getString(1);
	            this.requestIgniteSession(service, accessToken, callbackContext);
	            return true;
	        } else if (action.equals("setIgniteSession")) {
	        	String sessionToken = args.getString(0);
	            this.setIgniteSession(sessionToken, callbackContext);
	            return true;
	        } else if (action.equals("shareUrl")) {
	            // shareUrl runs on the UI thread because it opens dialogs and activities. The
	            // action returns true right away, and the result arrives later through
	            // callbackContext.
	            final JSONArray finalArgs = args;
	        	Activity activity = this.cordova.getActivity();
				activity.runOnUiThread(new Runnable() {
		            public void run() {
		            	try {
							// Expected argument order is service, url, subject, message,
							// serviceUrl. A missing index throws JSONException, which the catch
							// below reports.
							Social.this.shareUrl(finalArgs.getString(0), finalArgs.getString(1), 
									finalArgs.getString(2), finalArgs.getString(3), 
									finalArgs.getString(4), callbackContext);
	        			} catch (Exception e) {
							onException(e);
							callbackContext.error(e.toString());
						}
		            }
		        });
	            return true;
	        } else if (action.equals("selectFriends")) {
	        	JSONArray friends = args.getJSONArray(0);
	        	JSONObject options = args.getJSONObject(1);
	            this.selectFriends(friends, options, callbackContext);
	            return true;
	        } else if (action.equals("request")) {
	        	String service = args.getString(0);
	        	String method = args.getString(1);
	        	String path = args.getString(2);
	        	JSONObject parameters = args.getJSONObject(3);
	            this.request(service, method, path, parameters, callbackContext);
	            return true;
	        } else if (action.equals("forgetAccess")) {
	        	String service = args.getString(0);
	            this.forgetAccess(service, callbackContext);
	            return true;
	        } 
    	} catch (Exception e) {
			this.onException(e);
			callbackContext.error(e.toString());
			return true;
		}
        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }
	
    /**
     * Logs at debug level and sends the exception to BugSenseHandler. It does not notify the
     * JavaScript side, so callers also call error themselves.
     */
    private void onException(Exception e) {
		Log.d(TAG, e.toString());
		BugSenseHandler.sendException(e);
	}
    
	/**
     * Logs in the user with the specified service.
     */
    protected void requestAccess(String service, CallbackContext callbackContext) throws SocialServiceException {
    	// Service names are matched exactly and are case-sensitive. An unknown name reports an
    	// error and does not throw.
    	if (service.equals("facebook")) {
    		this.requestFacebookAccess(callbackContext);
        } else if (service.equals("hyves")) {
        	this.requestHyvesAccess(callbackContext);
        } else if (service.equals("twitter")) {
        	this.requestTwitterAccess(callbackContext);
	    } else {
        	callbackContext.error("Unknown service");
        }
    }
    
    /**
     * Shares the specified url through the specified service.
     */
    protected void shareUrl(String service, String url, String subject, String message, String serviceUrl, CallbackContext callbackContext) throws SocialServiceException {
    	// Each target uses a different subset of the arguments. Facebook takes url, subject and
    	// message, Hyves only url, Twitter serviceUrl and message, e-mail subject and message, and
    	// Ignite only message.
    	if (service.equals("facebook")) {
    		this.shareUrlOnFacebook(url, subject, message, callbackContext);
        } else if (service.equals("hyves")) {
        	this.shareUrlOnHyves(url, callbackContext);
        } else if (service.equals("twitter")) {
        	this.shareUrlOnTwitter(serviceUrl, message, callbackContext);
	    } else if (service.equals("email")) {
	    	this.shareUrlByEmail(subject, message, callbackContext);
	    } else if (service.equals("ignite")) {
	    	// Plain "ignite" passes a null service filter to the feed post.
	    	this.shareUrlThroughIgnite(null, message, callbackContext);	    	
	    } else if ((service.startsWith("ignite(")) && (service.endsWith(")"))) {
	    	// "ignite(" is 7 characters, so "ignite(hyves)" gives "hyves". "ignite()" gives an
	    	// empty string.
	    	String igniteService = service.substring(7, service.length() - 1);
	    	this.shareUrlThroughIgnite(igniteService, message, callbackContext);
	    } else {
        	callbackContext.error("Unknown service");
        }
    }
    
    /**
     * Sends a raw API request to the specified service on a background thread.
     */
    protected void request(String service, String method, String path, JSONObject parameters, final CallbackContext callbackContext) {
    	final String finalService = service;
    	final String finalMethod = method;
    	final String finalPath = path;
    	final JSONObject finalParameters = parameters;

    	// The name is checked on the calling thread, so an unknown service fails before any work
    	// is queued.
    	if ((service.equals("facebook")) || (service.equals("hyves")) ||
    		(service.equals("twitter")) || (service.equals("ignite"))) {
    		this.cordova.getThreadPool().execute(new Runnable() {
    			public void run() {
    				try {
    					String result;
    					if (finalService.equals("facebook")) {
    						// The argument order differs by client. Facebook takes path, Bundle
    						// and then method, Hyves takes no method, and Twitter and Ignite take
    						// the method first.
    						result = Social.this.m_socialServiceFactory.facebook().request(finalPath, Util.jsonObjectToBundle(finalParameters), finalMethod);
    					} else if (finalService.equals("hyves")) {
    						result = Social.this.m_socialServiceFactory.hyves().request(finalPath, Util.jsonObjectToMap(finalParameters));
    					} else if (finalService.equals("twitter")) {
    						result = Social.this.m_socialServiceFactory.twitter().request(finalMethod, finalPath, Util.jsonObjectToMap(finalParameters));
    					} else {
    						result = Social.this.m_socialServiceFactory.ignite().request(finalMethod, finalPath, Util.jsonObjectToMap(finalParameters));
    					}
    					// The response text is passed on unparsed. The caller has to interpret
    					// each service's format.
    					callbackContext.success(result);
    				} catch (Throwable ex) {
    					callbackContext.error(ex.toString());
    				}
    			}
    		});
		} else {
			callbackContext.error("Unknown service");
		}
    }
    
    /**
     * Removes stored credentials for the specified service, if any exist.
     */
    protected void forgetAccess(String service, CallbackContext callbackContext) {
    	// "all" clears the four services in a fixed order. success is sent straight after these
    	// calls, even though the Facebook clearing runs on the pool and may not have finished yet.
    	if (service.equals("facebook")) {
    		this.forgetFacebookAccess();
    	} else if (service.equals("hyves")) {
    		this.forgetHyvesAccess();
    	} else if (service.equals("twitter")) {
    		this.forgetTwitterAccess();
    	} else if (service.equals("ignite")) {
    		this.forgetIgniteAccess();
    	} else if (service.equals("all")) {
    		this.forgetFacebookAccess();
    		this.forgetHyvesAccess();
    		this.forgetTwitterAccess();
    		this.forgetIgniteAccess();
    	} else {
    		callbackContext.error("Unknown service");
    		return;
    	}
    	callbackContext.success();
    }
    
    /** 
     * Requests access token from Facebook.
     */
	protected void requestFacebookAccess(CallbackContext callbackContext) throws SocialServiceException {      
        // Stored values are loaded into the Facebook object before the validity check so a saved
        // login counts. An expiry of 0 means nothing was stored, so it is not applied.
        String oldAccessToken = m_prefs.getString("facebook_access_token", null);
        if (oldAccessToken != null) {
        	m_socialServiceFactory.facebook().setAccessToken(oldAccessToken);
        }
        long oldAccessExpires = m_prefs.getLong("facebook_access_expires", 0);
        if (oldAccessExpires != 0) {
        	m_socialServiceFactory.facebook().setAccessExpires(oldAccessExpires);
        }
        
        if (m_socialServiceFactory.facebook().isSessionValid()) {
        	// On a valid session the stored token string is returned. It is the same value
        	// FacebookDialogListener stores and returns after a fresh login.
        	callbackContext.success(oldAccessToken);
        } else {
        	Activity activity = this.cordova.getActivity();
			// authorize runs on the UI thread. An exception there is logged and reported, but it
			// is not passed to callbackContext.
			activity.runOnUiThread(new Runnable() {
			    public void run() {
			    	try {
						m_socialServiceFactory.facebook().authorize(cordova.getActivity(), 
								FacebookPermissions, new FacebookDialogListener(callbackContext));
	        		} catch (Exception e) {
						onException(e);
					}
		        }
			});
        	// Lets onActivityResult send the login activity's result to
        	// facebook.authorizeCallback.
        	this.setCurrentActivity(Service.Facebook);
        }
    }
	
    /**
     * Posts a url to Facebook.
     * This requires a valid access token to exist locally. If none is stored or if it is invalid,
     * the user will be prompted through the UI to login.
     */
    protected void shareUrlOnFacebook(String url, String subject, String message, CallbackContext callbackContext) throws SocialServiceException {
    	if (m_socialServiceFactory.facebook().isSessionValid()) {
    		this.doShareUrlOnFacebook(url, subject, message, callbackContext);
    	} else {
    		// After a login, FacebookDialogListener calls success(token) on this chain, which then
    		// runs doShareUrlOnFacebook with the same url, subject and message.
    		this.requestFacebookAccess(new ChainedCallbackContext(callbackContext, "doShareUrlOnFacebook", url, subject, message));
    	}
    }

    protected void doShareUrlOnFacebook(String url, String subject, String message, CallbackContext callbackContext) {
		// The subject fills both name and caption, and the message becomes the description.
		Bundle params = new Bundle();
        params.putString("name", subject);
        params.putString("caption", subject);
        params.putString("description", message);
        params.putString("link", url);

        try {
        	Facebook facebook = m_socialServiceFactory.facebook();
        	// The feed dialog reports completion as success and both error types as an empty error
        	// string. Cancel is only logged, so the JavaScript callback gets no result for it.
        	facebook.dialog(cordova.getActivity(), "feed", params, new Facebook.DialogListener() {
	            public void onFacebookError(FacebookError e) {
	            	Log.d(TAG, "onFacebookError");
	            	e.printStackTrace();
	            	callbackContext.error("");
	            }
	            
	            public void onError(DialogError e) {
	            	Log.d(TAG, "onError");
	            	e.printStackTrace();
	            	callbackContext.error("");
	            }
	            
	            public void onComplete(Bundle values) {
	            	callbackContext.success();
	            }
	            
	            public void onCancel() {
	                Log.d(TAG, "onCancel");
	            }
	            
	        });
		} catch (SocialServiceException e) {
			e.printStackTrace();
			callbackContext.error("");
		}
    }
    
    /** 
     * Requests access token and secret from Hyves.
     */
    protected void requestHyvesAccess(CallbackContext callbackContext) throws SocialServiceException {
        // A token is loaded back only when both token and secret are stored. A quick success below
        // also needs the stored user id.
        String oldAccessToken = m_prefs.getString("hyves_access_token", null);
        String oldAccessTokenSecret = m_prefs.getString("hyves_access_token_secret", null);
        if ((oldAccessToken != null) && (oldAccessTokenSecret != null)) {
        	m_socialServiceFactory.hyves().setTokenWithSecret(oldAccessToken, oldAccessTokenSecret);
        }
        String oldUserId = m_prefs.getString("hyves_user_id", null);

        if (m_socialServiceFactory.hyves().isSessionValid() && (oldUserId != null)) {
        	// The result has the form token:secret:userId. requestIgniteSession splits this same
        	// format.
        	callbackContext.success(oldAccessToken + ":" + oldAccessTokenSecret + ":" + oldUserId);
        } else {
        	m_socialServiceFactory.hyves().authorize(this.cordova.getActivity(), HyvesMethods, new HyvesDialogListener(callbackContext));
        	this.setCurrentActivity(Service.Hyves);
        }
    }
    
    /**
     * Posts a url to Hyves.
     * This requires a valid access token to exist locally. If none is stored or if it is invalid,
     * the user will be prompted through the UI to login.
     */
    protected void shareUrlOnHyves(String url, CallbackContext callbackContext) throws SocialServiceException {
    	if (m_socialServiceFactory.hyves().isSessionValid()) {
    		this.doShareUrlOnHyves(url, callbackContext);
    	} else {
    		this.requestHyvesAccess(new ChainedCallbackContext(callbackContext, "doShareUrlOnHyves", url));
    	}
    }
    
    /**
     * Creates a Hyves respect for the url; on an invalid session, logs in again and retries.
     */
    protected void doShareUrlOnHyves(String url, CallbackContext callbackContext) throws SocialServiceException {
    	// The request goes to the thread pool. The method returns before Hyves answers, and all
    	// outcomes arrive through callbackContext.
    	final Hyves hyves = m_socialServiceFactory.hyves();
    	final String finalUrl = url;
        this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// Calls Hyves' opengraph.createRespect with target_url set to the url.
					final String result = hyves.request("opengraph.createRespect", "target_url", finalUrl);
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.has("respect")) {
						// Only the first respect entry is checked. A non-empty respectid counts as
						// success.
						String respectid = jsonObj.getJSONArray("respect").getJSONObject(0).getString("respectid");
						if (respectid.length() > 0) {
							callbackContext.success();
						} else {
							callbackContext.error("Hyves didn't return respect ID");
						}
					} else if (jsonObj.has("error_code")) {
						int errorCode = jsonObj.getInt("error_code");
						String errorMessage = jsonObj.getString("error_message");
						// For error codes 17, 19 or 25, the stored Hyves credentials are dropped
						// and login is requested again, with the share chained to run after it.
						// Any other code passes the Hyves message to the caller.
						if ((errorCode == 17) || (errorCode == 19) || (errorCode == 25)) {
							Social.this.forgetHyvesAccess();
							Social.this.requestHyvesAccess(new ChainedCallbackContext(callbackContext, "doShareUrlOnHyves", finalUrl));
						} else {
							callbackContext.error(errorMessage);
						}						
					} else {
						callbackContext.error("Hyves didn't return respect ID");
					}
				} catch (Throwable ex) {
					callbackContext.error(ex.toString());
				}
			}
		});   	
    }

    /**
     * Requests access token and secret from Twitter.
     */
    protected void requestTwitterAccess(CallbackContext callbackContext) throws SocialServiceException {
    	// Same restore pattern as Hyves. Both token and secret must be stored to be loaded back.
    	String oldAccessToken = m_prefs.getString("twitter_access_token", null);
        String oldAccessTokenSecret = m_prefs.getString("twitter_access_token_secret", null);
        if ((oldAccessToken != null) && (oldAccessTokenSecret != null)) {
        	m_socialServiceFactory.twitter().setTokenWithSecret(oldAccessToken, oldAccessTokenSecret);
        }
        
        if (m_socialServiceFactory.twitter().isSessionValid()) {
        	// The result has the form token:secret. requestIgniteSession splits it with a limit of
        	// 2.
        	callbackContext.success(oldAccessToken + ":" + oldAccessTokenSecret);
        } else {
        	m_socialServiceFactory.twitter().authorize(this.cordova.getActivity(), new TwitterDialogListener(callbackContext));
        	this.setCurrentActivity(Service.Twitter);
        }
	}
        
    /**
     * Posts a message to Twitter through the Twitter app, or opens the service url in the browser.
     */
    protected void shareUrlOnTwitter(String serviceUrl, String message, CallbackContext callbackContext) throws SocialServiceException {
    	// Post the message to the Twitter app. If it's not installed, the browser is launched.
    	final Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.putExtra(Intent.EXTRA_TEXT, message);
    	intent.setType("text/plain");
    	boolean resolved = false;
    	// Searches the activities that accept a text/plain SEND for
    	// com.twitter.android.PostActivity. When found, it is launched directly in a new task with
    	// the message. callbackContext is not used in this method, so the caller gets no result.
    	List<ResolveInfo> lri = cordova.getActivity().getPackageManager().queryIntentActivities(intent, 0);
    	for (ResolveInfo ri : lri) {
    		if ("com.twitter.android.PostActivity".equals(ri.activityInfo.name)) {
    			resolved = true;    			
    			final ActivityInfo activity = ri.activityInfo;
    			final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
    			final Intent launchIntent = new Intent(Intent.ACTION_SEND);
    			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    			launchIntent.setComponent(name);
    			launchIntent.putExtra(Intent.EXTRA_TEXT, message);
    			cordova.getActivity().startActivity(launchIntent);
    			break;
    		}
    	}
    	if (! resolved) {
    		// Fallback when no match is found. If nothing can view serviceUrl,
    		// ActivityNotFoundException reaches the catch in execute's UI runnable, which reports
    		// it.
    		Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceUrl));
    		cordova.getActivity().startActivity(twitterIntent);
    	}
    }
    
    /**
     * Posts a status update to Twitter through the API.
     */
    protected void doShareUrlOnTwitter(String message, CallbackContext callbackContext) throws SocialServiceException {
    	final Twitter twitter = m_socialServiceFactory.twitter();
    	final String finalMessage = message;
        this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// After the method and the path, the arguments are key/value pairs sent as
					// request parameters.
					final String result = twitter.request("POST", "1/statuses/update", 
							"status", finalMessage,
							"trim_user", "true",
							"include_entities", "true");
					JSONObject jsonObj = new JSONObject(result);
					// An "error" key is checked before "id_str". A reply with neither counts as a
					// failure.
					if (jsonObj.has("error")) {
						callbackContext.error(jsonObj.getString("error"));
					} else if (jsonObj.has("id_str")) {
						callbackContext.success();
					} else {
						callbackContext.error("Twitter didn't return status ID");
					}
				} catch (Throwable ex) {
					callbackContext.error(ex.toString());
				}
			}
		});
    }
    
    /**
     * Posts a url through e-mail.
     */
    protected void shareUrlByEmail(String subject, String message, CallbackContext callbackContext) {
    	try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The chooser lets the user pick the mail app. Only a missing activity reaches the
			// callback; a launched chooser sends no success.
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			this.cordova.getActivity().startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			callbackContext.error("No activity for sending e-mail available");
		}
    }
    
    /**
     * Shares a URL through Ignite.
     */
    protected void shareUrlThroughIgnite(String igniteService, String message, CallbackContext callbackContext) throws SocialServiceException {
    	final Ignite ignite = m_socialServiceFactory.ignite();
    	// Needs a session token already set through requestIgniteSession or setIgniteSession. This
    	// path does not start a login.
    	if (! ignite.isSessionValid()) {
    		callbackContext.error("No Ignite session available");
    	} else {
    		final String finalMessage = message;
    		final String finalService = igniteService;
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					try {
						final String result = ignite.request("POST", "/users/me/feed", 
								"message", finalMessage, "services", finalService);
						JSONObject jsonObj = new JSONObject(result);
						// An errorCode of 0 means success. A missing errorCode key throws, and the
						// catch below reports it.
						if (jsonObj.getInt("errorCode") == 0) {
							callbackContext.success();
						} else {
							callbackContext.error("Failed to post through Ignite: " + jsonObj.getString("errorMessage"));
						}
					} catch (Throwable ex) {
						callbackContext.error(ex.toString());
					}
				}
			});
		}
    }
    
    /**
     * Selects friends using the FriendSelectorActivity class.
     */
    protected void selectFriends(JSONArray friends, JSONObject options, CallbackContext callbackContext) throws SocialServiceException {
    	final Activity activity = this.cordova.getActivity();
        final Intent intent = new Intent(activity, FriendSelectorActivity.class);
    	// friends and options go as JSON strings, and the callback id goes along too.
    	// onActivityResult uses the id to build a new context, since the original context is not
    	// kept.
    	intent.putExtra(FriendSelectorActivity.EXTRA_FRIENDS, friends.toString());
        intent.putExtra(FriendSelectorActivity.EXTRA_OPTIONS, options.toString());
        intent.putExtra(FriendSelectorActivity.EXTRA_CALLBACK_ID, callbackContext.getCallbackId());
        activity.startActivityForResult(intent, FriendSelectorActivity.DEFAULT_ACTIVITY_CODE); 
        this.cordova.setActivityResultCallback(this);
    }
    
    /**
	 * Reports whether a valid Ignite session exists.
	 */
	protected void hasIgniteAccess(CallbackContext callbackContext) throws SocialServiceException {
		// The answer is the string "true" or "false", not a boolean.
		callbackContext.success(m_socialServiceFactory.ignite().isSessionValid() ? "true" : "false");
	}
	
	/**
	 * Returns the Ignite access or session token, if available.
	 */
	protected void getIgniteToken(CallbackContext callbackContext) throws SocialServiceException {
		final Ignite ignite = m_socialServiceFactory.ignite();
		// The reply is ["access_token", token], ["session_token", token] or ["none"]. An access
		// token is chosen over a session token.
		JSONArray result = new JSONArray();
		if (ignite.getAccessToken() != null) {
			result.put("access_token");
			result.put(ignite.getAccessToken());
		} else if (ignite.getSessionToken() != null) {
			result.put("session_token");
			result.put(ignite.getSessionToken());
		} else {
			result.put("none");
		}
		callbackContext.success(result);
	}
	
	/**
	 * Requests a session token from Ignite.
	 */
	protected void requestIgniteSession(final String service, final String accessToken, final CallbackContext callbackContext) throws SocialServiceException {
		final Ignite ignite = m_socialServiceFactory.ignite();
		this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					String result;
					if (service.equals("facebook")) {
						result = ignite.request("GET", "/session_token/exchange", 
								"app_key", IgniteAppKey, "service", service, "token", accessToken);
					} else if (service.equals("hyves")) {
						// Expects the token:secret:userId string from requestHyvesAccess. For
						// example, "abc:def:42" sends token abc and secret def. Input without a
						// colon makes parts[1] throw, and the catch below reports it.
						String[] parts = accessToken.split(":", 3);
						result = ignite.request("GET", "/session_token/exchange", 
								"app_key", IgniteAppKey, "service", service, "token", parts[0], "secret", parts[1]);
					} else if (service.equals("twitter")) {
		    			// Expects token:secret. A limit of 2 keeps any further colons inside the
		    			// secret.
		    			String[] parts = accessToken.split(":", 2);
						result = ignite.request("GET", "/session_token/exchange", 
								"app_key", IgniteAppKey, "service", service, "token", parts[0], "secret", parts[1]);		    			
					} else {
						callbackContext.error("Unknown service for Ignite (" + service + ")");
		        		// Returns before parsing, because result was never assigned on this path.
		        		return;
					}
					JSONObject jsonObj = new JSONObject(result);
					String sessionToken = jsonObj.getString("session_token");
					if (sessionToken != null) {
						// Storing the token here makes isSessionValid true for later Ignite
						// shares, assuming the Ignite object bases validity on it.
						ignite.setSessionToken(sessionToken);
						callbackContext.success(sessionToken);
					} else {
						callbackContext.error("No session token in Ignite reply");
					}
				} catch (Throwable ex) {
					callbackContext.error(ex.toString());
				}
			}
		});
	}
	
	/**
	 * Sets a session token in Ignite.
	 */
	protected void setIgniteSession(String sessionToken, CallbackContext callbackContext) throws SocialServiceException {
		// An empty string clears both Ignite tokens rather than setting an empty session.
		if (sessionToken.length() == 0) {
			this.forgetIgniteAccess();
		} else {
			m_socialServiceFactory.ignite().setSessionToken(sessionToken);
		}
		callbackContext.success();
	}
	
    /**
     * Removes stored credentials for Facebook.
     */
    protected void forgetFacebookAccess() {
    	// Runs on the pool, so forgetAccess reports success before it finishes. Preferences are
    	// removed only if logout returns normally, and every error is ignored.
    	this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
			        m_socialServiceFactory.facebook().logout(cordova.getActivity());
			    	SharedPreferences.Editor editor = m_prefs.edit();
	            	editor.remove("facebook_access_token");
	            	editor.remove("facebook_access_expires");
	            	editor.commit();		    		
				} catch (Throwable ex) {
				}
			}
    	});    	
    }
    
    /**
     * Removes stored credentials for Hyves.
     */
    protected void forgetHyvesAccess() {
    	try {
    		// If the Hyves object cannot be obtained, the method returns early and the stored
    		// preferences stay in place.
    		m_socialServiceFactory.hyves().setTokenWithSecret(null, null);
		} catch (SocialServiceException e) {
			return;
		}    	
    	SharedPreferences.Editor editor = m_prefs.edit();
    	editor.remove("hyves_access_token");
    	editor.remove("hyves_access_token_secret");
    	editor.remove("hyves_user_id");
    	editor.commit();	    	
    }
    
    /**
     * Removes stored credentials for Twitter.
     */
    protected void forgetTwitterAccess() {
    	try {
    		m_socialServiceFactory.twitter().setTokenWithSecret(null, null);
		} catch (SocialServiceException e) {
			return;
		}
    	SharedPreferences.Editor editor = m_prefs.edit();
    	editor.remove("twitter_access_token");
    	editor.remove("twitter_access_token_secret");
    	editor.commit();
    }
    
    /**
     * Removes the session and access tokens for Ignite.
     */
    protected void forgetIgniteAccess() {
    	try {
        	final Ignite ignite = m_socialServiceFactory.ignite();
        	// Ignite tokens are kept only in memory in this class. There are no preference keys to
        	// remove.
        	ignite.setSessionToken(null);
        	ignite.setAccessToken(null);
		} catch (SocialServiceException e) {}
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);  
    	// The request code is the one selectFriends uses. The callback id travels inside the
    	// result intent because the original CallbackContext is not kept across the activity. A
    	// null data here, for example when the activity finished without an intent, would throw at
    	// getSerializableExtra.
    	if (requestCode == FriendSelectorActivity.DEFAULT_ACTIVITY_CODE) {
    		String callbackId = (String)data.getSerializableExtra(FriendSelectorActivity.EXTRA_CALLBACK_ID);
    		// The rebuilt context uses the saved id with this plugin's webView, so the JavaScript
    		// callback from selectFriends still receives the result.
    		CallbackContext callbackContext = new CallbackContext(callbackId, this.webView);
    		if (resultCode == Activity.RESULT_OK) {
    			String selectedUserIds = (String)data.getSerializableExtra(FriendSelectorActivity.EXTRA_SELECTED_USER_IDS);
    			callbackContext.success(selectedUserIds);
    		} else {
    			// Any result code other than RESULT_OK, including cancel, is reported as "User
    			// Cancelled".
    			callbackContext.error("User Cancelled");
    		}
    	} else {
	    	try {
				// Any other request code goes to the login recorded by setCurrentActivity.
				// SocialServiceException is ignored, so the login listener may not be called.
				switch (m_currentService) {
					case Facebook:
						Facebook facebook = m_socialServiceFactory.facebook();
						facebook.authorizeCallback(requestCode, resultCode, data);
						break;
					case Hyves:
						Hyves hyves = m_socialServiceFactory.hyves();
						hyves.authorizeCallback(requestCode, resultCode, data);
						break;
					case Twitter:
						Twitter twitter = m_socialServiceFactory.twitter();
						twitter.authorizeCallback(requestCode, resultCode, data);
						break;
					}
			} catch (SocialServiceException e) {}
    	}	    		
	}
	
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		try {
			Facebook facebook = m_socialServiceFactory.facebook();
			// Runs on every resume with no listener. A renewed token is not written to preferences
			// here; FacebookDialogListener saves the token only after a login.
			facebook.extendAccessTokenIfNeeded(cordova.getActivity(), null);
		} catch (SocialServiceException e) {
		}		
	}
    
    /**
     * Both steps are needed. Without registering the plugin, Cordova would not send the login
     * activity's result to onActivityResult.
     */
    private void setCurrentActivity(Service service) {
    	m_currentService = service;
    	this.cordova.setActivityResultCallback(this);    	
    }
    
    /**
     * Listener to receive login callbacks from the Hyves API.
     */
    private class HyvesDialogListener implements Hyves.DialogListener {
    	private final CallbackContext m_callbackContext;
    	
    	public HyvesDialogListener(CallbackContext callbackContext) {
    		super();
    		m_callbackContext = callbackContext;
		}

        public void onComplete(String accessToken, String accessTokenSecret, String userId) {
        	// commit writes the values synchronously, so a later requestHyvesAccess on any thread
        	// finds them.
        	SharedPreferences.Editor editor = m_prefs.edit();
        	editor.putString("hyves_access_token", accessToken);
    		editor.putString("hyves_access_token_secret", accessTokenSecret);
        	editor.putString("hyves_user_id", userId);
        	editor.commit();
        	m_callbackContext.success(accessToken + ":" + accessTokenSecret + ":" + userId);
        }
        
        public void onError(HyvesError e) {
        	m_callbackContext.error(e.toString());
        }

		public void onCancel() {
        	m_callbackContext.error("User Cancelled");
        }
    }
    
    /**
	 * Listener to receive login callbacks from the Twitter API.
	 */
    private class TwitterDialogListener implements Twitter.DialogListener {
    	private final CallbackContext m_callbackContext;
    	
    	public TwitterDialogListener(CallbackContext callbackContext) {
    		super();
    		m_callbackContext = callbackContext;
		}

        public void onComplete(String accessToken, String accessTokenSecret) {
        	SharedPreferences.Editor editor = m_prefs.edit();
        	editor.putString("twitter_access_token", accessToken);
    		editor.putString("twitter_access_token_secret", accessTokenSecret);
        	editor.commit();
        	m_callbackContext.success(accessToken + ":" + accessTokenSecret);
        }
        
		public void onError(TwitterError e) {
        	m_callbackContext.error(e.toString());
        }

        public void onCancel() {
        	m_callbackContext.error("User Cancelled");
        }
    }
	
    /**
     * Handles the result of Facebook authorize. On success it saves the token and expiry that
     * requestFacebookAccess reloads.
     */
    private class FacebookDialogListener implements Facebook.DialogListener {
    	private final CallbackContext m_callbackContext;
    	
    	public FacebookDialogListener(CallbackContext callbackContext) {
			super();
    		m_callbackContext = callbackContext;
		}

		@Override
		public void onComplete(Bundle values) {
			// Store the access token locally and call success with the access token
			Facebook facebook;
			try {
				facebook = m_socialServiceFactory.facebook();
				SharedPreferences.Editor editor = m_prefs.edit();
            	editor.putString("facebook_access_token", facebook.getAccessToken());
            	editor.putLong("facebook_access_expires", facebook.getAccessExpires());
            	editor.commit();
            	m_callbackContext.success(facebook.getAccessToken());
			} catch (SocialServiceException e) {
				m_callbackContext.error(e.toString());
			}
			
		}

		@Override
		public void onFacebookError(FacebookError e) {
			m_callbackContext.error(e.toString());		
		}

		@Override
		public void onError(DialogError e) {
			m_callbackContext.error(e.toString());
		}

		@Override
		public void onCancel() {
			m_callbackContext.error("User Cancelled");		
		}
    	
    }
    
    /**
     * Callback context that, on success, runs the named share method with the stored arguments.
     */
    private class ChainedCallbackContext extends CallbackContext {
    	private final String m_successMethod;
    	private final List<String> m_successArguments;
    	
		public ChainedCallbackContext(CallbackContext callbackContext, String successMethod, String ... successArguments) {
			super(callbackContext.getCallbackId(), Social.this.webView);
			m_successMethod = successMethod;
			m_successArguments = new ArrayList<String>();
			for (int i = 0; i < successArguments.length; i++) {
				m_successArguments.add(successArguments[i]);
			}
		}

		@Override
		public void success() {
			try {
				// Names are compared with ==, which matches because the constructors here are
				// called with the same string literals, which Java interns. Strings built at
				// runtime would not match.
				if (m_successMethod == "doShareUrlOnFacebook") {
					// A plain CallbackContext carries the share's result, so a success there goes
					// to JavaScript instead of starting this chain again.
					Social.this.doShareUrlOnFacebook(m_successArguments.get(0), m_successArguments.get(1), 
							m_successArguments.get(2), new CallbackContext(this.getCallbackId(), Social.this.webView));
				} else if (m_successMethod == "doShareUrlOnHyves") {
					Social.this.doShareUrlOnHyves(m_successArguments.get(0), new CallbackContext(this.getCallbackId(), Social.this.webView));
				} else if (m_successMethod == "doShareUrlOnTwitter") {
					Social.this.doShareUrlOnTwitter(m_successArguments.get(0), new CallbackContext(this.getCallbackId(), Social.this.webView));
				}
			} catch (Throwable t) {
				// Uses the inherited error, which reports to the original callback id.
				this.error(t.toString());
			}
		}

		@Override
		public void success(JSONObject message) {
			// The login payload, such as the token, is dropped. Only the fact of success is used.
			this.success();
		}

		@Override
		public void success(String message) {
			this.success();
		}

		@Override
		public void success(JSONArray message) {
			this.success();
		}

    }
    
}
