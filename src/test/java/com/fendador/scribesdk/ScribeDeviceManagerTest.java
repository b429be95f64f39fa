package com.fendador.scribesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.fendador.scribesdk.command.EraseFilesCommand;
import com.fendador.scribesdk.command.EraseFilesResponse;
import com.fendador.scribesdk.model.Configuration;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.StatusMode;
import com.fendador.scribesdk.model.SyncProgress;
import com.fendador.scribesdk.model.mpu.MPUMode;
import com.fendador.scribesdk.model.mpu.MetricsData;
import com.fendador.scribesdk.model.protocol.MinProtocolKeeper;
import com.fendador.scribesdk.model.protocol.Protocol;
import com.fendador.scribesdk.scanner.BaseScanResult;
import com.fendador.scribesdk.scanner.ScribeDeviceScanResult;
import com.fendador.scribesdk.sync.CrcValidator;
import com.fendador.scribesdk.sync.ReadFileException;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.reactivex.Observable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.pod.Idle;
import stubs.pod.PodStandIn;

/** Pods found, connected, configured and synced through the SDK as RunscribeService calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScribeDeviceManagerTest {

    private static final long RUN_START = 1_700_000_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ScribeDeviceManager manager = new ScribeDeviceManager(context, new Bus(ThreadEnforcer.ANY));

    /** What an observable gave: its items, then its error if it failed. */
    private static final class Outcome<T> {
        final List<T> items = new CopyOnWriteArrayList<>();
        volatile Throwable error;
        volatile boolean done;
    }

    @After
    public void tearDown() {
        PodStandIn.reset();
    }

    private static <T> Outcome<T> run(Observable<T> observable, long timeoutMs) {
        Outcome<T> outcome = new Outcome<>();
        observable.subscribe(outcome.items::add, e -> {
            outcome.error = e;
            outcome.done = true;
        }, () -> outcome.done = true);
        Idle.until(() -> outcome.done, timeoutMs);
        return outcome;
    }

    private static <T> List<T> items(Observable<T> observable) {
        Outcome<T> outcome = run(observable, 30_000);
        if (outcome.error != null) {
            throw new AssertionError(outcome.error);
        }
        return outcome.items;
    }

    /** Connects as RunscribeService.connect does, with the default minimum protocols. */
    private ScribeDevice connect(String address, Configuration configuration) {
        MinProtocolKeeper keeper = new MinProtocolKeeper(new Protocol("1.3"), new Protocol("2.0"), new Protocol("3.0"),
                new Protocol("4.1"));
        return items(manager.connect(context, address, 30_000, configuration != null, configuration, false, keeper)).get(0);
    }

    /** Syncs as RunscribeService.sync does and returns the saved files, or the error of the sync. */
    private Outcome<File> sync(ScribeDevice device) {
        int chunk = device.getProtocol().supportsFastSync() ? 128 : 16;
        Outcome<SyncProgress> progress = run(device.startSync(context, chunk), 30_000);
        Outcome<File> files = new Outcome<>();
        for (SyncProgress step : progress.items) {
            if (step.getState() == SyncProgress.State.FILE_TRANSFERRED) {
                files.items.add(step.getFile());
            }
        }
        files.error = progress.error;
        device.cancelSync();
        for (int i = 0; i < 100 && items(device.readStatus()).get(0).getMode() == StatusMode.SYNCING; i++) {
            // the sync ends once the pod has left its sync mode
        }
        return files;
    }

    private static void assertSavedRuns(List<byte[]> runs, Outcome<File> saved) throws Exception {
        assertEquals(null, saved.error);
        assertEquals(runs.size(), saved.items.size());
        for (int i = 0; i < runs.size(); i++) {
            byte[] bytes = Files.readAllBytes(saved.items.get(i).toPath());
            assertArrayEquals(runs.get(i), bytes);
            // the FIT trailer holds the CRC of everything before it, low byte first
            byte[] crc = CrcValidator.computeCrcBytes(bytes, 0, bytes.length - 2);
            assertArrayEquals(new byte[]{bytes[bytes.length - 1], bytes[bytes.length - 2]}, crc);
        }
    }

    @Test
    public void pairsAPodAndSyncsItsTwoRunsThenErasesThem() throws Exception {
        PodStandIn pod = PodStandIn.add("C0:FF:EE:00:00:01", "00a1b2c3d4e5cdef").run(RUN_START, 150)
                .run(RUN_START + 3600, 240);

        List<BaseScanResult> found = items(manager.scan(300, Collections.emptyList(), false));
        assertEquals(1, found.size());
        assertTrue(found.get(0) instanceof ScribeDeviceScanResult);
        assertEquals("RunScribe-CDEF", found.get(0).getDeviceName());

        Configuration configuration = new Configuration();
        configuration.configPoint = 0xAA04;
        configuration.placement = Placement.LACES;
        configuration.foot = Foot.RIGHT;
        configuration.ledGreen = 255;
        ScribeDevice device = connect(pod.address(), configuration);
        assertEquals(DeviceState.CONNECTED, device.getState());
        assertEquals(BluetoothProfile.STATE_CONNECTED, manager.getConnectionState(pod.address()));
        assertEquals(HardwareVersion.SCRIBE_HW_V3_0, device.getHardwareVersion());
        assertEquals("3.17", device.getProtocol().getVersion());
        assertEquals(Foot.RIGHT, device.getFoot());
        assertEquals(80, device.getBatteryLevel());
        assertEquals(2, items(device.readStatus()).get(0).getFileCount());

        assertSavedRuns(pod.files(), sync(device));
        EraseFilesResponse erased = items(device.eraseFiles(EraseFilesCommand.EraseType.MARKED_ERASE, 1)).get(1);
        assertEquals(2, erased.getResult());
        assertEquals(0, items(device.readStatus()).get(0).getFileCount());

        items(device.displayLed(13, 10, 0, 255, 0));
        List<MetricsData> metrics = new CopyOnWriteArrayList<>();
        device.subscribeToMetricsData(metrics::add);
        items(device.pollMPUData(MPUMode.REAL_TIME_METRICS));
        Idle.until(() -> metrics.size() >= 3, 5_000);
        assertTrue(metrics.get(0).getStrideRate() > 0 && metrics.get(0).getContactTime() > 0);
        items(device.stopFileTransfer());

        device.disconnect();
        Idle.until(() -> device.getState() == DeviceState.DISCONNECTED, 5_000);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, manager.getConnectionState(pod.address()));
    }

    @Test
    public void syncsAnOlderPodKnownByItsDeviceInformation() throws Exception {
        PodStandIn pod = PodStandIn.add("C0:FF:EE:00:00:02", "00a1b2c3d4e5ab12").hardware(2).protocol("2.3")
                .hardwareRevision("HW2.0-00a1ab12").run(RUN_START, 120).run(RUN_START + 600, 60);

        ScribeDevice device = connect(pod.address(), null);
        assertEquals(DeviceState.CONNECTED, device.getState());
        assertEquals("2.3", device.getProtocol().getVersion());
        assertEquals("00a1b2c3d4e5ab12", device.getSerialNumber());

        assertSavedRuns(pod.files(), sync(device));
    }

    @Test
    public void recoversPacketsLostOnceButNotTwice() throws Exception {
        PodStandIn pod = PodStandIn.add("C0:FF:EE:00:00:03", "00a1b2c3d4e5f00d").run(RUN_START, 200);
        ScribeDevice device = connect(pod.address(), null);

        pod.losePackets(1);
        assertSavedRuns(pod.files(), sync(device));

        pod.losePackets(2);
        assertTrue(sync(device).error instanceof ReadFileException);
    }

    @Test
    public void refusesWhatTheProtocolLacks() {
        PodStandIn old = PodStandIn.add("C0:FF:EE:00:00:04", "00a1b2c3d4e5beef").hardware(1).protocol("1.2")
                .withoutSoftwareRevision();
        ScribeDevice oldDevice = connect(old.address(), null);
        assertEquals(DeviceState.FIRMWARE_UPGRADE_REQUIRED, oldDevice.getState());
        assertEquals(HardwareVersion.SCRIBE_HW_V1_0, oldDevice.getHardwareVersion());

        PodStandIn pod = PodStandIn.add("C0:FF:EE:00:00:05", "00a1b2c3d4e5cafe").protocol("3.5");
        ScribeDevice device = connect(pod.address(), null);
        Outcome<?> polled = run(device.pollMPUData(MPUMode.REAL_TIME_METRICS), 10_000);
        assertTrue(polled.error instanceof TimeoutException);
        assertEquals(80, items(device.readStatus()).get(0).getBatteryPercent());
    }
}
