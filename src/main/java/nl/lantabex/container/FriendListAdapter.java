/*
 * List adapter that shows a JSONArray of friend objects as one TextView per row, labeled with each
 * entry's "fullname", and lets the user toggle rows by tapping. Selection is kept as a list of
 * "id" strings that survives setFriends and row rebuilds, so a row built later is highlighted
 * again if its id is selected. getSelectedUserIds hands out that live list, which the hosting
 * activity reads when the user finishes.
 */
package nl.lantabex.container;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapter extends BaseAdapter {
    private static String TAG = "FriendListAdapter";
    /**
     * Row padding in pixels; 0 means not yet computed, and the first getView fills it from the
     * display density.
     */
    private int m_padding = 0;
    private JSONArray m_friends;
    /**
     * Ids of tapped rows in tap order; each id appears at most once because a second tap removes
     * it.
     */
    private final ArrayList<String> m_selectedUserIds;

    public FriendListAdapter(JSONArray friends) {
        m_friends = friends;
        m_selectedUserIds = new ArrayList<String>();
    }

    public void setFriends(JSONArray friends) {
        m_friends = friends;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_friends.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position holds no JSON object, since the exception is swallowed.
        JSONObject friend = null;
        try {
            friend = m_friends.getJSONObject(position);
        } catch (JSONException e) {
        }
        return friend;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the list from recycling rows; getView builds a fresh
        // TextView each time and never reads convertView.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        if(m_padding == 0) {
           DisplayMetrics metrics = new DisplayMetrics();
           WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
           wm.getDefaultDisplay().getMetrics(metrics);
           // Ten density-independent pixels, e.g. 20 px on a display density of 2.0.
           m_padding = (int)(10 * metrics.density);
        }

        TextView view = null;
        try {
            JSONObject friend = m_friends.getJSONObject(position);
            // Captured by the click listener, which toggles exactly this id.
            final String userId = friend.getString("id");
            String fullname = friend.getString("fullname");

            view = new TextView(context);
            view.setCompoundDrawables(null, null, null, null);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // A tap flips the id in the shared selection and recolors only this row; other
                    // rows pick up changes when they are next rebuilt.
                    if (m_selectedUserIds.contains(userId)) {
                        m_selectedUserIds.remove(userId);
                        view.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        m_selectedUserIds.add(userId);
                        view.setBackgroundColor(Color.parseColor("#ffaa42"));
                    }

                    view.invalidate(); // This will cause the view to be updated.
                }
            });
            view.setPadding(m_padding, m_padding, m_padding, m_padding);
            view.setText(fullname);
            view.setTextAppearance(context, android.R.style.TextAppearance_Large);
            // Restores the highlight for rows rebuilt after being selected, e.g. after scrolling
            // back.
            if (m_selectedUserIds.contains(userId)) {
                ColorDrawable selectedDrawable = new ColorDrawable(Color.parseColor("#ffaa42"));
                view.setBackgroundDrawable(selectedDrawable);
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSON exception: " + e.toString());
            view = new TextView(context);
        }

        // An empty row if the entry lacks "id" or "fullname".
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return m_friends.length() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Returns the adapter's own list, not a copy, so later taps change what the caller holds.
     */
    public List<String> getSelectedUserIds() {
        return m_selectedUserIds;
    }

 }
