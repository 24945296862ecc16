/*
 * Stand-in for the Hyves API client nl.hyves.api.Hyves (a sign-in service, not rebuilt): its log-in
 * screen is started for a result and answers with the extras "oauth_token", "oauth_token_secret" and
 * "userid", or "error"; calls are answered from their input and the session, and
 * opengraph.createRespect records the url it respects.
 */
package nl.hyves.api;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hyves {
    public static final int AUTHORIZE_ACTIVITY_CODE = 4343;
    private static final String LOGIN_ACTION = "nl.hyves.api.LOGIN";

    private final String m_consumerKey;
    private String m_token = null;
    private String m_tokenSecret = null;
    private DialogListener m_authorizeListener;
    private final List<String> m_respectedUrls = new ArrayList<String>();

    public interface DialogListener {
        void onComplete(String accessToken, String accessTokenSecret, String userId);

        void onError(HyvesError e);

        void onCancel();
    }

    public Hyves(String consumerKey, String consumerSecret) {
        m_consumerKey = consumerKey;
    }

    public void setTokenWithSecret(String token, String secret) {
        m_token = token;
        m_tokenSecret = secret;
    }

    public boolean isSessionValid() {
        return m_token != null && m_tokenSecret != null;
    }

    public void authorize(Activity activity, String methods, DialogListener listener) {
        m_authorizeListener = listener;
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putExtra("consumer_key", m_consumerKey);
        intent.putExtra("methods", methods);
        activity.startActivityForResult(intent, AUTHORIZE_ACTIVITY_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTHORIZE_ACTIVITY_CODE || m_authorizeListener == null) {
            return;
        }
        if (data != null && data.hasExtra("error")) {
            m_authorizeListener.onError(new HyvesError(data.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_OK) {
            setTokenWithSecret(data.getStringExtra("oauth_token"), data.getStringExtra("oauth_token_secret"));
            m_authorizeListener.onComplete(m_token, m_tokenSecret, data.getStringExtra("userid"));
        } else {
            m_authorizeListener.onCancel();
        }
    }

    public String request(String method, String... params) throws JSONException {
        Map<String, String> paramMap = new HashMap<String, String>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            paramMap.put(params[i], params[i + 1]);
        }
        return request(method, paramMap);
    }

    public String request(String method, Map<String, String> params) throws JSONException {
        if (method.equals("opengraph.createRespect")) {
            m_respectedUrls.add(params.get("target_url"));
            JSONObject respect = new JSONObject().put("respectid", String.valueOf(m_respectedUrls.size()));
            return new JSONObject().put("respect", new JSONArray().put(respect)).toString();
        }
        return new JSONObject().put("method", method).put("params", new JSONObject(params))
                .put("oauth_token", m_token).toString();
    }
}
