/*
 * Finishes device setup by writing a configuration to the device, registering it with the server
 * and in local storage, then showing the outcome. When the view is created, configureDevice
 * connects through the shared service subject, pairs the connected device with the selected user's
 * profile and writes the configuration. On a successful write, saveDeviceAndContinue reads device
 * info, builds a UserDevice, decides primary status, posts it to the server, stores it locally and
 * syncs the device clock. Each stage reports through updateState, which sets mState at once and
 * redraws the screen on the main thread. The two buttons then act on whichever state is current.
 */
package com.fendador.runscribe.activity.setup;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import retrofit2.Response;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.databinding.FragmentOobeSetupCompleteBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.ScribeConfigResponse;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.service.DeviceConfigurationService;
import com.fendador.runscribe.util.Fraction;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.runscribe.util.ShortcutsManager;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.WriteConfigurationResponse;
import com.fendador.scribesdk.model.Configuration;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.StatusMode;

import io.reactivex.functions.Function;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

/**
 * Writes the config data to the device, saves it to the server and adds a new device if necessary.
 */
public class SetupCompleteFragment extends SpellFragment<FragmentOobeSetupCompleteBinding> {
    /**
     * Logger for setup steps; most calls tag their message with the SETUP marker.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SetupCompleteFragment.class);

    /**
     * Set from the spell book in configureDevice and read later by saveDeviceAndContinue, so a
     * NO_INTERNET retry reconnects to the same address.
     */
    private String deviceAddress;
    private Foot foot;
    private Placement placement;
    /**
     * Empty until configureDevice derives it from foot and placement, so it is set before any save
     * runs.
     */
    private String name = "";
    /**
     * Screen states. IDLE is only the initial value. WAIT_SECOND_DEVICE_SETUP is set directly in
     * switchCompleteState and never through updateState.
     */
    private enum SetupState {
        IDLE,
        SAVING,
        COMPLETE,
        ERROR,
        WAIT_SECOND_DEVICE_SETUP,
        NO_INTERNET
    }

    /**
     * Written on the caller's thread by updateState and switchCompleteState, and read by both
     * click handlers to decide what a button press means.
     */
    private SetupState mState = SetupState.IDLE;

    /**
     * Foot and placement start as UNKNOWN and are replaced in configureDevice from the spell book.
     */
    public SetupCompleteFragment() {
        foot = Foot.UNKNOWN;
        placement = Placement.UNKNOWN;
    }

    /**
     * ERROR restarts from configureDevice, reconnecting and rewriting the configuration.
     * NO_INTERNET is only reached after a successful write, so it retries just the save step. IDLE
     * and SAVING presses do nothing; the buttons are hidden while saving.
     */
    private void onPrimaryTextClick(View view) {
        switch (mState) {
            case COMPLETE:
                LOG.info(Constants.LoggingMarker.SETUP,"Complete setup");
                getWizard().finish();
                break;

            case ERROR:
                LOG.info(Constants.LoggingMarker.SETUP,"Try again setup device");
                configureDevice();
                break;

            case NO_INTERNET:
                LOG.info(Constants.LoggingMarker.SETUP,"Try again setup device when no internet error");
                saveDeviceAndContinue();
                break;

            case WAIT_SECOND_DEVICE_SETUP:
                LOG.info(Constants.LoggingMarker.SETUP,"Setup second device");
                setupSecondDevice();
                break;
        }
    }

    /**
     * Cancelling after a failure disconnects the device before leaving the wizard. Choosing
     * "later" on the second-device prompt leaves without disconnecting. Other states ignore the
     * press.
     */
    private void onSecondaryTextClick(View view) {
        switch (mState) {
            case ERROR:
            case NO_INTERNET:
                LOG.info(Constants.LoggingMarker.SETUP,"Cancel setup when state: {}", mState);
                String deviceAddress = getSpellBook().get("DEVICE_ADDRESS_KEY");
                mRunscribeServiceSubject.blockingFirst().disconnect(deviceAddress);
                getWizard().finish();
                break;

            case WAIT_SECOND_DEVICE_SETUP:
                LOG.info(Constants.LoggingMarker.SETUP,"Setup second device later");
                getWizard().finish();
                break;
        }
    }

