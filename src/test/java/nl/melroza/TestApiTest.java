package nl.melroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import nl.melroza.lib.TestApiPlugin;

import org.apache.cordova.api.PluginEntry;
import org.apache.cordova.api.PluginManager;
import org.junit.Before;
import org.junit.Test;

/**
 * TestApi: registered on the running app as JavaScriptTest.setUp does, it hands reports to its reporter.
 */
public class TestApiTest extends ContainerTest {
    private final List<String> m_reports = new ArrayList<String>();

    @Before
    public void setUp() {
        start();
        PluginManager pluginManager = activity.getPluginManager();
        pluginManager.addService(new PluginEntry("TestApi", TestApiPlugin.class.getName(), true));
        pluginManager.startupPlugins();
    }

    private void setReporter() {
        TestApiPlugin.getInstance().setReporter(new TestApiPlugin.JavaScriptTestReporter() {
            public void testStarted() {
                m_reports.add("started");
            }

            public void testStopped() {
                m_reports.add("stopped");
            }

            public void reportFail(String msg) {
                m_reports.add("fail " + msg);
            }

            public void reportOk(String msg) {
                m_reports.add("ok " + msg);
            }
        });
    }

    @Test
    public void reporterHearsEachReport() {
        setReporter();
        exec("TestApi", "testStarted", "[]");
        exec("TestApi", "reportOk", "[{\"msg\": \"spinner shows\"}]");
        exec("TestApi", "reportFail", "[{\"msg\": 3}]");
        exec("TestApi", "reportOk", "[{}]");
        exec("TestApi", "testStopped", "[]");
        assertEquals("[started, ok spinner shows, fail 3, stopped]", m_reports.toString());
        assertEquals("callbackError \"Invalid action\"", call("TestApi", "pause", "[]"));
    }

    @Test
    public void withoutReporterEveryActionIsTaken() {
        String callbackId = exec("TestApi", "pause", "[]");
        idle();
        assertFalse(page().contains(callbackId));
    }
}
