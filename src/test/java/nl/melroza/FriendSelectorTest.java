/*
 * Drives the Social plugin's selectFriends call from the page through the friend selector screen
 * and back to the page's callback. select execs the call, takes the activity the main activity
 * started for a result, and builds the selector from that same intent, so each test then works the
 * selector's views directly. result hands the selector's result code and intent back to the main
 * activity and waits for the page's answer, so it must come only after the selector has finished.
 * The Ignite tests start the local IgniteServer and set a session before selecting, so the
 * selector fetches its list instead of showing the given one.
 */
package nl.melroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import nl.lantabex.container.FriendListAdapter;
import nl.lantabex.container.FriendSelectorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * selectFriends: the friend selector is started for a result and its answer reaches the page.
 */
public class FriendSelectorTest extends ContainerTest {
    /**
     * Two friends with ids "1" and "2"; the row order follows this array's order.
     */
    private static final String FRIENDS = "[{\"id\": \"1\", \"fullname\": \"Ann Smith\"}, {\"id\": \"2\", \"fullname\": \"Bob Jones\"}]";

    /**
     * The for-result start of the latest select, kept so result can hand the answer back for that
     * same request.
     */
    private ShadowActivity.IntentForResult m_started;
    protected FriendSelectorActivity selector;

    @Before
    public void setUp() {
        start();
    }

    /**
     * The page's arguments form a two-element array, the friends array then the options object;
     * the returned id is the one answer later waits on.
     */
    protected String select(String friends, String options) {
        String callbackId = exec("Social", "selectFriends", "[" + friends + ", " + options + "]");
        m_started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FriendSelectorActivity.class.getName(), m_started.intent.getComponent().getClassName());
        selector = Robolectric.buildActivity(FriendSelectorActivity.class, m_started.intent).setup().get();
        return callbackId;
    }

    protected ListView friends() {
        return (ListView) selector.findViewById(R.id.friendsListView);
    }

    protected String text(int id) {
        return ((TextView) selector.findViewById(id)).getText().toString();
    }

    /** Hands the selector's result to the app, as the system does when it finishes. */
    protected String result(String callbackId) {
        // Runs pending main-looper work first, so finishing and setting the result are done before
        // they are read.
        idle();
        ShadowActivity shadow = shadowOf(selector);
        assertTrue(selector.isFinishing());
        // Without this the main activity never sees the result, and answer would time out after
        // ten seconds.
        shadowOf(activity).receiveResult(m_started.intent, shadow.getResultCode(), shadow.getResultIntent());
        return answer(callbackId);
    }

    @Test
    public void chosenFriendsAreAnswered() {
        String callbackId = select(FRIENDS, "{\"title\": \"Invite friends\", \"submitText\": \"Invite\"}");
        assertEquals("Invite friends", text(R.id.selectFriendsLabel));
        assertEquals("Invite", text(R.id.doneButton));
        assertEquals(2, friends().getChildCount());
        assertEquals("Bob Jones", ((TextView) friends().getChildAt(1)).getText().toString());

        // Row 0 is chosen, row 1 is chosen, then row 0 is unchosen again, so only the friend with
        // id "2" stays chosen.
        friends().getChildAt(0).performClick();
        friends().getChildAt(1).performClick();
        friends().getChildAt(0).performClick();
        // A null convertView makes the adapter build row 1 afresh, as after scrolling back; the
        // asserted background shows the chosen state is not lost with the old view.
        View scrolledBack = friends().getAdapter().getView(1, null, friends());
        assertEquals(0xffffaa42, ((ColorDrawable) scrolledBack.getBackground()).getColor());
        selector.findViewById(R.id.doneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The answer is a JSON string that itself holds the JSON array of chosen ids, hence the
        // double escaping.
        assertEquals("callbackSuccess \"[\\\"2\\\"]\"", result(callbackId));
    }

    @Test
    public void unnamedFriendGetsAnEmptyRowAndNewFriendsShow() throws JSONException {
        select("[{\"id\": \"1\"}, {\"id\": \"2\", \"fullname\": \"Bob Jones\"}]", "{}");
        assertEquals(2, friends().getChildCount());
        assertEquals("", ((TextView) friends().getChildAt(0)).getText().toString());

        ((FriendListAdapter) friends().getAdapter()).setFriends(new JSONArray(FRIENDS));
        // Polls because the new list reaches the rows through the main looper, not at once.
        waitUntil(() -> "Ann Smith".equals(((TextView) friends().getChildAt(0)).getText().toString()));
    }

    @Test
    public void noneChosenCancelAndBackAreCancelled() {
        String callbackId = select(FRIENDS, "{}");
        assertEquals("Select friends", text(R.id.selectFriendsLabel));
        // Done with no friend chosen answers the same error as cancel.
        selector.findViewById(R.id.doneButton).performClick();
        assertEquals("callbackError \"User Cancelled\"", result(callbackId));

        callbackId = select(FRIENDS, "{}");
        selector.findViewById(R.id.cancelButton).performClick();
        assertEquals("callbackError \"User Cancelled\"", result(callbackId));

        callbackId = select(FRIENDS, "{}");
        selector.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("callbackError \"User Cancelled\"", result(callbackId));
    }

    @Test
    public void friendsFetchedFromIgniteReplaceTheGivenOnes() throws Exception {
        // Three friends served as id and name pairs; they replace the single friend passed to
        // select.
        startIgnite("7", "Cas", "8", "Dirk", "9", "Eva");
        call("Social", "setIgniteSession", "[\"s1\"]");
        String callbackId = select("[{\"id\": \"1\", \"fullname\": \"Ann Smith\"}]", "{\"fetchFromService\": \"ignite\"}");
        // The fetch runs off the main thread, so the test polls until all three fetched rows show.
        waitUntil(() -> friends().getChildCount() == 3);
        assertEquals("Eva", ((TextView) friends().getChildAt(2)).getText().toString());

        friends().getChildAt(1).performClick();
        friends().getChildAt(2).performClick();
        selector.findViewById(R.id.doneButton).performClick();
        // Rows 1 and 2 are the second and third fetched friends, ids "8" and "9".
        assertEquals("callbackSuccess \"[\\\"8\\\",\\\"9\\\"]\"", result(callbackId));
    }

    @Test
    public void emptyFetchTellsAndCancels() throws Exception {
        // No friends are served, so the fetch comes back empty and the selector shows an alert
        // instead of rows.
        startIgnite();
        call("Social", "setIgniteSession", "[\"s1\"]");
        String callbackId = select(FRIENDS, "{\"fetchFromService\": \"ignite\"}");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not retrieve any friends (are you logged in?)", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("callbackError \"User Cancelled\"", result(callbackId));

        // The paused executor holds the fetch until runAll, so the back key arrives while the
        // fetch is still pending.
        PausedExecutorService fetches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        callbackId = select(FRIENDS, "{\"fetchFromService\": \"ignite\"}");
        selector.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fetches.runAll();
        idle();
        // The latest dialog is still the earlier one, so a fetch completing after the selector was
        // left shows no new alert.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("callbackError \"User Cancelled\"", result(callbackId));
    }
}