    /**
     * Clears the first device's address, hardware version and LED choice so the search starts
     * fresh. The SETUP_SECOND_DEVICE_KEY flag makes switchCompleteState show the final message
     * after the second device instead of prompting again.
     */
    private void setupSecondDevice() {
        LOG.info("Going to add a second device");
        getSpellBook().remove("DEVICE_ADDRESS_KEY");
        getSpellBook().remove("HARDWARE_VERSION_KEY");
        getSpellBook().remove("SETUP_LED_KEY");
        scribe("SETUP_SECOND_DEVICE_KEY", "true");
        getWizard().useSpell(new SearchForRunscribeFragment());
    }

    /**
     * Reads the wizard's choices before connecting. Enum.valueOf throws if a stored mount or foot
     * value is null or is not an enum name, so earlier setup steps must have stored them.
     */
    private void configureDevice() {
        updateState(SetupState.SAVING);
        deviceAddress = getSpellBook().get("DEVICE_ADDRESS_KEY");
        placement = Placement.valueOf(getSpellBook().get("SETUP_MOUNT_KEY"));
        foot = Foot.valueOf(getSpellBook().get("SETUP_FOOT_KEY"));
        name = UserDevice.generateDeviceName(foot, placement);

        // Only the first service binder is used. Errors from connecting, the profile lookup or the
        // stream itself go to the outer onError and show the ERROR screen.
        mRunscribeServiceSubject.firstElement()
                .toObservable()

                // Connect to the device for our configuration attempt.
                .flatMap(runscribeServiceBinder -> {
                    // Logged before connect so a failed connection can be tied to the address that
                    // was tried.
                    LOG.debug("Device address is {}", deviceAddress);
                    return runscribeServiceBinder.connect(deviceAddress);
                })

                // Wait for a connection state to be emitted.
                .filter(scribeDevice -> scribeDevice.getState() == DeviceState.CONNECTED)

                // Pair the device with the selected user's profile
                .flatMap(scribeDevice -> {
                    // Zipping with Observable.just pairs one profile emission with this device.
                    // The lambda uses the outer scribeDevice, which is the same object as the
                    // zipped device.
                    UserProfileDAO userDAO = new UserProfileDAO();
                    return userDAO.findUserProfile(Session.get().getSelectedUser().getUserId())
                            .zipWith(Observable.just(scribeDevice), (userProfile, device) ->
                                    new ProfileDevice(userProfile, scribeDevice)
                            );
                })

                .subscribe(new CustomFullObserver<ProfileDevice>() {
                    @Override
                    public void onNext(ProfileDevice profileDevice) {
                        // Runs once the device is connected and the profile has loaded. Builds a
                        // Configuration from the profile, the ConfigurationManager and the global
                        // preferences, then writes it.
                        LOG.info("Write configuration to device with address {}", deviceAddress);
                        ScribeDevice device = profileDevice.getDevice();
                        ConfigurationManager configManager = ConfigurationManager.getInstance();

                        Configuration config = new Configuration();
                        // Fixed value written on every configuration; it is not derived from user
                        // input.
                        config.configPoint = 43524;
                        config.foot = foot;
                        config.placement = placement;
                        // The stride rate threshold comes from the selected user's profile, so
                        // different users give different device settings.
                        config.strideRate = profileDevice.getProfile().strideRateThreshhold;
                        config.timeout = configManager.getDeviceRecordingTimeout();

                        // Get the scale factor
                        double scaleFactor = profileDevice.getProfile().getScalingFactor(foot, placement);
                        // The scaling factor is stored as a fraction whose parts are each reduced
                        // by one. If the fraction comes out as 3/2, scaleFactorA is 2 and
                        // scaleFactorB is 1.
                        Fraction fScaleFactor = new Fraction(scaleFactor);
                        int a = fScaleFactor.getNumerator();
                        int b = fScaleFactor.getDenominator();
                        config.scaleFactorA = a - 1;
                        config.scaleFactorB = b - 1;

                        // Voltage thresholds are sent only to protocol 1.7 or later and depend on
                        // hardware version. Older devices keep the Configuration defaults.
                        if (device.getProtocol().isAtLeast1_7()) {
                            config.minRecordingVoltage = configManager.getMinRecordingVoltage(device.getHardwareVersion());
                            config.deepSleepVoltage = configManager.getSleepVoltageThreshold(device.getHardwareVersion());
                        }

                        // LED colour is sent only to protocol 2.0 or later. Integer.valueOf throws
                        // NumberFormatException if SETUP_LED_KEY is missing or not numeric.
                        if (device.getProtocol().isAtLeast2_0()) {
                            int colorKey = Integer.valueOf(getSpellBook().get("SETUP_LED_KEY"));
                            int colorHex = LedColorUtils.getColorHex(mActivity, colorKey, true);
                            // Color.red/green/blue extract the 8-bit channels from the ARGB int.
                            // For example, 0xFF00FF00 gives red 0, green 255 and blue 0.
                            config.ledRed = Color.red(colorHex);
                            config.ledGreen = Color.green(colorHex);
                            config.ledBlue = Color.blue(colorHex);
                        }

                        SharedPreferences sharedPref = RunscribeApp.getGlobalPreferences(mActivity);
                        // Auto start/stop defaults to on and night mode to off when the user has
                        // never set these preferences.
                        config.autoStartStop = sharedPref.getBoolean("scribe.prefs.auto_start_stop", true);
                        config.nightModeEnabled = sharedPref.getBoolean("scribe.prefs.night_mode", false);

                        // Results are observed on the main thread because both outcomes update the
                        // screen.
                        profileDevice.getDevice().writeConfiguration(config)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new CustomFullObserver<WriteConfigurationResponse>() {
                                    @Override
                                    public void onNext(WriteConfigurationResponse response) {
                                        // The server and local save runs only after the device
                                        // accepts the configuration.
                                        saveDeviceAndContinue();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A write failure shows the same ERROR screen as a
                                        // connection failure, so Try again repeats the whole
                                        // sequence.
                                        LOG.error("Failed to configure device.", e);
                                        updateState(SetupState.ERROR);
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Failed to connect to device.", e);
                        updateState(SetupState.ERROR);
                    }
                });
    }

    /**
     * The network check comes first so that an offline user gets a retryable NO_INTERNET screen
     * instead of a generic error. Nothing touches the device in that case.
     */
    private void saveDeviceAndContinue() {
        if (!RunscribeApp.isNetworkAvailable(mActivity)) {
            LOG.error("No Internet connection to complete setup");
            updateState(SetupState.NO_INTERNET);
            return;
        }

        // On the first pass configureDevice has already set SAVING. The state is re-entered only
        // on a retry from NO_INTERNET, so the saving screen is not redrawn twice.
        if (mState != SetupState.SAVING) {
            updateState(SetupState.SAVING);
        }

        // One-element arrays let the lambdas below store values for later stages, since captured
        // locals must be effectively final.
        final ScribeDevice[] device = new ScribeDevice[1];
        final HardwareVersion[] hardwareVersion = new HardwareVersion[1];

        mRunscribeServiceSubject.firstElement()
                .toObservable()

                // Connect to the device for our configuration discovery attempt.
                .flatMap(runscribeServiceBinder -> runscribeServiceBinder.connect(deviceAddress))

                // Generate a UserDevice object from the configuration data
                .flatMap(scribeDevice -> {
                    // The device is kept so the later time-sync step can reach it after the stream
                    // has been mapped to UserDevice.
                    device[0] = scribeDevice;
                    return scribeDevice.readDeviceInfo();
                })
                .map(scribeDevice -> {
                    LOG.info("Generating a new UserDevice obj");
                    UserDevice userDevice = new UserDevice();
                    userDevice.setAddress(scribeDevice.getAddress());
                    userDevice.setBatteryLevel(scribeDevice.getBatteryLevel());
                    userDevice.setBatteryType(scribeDevice.getBatteryType().getCode());
                    userDevice.setLastKnownVoltage(scribeDevice.getBatteryVoltage());
                    userDevice.setFirmwareVersion(scribeDevice.getFirmwareVersion());
                    userDevice.setHardwareVersion(scribeDevice.getHardwareVersion().getVersion());
                    userDevice.setSerialNumber(scribeDevice.getSerialNumber());
                    userDevice.setMountLocation(placement.getValue());
                    userDevice.setMountFoot(foot.getCode());
                    userDevice.setName(name);
                    userDevice.setProtocol(scribeDevice.getProtocol().getVersion());
                    hardwareVersion[0] = scribeDevice.getHardwareVersion();

                    // Only hardware 1.5 or later records the LED colour chosen in setup; older
                    // hardware stores 0.
                    if (scribeDevice.getHardwareVersion().isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
                        userDevice.setLedColor(Integer.valueOf(getSpellBook().get("SETUP_LED_KEY")));
                    } else {
                        userDevice.setLedColor(0);
                    }

                    // Travel mode is recorded as enabled only when the device reports the TRAVEL
                    // status mode.
                    userDevice.setTravelModeEnabled(scribeDevice.getStatusMode() == StatusMode.TRAVEL);
                    return userDevice;
                })

                // Check is device primary for foot side. If device during setup is not any primary device (for foot side),
                // we will make it primary
                .flatMap(userDevice -> {
                    // Primary status applies only to hardware 3.0 or later. The lookup error is
                    // turned into a normal emission, so it never fails the save.
                    if (hardwareVersion[0].isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)) {
                        UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
                        return userDeviceDAO.userPrimaryDevice(placement, foot)
                                .onErrorResumeNext(error -> {
                                    // NoSuchElementException means no primary exists for this
                                    // side, so the new device becomes primary. Any other error
                                    // leaves it non-primary, which later triggers the question
                                    // dialog.
                                    if (error instanceof NoSuchElementException) {
                                        LOG.info(Constants.LoggingMarker.SETUP,"Mark device {} as primary for {} side while setup (auto)", userDevice.getSerialNumber(), userDevice.footString());
                                        userDevice.setPrimaryPod(true);
                                    } else {
                                        LOG.error(Constants.LoggingMarker.SETUP,"Unable to get primary device for {} side", foot);
                                    }
                                    return Observable.just(userDevice);
                                })
                                .flatMap(userDevice1 -> Observable.just(userDevice));
                    } else {
                        return Observable.just(userDevice);
                    }
                })

                // Add the device to the server
                .flatMap(userDevice -> {
                    LOG.info("Notify server about adding new device: {}", userDevice.getSerialNumber());
                    // The server payload is built from the finished UserDevice, so it includes the
                    // primary flag decided above.
                    return addDeviceToServer(userDevice, DeviceConfigurationService.createScribeConfig(userDevice, getActivity()));
                })

                // Sync time to device
                .flatMap(userDevice -> {
                    LOG.info("Going to sync device time");
                    // The sync result is discarded and the saved UserDevice is passed on, so
                    // onNext receives the stored device.
                    return device[0].syncTime().map(result -> userDevice);
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserDevice>() {
                    @Override
                    public void onNext(UserDevice userDevice) {
                        LOG.info("Device config saved.");
                        // Setting COMPLETE first means the completion screen is posted before any
                        // primary-pod dialog appears.
                        updateState(SetupState.COMPLETE);
                        ShortcutsManager.updateShortcutItems(getActivity(), false);

                        // The dialog appears only for hardware 3.0 or later devices that did not
                        // become primary, either because another primary exists or because the
                        // lookup failed.
                        if (hardwareVersion[0].isAtLeast(HardwareVersion.SCRIBE_HW_V3_0) && !userDevice.isPrimaryPod()) {
                            boolean isLeftFoot = foot == Foot.LEFT;
                            boolean isSacral = placement == Placement.SACRAL;
                            String msg;
                            // Sacral devices have no foot side, so their message omits it.
                            // Otherwise the lowercase side name is inserted into the message.
                            if (isSacral) {
                                msg = getString(R.string.want_mark_primary_sacral_pods_alert_msg);
                            } else {
                                msg = getString(R.string.want_mark_primary_pods_alert_msg, getString(isLeftFoot ? R.string.left_lowcase : R.string.right_lowcase));
                            }

                            // Yes promotes the new device through markCurrentPodAsPrimary. No
                            // leaves the stored primaries unchanged.
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.primary_pods)
                                    .setMessage(msg)
                                    .setPositiveButton(R.string.yes, (dialogInterface, i) -> markCurrentPodAsPrimary(userDevice))
                                    .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                                    })
                                    .create()
                                    .show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures in connecting, reading info, posting to the server, the local
                        // save or the time sync all end up here and show the same ERROR screen.
                        LOG.error("Could not save the device config to the server.", e);
                        // Set the error text
                        updateState(SetupState.ERROR);
                    }
                });
    }

