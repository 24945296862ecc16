/*
 * Stand-in for the Twitter client me.grantland.twitter.Twitter (a sign-in service, not rebuilt): its
 * log-in screen is started for a result and answers with the extras "oauth_token" and
 * "oauth_token_secret", or "error"; requests are answered from their input and the session.
 */
package me.grantland.twitter;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Twitter {
    public static final int AUTHORIZE_ACTIVITY_CODE = 4242;
    private static final String LOGIN_ACTION = "me.grantland.twitter.LOGIN";

    private final String m_consumerKey;
    private String m_token = null;
    private String m_tokenSecret = null;
    private DialogListener m_authorizeListener;

    public interface DialogListener {
        void onComplete(String accessToken, String accessTokenSecret);

        void onError(TwitterError e);

        void onCancel();
    }

    public Twitter(String consumerKey, String consumerSecret) {
        m_consumerKey = consumerKey;
    }

    public void setTokenWithSecret(String token, String secret) {
        m_token = token;
        m_tokenSecret = secret;
    }

    public boolean isSessionValid() {
        return m_token != null && m_tokenSecret != null;
    }

    public void authorize(Activity activity, DialogListener listener) {
        m_authorizeListener = listener;
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putExtra("consumer_key", m_consumerKey);
        activity.startActivityForResult(intent, AUTHORIZE_ACTIVITY_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTHORIZE_ACTIVITY_CODE || m_authorizeListener == null) {
            return;
        }
        if (data != null && data.hasExtra("error")) {
            m_authorizeListener.onError(new TwitterError(data.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_OK) {
            setTokenWithSecret(data.getStringExtra("oauth_token"), data.getStringExtra("oauth_token_secret"));
            m_authorizeListener.onComplete(m_token, m_tokenSecret);
        } else {
            m_authorizeListener.onCancel();
        }
    }

    public String request(String method, String path, String... params) throws JSONException {
        Map<String, String> paramMap = new HashMap<String, String>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            paramMap.put(params[i], params[i + 1]);
        }
        return request(method, path, paramMap);
    }

    public String request(String method, String path, Map<String, String> params) throws JSONException {
        return new JSONObject().put("method", method).put("path", path).put("params", new JSONObject(params))
                .put("oauth_token", m_token).toString();
    }
}
