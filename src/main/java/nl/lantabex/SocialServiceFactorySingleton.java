/*
 * Holds one process-wide set of social service clients, built from the static credentials on
 * Social when an activity is handed in. setActivity must run before any accessor is used, because
 * each client field stays null until then and the accessors throw SocialServiceException for a
 * null client. A service whose credentials are absent is skipped, so its accessor keeps failing.
 * Calling setActivity again rebuilds each configured client but keeps any earlier client whose
 * credentials are now null.
 */
package nl.lantabex;

import android.app.Activity;
import android.util.Log;

import com.facebook.android.Facebook;

import me.grantland.twitter.Twitter;

import nl.hyves.api.Hyves;
import nl.lantabex.ignite.Ignite;

import org.apache.cordova.plugins.Social;

public class SocialServiceFactorySingleton {
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static final SocialServiceFactorySingleton s_instance = new SocialServiceFactorySingleton();
    private static String TAG = "SocialServiceFactorySingleton";

    private Activity m_activity;
    private Facebook m_facebook;
    private Hyves m_hyves;
    private Twitter m_twitter;
    private Ignite m_ignite;

    public static SocialServiceFactorySingleton getInstance() {
        return s_instance;
    }

    public void setActivity(Activity activity) {
        m_activity = activity;

        // Configure Facebook if needed
        if (Social.FacebookAppId != null) {
            m_facebook = new Facebook(Social.FacebookAppId);
            m_facebook.extendAccessTokenIfNeeded(m_activity, null);
        }

        // Configure Hyves if needed
        if (Social.HyvesOAuthKey != null && Social.HyvesOAuthSecret != null) {
            m_hyves = new Hyves(Social.HyvesOAuthKey, Social.HyvesOAuthSecret);
        }

        // Configure Twitter if needed
        if (Social.TwitterOAuthKey != null && Social.TwitterOAuthSecret != null) {
            m_twitter = new Twitter(Social.TwitterOAuthKey, Social.TwitterOAuthSecret);
        }

        // Configure Ignite if needed
        if (Social.IgniteAppKey != null && Social.IgniteAppSecret != null) {
            // Unlike the other clients, Ignite receives only the activity; the key and secret are
            // checked here but not passed in.
            m_ignite = new Ignite(m_activity);
        }
    }

    /**
     * Each accessor below logs a hint and throws instead of returning null, so callers must handle
     * SocialServiceException.
     */
    public Facebook facebook() throws SocialServiceException {
        if (m_facebook == null) {
            Log.d(TAG, "You must first configure your Facebook App ID.");
            throw new SocialServiceException("Facebook not configured");
        }

        return m_facebook;
    }

    public Hyves hyves() throws SocialServiceException {
        if (m_hyves == null) {
            Log.d(TAG, "You must first configure your Hyves OAuth Key & Secret.");
            throw new SocialServiceException("Hyves not configured");
        }

        return m_hyves;
    }

    public Twitter twitter() throws SocialServiceException {
        if (m_twitter == null) {
            Log.d(TAG, "You must first configure your Twitter OAuth Key & Secret.");
            throw new SocialServiceException("Twitter not configured");
        }

        return m_twitter;
    }

    public Ignite ignite() throws SocialServiceException {
        if (m_ignite == null) {
            Log.d(TAG, "You must first configure your Ignite App ID & Secret.");
            throw new SocialServiceException("Ignite not configured");
        }

        return m_ignite;
    }

    /**
     * Private, so the eager instance in s_instance is the only one.
     */
    private SocialServiceFactorySingleton() {

    }
}