    /**
     * After adding the config to the {@link UserDevice} POJO, add it to the server device config
     * list.
     *
     * @param userDevice the {@link UserDevice} POJO used to register the config locally.
     * @param config     the {@link ServerDevice} POJO used to register the device config with the
     *                   server.
     */
    private Observable<UserDevice> addDeviceToServer(final UserDevice userDevice,
            ServerDevice config) {
        // The request runs on the io scheduler. The local write happens only after a response
        // arrives, and any network error propagates to the caller's onError.
        return RunscribeApiManager.getApiService()
                .addScribeConfig(config)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Response<ScribeConfigResponse>, ObservableSource<UserDevice>>() {
                    @Override
                    public ObservableSource<UserDevice> apply(
                            Response<ScribeConfigResponse> scribeConfigResponseApiResponse)
                            throws Exception {
                        // Access the config response to grab the server ID for the config.
                        ScribeConfigResponse scribeConfigResponse =
                                scribeConfigResponseApiResponse.body();
                        // If the response has data, set the remote ID.
                        if (scribeConfigResponse != null) {
                            // Retrofit's body() is null for unsuccessful responses. In that case
                            // the device is still saved locally, just without a remote ID.
                            userDevice.setRemoteId(scribeConfigResponse.id);
                        }

                        UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
                        // Insert-or-update means repeating the save for the same device updates
                        // its stored record.
                        return userDeviceDAO.insertOrUpdateUserDevice(userDevice);
                    }
                });
    }

    /**
     * Initializes view click listeners.
     */
    @Override
    protected void initOnClickListeners() {
        // Both buttons route through the state switch, so their meaning changes with mState rather
        // than with their labels.
        binding.primaryText.setOnClickListener(view -> onPrimaryTextClick(view));
        binding.secondaryText.setOnClickListener(view -> onSecondaryTextClick(view));
    }

    /**
     * Ensures the user cannot back out of this and get into a messed up state.
     *
     * @return True, always.
     */
    @Override
    public boolean handleBackPress() {
        // Returning true consumes the back press, so the user cannot leave while the device is
        // being configured or saved.
        return true;
    }

    @Override
    public boolean isHistorical() {
        return false;
    }

    /**
     * Prepare to write the config data to the ScribeDevice.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Configuration starts as soon as the view exists, with no user action needed.
        super.onViewCreated(view, savedInstanceState);
        configureDevice();
    }

    @Override
    protected FragmentOobeSetupCompleteBinding getViewBinding() {
        return FragmentOobeSetupCompleteBinding.inflate(getLayoutInflater());
    }

    /**
     * Shows Try again and Cancel. The click handlers map these to configureDevice and to
     * disconnect-and-finish.
     */
    private void switchErrorState() {
        binding.header.setText(R.string.oobe_setup_failed_header);
        binding.body.setText(R.string.oobe_setup_failed_body);
        binding.bodyImage.setImageResource(R.drawable.ic_fail_red);
        binding.bodyImage.setVisibility(View.VISIBLE);
        binding.primaryText.setText(R.string.oobe_setup_failed_try_again);
        binding.primaryText.setVisibility(View.VISIBLE);
        binding.secondaryText.setText(R.string.cancel);
        binding.secondaryText.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same buttons as the error screen, but Try again here leads only to
     * saveDeviceAndContinue.
     */
    private void switchNoInternetState() {
        binding.header.setText(R.string.no_internet_connection);
        binding.body.setText(R.string.no_internet_connection_add_msg);
        binding.bodyImage.setImageResource(R.drawable.ic_fail_red);
        binding.bodyImage.setVisibility(View.VISIBLE);
        binding.primaryText.setText(R.string.oobe_setup_failed_try_again);
        binding.primaryText.setVisibility(View.VISIBLE);
        binding.secondaryText.setText(R.string.cancel);
        binding.secondaryText.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the wording from the setup flow, the placement and whether this is the second
     * device. Both spell book values must be present, or equals is called on null.
     */
    private void switchCompleteState() {
        // Show the successful complete icon and body text
        binding.bodyImage.setImageResource(R.drawable.ic_green_check);
        binding.bodyImage.setVisibility(View.VISIBLE);

        String flow = getSpellBook().get("SETUP_FLOW_KEY");
        String device = getSpellBook().get("SETUP_MOUNT_KEY");
        final boolean isGettingStartedFlow = flow.equals("SETUP_GETTING_STARTED_FLOW");
        final boolean isSacralDevice = device.equals(Placement.SACRAL.name());

        // Only a foot-mounted first device in the getting-started flow offers to set up the other
        // foot. For example, after the right foot the primary button offers the left device.
        if (isGettingStartedFlow && !isSacralDevice) {
            if (!getSpellBook().containsKey("SETUP_SECOND_DEVICE_KEY")) {
                binding.header.setText(R.string.oobe_setup_complete_header_first_device);

                // Find the leg to congratulate them on
                if (getSpellBook().get("SETUP_FOOT_KEY").equals(Foot.RIGHT.name())) {
                    binding.body.setText(R.string.oobe_setup_complete_body_right_device);
                    binding.primaryText.setText(R.string.oobe_setup_left_device);
                } else {
                    binding.body.setText(R.string.oobe_setup_complete_body_left_device);
                    binding.primaryText.setText(R.string.oobe_setup_right_device);
                }
                // Overwrites the COMPLETE state set just before this was posted, so the primary
                // button now starts the second-device search instead of finishing.
                mState = SetupState.WAIT_SECOND_DEVICE_SETUP;
                binding.secondaryText.setText(R.string.oobe_setup_do_it_later);
                binding.secondaryText.setVisibility(View.VISIBLE);
            } else {
                binding.header.setText(R.string.oobe_setup_complete_header);
                binding.body.setText(
                        R.string.oobe_setup_complete_body_getting_started_flow);
                binding.primaryText.setText(R.string.oobe_setup_complete_btn);
            }
        } else {
            binding.header.setText(R.string.oobe_setup_complete_header);
            binding.body.setText(R.string.oobe_setup_complete_body_add_device_flow);
            binding.primaryText.setText(R.string.oobe_setup_complete_btn);
        }
        binding.primaryText.setVisibility(View.VISIBLE);
    }

    /**
     * Body text names the side being saved: sacral first, then right, with anything else treated
     * as left. All buttons are hidden while saving.
     */
    private void switchSavingState() {
        binding.header.setText(R.string.oobe_setup_saving_header);
        String device = getSpellBook().get("SETUP_MOUNT_KEY");
        if (device.equals(Placement.SACRAL.name())) {
            binding.body.setText(R.string.oobe_setup_saving_body_sacral_device);
        } else if (getSpellBook().get("SETUP_FOOT_KEY").equals(Foot.RIGHT.name())) {
            binding.body.setText(R.string.oobe_setup_saving_body_right_device);
        } else {
            binding.body.setText(R.string.oobe_setup_saving_body_left_device);
        }
        binding.bodyImage.setVisibility(View.GONE);
        binding.primaryText.setVisibility(View.GONE);
        binding.secondaryText.setVisibility(View.GONE);
        binding.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * mState changes immediately on the calling thread, while the view update is posted to the
     * main looper. This lets background stream callbacks call it.
     */
    private void updateState(final SetupState state) {
        LOG.info("Updated state from {} to {}", mState.name(), state.name());
        mState = state;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress bar is hidden for every state; only switchSavingState shows it
                // again. IDLE and WAIT_SECOND_DEVICE_SETUP leave the other views as they are.
                binding.progressBar.setVisibility(View.GONE);
                switch (state) {
                    case COMPLETE:
                        switchCompleteState();
                        break;

                    case ERROR:
                        switchErrorState();
                        break;

                    case NO_INTERNET:
                        switchNoInternetState();
                        break;

                    case SAVING:
                        switchSavingState();
                        break;
                }
            }
        });
    }

    /**
     * Mark pod as primary for current side
     *
     * @param device new device. The current primary device, if any, loses the primary role
     */
    private void markCurrentPodAsPrimary(UserDevice device) {
        // Called from the dialog's Yes handler, so blockingFirst waits on the main thread for the
        // current primary lookup.
        UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
        UserDevice primaryDevice = userDeviceDAO.userPrimaryDevice(placement, foot).blockingFirst(null);
        Observable<UserDevice> update;
        if (primaryDevice != null) {
            if (placement == Placement.SACRAL) {
                LOG.info(Constants.LoggingMarker.SETUP,"Current primary sacral device is {}. Remove mark", primaryDevice.getSerialNumber());
            } else {
                LOG.info(Constants.LoggingMarker.SETUP,"Current primary {} device is {}. Remove mark", foot == Foot.LEFT ? "left" : "right", primaryDevice.getSerialNumber());
            }
            // The old primary is demoted and saved before the new device is promoted, so the two
            // writes happen in sequence.
            primaryDevice.setPrimaryPod(false);
            update = userDeviceDAO.insertOrUpdateUserDevice(primaryDevice)
                    .flatMap(userDevice -> {
                        LOG.info(Constants.LoggingMarker.SETUP,"Mark device {} as primary for {} side while setup (manually)", device.getSerialNumber(), device.footString());
                        device.setPrimaryPod(true);
                        return userDeviceDAO.insertOrUpdateUserDevice(device);
                    });
        } else {
            LOG.info(Constants.LoggingMarker.SETUP,"Mark device {} as primary for {} side while setup (manually)", device.getSerialNumber(), device.footString());
            device.setPrimaryPod(true);
            update = userDeviceDAO.insertOrUpdateUserDevice(device);
        }
        // Only errors are handled: they are logged, and the screen and state stay unchanged.
        update.subscribe(new CustomFullObserver<UserDevice>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Error marking a new pod as primary. Error: ", e);
            }
        });
    }
}
