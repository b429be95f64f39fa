/*
 * Keeps a scribe device's mount foot, mount location, name and LED color in step across the
 * server, the connected device and the local UserDeviceDAO store. Each update returns an
 * Observable chain: it changes the UserDevice, sends a ServerDevice built by createScribeConfig to
 * the server, then, for the mount and color changes, connects and writes to the device, and
 * finally saves the record. Name changes are announced on the Otto bus only after the save. The
 * RunscribeService comes from a BehaviorSubject, which is read either lazily with firstElement or
 * blockingly with blockingFirst.
 */
package com.fendador.runscribe.service;

import io.reactivex.Observable;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.event.DeviceNameChangedEvent;
import com.fendador.runscribe.util.Fraction;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.model.Configuration;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;

import io.reactivex.subjects.BehaviorSubject;

public class DeviceConfigurationService {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceConfigurationService.class);

    private final Bus mBus;
    /**
     * firstElement waits until the subject holds a service; the blockingFirst calls below block
     * their thread until then.
     */
    private BehaviorSubject<RunscribeService> mService;
    private final UserDeviceDAO mDAO;
    /**
     * Only loadDeviceInfo uses this; the update methods take their address from their arguments.
     */
    private final String mDeviceAddress;

    public DeviceConfigurationService(Bus bus, BehaviorSubject<RunscribeService> service, UserDeviceDAO dao, String deviceAddress) {
        mBus = bus;
        mService = service;
        mDAO = dao;
        mDeviceAddress = deviceAddress;
    }

    /**
     * Mount code 0 maps to "heel" and 2 to "sacrum"; every other code, including unknown ones,
     * maps to "laces". Only Foot.LEFT maps to "left", and any other foot maps to "right".
     */
    public static ServerDevice createScribeConfig(UserDevice userDevice, Context context) {
        ServerDevice device = new ServerDevice();

        device.id = userDevice.getRemoteId();
        device.name = userDevice.getName();
        device.bluetoothAddress = userDevice.getAddress();
        device.serial = userDevice.getSerialNumber();

        int mountLocation = userDevice.getMountLocation();
        switch (mountLocation) {
            case 0:
                device.placement = "heel";
                break;
            case 2:
                device.placement = "sacrum";
                break;
            default:
                device.placement = "laces";
                break;
        }

        Foot foot = Foot.fromCode(userDevice.getMountFoot());
        device.foot = (foot == Foot.LEFT ? "left" : "right");
        device.color = LedColorUtils.getServerColorName(context, userDevice.getLedColor());
        return device;
    }

    /**
     * Emissions in any state other than CONNECTED are dropped, so the steps downstream run only on
     * a connected device; if none connects, nothing flows on.
     */
    private Observable<ScribeDevice> connect(String deviceAddress) {
        return mService.firstElement().toObservable()
                .flatMap(service -> service.connect(deviceAddress, 5000))
                .filter(device -> device.getState() == DeviceState.CONNECTED);
    }

    public Observable<UserDevice> loadDeviceInfo() {
        return mDAO.findUserDevice(mDeviceAddress);
    }

    public Observable<UserDevice> updateDeviceConfig(UserDevice userDevice, Placement mountLocation, Foot foot, Context context) {
        LOG.info("UpdateDeviceConfig address: {}, mount: {}, foot: {}", userDevice.getAddress(), mountLocation, foot);
        // A one-element array lets the lambda below read the value. It stays 0 unless the stored
        // protocol is 2.0 or later, while the LED write later checks the connected device's
        // protocol instead.
        int[] hexColor = new int[1];
        if (userDevice.getProtocol().isAtLeast2_0()) {
            hexColor[0] = LedColorUtils.getColorHex(context, userDevice.getLedColor(), true);
        }

        // Preferences are read here, when the method is called, not at subscription; they default
        // to auto start/stop on and night mode off.
        boolean autoStartStop = RunscribeApp.getGlobalPreferences(context).getBoolean("scribe.prefs.auto_start_stop", true);
        boolean nightMode = RunscribeApp.getGlobalPreferences(context).getBoolean("scribe.prefs.night_mode", false);
        Foot oldFoot = Foot.fromCode(userDevice.getMountFoot());
        Placement oldMountLocation = Placement.fromCode(userDevice.getMountLocation());

        // A null argument keeps the current foot or location.
        Foot newFoot = foot != null ? foot : oldFoot;
        Placement newMountLocation = mountLocation != null ? mountLocation : oldMountLocation;

        // apply the new settings to the local device model
        userDevice.setMountFoot(newFoot.getCode());
        userDevice.setMountLocation(newMountLocation.getCode());

        // check if the device name was changed by the user
        final boolean[] nameChanged = new boolean[1];
        // Renames only when foot or location changed and the current name equals the generated
        // name for the old values, so a name the user chose is kept. The flag sits in an array so
        // the save step can read it.
        if ((oldFoot != newFoot || oldMountLocation != newMountLocation) &&
                UserDevice.generateDeviceName(oldFoot, oldMountLocation).equals(userDevice.getName())) {
            String newName = UserDevice.generateDeviceName(newFoot, newMountLocation);
            LOG.info("Generated a new name for device - {}", newName);
            userDevice.setName(newName);
            nameChanged[0] = true;
        }

        // Built after the local changes, so the server receives the new mount and any new name
        // before the device is written.
        ServerDevice scribeConfig = createScribeConfig(userDevice, context);
        // A server failure ends the chain before the device is connected or the record is saved.
        return mService.firstElement().toObservable()
                .flatMap(service -> service.sendScribeConfigToServer(scribeConfig))
                .flatMap(apiResponse -> {
                    LOG.info("Updated scribe configs on the server successfully");
                    return connect(userDevice.getAddress());
                })
                .flatMap(device -> {
                    ConfigurationManager configuration = ConfigurationManager.getInstance();

                    Configuration config = new Configuration();
                    config.configPoint = 43524;
                    config.foot = newFoot;
                    config.placement = newMountLocation;
                    // Starts from the device's own threshold; a found profile replaces it below.
                    config.strideRate = device.getStrideRateThreshold();
                    config.timeout = configuration.getDeviceRecordingTimeout();
                    // The voltage limits are written only for protocol 1.7 or later and depend on
                    // the hardware version.
                    if (device.getProtocol().isAtLeast1_7()) {
                        config.minRecordingVoltage = configuration.getMinRecordingVoltage(device.getHardwareVersion());
                        config.deepSleepVoltage = configuration.getSleepVoltageThreshold(device.getHardwareVersion());
                    }
                    if (device.getProtocol().isAtLeast2_0()) {
                        config.ledRed = Color.red(hexColor[0]);
                        config.ledGreen = Color.green(hexColor[0]);
                        config.ledBlue = Color.blue(hexColor[0]);
                    }

                    String email = Session.get().getSelectedUser().getUserId();
                    UserProfileDAO profileDAO = new UserProfileDAO();

                    // Blocks inside the chain. With no profile, blockingFirst(null) gives null, so
                    // the scale factors are not set and the device threshold is kept.
                    UserProfile profile = profileDAO.findUserProfile(email).blockingFirst(null);
                    if (profile != null) {
                        // Setting up scaling factors
                        double scaleFactor = profile.getScalingFactor(newFoot, newMountLocation);
                        Fraction scalingFactorFraction = new Fraction(scaleFactor);
                        int numerator = scalingFactorFraction.getNumerator();
                        int denominator = scalingFactorFraction.getDenominator();
                        config.scaleFactorA = numerator - 1;
                        config.scaleFactorB = denominator - 1;

                        // Stride rate threshold
                        config.strideRate = profile.strideRateThreshhold;
                    }
                    config.autoStartStop = autoStartStop;
                    config.nightModeEnabled = nightMode;

                    LOG.info("Writing configuration {}:{}", config.foot.name(), config.placement.name());

                    // The configuration is read back after the write, so the values saved next
                    // come from the device.
                    return device.writeConfiguration(config).flatMap(response -> device.readConfiguration());
                })
                .flatMap(response -> {
                    LOG.info("Saving device config to the database: food: {} mount: {}", response.getFoot(), response.getMountLocation());

                    // use the result of the config reading not the one maintained by the app
                    userDevice.setMountFoot(response.getFoot());
                    userDevice.setMountLocation(response.getMountLocation());

                    // The event is posted after the save and only when a new name was generated,
                    // using the saved device's address and name.
                    return mDAO.insertOrUpdateUserDevice(userDevice)
                            .doOnNext(savedDevice -> {
                                if (nameChanged[0]) {
                                    mBus.post(new DeviceNameChangedEvent(savedDevice.getAddress(), savedDevice.getName()));
                                }
                            });
                });
    }

    /**
     * The color is resolved once up front. The server is updated first, then the device, and the
     * database last.
     */
    public Observable<UserDevice> updateDeviceLedColor(String address, int ledColorCode, Context context) {
        LOG.info("updateDeviceLedColor address: {}, color code: {}", address, ledColorCode);
        int hexColor = LedColorUtils.getColorHex(context, ledColorCode, true);

        return mDAO.findUserDevice(address)
                .flatMap(userDevice -> {
                    userDevice.setLedColor(ledColorCode);
                    // blockingFirst stalls this step until the subject holds a service.
                    return mService.blockingFirst().sendScribeConfigToServer(createScribeConfig(userDevice, context))
                            .flatMap(apiResponse -> connect(address))
                            .flatMap(device -> device.writeDefaultLedColor(Color.red(hexColor), Color.green(hexColor), Color.blue(hexColor))
                                    .flatMap(response -> {
                                        LOG.info("Updated the device LEDs color");
                                        // Loads the record again so the save starts from the
                                        // current stored copy, not the one loaded at the start.
                                        UserDevice storedDevice = mDAO.findUserDevice(address).blockingFirst();

                                        LOG.info("Saving device LEDs color to the database: {} (code)", ledColorCode);
                                        storedDevice.setLedColor(ledColorCode);
                                        return mDAO.insertOrUpdateUserDevice(storedDevice);
                                    }));
                });
    }

    public Observable<UserDevice> updateDeviceName(String address, String name, Context context) {
        // TextUtils.isEmpty is true for both null and an empty string, so both fail without
        // touching the server or the database.
        if (TextUtils.isEmpty(name)) {
            return Observable.error(new IllegalArgumentException("Name cannot be empty"));
        }

        // The name reaches the database only after the server accepts it; the event then uses the
        // address and name passed in.
        return mDAO.findUserDevice(address)
                .flatMap(userDevice -> {
                    userDevice.setName(name);

                    ServerDevice serverDevice = createScribeConfig(userDevice, context);
                    return mService.blockingFirst().sendScribeConfigToServer(serverDevice)
                            .flatMap(apiResponse -> mDAO.insertOrUpdateUserDevice(userDevice));
                })
                .doOnNext(userDevice -> mBus.post(new DeviceNameChangedEvent(address, name)));
    }
}
