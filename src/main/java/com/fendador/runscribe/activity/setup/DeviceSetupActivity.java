package com.fendador.runscribe.activity.setup;

import android.os.Bundle;
import android.view.WindowManager;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.activity.AbstractWizardActivity;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSetupActivity extends AbstractWizardActivity {

    public static final String SETUP_FLOW_KEY = "SETUP_FLOW_KEY";
    public static final String SETUP_SECOND_DEVICE_KEY = "SETUP_SECOND_DEVICE_KEY";
    public static final String HARDWARE_VERSION_KEY = "HARDWARE_VERSION_KEY";
    public static final String SETUP_LED_KEY = "SETUP_LED_KEY";
    public static final String SETUP_FOOT_KEY = "SETUP_FOOT_KEY";
    public static final String SETUP_MOUNT_KEY = "SETUP_MOUNT_KEY";
    public static final String DEVICE_ADDRESS_KEY = "DEVICE_ADDRESS_KEY";

    public static final String SETUP_GETTING_STARTED_FLOW = "SETUP_GETTING_STARTED_FLOW";
    public static final String SETUP_ADD_DEVICE_FLOW = "SETUP_ADD_DEVICE_FLOW";

    private static final Logger LOG = LoggerFactory.getLogger(DeviceSetupActivity.class);

    private boolean mShowWelcome;

    /**
     * Moves to Foot Select screen
     */
    private void showFootSelectScreen() {
        LOG.info("Moving to Foot Select screen");
        useSpell(new FootSelectFragment());
    }

    @Override
    protected SpellFragment getFirstSpell() {
        // Ensures SETUP_MOUNT_KEY is never missing, since the setup fragments call equals on its
        // value. SETUP_FLOW_KEY is set below on both paths for the same reason.
        getSpellBook().put(SETUP_MOUNT_KEY, Placement.UNKNOWN.name());

        if (mShowWelcome) {
            LOG.info("Getting started flow. Moving to Welcome screen");
            getSpellBook().put(SETUP_FLOW_KEY, SETUP_GETTING_STARTED_FLOW);

            return new WelcomeFragment();
        } else {
            LOG.info("Add device flow");
            getSpellBook().put(SETUP_FLOW_KEY, SETUP_ADD_DEVICE_FLOW);

            if (!UIUtils.isBluetoothEnabled()) {
                LOG.info("Bluetooth is disabled. Moving to No Bluetooth screen");
                // if Bluetooth isn't enabled, point the user to settings
                return new NoBluetoothFragment();
            } else {
                LOG.info("Need to select preferred location. Moving to Mount Select screen");

                // Asks the user where they prefer to wear their
                // device.
                return new MountSelectFragment();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching intent must carry SETUP_FLOW_KEY, because a missing extra makes equals
        // throw. getFirstSpell reads mShowWelcome, so it is assigned before super.onCreate.
        mShowWelcome = getIntent().getStringExtra(SETUP_FLOW_KEY).equals(SETUP_GETTING_STARTED_FLOW);

        // keep the screen on while in this activity
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
    }

    public void showNextStepAfterDeterminingSide() {
        // Hardware from v1.5 onward goes to LED select. Older hardware goes straight to setup
        // complete because its colour cannot be changed. Every caller stores SETUP_FOOT_KEY first.
        String hardwareVersionString = getSpellBook().get(HARDWARE_VERSION_KEY);
        if (HardwareVersion.fromVersionString(hardwareVersionString)
                .isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {

            LOG.info("v{} hardware - Moving to Led Select screen", hardwareVersionString);
            // Ask to set the mounted leg color if the device
            // supports colors.
            useSpell(new LedSelectFragment());
        } else {
            // If the device is v1.0, then the mount color cannot be changed.
            LOG.info("v1.0 hardware - Moving to Setup Complete screen");
            useSpell(new SetupCompleteFragment());
        }
    }

    public void showNextStepAfterDeviceFound() {
        boolean gettingStartedFlow = getSpellBook().get(SETUP_FLOW_KEY).equals(SETUP_GETTING_STARTED_FLOW);
        String mountLocation = getSpellBook().get(SETUP_MOUNT_KEY);

        // A sacral mount has no side, so the foot is fixed to LEFT and the flow goes directly to
        // LED select.
        if (mountLocation != null && mountLocation.equals(Placement.SACRAL.name())) {
            // Sacral location has no side so default to LEFT
            getSpellBook().put(SETUP_FOOT_KEY, Foot.LEFT.name());
            useSpell(new LedSelectFragment());

        } else {
            if (gettingStartedFlow) {
                // In the getting-started flow, the first device is always LEFT and the second is
                // RIGHT. Only the presence of SETUP_SECOND_DEVICE_KEY decides which.
                if (getSpellBook().containsKey("SETUP_SECOND_DEVICE_KEY")) {
                    getSpellBook().put(SETUP_FOOT_KEY, Foot.RIGHT.name());
                } else {
                    getSpellBook().put(SETUP_FOOT_KEY, Foot.LEFT.name());
                }

                String hardwareVersionString = getSpellBook().get(HARDWARE_VERSION_KEY);
                HardwareVersion hardwareVersion = HardwareVersion.fromVersionString(hardwareVersionString);

                if (hardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
                        LOG.info("v{} hardware - Moving to LED Select screen",
                                hardwareVersion.getVersion());
                    // Ask to set the mounted leg color if the device
                    // supports colors.
                    useSpell(new LedSelectFragment());
                } else {
                    // If the device is v1.0, then the mount color cannot be changed.
                    LOG.info("v1.0 hardware - Moving to Setup Complete screen");
                    useSpell(new SetupCompleteFragment());
                }
            } else {
                // Add Device flow
                new UserDeviceDAO()
                        .listUserDevices()
                        .toList()
                        .toObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CustomFullObserver<List<UserDevice>>() {
                            @Override
                            public void onError(Throwable e) {
                                // If the saved devices cannot be loaded, the user picks the foot
                                // by hand.
                                LOG.error("Unable to load user devices. ", e);
                                // Show the general Personalize Foot screen.
                                showFootSelectScreen();
                            }

                            @Override
                            public void onNext(List<UserDevice> devices) {

                                // start by assuming both left and right are available
                                boolean leftTaken = false;
                                boolean rightTaken = false;

                                for (UserDevice userDevice : devices) {
                                    int place = userDevice.getMountLocation();

                                    // ignore sacral since it doesn't have a side
                                    if (place == Placement.SACRAL.getCode()) {
                                        continue;
                                    }

                                    Foot foot = Foot.fromCode(userDevice.getMountFoot());

                                    // if place appears with either
                                    // left or right it's not available
                                    if (foot == Foot.LEFT) {
                                        leftTaken = true;
                                    } else if (foot == Foot.RIGHT) {
                                        rightTaken = true;
                                    }

                                    // when both LEFT and RIGHT are taken,
                                    // stop searching the devices list
                                    if (leftTaken && rightTaken) {
                                        break;
                                    }
                                }

                                // If both sides or neither side are taken, the user chooses. If
                                // exactly one is taken, the new device gets the other. For
                                // example, with only a RIGHT device saved, the new one becomes
                                // LEFT.
                                if (leftTaken && rightTaken) {
                                    // both assigned, show all the options
                                    showFootSelectScreen();
                                } else if (!leftTaken && rightTaken) {
                                    // Add device about to be assigned LEFT
                                    getSpellBook().put(SETUP_FOOT_KEY, Foot.LEFT.name());
                                    showNextStepAfterDeterminingSide();
                                } else if (leftTaken) {
                                    // Add device about to be assigned RIGHT
                                    getSpellBook().put(SETUP_FOOT_KEY, Foot.RIGHT.name());
                                    showNextStepAfterDeterminingSide();
                                } else {
                                    // neither side taken, let the user choose
                                    showFootSelectScreen();
                                }
                            }
                        });
            }
        }
    }
}
