/*
 * Stand-in for the Facebook Android SDK's Facebook client (a sign-in service, not rebuilt): its log-in
 * screen is started for a result and answers with the extras "access_token" and "expires_in" (seconds,
 * 0 for never), or "error"; requests are answered from their input and the session.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    public static final int AUTHORIZE_ACTIVITY_CODE = 32665;
    private static final String LOGIN_ACTION = "com.facebook.android.LOGIN";

    private final String m_appId;
    private String m_accessToken = null;
    private long m_accessExpires = 0;
    private DialogListener m_authorizeListener;
    private int m_postCount = 0;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        m_appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        m_authorizeListener = listener;
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putExtra("client_id", m_appId);
        intent.putExtra("scope", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, AUTHORIZE_ACTIVITY_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTHORIZE_ACTIVITY_CODE || m_authorizeListener == null) {
            return;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null && resultCode == Activity.RESULT_OK) {
            m_authorizeListener.onFacebookError(new FacebookError(error));
        } else if (error != null) {
            m_authorizeListener.onError(new DialogError(error));
        } else if (resultCode == Activity.RESULT_OK) {
            setAccessToken(data.getStringExtra("access_token"));
            long expiresIn = Long.parseLong(data.getStringExtra("expires_in"));
            setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
            m_authorizeListener.onComplete(data.getExtras());
        } else {
            m_authorizeListener.onCancel();
        }
    }

    public boolean isSessionValid() {
        return m_accessToken != null && (m_accessExpires == 0 || System.currentTimeMillis() < m_accessExpires);
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    public void setAccessToken(String accessToken) {
        m_accessToken = accessToken;
    }

    public long getAccessExpires() {
        return m_accessExpires;
    }

    public void setAccessExpires(long accessExpires) {
        m_accessExpires = accessExpires;
    }

    /** There is no token service to extend against here. */
    public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener) {
        return false;
    }

    public void logout(Context context) {
        m_accessToken = null;
        m_accessExpires = 0;
    }

    /** A dialog's post completes at once. */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("post_id", action + "_" + (++m_postCount));
        listener.onComplete(values);
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) throws JSONException {
        JSONObject params = new JSONObject();
        for (String key : parameters.keySet()) {
            params.put(key, parameters.getString(key));
        }
        return new JSONObject().put("path", graphPath).put("method", httpMethod).put("params", params)
                .put("access_token", m_accessToken).toString();
    }
}
