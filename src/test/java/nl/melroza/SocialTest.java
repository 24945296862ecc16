/*
 * Checks the Social plugin's log-in, sharing, requests and forgetting for Facebook, Hyves and
 * Twitter, and the email share. A log-in starts an activity for a result; logIn takes that started
 * intent, checks its request code and feeds back a result with the given extras, which the plugin
 * turns into a token answered to the page. Tokens are kept across activity restarts, so a
 * requestAccess after start answers without a log-in. Requests answer what each service client
 * built from the path, method, params and stored token.
 */
package nl.melroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.facebook.android.Facebook;

import me.grantland.twitter.Twitter;

import nl.hyves.api.Hyves;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * Social: log-in, sharing, requests and forgetting, with the sign-in stand-ins answering as their
 * log-in screens would.
 */
public class SocialTest extends ContainerTest {
    @Before
    public void setUp() {
        start();
    }

    /** Answers the log-in screen the app started, which must be the given service's. */
    protected void logIn(int requestCode, int resultCode, String... extras) {
        // Takes the next unanswered for-result start; its request code tells which service's
        // log-in screen was started.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, login.requestCode);
        Intent data = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        // Delivers the result to the activity, as the system would when the log-in screen closes.
        shadowOf(activity).receiveResult(login.intent, resultCode, data);
    }

    /**
     * Logs in to all three services in turn, each answered before the next starts, so the test
     * afterwards has every token stored.
     */
    private void logInEverywhere() {
        String facebook = exec("Social", "requestAccess", "[\"facebook\"]");
        logIn(Facebook.AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, "access_token", "fb-token", "expires_in", "3600");
        answer(facebook);
        String hyves = exec("Social", "requestAccess", "[\"hyves\"]");
        logIn(Hyves.AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, "oauth_token", "hv-token", "oauth_token_secret", "hv-secret", "userid", "42");
        // The Hyves answer joins token, secret and user id with colons.
        assertEquals("callbackSuccess \"hv-token:hv-secret:42\"", answer(hyves));
        String twitter = exec("Social", "requestAccess", "[\"twitter\"]");
        logIn(Twitter.AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, "oauth_token", "tw-token", "oauth_token_secret", "tw-secret");
        // The Twitter answer joins only token and secret.
        assertEquals("callbackSuccess \"tw-token:tw-secret\"", answer(twitter));
    }

    /**
     * Drops everything up to the first space, the callback kind, and parses the rest as a
     * one-element JSON array to get the unquoted string; callbackSuccess "x" gives x.
     */
    private static String string(String message) throws JSONException {
        return new JSONArray("[" + message.substring(message.indexOf(' ') + 1) + "]").getString(0);
    }

