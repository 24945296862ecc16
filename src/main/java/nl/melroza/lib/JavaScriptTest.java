package nl.melroza.lib;

import android.test.ActivityInstrumentationTestCase2;
import android.util.Log;

import org.apache.cordova.api.PluginEntry;
import org.apache.cordova.api.PluginManager;

/**
 * Runs JavaScript tests inside the real activity, getting results back through TestApiPlugin.
 */
public class JavaScriptTest extends ActivityInstrumentationTestCase2<MelrozaMainActivity> {

	/** package id of application to be tested */
	private static final String TARGET_PACKAGE_ID = "com.hyves.android.application";
	/** after this number of seconds we'll print a little message about how long we're waiting by now */
	private static final int REPORT_WAITING_AFTER_SECONDS = 20;
	/** after this number of seconds we issue a fail and stop waiting for the test result from javascript */
	private static final int MAX_RUN_TIME = 30;
	/** false as long as test didn't finish */
	private volatile boolean done = false;
	/** contains a non-null value if the test failed and has the failure message */
	private volatile String failMsg = null;
	/** number of waits that we did waiting for test results to come in from the JS-Java bridge */
	private volatile int waits = 0;

	public JavaScriptTest() {
		super(TARGET_PACKAGE_ID, MelrozaMainActivity.class);
	}

	@Override
	public void setUp() throws Exception
	{
		super.setUp();

		// create main activity:
		final MelrozaMainActivity main = this.getActivity();
		// register testing api:
		PluginManager pluginMgr = main.getPluginManager();
		// The plugin is added at runtime so the shipped config needs no test entry.
		PluginEntry pluginEntry = new PluginEntry("TestApi", TestApiPlugin.class.getName(), true);
		pluginMgr.addService(pluginEntry);
		pluginMgr.startupPlugins();
		
		// attach test result reporter to TestApi:
		TestApiPlugin plugin = TestApiPlugin.getInstance();
		// getInstance returns the last constructed plugin, so null means startupPlugins never
		// created one.
		if (plugin == null)
			fail("Could not initialize TestApiPlugin, null returned by PluginManager.addPlugin");
		else {
			plugin.setReporter(new Reporter());
			// load testing page to make sure all the JS and such is available:
			main.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					main.loadUrl("file:///android_asset/www/index_testing.html");
				}
			});
			// wait a bit for the page to load everything:
			Thread.sleep(5000);
		}
	}
	
	/**
	 * Test spinner functionality
	 */
	public void testSpinner() {
		try {
			MelrozaMainActivity main = getActivity();
			main.evaluateJavaScript("navigator.spinner.show({ message: 'test123' })");
			Thread.sleep(1000);
			assertNotNull(main.getSpinner());
			
			main.evaluateJavaScript("navigator.spinner.hide()");
			Thread.sleep(1000);
			assertNull(main.getSpinner());
			
			main.evaluateJavaScript("navigator.spinner.show({ message: 'test123', timeout: 3000 })");
			Thread.sleep(1000);
			assertNotNull(main.getSpinner());
			// Together with the earlier second this is 3.5s, past the 3000 ms timeout, so the
			// spinner should be gone.
			Thread.sleep(2500);
			assertNull(main.getSpinner());
		} catch (InterruptedException e) {
			fail("Test interrupted: " + e);
		}
	}
	
	/**
	 * Run the Jasmine tests
	 */
	public void testJasmineTests() {
		runAll();
	}
	
	/**
	 * Kick off the Jasmine tests through the JS-Java bridge and wait for them to complete or error
	 */
	private void runAll()
	{
		MelrozaMainActivity main = this.getActivity();
		failMsg = null;
		//trigger the javascript to execute
		main.evaluateJavaScript("execJasmine()");
        
        // now wait for the javascript callback we registered:
        while (!done) {
        	synchronized (this) {
				try {
					if (waits > REPORT_WAITING_AFTER_SECONDS)
						log("Waiting for jasmine test to complete... " + waits + "s");
					wait(1000);	// 1 second 
					waits++;
					if (failMsg != null) {
						fail(failMsg);
						break;			
					}
				}
				catch (InterruptedException e) {
					log("Test interrupted: " + e);
				}
			}
        	// waits is reset to zero on every report, so this limit counts seconds since the last
        	// report, not total run time.
        	if (waits == MAX_RUN_TIME) {
        		log("It took too fucking long!");
        		fail("Jasmine javascript tests didnt complete within 30 seconds, the test probably didnt start or there was a problem reporting this through the JS-Java bridge");
        		return;
        	}
        }
        if (failMsg != null)
        	fail(failMsg);

        log("Test finished");
	}

	private final static void log(String msg) {
		Log.d("JavaScriptTest", msg);
	}
	
	/**
	 * Set message, remembered for later when the test is calling fail()
	 */
	private void failTest(String msg) {
		failMsg = msg;
	}
	
	/**
	 * For receiving test results from <code>TestApiPlugin</code>
	 */
	private class Reporter implements TestApiPlugin.JavaScriptTestReporter
	{        	
		private int failCount;
		/** Collected log output of the tests */
		private final StringBuilder output = new StringBuilder();
		
		public void testStarted() {
			log("Jasmine test started");
			waits=0;
		}
		
		/**
		 * A failure is kept in failMsg and makes the waiting loop fail on its next pass.
		 */
		public void reportFail(String msg) {
			log("FAIL: "+ msg);
			this.failCount++;	//remember
			waits=0;
			failTest(output.toString());
		}
		
		public void reportOk(String msg) {
			log("OK: "+ msg);
			waits=0;
			//show some info:
			assertTrue(msg, true);
		}
		
		public void testStopped()
		{
			log("Jasmine test stopped");
			// Failures collected during the run fail the test; otherwise one last OK is logged.
			if (this.failCount > 0)
				failTest("Number of fails: "+ this.failCount + "\n\n" + output.toString());
			else
				reportOk("All tests ok");
			
			waits=0;
			// Set last so the waiting loop sees the final failMsg when it exits.
			done = true;	// make controlling thread continue
		}
		
		private void log(String msg) {
			this.output.append(msg+"\n");
			JavaScriptTest.log(msg);
		}
	}	
}
