package nl.melroza.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.melroza.app.R;
import nl.lantabex.container.AbstractMainActivity;

import org.apache.cordova.api.PluginManager;
import org.apache.cordova.plugins.Social;

/**
 * Wraps the Cordova web view in a native header with menu, refresh and title, and hosts the
 * next/previous buttons driven from JavaScript.
 */
public class MelrozaMainActivity extends AbstractMainActivity
{
	final String TAG = getClass().getName();
	
	/** BEGIN Navigation buttons */
	private ImageView previousButton;
	private ImageView nextButton;
	/** END Navigation buttons */
	
	private TextView headerTitleText;
	private ImageView headerTitle;

	private boolean simpleNavBar;
	private ImageView refreshView;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Enable the native menu, before super.onCreate
		setUseNativeMenu(true);
		
		super.onCreate(savedInstanceState);
		
		// Crash reporting starts after super.onCreate so the session exists before the rest of
		// setup can throw.
		BugSenseHandler.initAndStartSession(this, getResources().getString(R.string.tg_bugsense_key));

		// These static fields are read by the Social plugin, so they must be set before any page
		// calls it.
		Social.FacebookAppId = getResources().getString(R.string.tg_facebook_app_id);		
		Social.FacebookPermissions = getResources().getStringArray(R.array.tg_facebook_methods);

		Social.HyvesOAuthKey = getResources().getString(R.string.tg_hyves_oauth_key);
		Social.HyvesOAuthSecret = getResources().getString(R.string.tg_hyves_oauth_secret);
		Social.HyvesMethods = getResources().getString(R.string.tg_hyves_oauth_methods);
		
		Social.TwitterOAuthKey = getResources().getString(R.string.tg_twitter_oauth_key);
		Social.TwitterOAuthSecret = getResources().getString(R.string.tg_twitter_oauth_secret);
		
		Social.IgniteAppKey = getResources().getString(R.string.tg_ignite_app_key);
		Social.IgniteAppSecret = getResources().getString(R.string.tg_ignite_app_secret);
		
		// These lookups find views only because super.onCreate has already routed the layout
		// through setContentView below, which adds the header.
		refreshView = (ImageView) findViewById(R.id.refresh_button);
		headerTitle = ((ImageView)this.findViewById(R.id.header_title));
		headerTitleText = ((TextView)this.findViewById(R.id.header_title_text));
		
