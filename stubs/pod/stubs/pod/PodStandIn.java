/*
 * Stand-in for the running pod, a Bluetooth LE device that can't be had here, so that the project's
 * SDK runs whole under Robolectric. Each PodStandIn is one pod with its own state, reached through
 * Robolectric's Bluetooth shadows extended in this package (ShadowPodGatt, ShadowPodScanner,
 * ShadowPodManager, registered in src/test/resources/robolectric.properties): it advertises the pod
 * service and its name, takes GATT connections, exposes the pod service (one write + notify
 * characteristic with its notification descriptor) and the Device Information service, and answers
 * every command from its own state: status, configuration blocks (read back as written), time, LEDs,
 * recording (which adds a FIT run file, see FitRun), file list, info and data (both sync protocols,
 * with CRC trailers and re-sends), stop, erase, sleep, diagnostics, calibration, MPU streams,
 * annotations, reboot and DFU mode (the link drops and the pod advertises again, as itself or as its
 * bootloader at MAC+1, which takes a new firmware image: see PodBootloader). Commands above the pod's
 * protocol go unanswered. Callbacks and replies come from the pod's own thread, as from a radio, a
 * write's callback once the writer waits for it.
 *
 * A run chooses its pods with PodStandIn.add(address, serial) and the setters; reset() (or the next
 * app) forgets them.
 */
