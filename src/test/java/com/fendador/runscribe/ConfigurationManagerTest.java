/*
 * Starts a RestServer that serves two configuration values and stores its base URL as the API URL
 * in global preferences. It then initialises Session, RunscribeApiManager and ConfigurationManager
 * in that order, and asks the manager to fetch from the server. The checks cover an int, a decimal
 * and a flag, each read back through its own getter.
 */
package com.fendador.runscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fendador.runscribe.rest.RunscribeApiManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.RestServer;

/** The values of GET v2/configuration replace the built-in ones, read back in their own types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RestServer server;

    /** initialize() runs once per process, and tests share one. */
    @Before
    @After
    public void forgetTheInstance() throws Exception {
        // This clears the private static field by its name. Renaming that field in
        // ConfigurationManager makes this throw NoSuchFieldException.
        Field instance = ConfigurationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        // JUnit 4 fixes no order among @After methods, so this may run before or after the
        // instance reset.
        server.stop();
    }

    @Test
    public void theServerValuesReplaceTheBuiltInOnes() throws Exception {
        server = RestServer.start(0);
        server.configure("device_recording_timeout", 300);
        server.configure("metric_binwidth_power", 12.5);
        SharedPreferences global = RunscribeApp.getGlobalPreferences(context);
        // commit() writes synchronously, so the URL is stored before the managers below are
        // initialised.
        global.edit().putString(Constants.Keys.KEY_API_URL, server.baseUrl()).commit();
        Session.init(context);
        RunscribeApiManager.init(context);
        ConfigurationManager.initialize(global);
        ConfigurationManager config = ConfigurationManager.getInstance();

        config.updateConfigFromServer();
        // Idling the main looper runs whatever the update posted there, so the values below are
        // read after it.
        shadowOf(Looper.getMainLooper()).idle();

        // the timeout is kept as text and parsed on reading; the alert is on for "yes" only
        assertEquals(300, config.getDeviceRecordingTimeout());
        // A delta of 0 works because 12.5 is exactly representable as a double.
        assertEquals(12.5, config.getMetricBinWidthPower(), 0);
        assertTrue(config.showDMPCalibrationAlert());
    }
}