		printKeyHash();
	}

	@Override
	protected void onBeforeLoadUrl()
	{
		// make sure we look good while loading
		this.setIntegerProperty("splashscreen", R.drawable.splash);
	}
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() 
	{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * For testing, allow tests to access the cordova plugin manager
	 * @return PluginManager
	 */
	public PluginManager getPluginManager()
	{
		return this.appView.pluginManager;
	}
	
	/**
	 * For testing, return a reference to the "spinner"
	 * @return null if no spinner is shown or a ProgressDialog reference otherwise
	 */
	public ProgressDialog getSpinner()
	{
		return spinnerDialog;
	}
	
	/**
	 * May be called off the UI thread, so clearing the animation is posted there; refreshView is
	 * null if onCreate has not run yet.
	 */
	@Override
	public void stopRefreshAnimation()
	{
		final ImageView refreshButton = refreshView;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshButton.clearAnimation();
			}});
	}
	
	@Override
    public void setContentView(View view)
    {
		// The header and the given content view are stacked vertically, the header first, so the
		// header always sits above the web view.
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		layout.setLayoutParams(layoutParams);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.header, null);
		header.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		final ImageView headerMenu = (ImageView) header.findViewById(R.id.header_menu_button);
		headerMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu layout is fetched on each click rather than captured, so it must exist
				// by the time the button is tapped.
				getMenuLayout().toggleMenu();
			}});
		
		final ImageView refreshButton = (ImageView) header.findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//check if there's an internet connection
				if (isOnline()) {
			        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_refresh);
			        // Spins until stopRefreshAnimation is called, so the page must signal when it
			        // finishes refreshing or the icon never stops.
			        rotation.setRepeatCount(Animation.INFINITE);
			        refreshButton.startAnimation(rotation);		
			        evaluateJavaScript("navigator.refresh.onRefresh()");
				}
			}});
		
		layout.addView(header);
		layout.addView(view);
    	
        super.setContentView(layout);
        
        //Little hack to make the header menu button bigger
        layout.post(new Runnable() {
			@Override
			public void run()
			{
	            //Build the hitRect to be a big version of the ImageView's hit rect.
	            Rect hitRect = new Rect();
	            headerMenu.getHitRect(hitRect);
	            // A button at 10,10,60,60 gets a touch area of -90,-90,160,160 in its parent's
	            // coordinates.
	            int padding = 100;
	            hitRect.top-=padding;
	            hitRect.bottom+=padding;
	            hitRect.left-=padding;
	            hitRect.right+=padding;
	            //Set the touch delegate for our ImageView to be a TouchDelegate with that hitRect,
				TouchDelegate delegate = new TouchDelegate(hitRect, headerMenu);
				
				//Set the touch delegate for our ImageView's parent to be the just created delegate
				if (View.class.isInstance(headerMenu.getParent())) {
					((View)headerMenu.getParent()).setTouchDelegate(delegate);
				}
			}});
	}
	
	/**
	 * Logs a Base64 SHA-1 of each signing certificate at debug level; every failure is only
	 * logged, so startup never stops here.
	 */
	protected void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    this.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG,"KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "exception in printKeyHash", e);
        } catch (NoSuchAlgorithmException e) {
        	Log.e(TAG, "exception in printKeyHash", e);
        } catch (Exception e) {
        	Log.e(TAG, "exception in printKeyHash", e);
		}
    }	

	/** BEGIN Navigation buttons functionality */
	/**
	 * 
	 * Show and enable/disable the next/previous buttons.
	 * 
	 * If these buttons weren't initialized yet they will be set up.
	 * 
	 * @param hasPrevious
	 *        to enable the previous button or not
	 * @param hasNext
	 *        to enable the next button or not
	 */
	@Override
	public void setupNavButtons(boolean hasPrevious, boolean hasNext)
	{
		// set up buttons on first time use
		if (previousButton == null)
		{
			// previousButton being null stands for both buttons being uninitialised, since
			// initButtons sets them together.
			initButtons();
		}
		
		// Both buttons are made visible even when disabled, so the bar layout stays stable.
		previousButton.setEnabled(hasPrevious);
		previousButton.setVisibility(View.VISIBLE);
		nextButton.setEnabled(hasNext);
		nextButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void removeNavButtons()
	{
		// Safe to call before setupNavButtons; uninitialised buttons are simply skipped.
		if (previousButton != null)
			previousButton.setVisibility(View.GONE);
		if (nextButton != null)
			nextButton.setVisibility(View.GONE);
	}

	/**
	 * Set up the previous/next buttons.
	 */
	private void initButtons()
	{
		previousButton = (ImageView) findViewById(R.id.imageButton_Previous);
		nextButton = (ImageView) findViewById(R.id.imageButton_Next);
		
		// click handling
		previousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabled at once so repeated taps don't fire the handler twice; the page
				// re-enables it via setupNavButtons.
				previousButton.setEnabled(false);
				evaluateJavaScript("navigator.controller.invokeNavHandler('previous');");
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nextButton.setEnabled(false);
				evaluateJavaScript("navigator.controller.invokeNavHandler('next');");
			}
		});
	}
	/** END Navigation buttons functionality */
	
	/**
	 * Set the title text shown in the header.
	 * 
	 * @param title
	 *        the title as it will be presented to the user
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		headerTitleText.setText(title);
	}
	
	@Override
	public void changeNavBarAppearance(boolean inSimpleMode) {
		// change nav bar only if needed
		if (simpleNavBar != inSimpleMode) {
			headerTitle.setVisibility(inSimpleMode ? View.GONE : View.VISIBLE);
			headerTitleText.setVisibility(inSimpleMode ? View.VISIBLE : View.GONE);
			simpleNavBar = inSimpleMode;
		}
	}
	
	@Override
	public void showRefresh(final boolean visible) {
		Log.d(TAG, "SHOWREFRESH: " + visible);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread because this may be called from a plugin thread.
				refreshView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}});
	}
}
