/*
 * Lets the user pick friends and returns their ids to the caller. It reads a JSON friends array,
 * JSON options and a callback id from string extras of its starting intent, shows the friends
 * through FriendListAdapter, and can refill the list in the background from the Ignite client's
 * friends endpoint. Done, cancel and the back key all finish with the original intent as the
 * result, carrying the callback id so the caller can match the reply; selected ids go back as a
 * JSON array string only on a non-empty Done.
 */
package nl.lantabex.container;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import nl.lantabex.SocialServiceException;
import nl.lantabex.SocialServiceFactorySingleton;
import nl.lantabex.ignite.Ignite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSelectorActivity extends Activity {
    public static final String EXTRA_CALLBACK_ID = "callback_id";
    public static final String EXTRA_FRIENDS = "friends";
    public static final String EXTRA_OPTIONS = "options";
    public static final String EXTRA_SELECTED_USER_IDS = "selected_user_ids";
    public static final int DEFAULT_ACTIVITY_CODE = 4545;
    
    private static String TAG = "FriendSelectorActivity";
    private FriendListAdapter m_adapter;
    /**
     * Echoed back in every result so the caller can tie it to its request.
     */
    private String m_callbackId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_selector);
        
        try {
            Intent intent = getIntent();
            
            // Extras are expected as JSON text; a malformed one throws JSONException, which jumps
            // to the catch and leaves the buttons without listeners.
            JSONArray friends = new JSONArray((String)intent.getSerializableExtra(EXTRA_FRIENDS));
            JSONObject options = new JSONObject((String)intent.getSerializableExtra(EXTRA_OPTIONS));
            m_callbackId = (String)intent.getSerializableExtra(EXTRA_CALLBACK_ID);
            
            m_adapter = new FriendListAdapter(friends);
            
            Button cancelButton = (Button)findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    cancel();
                }
            });
            
            Button doneButton = (Button)findViewById(R.id.doneButton);
            doneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // Reads the adapter's live selection at the moment Done is tapped.
                    complete(m_adapter.getSelectedUserIds());
                }
            });
            
            final ListView friendsListView = (ListView)findViewById(R.id.friendsListView);
            friendsListView.setAdapter(m_adapter);
                
            // Optional keys: "submitText" relabels Done and "title" relabels the header.
            if (options.has("submitText")) {
                doneButton.setText(options.getString("submitText"));
            }
            
            if (options.has("title")) {
                TextView label = (TextView)findViewById(R.id.selectFriendsLabel);
                label.setText(options.getString("title"));
            }
            
            // Only the value "ignite" triggers a fetch; if that client is not configured, ignite()
            // throws, the catch below logs it, and the list keeps the passed-in friends.
            if (options.has("fetchFromService") && options.getString("fetchFromService").equals("ignite")) {
                final Ignite ignite = SocialServiceFactorySingleton.getInstance().ignite();
                Log.d(TAG, "Fetching friends...");
                new AsyncTask<Void, Void, JSONArray>() {
                    // Runs off the UI thread because the request blocks; a JSON error becomes an
                    // empty array, which makes onPostExecute show the alert.
                    protected JSONArray doInBackground(Void... params) {
                        JSONArray friends;
                        
                        try {
                            String result = ignite.request("GET", "/users/me/friends");
                            JSONObject response = new JSONObject(result);
                            friends = response.getJSONArray("friends");
                        } catch (JSONException e) {
                            Log.d(TAG, e.toString());
                            friends = new JSONArray();
                        }
                        
                        return friends;
                    }
        
                    @Override
                    protected void onPostExecute(JSONArray result) {
                        // Back on the UI thread, a non-empty result replaces the whole list,
                        // including any friends passed in the intent.
                        if (result.length() > 0) {
                            m_adapter.setFriends(result);
                            friendsListView.invalidateViews();
                        } else if (!isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FriendSelectorActivity.this);
                            builder.setMessage("Could not retrieve any friends (are you logged in?)")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    FriendSelectorActivity.this.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }.execute();
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSON exception: " + e.toString());
        } catch (SocialServiceException e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; every other key returns false and is not passed to the
        // superclass.
        boolean result = false;
        
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.cancel();
            
            result = true;
        }
        
        return result;
    }

    private void cancel() {
        // Reuses the starting intent, so the result still carries the original friends and options
        // extras too.
        Intent intent = getIntent();
        intent.putExtra(EXTRA_CALLBACK_ID, m_callbackId);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
    
    private void complete(List<String> selectedUserIds) {
        // An empty selection is reported as a cancel, not as RESULT_OK with an empty array.
        if (selectedUserIds.size() != 0) {
            JSONArray selectedUserIdArray = new JSONArray();
            for (String selectedUserId : selectedUserIds) {
                // Keeps tap order, e.g. tapping ids "7" then "3" yields ["7","3"].
                selectedUserIdArray.put(selectedUserId);
            }
            
            Intent intent = getIntent();
            intent.putExtra(EXTRA_CALLBACK_ID, m_callbackId);
            intent.putExtra(EXTRA_SELECTED_USER_IDS, selectedUserIdArray.toString());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            cancel();
        }
    }
}