package stubs.pod;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PodStandIn {

    private static final Logger LOG = LoggerFactory.getLogger(PodStandIn.class);

    static final UUID POD_SERVICE = UUID.fromString("00001723-1212-efde-1523-785feabcd123");
    static final UUID POD_CHARACTERISTIC = UUID.fromString("00001724-1212-efde-1523-785feabcd123");
    static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFORMATION = uuid16(0x180A);
    static final UUID MANUFACTURER = uuid16(0x2A29), HARDWARE_REVISION = uuid16(0x2A27),
            SOFTWARE_REVISION = uuid16(0x2A28), FIRMWARE_REVISION = uuid16(0x2A26), SERIAL_NUMBER = uuid16(0x2A25);
    static final UUID LEGACY_DFU = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID SECURE_DFU = uuid16(0xFE59);

    /** Seconds from the Unix epoch to the pod's epoch, 1989-12-31T00:00:00Z. */
    private static final long EPOCH = 631065600L;
    private static final int FLASH_BYTES = 8 << 20;
    private static final int BLOCK_BYTES = 1024;
    private static final int STEP_MS = 100;

    /** Lowest protocol that knows each command. */
    private static final Map<Character, String> COMMANDS = new HashMap<>();

    static {
        for (char c : "SUVDIFRCTLPEM".toCharArray()) {
            COMMANDS.put(c, "1.0");
        }
        COMMANDS.put('W', "1.3");
        COMMANDS.put('X', "1.5");
        COMMANDS.put('Z', "1.5");
        COMMANDS.put('A', "1.6");
        COMMANDS.put('B', "1.18");
        COMMANDS.put('J', "2.0");
        COMMANDS.put('K', "2.0");
        COMMANDS.put('Q', "2.6");
        COMMANDS.put('Y', "3.1");
        COMMANDS.put('G', "3.9");
    }

    private static final Map<String, PodStandIn> PODS = new ConcurrentHashMap<>();
    private static Application app;

    private static final class RunFile {
        int index;
        long date;
        byte[] data;
        boolean sent;
        boolean marked;

        int crc() {
            return FitRun.crc(data, 14, data.length - 2);
        }
    }

    private final String address;
    private final String serial;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio;

    // chosen by the run
    private volatile String name;
    private volatile int hardware = 3;
    private volatile String protocol = "3.17";
    private volatile String bootloader = "1.2";
    private volatile String hardwareRevision;
    private volatile boolean softwareRevision = true;
    private volatile int battery = 80;
    private volatile int batteryType = -1;
    private volatile int rssi = -60;

    // link; written on the radio thread, read anywhere
    private volatile BluetoothGatt link;
    private volatile BluetoothGattCallback callback;
    private volatile BluetoothGatt pending;
    private volatile boolean inRange = true;
    private volatile boolean booting;
    private volatile boolean dfu;
    private PodBootloader loader;
    private BluetoothGattService[] services;
    private boolean notifying;

    // state, kept on the radio thread
    private final List<RunFile> files = new ArrayList<>();
    private final Map<Integer, byte[]> config = new HashMap<>();
    private long clockOffset;
    private long lastBoot = deviceNow();
    private long lastAccess;
    private boolean syncing;
    private int sleep;
    private long recordStart = -1;
    private long pauseStart = -1;
    private final List<long[]> pauses = new ArrayList<>();
    private final List<long[]> annotations = new ArrayList<>();
    private boolean dmpCalibrated = true;
    private volatile long stillSince = -1;
    private int calibrationSteps;
    private volatile int tilt;
    private int pollId = -1;
    private int pollMode;
    private int[] led = new int[5];
    private RunFile lastRead;
    private volatile int lastErase = -1;
    private int stream;
    private int step;

    private PodStandIn(String address, String serial) {
        this.address = address;
        this.serial = serial;
        this.name = "RunScribe-" + serial.substring(serial.length() - 4).toUpperCase();
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pod " + address);
            t.setDaemon(true);
            return t;
        });
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    /**
     * Adds a pod (hardware 3.0, protocol 3.17, bootloader 1.2, battery 80 %, no files) that advertises
     * at once, named after the last four digits of its serial (16 hex digits). Bluetooth is turned
     * on and the app gets the Bluetooth and location permissions.
     */
    public static PodStandIn add(String address, String serial) {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            reset();
            app = current;
        }
        shadowOf(current).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PodStandIn pod = new PodStandIn(address.toUpperCase(), serial.toLowerCase());
        PODS.put(pod.address, pod);
        pod.post(pod::advertise);
        return pod;
    }

    /** Forgets every pod. */
    public static void reset() {
        for (PodStandIn pod : PODS.values()) {
            pod.radio.shutdownNow();
        }
        PODS.clear();
        ShadowPodScanner.forget();
    }

    static Collection<PodStandIn> pods() {
        return RuntimeEnvironment.getApplication() == app ? PODS.values() : new ArrayList<>();
    }

    /** Hardware generation 1 to 4 (version "n.0"). */
    public PodStandIn hardware(int major) {
        hardware = major;
        return this;
    }

    /** Protocol (firmware) version "major.minor": it decides the commands the pod knows. */
    public PodStandIn protocol(String version) {
        protocol = version;
        return this;
    }

    public PodStandIn bootloader(String version) {
        bootloader = version;
        return this;
    }

    /** The advertised name; by default "RunScribe-" and the last four serial digits. */
    public PodStandIn name(String name) {
        this.name = name;
        shadowOf(device).setName(name);
        return this;
    }

    public PodStandIn battery(int percent) {
        battery = percent;
        return this;
    }

    /** The battery type its status reports: 0 coin cell (primary lithium), 1 Li-ion, 2 Li-Po; by default by hardware. */
    public PodStandIn batteryType(int type) {
        batteryType = type;
        return this;
    }

    /**
     * The Device Information hardware revision; by default the hardware version ("3.0"). A value of
     * 14 or more characters ending in the last four of the name passes the SDK's check of it.
     */
    public PodStandIn hardwareRevision(String revision) {
        hardwareRevision = revision;
        return this;
    }

    /** Old firmware: no software revision in the Device Information service. */
    public PodStandIn withoutSoftwareRevision() {
        softwareRevision = false;
        return this;
    }

    /** Holds a run recorded for the given seconds from the given Unix time. */
    public PodStandIn run(long startUnixSeconds, int seconds) {
        long start = startUnixSeconds - EPOCH;
        post(() -> addFile(start, start + seconds, new ArrayList<>(), new ArrayList<>()));
        return this;
    }

    /**
     * A pod that needs calibrating: its DMP is not calibrated and the calibration sequence of its
     * configuration (AA0B) holds the given steps (1 flat, 2 motion, 3 mounting). A reboot calibrates
     * the DMP, and so does the calibration that leaves no step in the sequence.
     */
    public PodStandIn uncalibrated(int... steps) {
        int bits = 0;
        for (int step : steps) {
            bits |= 1 << step;
        }
        int sequence = bits;
        post(() -> {
            dmpCalibrated = false;
            calibrationSteps = sequence;
            if (config.containsKey(0xAA0B)) {
                config.get(0xAA0B)[2] = (byte) sequence;
            }
        });
        return this;
    }

    /** The pod has lain still for this many minutes (negative: it moves): its status reports the minutes since it last moved. */
    public PodStandIn still(int minutes) {
        stillSince = minutes < 0 ? -1 : deviceNow() - minutes * 60L;
        return this;
    }

    /** The pod lies rolled by this many degrees about its long axis (0: level); its motion stream shows it. */
    public PodStandIn tilt(int degrees) {
        tilt = degrees;
        return this;
    }

    /** Out of range the link drops (connection timeout) and the pod neither advertises nor connects. */
    public PodStandIn inRange(boolean inRange) {
        post(() -> {
            this.inRange = inRange;
            if (inRange) {
                advertise();
            } else if (link != null) {
                dropLink(8);
            }
        });
        return this;
    }

    /**
     * Holds a run that ended early, the battery giving out: the file stops halfway through the data
     * that its header gives.
     */
    public PodStandIn prematureRun(long startUnixSeconds, int seconds) {
        long start = startUnixSeconds - EPOCH;
        post(() -> {
            addFile(start, start + seconds, new ArrayList<>(), new ArrayList<>());
            RunFile file = files.get(files.size() - 1);
            file.data = Arrays.copyOf(file.data, 14 + (file.data.length - 16) / 2);
        });
        return this;
    }

    /** The pod starts a recording by itself (its button, or auto start on the first steps). */
    public PodStandIn startRecording() {
        post(() -> {
            if (recordStart < 0) {
                recordStart = deviceNow();
                pauses.clear();
                annotations.clear();
            }
        });
        return this;
    }

    /** The signal strength a scan sees, in dBm (by default -60; nearer is higher). */
    public PodStandIn rssi(int dbm) {
        rssi = dbm;
        return this;
    }

    /** The pod is left in its bootloader (DFU mode, as after an update that did not finish). */
    public PodStandIn inBootloaderMode() {
        post(() -> reboot(true));
        return this;
    }

    public String address() {
        return address;
    }

    public String serial() {
        return serial;
    }

    public String name() {
        return name;
    }

    /** The protocol (firmware) version it runs now. */
    public String protocol() {
        return protocol;
    }

    /** Whether it is in its bootloader (DFU mode), advertising at MAC+1. */
    public boolean inBootloader() {
        return dfu;
    }

    /** The type of the last erase command (0 default, 1 targeted, 2 chip, 3 marked, 4 eeprom), or -1. */
    public int lastErase() {
        return lastErase;
    }

    /** The run files held, oldest first. */
    public List<byte[]> files() {
        try {
            return radio.submit(() -> {
                List<byte[]> copy = new ArrayList<>();
                for (RunFile file : files) {
                    copy.add(file.data.clone());
                }
                return copy;
            }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the configuration block at this point as last written (null before the first link). */
    public byte[] configuration(int point) {
        return onRadio(() -> config.containsKey(point) ? config.get(point).clone() : null);
    }

    /** The LED pattern last displayed: pattern, repeat, red, green, blue. */
    public int[] led() {
        return onRadio(() -> led.clone());
    }

    /** The mode its status reports now: 1 idle, 2 recording, 3 paused, 5 syncing, 7 travel sleep. */
    public int currentMode() {
        return onRadio(this::mode);
    }

    /** The annotations of the recording in progress: {device time, event, event type, group, data}. */
    public List<long[]> annotations() {
        return onRadio(() -> new ArrayList<>(annotations));
    }

    /** The MPU mode it streams now (0x80 accel, 0xAA metrics, 0xAB sacral …), 0 when it streams none. */
    public int polling() {
        return onRadio(() -> pollId == stream && link != null ? pollMode : 0);
    }

    /** Whether its DMP is calibrated (the diagnostics bit of its status). */
    public boolean calibrated() {
        return onRadio(() -> dmpCalibrated);
    }

    /** Whether the app holds a link to the pod now. */
    public boolean connected() {
        return link != null;
    }

    private <T> T onRadio(java.util.concurrent.Callable<T> read) {
        try {
            return radio.submit(read).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    BluetoothDevice device() {
        return device;
    }

    int gattState() {
        return link != null ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    // ---- advertising and link

    /** What a scan sees of this pod now, or null when it does not advertise. */
    ScanResult advert() {
        if (!inRange || booting || link != null) {
            return null;
        }
        BluetoothDevice advertised = device;
        String advertisedName = name;
        UUID service = POD_SERVICE;
        if (dfu) {
            advertised = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dfuAddress());
            advertisedName = "DFU" + hardware + "-" + serial.substring(serial.length() - 4).toUpperCase();
            shadowOf(advertised).setName(advertisedName);
            service = hardware >= 3 ? SECURE_DFU : LEGACY_DFU;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        if (service.equals(SECURE_DFU)) {
            record.write(3);
            record.write(0x03);
            record.write(0x59);
            record.write(0xFE);
        } else {
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
            record.write(17);
            record.write(0x07);
            record.write(uuid.array(), 0, 16);
        }
        byte[] nameBytes = advertisedName.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        return new ScanResult(advertised, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    private String dfuAddress() {
        return address.substring(0, 15) + String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 1) & 0xFF);
    }

    private void advertise() {
        BluetoothGatt waiting = pending;
        if (waiting != null && dfu == toBootloader(waiting)) {
            pending = null;
            connect(waiting);
            return;
        }
        ScanResult result = advert();
        if (result != null) {
            ShadowPodScanner.advertise(result);
        }
    }

    /** connectGatt to this pod: it connects now, or once it advertises again. */
    private void connect(BluetoothGatt gatt) {
        later(() -> {
            if (!inRange || booting || dfu != toBootloader(gatt) || link != null) {
                pending = gatt;
                return;
            }
            if (config.isEmpty()) {
                defaultConfiguration();
            }
            ShadowPodGatt shadow = (ShadowPodGatt) shadowOf(gatt);
            shadow.attach(this);
            link = gatt;
            callback = shadow.getGattCallback();
            services = null;
            notifying = false;
            lastAccess = deviceNow();
            deliver(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        }, 5, TimeUnit.MILLISECONDS);
    }

    private void dropLink(int status) {
        BluetoothGatt gatt = link;
        BluetoothGattCallback to = callback;
        link = null;
        notifying = false;
        syncing = false;
        stream++;
        if (gatt != null) {
            deliver(() -> to.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
        }
        advertise();
    }

    boolean discover(BluetoothGatt gatt) {
        if (link != gatt) {
            return false;
        }
        return later(() -> {
            if (link == gatt) {
                services = services();
                deliver(() -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
            }
        }, 5, TimeUnit.MILLISECONDS);
    }

    List<BluetoothGattService> services(BluetoothGatt gatt) {
        BluetoothGattService[] found = link == gatt ? services : null;
        return found == null ? new ArrayList<>() : Arrays.asList(found);
    }

    private BluetoothGattService[] services() {
        if (dfu) {
            return new BluetoothGattService[]{loader.service()};
        }
        BluetoothGattService pod = new BluetoothGattService(POD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(POD_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        pod.addCharacteristic(data);
        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{MANUFACTURER, HARDWARE_REVISION, SOFTWARE_REVISION, FIRMWARE_REVISION, SERIAL_NUMBER}) {
            if (softwareRevision || !uuid.equals(SOFTWARE_REVISION)) {
                information.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
            }
        }
        return new BluetoothGattService[]{pod, information};
    }

    boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (link != gatt) {
            return false;
        }
        Thread reader = Thread.currentThread();
        return post(() -> {
            UUID uuid = characteristic.getUuid();
            String value = uuid.equals(MANUFACTURER) ? "Fendador"
                    : uuid.equals(HARDWARE_REVISION) ? (hardwareRevision != null ? hardwareRevision : hardware + ".0")
                    : uuid.equals(SOFTWARE_REVISION) ? protocol + "-" + bootloader
                    : uuid.equals(FIRMWARE_REVISION) ? protocol
                    : uuid.equals(SERIAL_NUMBER) ? serial : "";
            characteristic.setValue(value.getBytes(StandardCharsets.UTF_8));
            awaitWaiting(reader);
            deliver(() -> callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        });
    }

    boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if (link != gatt) {
            return false;
        }
        Thread writer = Thread.currentThread();
        byte[] value = descriptor.getValue();
        return post(() -> {
            notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            awaitWaiting(writer);
            deliver(() -> callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        });
    }

    boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (dfu && link == gatt) {
            return writeBootloader(gatt, characteristic);
        }
        if (link != gatt || !characteristic.getUuid().equals(POD_CHARACTERISTIC)) {
            return false;
        }
        Thread writer = Thread.currentThread();
        byte[] command = characteristic.getValue().clone();
        boolean response = characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        return post(() -> {
            if (link != gatt) {
                return;
            }
            if (response) {
                awaitWaiting(writer);
                deliver(() -> callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
            }
            try {
                answer(command);
            } catch (RuntimeException e) {
                LOG.error("{}: cannot read command {}", address, Arrays.toString(command), e);
            }
        });
    }

    void disconnect(BluetoothGatt gatt) {
        post(() -> {
            if (pending == gatt) {
                pending = null;
            }
            if (link == gatt) {
                dropLink(BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    void close(BluetoothGatt gatt) {
        post(() -> {
            if (pending == gatt) {
                pending = null;
            }
            if (link == gatt) {
                link = null;
                stream++;
                advertise();
            }
        });
    }

    /** Hands work to the radio thread; false once the pod has been reset. */
    private boolean post(Runnable work) {
        return later(work, 0, TimeUnit.MILLISECONDS);
    }

    private boolean later(Runnable work, long delay, TimeUnit unit) {
        try {
            radio.schedule(work, delay, unit);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** The writer (or reader) waits for its callback once it blocks after the request. */
    private static void awaitWaiting(Thread thread) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        while (System.nanoTime() < end) {
            Thread.State state = thread.getState();
            if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING || state == Thread.State.TERMINATED) {
                return;
            }
            LockSupport.parkNanos(50_000);
        }
    }

    private void deliver(Runnable callbackCall) {
        try {
            callbackCall.run();
        } catch (RuntimeException e) {
            LOG.error("{}: the app's GATT callback failed", address, e);
        }
    }

    private void notifyApp(byte[] value) {
        BluetoothGatt gatt = link;
        if (gatt == null || !notifying) {
            return;
        }
        BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(POD_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        changed.setValue(value.length < 20 ? Arrays.copyOf(value, 20) : value);
        deliver(() -> callback.onCharacteristicChanged(gatt, changed));
    }

    // ---- commands

    private void answer(byte[] command) {
        char code = (char) command[0];
        String since = COMMANDS.get(code);
        if (since == null || !atLeast(since)) {
            LOG.info("{}: protocol {} has no command {}", address, protocol, code);
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(command);
        in.get();
        switch (code) {
            case 'S':
                notifyApp(status());
                break;
            case 'U':
                in.get();
                readConfiguration(in.getShort() & 0xFFFF);
                break;
            case 'V':
                in.get();
                writeConfiguration(in.getShort() & 0xFFFF, Arrays.copyOfRange(command, 4, 20));
                break;
            case 'D':
                fileList();
                break;
            case 'I':
                fileInfo(in.get());
                break;
            case 'R':
                readFile(in.get(), in.get() & 0xFF, in.getInt(), in.get() & 0xFF);
                break;
            case 'P':
                stop();
                break;
            case 'E':
                erase(command.length > 1 ? command[1] : 0, command.length > 2 ? command[2] : 0);
                break;
            case 'M':
                setMode(in.get(), in.get() == 1, in.order(ByteOrder.LITTLE_ENDIAN).getInt());
                break;
            case 'T':
                clockOffset = (in.getInt() & 0xFFFFFFFFL) - (System.currentTimeMillis() / 1000 - EPOCH);
                notifyApp(versioned('T'));
                break;
            case 'W':
                readTime();
                break;
            case 'L':
                displayLed(command);
                break;
            case 'J':
                byte[] user = config.get(0xAA04);
                System.arraycopy(command, 1, user, 10, 3);
                notifyApp(new byte[]{'J', user[10], user[11], user[12]});
                break;
            case 'K':
                byte[] colour = config.get(0xAA04);
                notifyApp(new byte[]{'K', colour[10], colour[11], colour[12]});
                break;
            case 'Q':
                sleep = in.get();
                notifyApp(versioned('Q'));
                break;
            case 'X':
                diagnostics();
                break;
            case 'Z':
                diagnosticText(in.get() & 0xFF);
                break;
            case 'A':
                reboot(false);
                break;
            case 'F':
                reboot(true);
                break;
            case 'B':
                annotate(in);
                break;
            case 'Y':
                calibrate(in.get(), in.get());
                break;
            case 'G':
                poll(in.get() & 0xFF);
                break;
            default:
                break;
        }
    }

    private boolean atLeast(String version) {
        int[] mine = version(protocol);
        int[] other = version(version);
        return mine[0] != other[0] ? mine[0] > other[0] : mine[1] >= other[1];
    }

    private static int[] version(String version) {
        String[] parts = version.split("\\.");
        return new int[]{Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0};
    }

    /** A reply that starts with the code and the protocol's major and minor. */
    private byte[] versioned(char code, int... rest) {
        int[] v = version(protocol);
        byte[] reply = new byte[3 + rest.length];
        reply[0] = (byte) code;
        reply[1] = (byte) v[0];
        reply[2] = (byte) v[1];
        for (int i = 0; i < rest.length; i++) {
            reply[3 + i] = (byte) rest[i];
        }
        return reply;
    }

    private long deviceNow() {
        return System.currentTimeMillis() / 1000 - EPOCH + clockOffset;
    }

    private int voltage() {
        return 3300 + 9 * battery;
    }

    private int diagnosticBits() {
        return 0x37 | (dmpCalibrated ? 0x40 : 0);
    }

    private int mode() {
        if (syncing) {
            return 5;
        }
        if (recordStart >= 0) {
            return pauseStart >= 0 ? 3 : 2;
        }
        return sleep == 2 ? 7 : 1;
    }

    private byte[] status() {
        int used = 0;
        for (RunFile file : files) {
            used += file.data.length;
        }
        ByteBuffer out = ByteBuffer.wrap(versioned('S', new int[16]));
        out.position(3);
        out.put((byte) battery).put((byte) files.size()).put((byte) (100 - (used * 100L + FLASH_BYTES - 1) / FLASH_BYTES));
        out.put((byte) (atLeast("2.6") ? (stillSince < 0 ? 0 : Math.min(255, (deviceNow() - stillSince) / 60)) : 24));
        out.putInt((int) lastAccess).put((byte) mode()).put((byte) (batteryType >= 0 ? batteryType : hardware >= 3 ? 2 : 1)).put((byte) 0);
        out.putShort((short) voltage()).put((byte) 12).put((byte) files.size()).put((byte) diagnosticBits());
        return out.array();
    }

    private void defaultConfiguration() {
        config.clear();
        byte[] id = new byte[16];
        for (int i = 0; i < 8; i++) {
            id[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
        }
        config.put(0xAA01, id);
        config.put(0xAA02, new byte[]{0, 1, 0, 0, 0, 0, 0, 0, 7, 25, 70, 2, 0, 20, 40, 0});
        config.put(0xAA04, new byte[]{1, 0, 25, 75, 0, 0, 0x0C, (byte) 0xE4, 0x0C, (byte) 0x80, 0, 0, (byte) 255, 1, 0, 0});
        config.put(0xAA05, new byte[]{20, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        for (int point : new int[]{0xAA06, 0xAA08, 0xAA09, 0xAA0B, 0xAA0D}) {
            config.put(point, new byte[16]);
        }
        // calibration: AHRS from hardware 3.0, with flat and motion (and mounting from 3.8) on the menu
        byte[] calibration = config.get(0xAA0B);
        calibration[0] = (byte) (hardware >= 3 ? 1 : 0);
        calibration[1] = (byte) (atLeast("3.8") ? 0x0E : 0x06);
        calibration[2] = (byte) calibrationSteps;
    }

    private void readConfiguration(int point) {
        byte[] block = config.containsKey(point) ? config.get(point).clone() : new byte[16];
        if (point == 0xAAAA) {
            int[] p = version(protocol);
            int[] b = version(bootloader);
            block = new byte[]{(byte) hardware, (byte) p[0], (byte) p[1], (byte) b[0], (byte) b[1], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        } else if (point == 0xAA02) {
            ByteBuffer.wrap(block, 3, 4).putInt((int) deviceNow());
        } else if (point == 0xAA04) {
            block[15] = (byte) (atLeast("3.18") ? 64 : 0);
        }
        ByteBuffer out = ByteBuffer.allocate(20).put((byte) 'U').put((byte) 16).putShort((short) point).put(block);
        notifyApp(out.array());
    }

    private void writeConfiguration(int point, byte[] block) {
        if (point == 0xAA02) {
            clockOffset = (ByteBuffer.wrap(block, 3, 4).getInt() & 0xFFFFFFFFL) - (System.currentTimeMillis() / 1000 - EPOCH);
        }
        if (point != 0xAAAA) {
            config.put(point, block);
        }
        notifyApp(new byte[]{'V', 16, (byte) (point >> 8), (byte) point});
    }

    // ---- files

    private void addFile(long start, long stop, List<long[]> pauses, List<long[]> annotations) {
        int index = 0;
        while (indexUsed(index)) {
            index++;
        }
        RunFile file = new RunFile();
        file.index = index;
        file.date = start;
        file.data = FitRun.make(start, stop, pauses, annotations, hardware, Long.parseLong(serial.substring(8), 16));
        files.add(file);
    }

    private boolean indexUsed(int index) {
        for (RunFile file : files) {
            if (file.index == index) {
                return true;
            }
        }
        return false;
    }

    private RunFile file(int index) {
        for (RunFile file : files) {
            if (file.index == index) {
                return file;
            }
        }
        return null;
    }

    private void fileList() {
        if (files.isEmpty()) {
            notifyApp(ByteBuffer.allocate(17).put((byte) 'D').put(new byte[14]).putShort((short) voltage()).array());
        }
        for (RunFile file : files) {
            int crc = file.crc();
            notifyApp(ByteBuffer.allocate(17).put((byte) 'D').put((byte) files.size()).put((byte) file.index)
                    .putInt(file.data.length).putInt((int) file.date).put((byte) (crc >> 8)).put((byte) crc)
                    .put((byte) 1).put((byte) 0).putShort((short) voltage()).array());
        }
    }

    private void fileInfo(int index) {
        RunFile file = file(index);
        int size = file == null ? 0 : file.data.length;
        int crc = file == null ? 0 : file.crc();
        ByteBuffer out = ByteBuffer.wrap(versioned('I', new int[15]));
        out.position(3);
        out.put((byte) index).putInt(size).putInt(0).put((byte) (crc >> 8)).put((byte) crc)
                .put((byte) (file == null ? 0 : 1)).put((byte) 0).putShort((short) voltage());
        notifyApp(out.array());
    }

    /**
     * Streams the file from the pointer: n packets, or (n 0) the rest of the file in blocks of 1 KiB,
     * each closed by a CRC packet.
     */
    private void readFile(int index, int blockSize, int pointer, int packets) {
        RunFile file = file(index);
        int id = ++stream;
        if (file == null) {
            return;
        }
        int size = blockSize == 0 ? 16 : blockSize;
        lastRead = file;
        int end = packets == 0 ? file.data.length : Math.min(file.data.length, pointer + packets * size);
        post(() -> streamBlock(id, file, size, pointer, end, packets == 0));
    }

    private void streamBlock(int id, RunFile file, int size, int from, int end, boolean trailers) {
        if (id != stream || link == null) {
            return;
        }
        int blockEnd = trailers ? Math.min(end, from + Math.max(1, BLOCK_BYTES / size) * size) : end;
        int last = from;
        for (int at = from; at < blockEnd; at += size) {
            int length = Math.min(size, file.data.length - at);
            last = at;
            byte[] packet = new byte[4 + length];
            packet[0] = 'R';
            packet[1] = (byte) (at >> 16);
            packet[2] = (byte) (at >> 8);
            packet[3] = (byte) at;
            System.arraycopy(file.data, at, packet, 4, length);
            notifyApp(packet);
        }
        if (blockEnd >= file.data.length) {
            file.sent = true;
        }
        if (trailers) {
            int fileCrc = FitRun.crc(file.data, 0, blockEnd);
            int blockCrc = FitRun.crc(file.data, from, blockEnd);
            ByteBuffer crc = ByteBuffer.wrap(versioned('C', new int[14]));
            crc.position(3);
            crc.putInt(file.data.length).putInt(last).put((byte) (fileCrc >> 8)).put((byte) fileCrc)
                    .putShort((short) (blockEnd - from)).put((byte) (blockCrc >> 8)).put((byte) blockCrc);
            notifyApp(crc.array());
        }
        if (blockEnd < end) {
            post(() -> streamBlock(id, file, size, blockEnd, end, trailers));
        }
    }

    private void stop() {
        stream++;
        for (RunFile file : files) {
            file.marked |= file.sent;
        }
        int crc = lastRead == null ? 0 : lastRead.crc();
        notifyApp(versioned('P', crc >> 8, crc));
    }

    private void erase(int type, int mask) {
        lastErase = type;
        List<RunFile> erased = new ArrayList<>();
        for (RunFile file : files) {
            if (type == 0 || type == 2 || (type == 1 && (mask & (1 << file.index)) != 0) || (type == 3 && file.marked)) {
                erased.add(file);
            }
        }
        int length = 0;
        for (RunFile file : erased) {
            length += file.data.length;
        }
        files.removeAll(erased);
        if (type == 4) {
            defaultConfiguration();
        }
        for (int result : new int[]{1, 2}) {
            ByteBuffer out = ByteBuffer.wrap(versioned('E', result, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
            out.position(8);
            out.putInt(length);
            notifyApp(out.array());
        }
    }

    // ---- recording

    private void setMode(int mode, boolean on, int pressTime) {
        long at = pressTime != 0 ? pressTime & 0xFFFFFFFFL : deviceNow();
        if (mode == 3) {
            syncing = on;
        } else if (mode == 1 && on && recordStart < 0) {
            recordStart = at;
            pauses.clear();
            annotations.clear();
        } else if (mode == 1 && !on && recordStart >= 0) {
            if (pauseStart >= 0) {
                pauses.add(new long[]{pauseStart, at});
                pauseStart = -1;
            }
            addFile(recordStart, Math.max(at, recordStart), pauses, annotations);
            recordStart = -1;
        } else if (mode == 2 && on && recordStart >= 0 && pauseStart < 0) {
            pauseStart = at;
        } else if (mode == 2 && !on && pauseStart >= 0) {
            pauses.add(new long[]{pauseStart, at});
            pauseStart = -1;
        }
        notifyApp(versioned('M'));
    }

    private void annotate(ByteBuffer in) {
        in.get();
        int event = in.get();
        int type = in.get();
        int group = in.get() & 0xFF;
        long data = in.order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        if (recordStart >= 0) {
            annotations.add(new long[]{deviceNow(), event, type, group, data});
        }
        notifyApp(versioned('B', recordStart >= 0 ? 1 : 0));
    }

    private void readTime() {
        long now = deviceNow();
        long recorded = recordStart >= 0 ? now - recordStart : 0;
        ByteBuffer out = ByteBuffer.wrap(versioned('W', new int[16]));
        out.position(3);
        out.putInt((int) now).putInt((int) recorded).putInt((int) lastBoot).putInt((int) (now - lastBoot));
        notifyApp(out.array());
    }

    private void displayLed(byte[] command) {
        led = new int[]{command[1] & 0xFF, command[2] & 0xFF, command[3] & 0xFF,
                command.length > 4 ? command[4] & 0xFF : 0, command.length > 5 ? command[5] & 0xFF : 0};
        notifyApp(new byte[]{'L', (byte) led[0], (byte) led[1], (byte) led[2], (byte) led[3], (byte) led[4]});
    }

    // ---- maintenance

    private void diagnostics() {
        if (recordStart >= 0) {
            notifyApp(versioned('X', 0, diagnosticBits()));
            return;
        }
        notifyApp(versioned('X', 1, diagnosticBits()));
        notifyApp(versioned('X', 2, diagnosticBits()));
    }

    private void diagnosticText(int offset) {
        String text = String.format("serial %s\nhardware %d.0\nprotocol %s\nbootloader %s\ngyro ok\naccel ok\n"
                        + "magnetometer ok\nflash ok\neeprom ok\ndmp %s\nbattery %d%% %d mV\nfiles %d\nup %d s\n",
                serial, hardware, protocol, bootloader, dmpCalibrated ? "calibrated" : "not calibrated", battery,
                voltage(), files.size(), deviceNow() - lastBoot);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        byte[] reply = new byte[19];
        reply[0] = 'Z';
        reply[1] = (byte) blocks;
        reply[2] = (byte) offset;
        if (offset * 16 < bytes.length) {
            System.arraycopy(bytes, offset * 16, reply, 3, Math.min(16, bytes.length - offset * 16));
        }
        notifyApp(reply);
    }

    private void calibrate(int update, int type) {
        if (recordStart >= 0) {
            notifyApp(versioned('Y', 0, 0));
            return;
        }
        notifyApp(versioned('Y', 1, 0));
        int result = type == 1 ? 3 : type == 2 ? 4 : 128;
        if (update == 1 || type == 3) {
            config.get(0xAA0B)[2] &= (byte) ~(1 << type);
        }
        calibrationSteps = config.get(0xAA0B)[2];
        dmpCalibrated |= calibrationSteps == 0;
        notifyApp(versioned('Y', 2, result));
    }

    // ---- bootloader (DFU mode, see PodBootloader)

    /** Whether a connection is to the bootloader's address (MAC+1) rather than to the pod's own. */
    private boolean toBootloader(BluetoothGatt gatt) {
        return !gatt.getDevice().getAddress().equals(address);
    }

    /** In its bootloader the pod takes the connections to MAC+1; out of it they go to whoever is there. */
    private void enterBootloader(boolean into) {
        BluetoothDevice at = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dfuAddress());
        if (into) {
            loader = new PodBootloader(this, hardware >= 3);
            shadowOf(at).setGattConnectionInterceptor(this::connect);
        } else if (dfu) {
            PodStandIn owner = PODS.get(dfuAddress());
            shadowOf(at).setGattConnectionInterceptor(owner == null ? null : owner::connect);
            if (owner != null) {
                shadowOf(at).setName(owner.name);
            }
        }
    }

    private boolean writeBootloader(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue().clone();
        return post(() -> {
            if (link != gatt) {
                return;
            }
            // Android reports each write as done, with or without response
            deliver(() -> callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
            loader.write(uuid, value);
        });
    }

    /** A notification of the bootloader's control point. */
    void notifyBootloader(UUID characteristic, byte[] value) {
        BluetoothGatt gatt = link;
        if (gatt == null || !notifying) {
            return;
        }
        BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(characteristic,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        changed.setValue(value);
        deliver(() -> callback.onCharacteristicChanged(gatt, changed));
    }

    /** The bootloader starts a whole image: the pod resets and comes back running the version it names. */
    void startImage(String version) {
        if (version != null) {
            protocol = version;
        }
        reboot(false);
    }

    /** Reboot (or, with dfu, into the bootloader): the link drops; the pod advertises again. */
    private void reboot(boolean intoBootloader) {
        later(() -> {
            booting = true;
            if (link != null) {
                dropLink(0x13);
            }
            stream++;
            syncing = false;
            dmpCalibrated = true;
            lastBoot = deviceNow();
            later(() -> {
                booting = false;
                enterBootloader(intoBootloader);
                dfu = intoBootloader;
                advertise();
            }, 300, TimeUnit.MILLISECONDS);
        }, 20, TimeUnit.MILLISECONDS);
    }

    /** MPU polling: one packet of the mode every 100 ms until stopped. */
    private void poll(int mode) {
        int id = ++stream;
        pollId = id;
        pollMode = mode;
        post(() -> pollStep(id, mode));
    }

    private void pollStep(int id, int mode) {
        if (id != stream || link == null) {
            return;
        }
        int n = step++;
        ByteBuffer out = ByteBuffer.allocate(20);
        out.put((byte) 'G').put((byte) mode);
        if (mode == 0xAA) {
            out.put((byte) (((n % 4) << 4) | (n % 3))).put((byte) (36 + n % 8)).put((byte) (22 + n % 5)).put((byte) (86 + n % 4));
            out.putShort((short) (300 + n % 20)).putShort((short) (520 + n % 30)).putShort((short) (235 + n % 15));
            out.putShort((short) (4 + n % 3)).putShort((short) (310 + n % 40)).putShort((short) (-85 - n % 20))
                    .putShort((short) (420 + n % 50));
        } else if (mode == 0xAB) {
            out.put((byte) ((n % 4) << 4)).put((byte) (64 + n % 16));
        } else {
            // at rest, rolled by the tilt: gravity on y and z, orientation turned about x
            double roll = Math.toRadians(tilt);
            out.order(ByteOrder.LITTLE_ENDIAN);
            out.putShort((short) 0).putShort((short) (mode == 0x80 ? Math.round(16384 * Math.sin(roll)) : 0))
                    .putShort((short) (mode == 0x80 ? Math.round(16384 * Math.cos(roll)) : 0));
            out.putShort((short) Math.round(16384 * Math.cos(roll / 2))).putShort((short) Math.round(16384 * Math.sin(roll / 2)))
                    .putShort((short) 0).putShort((short) 0);
        }
        notifyApp(out.array());
        later(() -> pollStep(id, mode), STEP_MS, TimeUnit.MILLISECONDS);
    }

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", value));
    }
}
