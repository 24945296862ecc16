/*
 * Checks the Ignite actions of the Social plugin against a local IgniteServer on the port of the
 * ignite.base.url property. setUp starts that server with one friend before the activity, so the
 * server is already listening for the session exchanges. Sessions become access tokens that the
 * app keeps across activity restarts until they are forgotten. Shares and requests go through the
 * server, and the tests read back what it recorded.
 */
package nl.melroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ignite.IgniteServer;

import org.junit.Before;
import org.junit.Test;

/**
 * Ignite through the Social plugin, against the Ignite stand-in.
 */
public class IgniteTest extends ContainerTest {
    /**
     * The middle of a shareUrl argument list: the quoted service name goes before it, and the
     * message and the last argument go after it.
     */
    private static final String SHARE = "\", \"http://example.com/a\", \"Subject\", \"";

    private IgniteServer m_server;

    @Before
    public void setUp() throws Exception {
        m_server = startIgnite("1", "Ann Smith");
        start();
    }

    @Test
    public void sessionSetsAccessTokenWhichOutlivesRestartUntilForgotten() {
        assertEquals("callbackSuccess \"false\"", call("Social", "hasIgniteAccess", "[]"));
        // Without any session the token answer is the one-element array "none".
        assertEquals("callbackSuccess [\"none\"]", call("Social", "getIgniteToken", "[]"));

        // The server turns session s1 into access token access-s1, which getIgniteToken then
        // returns after its kind.
        assertEquals("callbackSuccess null", call("Social", "setIgniteSession", "[\"s1\"]"));
        assertEquals("callbackSuccess \"true\"", call("Social", "hasIgniteAccess", "[]"));
        assertEquals("callbackSuccess [\"access_token\",\"access-s1\"]", call("Social", "getIgniteToken", "[]"));

        // Restarting the activity keeps the access token, so it is stored beyond the activity.
        start();
        assertEquals("callbackSuccess [\"access_token\",\"access-s1\"]", call("Social", "getIgniteToken", "[]"));
        exec("Social", "forgetAccess", "[\"ignite\"]");
        start();
        assertEquals("callbackSuccess [\"none\"]", call("Social", "getIgniteToken", "[]"));
    }

    @Test
    public void sessionWithoutReachableServiceKeepsSessionTokenUntilCleared() {
        // With the server down no exchange happens, so the session token itself is kept and
        // reported as session_token.
        m_server.stop();
        call("Social", "setIgniteSession", "[\"s1\"]");
        assertEquals("callbackSuccess [\"session_token\",\"s1\"]", call("Social", "getIgniteToken", "[]"));
        // An empty session clears the stored token.
        call("Social", "setIgniteSession", "[\"\"]");
        assertEquals("callbackSuccess \"false\"", call("Social", "hasIgniteAccess", "[]"));
    }

    @Test
    public void requestIgniteSessionExchangesEachServicesToken() {
        assertEquals("callbackSuccess \"session-facebook-fb\"", call("Social", "requestIgniteSession", "[\"facebook\", \"fb\"]"));
        assertEquals("callbackSuccess [\"access_token\",\"access-session-facebook-fb\"]", call("Social", "getIgniteToken", "[]"));
        // The returned sessions show what is sent per service: hyves "t:s:42" arrives as t and s
        // only, and twitter "t:s:x" as t and "s:x".
        assertEquals("callbackSuccess \"session-hyves-t-s\"", call("Social", "requestIgniteSession", "[\"hyves\", \"t:s:42\"]"));
        assertEquals("callbackSuccess \"session-twitter-t-s:x\"", call("Social", "requestIgniteSession", "[\"twitter\", \"t:s:x\"]"));

        assertEquals("callbackError \"Unknown service for Ignite (myspace)\"", call("Social", "requestIgniteSession", "[\"myspace\", \"t\"]"));
        assertTrue(call("Social", "requestIgniteSession", "[\"hyves\", \"t\"]").startsWith("callbackError \"java.lang.ArrayIndexOutOfBounds"));
    }

    @Test
    public void shareThroughIgnitePostsToTheFeed() {
        assertEquals("callbackError \"No Ignite session available\"", call("Social", "shareUrl", "[\"ignite" + SHARE + "Hello\", \"\"]"));
        call("Social", "setIgniteSession", "[\"s1\"]");

        assertEquals("callbackSuccess null", call("Social", "shareUrl", "[\"ignite" + SHARE + "Hello all\", \"\"]"));
        // A service named in parentheses after ignite is sent along with the post; the plain
        // ignite share is recorded with null.
        assertEquals("callbackSuccess null", call("Social", "shareUrl", "[\"ignite(twitter)" + SHARE + "Hello\", \"\"]"));
        assertEquals("[null: Hello all, twitter: Hello]", m_server.posts().toString());
        // An empty message is refused by the server, and its reason is passed on to the page.
        assertEquals("callbackError \"Failed to post through Ignite: message is needed\"",
                call("Social", "shareUrl", "[\"ignite" + SHARE + "\", \"\"]"));
    }

    @Test
    public void requestAnswersTheServicesReply() {
        call("Social", "setIgniteSession", "[\"s1\"]");
        // The server's reply body, trailing newline included, reaches the page as one JSON string.
        assertEquals("callbackSuccess \"{\\\"friends\\\":[{\\\"id\\\":\\\"1\\\",\\\"fullname\\\":\\\"Ann Smith\\\"}]}\\n\"",
                call("Social", "request", "[\"ignite\", \"GET\", \"/users/me/friends\", {}]"));
    }
}