    @Test
    public void facebookLogInIsStoredAndReusedAfterRestart() {
        String callbackId = exec("Social", "requestAccess", "[\"facebook\"]");
        logIn(Facebook.AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, "access_token", "fb-token", "expires_in", "3600");
        assertEquals("callbackSuccess \"fb-token\"", answer(callbackId));

        start();
        assertEquals("callbackSuccess \"fb-token\"", call("Social", "requestAccess", "[\"facebook\"]"));
        // No log-in screen was started, so the token came from storage.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void hyvesAndTwitterLogInsAreStoredAndReusedAfterRestart() {
        logInEverywhere();
        start();
        assertEquals("callbackSuccess \"hv-token:hv-secret:42\"", call("Social", "requestAccess", "[\"hyves\"]"));
        assertEquals("callbackSuccess \"tw-token:tw-secret\"", call("Social", "requestAccess", "[\"twitter\"]"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledLogInAndUnknownServiceFail() {
        String callbackId = exec("Social", "requestAccess", "[\"twitter\"]");
        // A cancelled result carries no extras and answers User Cancelled.
        logIn(Twitter.AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED);
        assertEquals("callbackError \"User Cancelled\"", answer(callbackId));
        assertEquals("callbackError \"Unknown service\"", call("Social", "requestAccess", "[\"myspace\"]"));
    }

    @Test
    public void shareOnFacebookAndHyvesLogsInFirstWhenNeeded() {
        String args = "\", \"http://example.com/a\", \"Subject\", \"Message\", \"http://example.com/share\"]";
        String facebook = exec("Social", "shareUrl", "[\"facebook" + args);
        // A share that needs a log-in starts it first and answers the page only after that result
        // arrives.
        logIn(Facebook.AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, "access_token", "fb-token", "expires_in", "0");
        assertEquals("callbackSuccess null", answer(facebook));
        // The second share is answered with no further log-in result fed in.
        assertEquals("callbackSuccess null", call("Social", "shareUrl", "[\"facebook" + args));

        String hyves = exec("Social", "shareUrl", "[\"hyves" + args);
        logIn(Hyves.AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, "oauth_token", "t", "oauth_token_secret", "s", "userid", "1");
        assertEquals("callbackSuccess null", answer(hyves));
        assertEquals("callbackSuccess null", call("Social", "shareUrl", "[\"hyves" + args));
        // Neither second share started a log-in screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("callbackError \"Unknown service\"", call("Social", "shareUrl", "[\"fax" + args));
    }

    @Test
    public void shareOnTwitterUsesTheTwitterAppWhenThere() {
        String args = "[\"twitter\", \"http://example.com/a\", \"Subject\", \"Read this\", \"http://twitter.example/share\"]";
        // Without an app that takes a plain-text send, the share opens its last argument in a view
        // intent.
        exec("Social", "shareUrl", args);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://twitter.example/share", browser.getDataString());

        ResolveInfo twitterApp = new ResolveInfo();
        twitterApp.activityInfo = new ActivityInfo();
        twitterApp.activityInfo.name = "com.twitter.android.PostActivity";
        twitterApp.activityInfo.applicationInfo = new ApplicationInfo();
        twitterApp.activityInfo.applicationInfo.packageName = "com.twitter.android";
        // Registers an activity for plain-text sends, so the next share goes to it with the
        // message as its text.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitterApp);
        exec("Social", "shareUrl", args);
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android.PostActivity", post.getComponent().getClassName());
        assertEquals("Read this", post.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareByEmailOffersAChooser() {
        // The email share wraps a send intent carrying the subject and message in a chooser.
        exec("Social", "shareUrl", "[\"email\", \"http://example.com/a\", \"Subject\", \"Message\", \"\"]");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void requestAnswersWhatTheServiceReturned() throws JSONException {
        logInEverywhere();
        String facebook = string(call("Social", "request", "[\"facebook\", \"GET\", \"me\", {\"limit\": 5}]"));
        // The parameter 5 comes back as the string "5", so params reach the clients as strings.
        assertEquals("{\"path\":\"me\",\"method\":\"GET\",\"params\":{\"limit\":\"5\"},\"access_token\":\"fb-token\"}", facebook);
        String hyves = string(call("Social", "request", "[\"hyves\", \"GET\", \"users.get\", {\"userid\": \"42\"}]"));
        assertEquals("{\"method\":\"users.get\",\"params\":{\"userid\":\"42\"},\"oauth_token\":\"hv-token\"}", hyves);
        String twitter = string(call("Social", "request", "[\"twitter\", \"POST\", \"search\", {\"status\": \"hi\"}]"));
        assertEquals("{\"method\":\"POST\",\"path\":\"search\",\"params\":{\"status\":\"hi\"},\"oauth_token\":\"tw-token\"}", twitter);
        assertEquals("callbackError \"Unknown service\"", call("Social", "request", "[\"fax\", \"GET\", \"x\", {}]"));
    }

    @Test
    public void forgetAccessMakesTheNextRequestLogInAgain() {
        logInEverywhere();
        assertEquals("callbackSuccess null", call("Social", "forgetAccess", "[\"hyves\"]"));
        exec("Social", "requestAccess", "[\"hyves\"]");
        assertEquals(Hyves.AUTHORIZE_ACTIVITY_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        exec("Social", "forgetAccess", "[\"all\"]");
        // The stored Facebook token is cleared later, so the test polls the activity's preferences
        // before restarting.
        waitUntil(() -> activity.getPreferences(0).getString("facebook_access_token", null) == null);
        start();
        exec("Social", "requestAccess", "[\"facebook\"]");
        // After the restart both services start their log-in screens again, so forgetting all
        // removed their stored tokens too.
        assertEquals(Facebook.AUTHORIZE_ACTIVITY_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        exec("Social", "requestAccess", "[\"twitter\"]");
        assertEquals(Twitter.AUTHORIZE_ACTIVITY_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("callbackError \"Unknown service\"", call("Social", "forgetAccess", "[\"fax\"]"));
    }
}
