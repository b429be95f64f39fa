package com.fendador.runscribe;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.scribesdk.model.HardwareVersion;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Built-in defaults until GET v2/configuration answers, then the server's values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** initialize() runs once per process, and tests share one. */
    @Before
    @After
    public void forgetTheInstance() throws Exception {
        Field instance = ConfigurationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void defaultsUntilTheServerConfigurationIsStored() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/configuration", exchange -> {
            byte[] body = ("{\"device_recording_timeout\":\"300\",\"min_protocol_v3\":\"3.2\",\"calibration_alert\":\"yes\","
                    + "\"clear_flash_threshold_file_count\":30,\"min_voltage_erase_v3.0\":3200,\"metric_binwidth_power\":12.5}")
                    .getBytes(UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SharedPreferences global = RunscribeApp.getGlobalPreferences(context);
        global.edit().putString(Constants.Keys.KEY_API_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        Session.init(context);
        RunscribeApiManager.init(context);
        ConfigurationManager.initialize(global);
        ConfigurationManager config = ConfigurationManager.getInstance();

        assertEquals(250, config.getDeviceRecordingTimeout());
        assertEquals("3.0", config.getMinProtocolVersion(HardwareVersion.SCRIBE_HW_V3_0));
        assertEquals("4.1", config.getMinProtocolVersion(HardwareVersion.SCRIBE_HW_V4_0));
        assertEquals(45, config.getClearFlashThresholdFileCount());
        assertFalse(config.showDMPCalibrationAlert());

        config.updateConfigFromServer();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(300, config.getDeviceRecordingTimeout());
        assertEquals("3.2", config.getMinProtocolVersion(HardwareVersion.SCRIBE_HW_V3_0));
        assertEquals("4.1", config.getMinProtocolVersion(HardwareVersion.SCRIBE_HW_V4_0));
        assertEquals(30, config.getClearFlashThresholdFileCount());
        assertEquals(15, config.getClearFlashThresholdFlashFree());
        assertEquals(3200, config.getMinVoltageErase(null, HardwareVersion.SCRIBE_HW_V3_0));
        assertEquals(12.5, config.getMetricBinWidthPower(), 0);
        assertTrue(config.showDMPCalibrationAlert());
    }
}
