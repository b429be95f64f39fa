/*
 * HomeActivity is the main screen: a drawer of menu options and device entries beside a content
 * frame of stacked fragments. While resumed, it listens on the app bus and turns events into
 * drawer refreshes, fragment changes, warnings and device prompts. onCreate builds the menu, shows
 * the dashboard, schedules a permission check two seconds later, and checks primary pods and
 * cached firmware once the service is available. Outdated or unavailable pods get one
 * non-cancelable dialog at a time, guarded by isProcessingDeviceUpdate. Adding a device waits for
 * permissions and location services, and onActivityResult and onRequestPermissionsResult resume
 * it.
 */
package com.fendador.runscribe.activity;

import io.reactivex.Observable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.google.android.material.snackbar.Snackbar;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.dashboard.DashboardFragment;
import com.fendador.runscribe.activity.event.CloseCurrentFragmentEvent;
import com.fendador.runscribe.activity.event.FirmwareUpdateRequestEvent;
import com.fendador.runscribe.activity.event.NavigationItemSelectedEvent;
import com.fendador.runscribe.activity.event.ProfilePermissionsUpdatedEvent;
import com.fendador.runscribe.activity.event.RunItemSelectedEvent;
import com.fendador.runscribe.activity.event.RunscribeSelectedEvent;
import com.fendador.runscribe.activity.event.WebViewEvent;
import com.fendador.runscribe.activity.firmware.FirmwareUpgradeActivity;
import com.fendador.runscribe.activity.firmware.InstallFirmwareFragment;
import com.fendador.runscribe.activity.profile.GeneralProfileClinicFragment;
import com.fendador.runscribe.activity.profile.ProfileFragment;
import com.fendador.runscribe.activity.setup.DeviceSetupActivity;
import com.fendador.runscribe.activity.view.NavigationRecyclerAdapter;
import com.fendador.runscribe.activity.view.RunscribeNavigationDrawerItem;
import com.fendador.runscribe.btle.BluetoothActivity;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.ActivityHomeBinding;
import com.fendador.runscribe.model.FirmwareInfo;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.EndUserLicenseAgreement;
import com.fendador.runscribe.service.FirmwareService;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.service.event.DeviceDeletedEvent;
import com.fendador.runscribe.service.event.DeviceNameChangedEvent;
import com.fendador.runscribe.service.event.SelectedUserProfileWasDeleted;
import com.fendador.runscribe.service.event.UserDeviceUpdatedEvent;
import com.fendador.runscribe.service.event.UserProfileUpdatedEvent;
import com.fendador.runscribe.ui.addAdminScribe.AddAdminScribeActivity;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;
import io.reactivex.schedulers.Schedulers;

public class HomeActivity extends ScribeServiceActivity<ActivityHomeBinding> implements FragmentManager.OnBackStackChangedListener {

    private static final Logger LOG = LoggerFactory.getLogger(HomeActivity.class);
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult compare against. They
     * must stay distinct so a returning result reaches the right branch: 100 for permissions, 101
     * for the location settings screen, 102 for the firmware upgrade and 103 for the license page.
     */
    private final int REQUEST_PAIR_PERMISSIONS = 100;
    private final int REQUEST_ENABLE_GPS = 101;
    private final int REQUEST_REQUIRED_FIRMWARE_UPGRADE = 102;
    private final int REQUEST_EULA = 103; // for End User License Agreement
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationRecyclerAdapter mAdapter;
    /**
     * Recomputed by mCheckBatteryLevel from whether any connected device needs charging. It is
     * then held false after a warning until a task on mHandler sets it back ten seconds later.
     */
    private boolean mCanShowBatterySnack;
    /**
     * Starts true so the first calibration warning after launch can show at once.
     * checkDeviceCalibrationStatus clears it for ten seconds after each warning.
     */
    private boolean mCanShowCalibrationSnack = true;
    /**
     * Wall-clock millis before which scheduleCheckBatteryLevel will not queue another check. The
     * starting 0 lets the first device update schedule one.
     */
    private long nextBatteryCheck = 0;
    /**
     * Set when the user starts adding a device and cleared only once the setup screen is launched.
     * If it is still true after all permissions are granted, the flow is resumed.
     */
    private boolean mAddDeviceFlowInitiated;
    private PermissionManager mPermissionManager;
    /**
     * Created in onCreate and used for the delayed permission check, the delayed battery check and
     * the ten-second snack resets. onDestroy removes everything still queued on it.
     */
    private Handler mHandler;
    /**
     * Created in onCreate, so the admin-device checks that use it are only valid after creation.
     */
    private UserDeviceDAO userDeviceDAO;

    private FirmwareService mFirmwareService;

    /**
     * Read and written only on the main thread by the dialog and result paths below. It is cleared
     * by every path that ends a prompt.
     */
    private boolean isProcessingDeviceUpdate;

    /**
     * Registered on the bus in onResume and unregistered in onPause, so these handlers only fire
     * while the activity is in the foreground. Handlers that touch views pass that work to
     * runOnUiThread, so it runs on the main thread whichever thread posted the event.
     */
    private final Object mBusListener = new Object() {

        @Subscribe
        public void onCloseCurrentFragment(CloseCurrentFragmentEvent event) {
            // Pops every back-stack entry. Because showFragment adds the first fragment without a
            // back-stack entry, this returns to that root fragment, normally the dashboard.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        @Subscribe
        public void onDeviceConnectionEvent(ScribeConnectionEvent event) {
            // The drawer is refreshed on every state change, but the firmware check below runs
            // only when the new state is CONNECTED.
            LOG.info("Device {} state changed to {}. Updating navigation drawer", event.getDevice().getAddress(), event.getDevice().getState());
            runOnUiThread(this::onDeviceConnectionUiUpdate);
            if (event.getDevice().getState() == DeviceState.CONNECTED) {
                ScribeDevice scribe = event.getDevice();
                // Describes the firmware the pod itself reports, so the service can compare it
                // with the cached latest build for the same hardware version.
                FirmwareInfo firmware = new FirmwareInfo(scribe.getFirmwareVersion(), null, scribe.getHardwareVersion());
                getFirmwareService(HomeActivity.this)
                        .isFirmwareUpdateAvailable(scribe.getAddress(), firmware, scribe.getHardwareVersion()).subscribe(new CustomFullObserver<Boolean>() {
                            @Override
                            public void onError(Throwable e) {
                                // Failures are only logged; no prompt is shown, and a later
                                // connection retries the check.
                                getLogger().error("Error reading cached v{} firmware info while checking if the device firmware is out of date", scribe.getHardwareVersion().getVersion());
                            }

                            @Override
                            public void onNext(Boolean aBoolean) {
                                if (aBoolean) {
                                    // An available update is announced only when the pod's charge
                                    // is above the minimum for its battery type and hardware. A
                                    // pod at or below that threshold gets no firmware snack. For
                                    // example, with a threshold of 30, a pod at 30 is skipped and
                                    // one at 31 gets the snack.
                                    int minBatteryChargeThreshold = UserDevice.getMinBatteryChargeThreshold(scribe.getBatteryType(), scribe.getHardwareVersion());
                                    if (scribe.isBatteryLevelAbove(minBatteryChargeThreshold)) {
                                        showFirmwareSnack(scribe.getAddress());
                                    }
                                }
                            }
                        });
            }
        }

        @Subscribe
        public void onDeviceDeletedEvent(DeviceDeletedEvent event) {
            // Deletion, renaming, permission and profile events all end in updateNavDrawerMenu,
            // which reloads the device list from the DAO rather than patching the drawer from the
            // event.
            runOnUiThread(this::onDeviceDeletedUiUpdate);
        }

        @Subscribe
        public void onDeviceNameChangedEvent(DeviceNameChangedEvent event) {
            runOnUiThread(this::onDeviceNameChangedUiUpdate);
        }

        @Subscribe
        public void onFirmwareUpdateRequested(FirmwareUpdateRequestEvent event) {
            // Queued on the main thread because the handler may build an AlertDialog.
            runOnUiThread(() -> handleFirmwareUpdateRequest(event));
        }

        // Every selection first pops the whole back stack, so the chosen screen is pushed on top
        // of the root fragment instead of stacking breadcrumbs. Unknown ids fall through the
        // switch, and the drawer still closes 125 ms later.
        @Subscribe
        public void onNavigationDrawerItemSelected(NavigationItemSelectedEvent event) {
            //clear bread crumbs
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            //handle selected item
            switch (event.getNavItem().getId()) {
                case R.id.menu_option_add_device:
                    // Adding a device is refused while DeviceControlManager reports anything other
                    // than IDLE. The early return also leaves the drawer open.
                    if (((DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE))) {
                        DeviceControlManager.displayNotSupportedDuringRecordingAlert(HomeActivity.this);
                        return;
                    }
                    LOG.info(Constants.LoggingMarker.ACTION, "Add Device pressed");
                    onAddDeviceRequested(HomeActivity.this);
                    break;

                case R.id.menu_option_settings:
                    LOG.info("Showing the settings fragment.");
                    showFragment(new SettingsFragment());
                    break;
                case R.id.menu_option_real_time:
                    LOG.info("Showing the real-time fragment.");
                    showFragment(new RealTimeFragment());
                    break;
                case R.id.menu_option_profile:
                    if (((DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE))) {
                        DeviceControlManager.displayNotSupportedDuringRecordingAlert(HomeActivity.this);
                        return;
                    }
                    LOG.info("Showing the profile fragment.");
                    // Empty string is the default when no account type is stored, so a missing
                    // value takes the regular profile branch.
                    String accountType = RunscribeApp.getGlobalPreferences(RunscribeApp.getAppContext()).getString("scribe.prefs.account_type", "");
                    Session session = Session.get();
                    String adminUserId = session.getAdminUser().getUserId();
                    String selectedUserId = session.getSelectedUser().getUserId();

                    /* A clinician looking at their own profile gets the clinic profile fragment */
                    if(accountType != null && accountType.equals("clinician") && adminUserId.equals(selectedUserId)){
                        // Only a clinician viewing their own account gets the clinic profile. For
                        // example, admin "A" with selected user "A" gets
                        // GeneralProfileClinicFragment, while admin "A" with selected user "B"
                        // gets ProfileFragment.newInstance(false).
                        showFragment(new GeneralProfileClinicFragment());
                    } else {
                        showFragment(ProfileFragment.newInstance(false));
                    }

                    break;
                case R.id.menu_option_dashboard:
                    // Nothing is shown here; the back-stack pop above already left the root
                    // dashboard in place.
                    LOG.info("Showing the dashboard fragment.");
                    break;
                case R.id.menu_option_dev_util:
                    LOG.info("Showing the util activity");
                    Intent bleIntent = new Intent(HomeActivity.this, BluetoothActivity.class);
                    startActivity(bleIntent);
                    break;
                // The three admin add options share the recording check. The nested switch then
                // picks between a sacral add and a foot add.
                case R.id.menu_option_add_left_device:
                case R.id.menu_option_add_sacral_device:
                case R.id.menu_option_add_right_device:
                    // Checking if we are already in the middle of a recording
                    if ((DeviceControlManager.getInstance().getRecordingState()
                            != DeviceControlManager.RecordingState.IDLE)) {
                        // Blocking alert: the method returns before the drawer-close delay, so the
                        // drawer stays open behind it.
                        DeviceControlManager.displayNotSupportedDuringRecordingAlert(
                                HomeActivity.this);
                        return;
                    }

                    // Only the left option sets this before falling into the right case, so left
                    // starts AddAdminScribeActivity with true and right with false. The sacral
                    // option always passes true, true.
                    boolean needsPrimaryDevice = false;
                    switch (event.getNavItem().getId()) {
                        case R.id.menu_option_add_sacral_device:
                            // Sacral pods require an admin device whose hardware version is at
                            // least v3.0. See haveSupportSacralDevices.
                            if (!haveSupportSacralDevices()) {
                                DeviceControlManager.displayNoAdminPodsAlert(
                                        HomeActivity.this);
                                return;
                            }
                            AddAdminScribeActivity.start(HomeActivity.this, true, true);
                            break;
                        case R.id.menu_option_add_left_device:
                            needsPrimaryDevice = true;
                        // Foot pods require an admin device with a known hardware version other
                        // than v1.0. See haveAdminDevices.
                        case R.id.menu_option_add_right_device:
                            // Making sure that we have pods from an Administrator
                            if (!haveAdminDevices()) {
                                DeviceControlManager.displayNoAdminPodsAlert(
                                        HomeActivity.this);
                                return;
                            }

                            AddAdminScribeActivity.start(HomeActivity.this, needsPrimaryDevice, false);
                            break;
                        default:
                            break;
                    }
                    break;
            }

            // Reached only by cases that break rather than return. A fresh Handler on the current
            // thread closes the drawer after 125 ms.
            new Handler().postDelayed(this::closeNavDrawerAfterDelay, 125); // Close the drawer.
        }

        @Subscribe
        public void onNewEULAAvailable(EndUserLicenseAgreement eula) {
            // Opened for a result so the accepted version is stored in onActivityResult under
            // REQUEST_EULA.
            runOnUiThread(() -> showEulaPage(eula));
        }

        @Subscribe
        public void onProfilePermissionsUpdatedEvent(ProfilePermissionsUpdatedEvent event) {
            LOG.debug("Account permissions updated. Updating menu.");
            runOnUiThread(this::onPermissionsUpdatedUiUpdate);
        }

        @Subscribe
        public void onRunItemSelectedEvent(RunItemSelectedEvent event) {
            // Reuses the web view path with the run's location as the URL and a fixed default
            // title.
            onWebViewEvent(
                    new WebViewEvent(event.getRun().location, HomeActivity.this.getString(R.string.run_details_default_title)));
        }


        @Subscribe
        public void onRunscribeSelectedEvent(RunscribeSelectedEvent event) {
            // A device info screen needs both an address and a hardware version; the hardware
            // version picks the fragment class. If either is missing, the unavailable-device alert
            // is shown instead.
            if ((event.getDeviceAddress() != null) && (event.getHardwareVersion() != null)) {
                Bundle params = new Bundle();
                params.putString("ARG_DEVICE_ADDRESS", event.getDeviceAddress());
                params.putString("ARG_DEVICE_NAME", event.getDeviceName());
                params.putString("ARG_DEVICE_SERIAL", event.getSerialNumber());
                Fragment infoFrag = BaseDeviceInfoFragment.getFragment(event.getHardwareVersion());
                infoFrag.setArguments(params);
                // The back stack is cleared before showing, so only one device info screen is
                // stacked above the root at a time.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(infoFrag);
                new Handler().postDelayed(this::closeNavDrawerAfterSelection, 125); // Close the drawer.
            } else {
                showUnavailableDeviceAlert(HomeActivity.this, event.getSerialNumber(), event.getDeviceAddress());
            }
        }

        @Subscribe
        public void onSelectedUserProfileWasDeleted(SelectedUserProfileWasDeleted event) {
            runOnUiThread(this::onSelectedProfileDeletedUiUpdate);
        }

        @Subscribe
        public void onUserDeviceUpdatedEvent(UserDeviceUpdatedEvent event) {
            // "?" is only a log placeholder for when the event carries no device or the device has
            // no address.
            String deviceSerial = "?";
            ScribeDevice scribe = event.getScribeDevice();
            if (scribe != null && scribe.getAddress() != null) {
                deviceSerial = scribe.getAddress();
            }
            LOG.info("Device {} info was updated. Updating navigation drawer and performing battery check", deviceSerial);
            runOnUiThread(this::onUserDeviceUpdatedUiUpdate);
        }

        @Subscribe
        public void onUserProfileUpdatedEvent(UserProfileUpdatedEvent event) {
            runOnUiThread(this::onUserProfileUpdatedUiUpdate);
        }

        @Subscribe
        public void onWebViewEvent(WebViewEvent event) {
            startActivity(WebViewActivity.createIntent(HomeActivity.this, event.getUrl(),
                    event.getTitle()));
        }

        private void handleFirmwareUpdateRequest(FirmwareUpdateRequestEvent event) {
            // Only one firmware or removal prompt is handled at a time. The flag is set when a
            // prompt starts. It is cleared when the user ignores the device, when its record is
            // missing, when a removal finishes or fails, when the latest firmware cannot be read,
            // and when the upgrade activity returns. A
            // request that arrives meanwhile is dropped, not queued.
            if (isProcessingDeviceUpdate) {
                getLogger().warn("Not going to process the Firmware Update request because we are processing another one now");
                return;
            }
            // Outdated pods get the install-or-remove dialog. Pods unavailable in regular mode, or
            // lacking a Bluetooth address, get the install-or-ignore dialog. Any other request
            // type is ignored and leaves the guard flag untouched.
            FirmwareUpdateRequestEvent.RequestType requestType = event.getRequestType();
            if (requestType.equals(FirmwareUpdateRequestEvent.RequestType.OUTDATED_DEVICE_TYPE)) {
                notifyOutdatedRunScribeFor(HomeActivity.this, event.getDeviceAddress());
            } else if ((requestType.equals(FirmwareUpdateRequestEvent.RequestType.UNAVAILABLE_DEVICE_TYPE))
                    || (requestType.equals(FirmwareUpdateRequestEvent.RequestType.NO_BT_ADDRESS_DEVICE_TYPE))) {
                notifyUnavailableRunScribeFor(HomeActivity.this, event);
            }
        }

        private void onDeviceConnectionUiUpdate() {
            updateNavDrawerMenu();
        }

        private void onDeviceDeletedUiUpdate() {
            updateNavDrawerMenu();
        }

        private void onDeviceNameChangedUiUpdate() {
            updateNavDrawerMenu();
        }

        private void closeNavDrawerAfterDelay() {
            binding.drawerLayout.closeDrawers();
        }

        private void showEulaPage(EndUserLicenseAgreement eula) {
            getLogger().info("Has been notified that there is the newest version of EULA. Going to show the EULA page");
            startActivityForResult(EULAActivity.newInstance(HomeActivity.this, eula.getVersion(), eula.getContent()), REQUEST_EULA);
        }

        private void onPermissionsUpdatedUiUpdate() {
            updateNavDrawerMenu();
        }

        private void closeNavDrawerAfterSelection() {
            binding.drawerLayout.closeDrawers();
        }

        private void onSelectedProfileDeletedUiUpdate() {
            // Waits for the first service emission before refreshing, so a deletion reported
            // before the service is ready still updates the drawer once it is.
            mRunscribeServiceSubject.firstElement().toObservable().subscribe(this::refreshNavDrawerOnService);
        }

        private void refreshNavDrawerOnService(RunscribeService runscribeService) throws Exception {
            updateNavDrawerMenu();
        }

        // A device update refreshes the drawer, queues a battery check at most once per ten-second
        // window, and checks calibration at once.
        private void onUserDeviceUpdatedUiUpdate() {
            updateNavDrawerMenu();
            scheduleCheckBatteryLevel();
            checkDeviceCalibrationStatus();
        }

        private void onUserProfileUpdatedUiUpdate() {
            updateNavDrawerMenu();
        }
    };

    public HomeActivity() {
    }

    /**
     * Static forwarders that take the target activity explicitly. The bus listener and the
     * deletion callback call private behaviour through them.
     */
    static void onAddDeviceRequested(HomeActivity activity) {
        activity.onAddDeviceSelected();
    }

    static void processBrokenDevicesNow(HomeActivity activity) {
        activity.processBrokenDevices();
    }
    /**
     * Held in a field so doPermissionCheck can pass the same Runnable instance to removeCallbacks
     * and cancel the delayed check posted in onCreate.
     */
    private Runnable mPermissionCheckRunnable = this::doPermissionCheck;

    /**
     * The message is matched as a whole-string regex of the form "a|b", so it must equal one of
     * the two permission names exactly. From Android 12 (S) the two Bluetooth permissions trigger
     * the snack; below it the two location permissions do. Other permissions show nothing.
     */
    private PermissionManager.RationaleMessenger mRationaleMessenger = message -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (message.matches(String.format("%s|%s", Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))) {
                Snackbar.make(binding.contentFrame,
                        "Location permissions are required for bluetooth device searches.",
                        Snackbar.LENGTH_LONG).show();
            }
        } else {
            if (message.matches(String.format("%s|%s", Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))) {
                Snackbar.make(binding.contentFrame,
                        "Location permissions are required for bluetooth device searches.",
                        Snackbar.LENGTH_LONG).show();
            }
        }
    };

    static Logger getLogger() {
        return LOG;
    }

    private static NavigationRecyclerAdapter getNavigationAdapter(HomeActivity whichHomeActivity) {
        return whichHomeActivity.mAdapter;
    }

    private static boolean canShowBatterySnack(HomeActivity whichHomeActivity) {
        return whichHomeActivity.mCanShowBatterySnack;
    }

    private static boolean canShowCalibrationSnack(HomeActivity whichHomeActivity) {
        return whichHomeActivity.mCanShowCalibrationSnack;
    }

    static private FirmwareService getFirmwareService(HomeActivity whichHomeActivity) {
        return whichHomeActivity.mFirmwareService;
    }

    private static void setProcessingDeviceUpdate(HomeActivity whichHomeActivity, boolean status) {
        whichHomeActivity.isProcessingDeviceUpdate = status;
    }

    private static void setCanShowBatterySnack(HomeActivity whichHomeActivity, boolean status) {
        whichHomeActivity.mCanShowBatterySnack = status;
    }

    private static void setCanShowCalibrationSnack(HomeActivity whichHomeActivity, boolean status) {
        whichHomeActivity.mCanShowCalibrationSnack = status;
    }

    private static void notifyOutdatedRunScribeFor(HomeActivity activity, String deviceAddress) {
        activity.notifyAboutOutdatedRunScribe(deviceAddress);
    }

    private static void notifyUnavailableRunScribeFor(HomeActivity activity, FirmwareUpdateRequestEvent event) {
        activity.notifyAboutUnavailableRunScribe(event);
    }

    private static void runBatteryCheck(HomeActivity activity) {
        activity.mCheckBatteryLevel();
    }

    static void showUnavailableDeviceAlert(HomeActivity activity, String serialNumber, String deviceAddress) {
        activity.showNotAvailableDeviceAlert(serialNumber, deviceAddress);
    }


    /**
     * Inflated view binding for the home layout, which supplies the drawer, toolbar and content
     * frame referenced throughout.
     */
    @Override
    protected ActivityHomeBinding getViewBinding() {
        return ActivityHomeBinding.inflate(getLayoutInflater());
    }

    /**
     * Needs mFirmwareService, since the adapter is built with it, so onCreate creates the service
     * first. The adapter starts with no devices until the updateNavDrawerMenu call at the end
     * loads them asynchronously.
     */
    private void buildAppMenu() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        binding.navigationDrawer.drawerOptions.setLayoutManager(layoutManager);
        mAdapter = new NavigationRecyclerAdapter(mFirmwareService);
        binding.navigationDrawer.drawerOptions.setAdapter(mAdapter);

        // The toggle links the toolbar's hamburger icon to the drawer layout. The overrides only
        // call through to the toggle's default behaviour.
        mDrawerToggle =
                new ActionBarDrawerToggle(this, binding.drawerLayout, binding.toolbar.toolbar, R.string.open_menu_content_desc,
                        R.string.close_menu_content_desc) {

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                    }
                };
        binding.drawerLayout.setDrawerListener(mDrawerToggle);
        // Dashboard is highlighted up front because onCreate shows the dashboard as the root
        // fragment on a fresh start.
        mAdapter.setSelectedByMenuOptionId(R.id.menu_option_dashboard);
        updateNavDrawerMenu();
    }

    /**
     * Only on Android 6 (M) and later is location service state checked. When it is off, the
     * location settings screen is opened for REQUEST_ENABLE_GPS and false is returned.
     * onActivityResult then re-enters onAddDeviceSelected, which checks again.
     */
    private boolean canPerformPairing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !UIUtils.isGPSEnabled(getApplicationContext())) {
            LOG.warn("User does not have GPS on. Asking for permission to enable it.");
            Intent enableGps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(enableGps, REQUEST_ENABLE_GPS);
            Toast.makeText(getApplicationContext(), "Location needs to be enabled for device search to work.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * The function checks for a list of connected devices which need the DMP Calibration.
     * If there are any devices returned and the app hasn't shown this warning to the user recently, it will display this warning.
     */
    private void checkDeviceCalibrationStatus() {
        // Takes the first service, expands it into the stream of connected devices needing DMP
        // calibration, and collects them into one list. An empty stream gives an empty list.
        // Results are delivered on the main thread so the snack can be shown.
        mRunscribeServiceSubject.firstElement().toObservable()
                .flatMap(service -> service.listConnectedDevicesNeedingDMPCalibration())
                .toList().toObservable()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<List<ScribeDevice>>(){
                    @Override
                    public void onError(Throwable t) {
                        getLogger().warn("Error getting the list of connected devices needing DMP calibration");
                    }

                    @Override
                    public void onNext(List<ScribeDevice> tempDevices) {

                        // The calibration warning is throttled. Once shown, the flag stays false
                        // for 10 seconds until a task delayed on mHandler sets it back.
                        if (HomeActivity.canShowCalibrationSnack(HomeActivity.this) && (tempDevices.size() > 0)) {
                            // For example, two pods needing calibration while the flag is true
                            // give one snack, and the flag is false for the next ten seconds. A
                            // second update within that window shows nothing.
                            getLogger().info("Showing the calibration warning");
                            Snackbar snackbar = Snackbar.make(binding.contentFrame,
                                    R.string.snackbar_dmp_calibration_warning,
                                    Snackbar.LENGTH_LONG);
                            snackbar.show();
                            setCanShowCalibrationSnack(HomeActivity.this, false);
                            mHandler.postDelayed(() -> setCanShowCalibrationSnack(HomeActivity.this, true), 10000L);
                        }
                    }
                });

    }

    /**
     * onNext only logs each refreshed firmware entry. The drawer refresh waits for onComplete, so
     * it happens once after all entries are cached and not at all on error.
     */
    private void checkForLatestFirmware() {
        mFirmwareService.updateCachedFirmwares()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<FirmwareInfo>() {
            @Override
            public void onNext(FirmwareInfo firmwareInfo) {
                getLogger().info("Latest firmware version v{} (v{} hardware)", firmwareInfo.getVersion(), firmwareInfo.getHardwareVersion().getVersion());
            }

            @Override
            public void onComplete() {
                getLogger().info("Check for latest firmware completed successfully.");
                onLatestFirmwareDetected();
            }

            @Override
            public void onError(Throwable t) {
                getLogger().error("Error occurred getting latest firmware.", t);
            }
        });
    }

    /**
     * Makes sure each placement (left foot, right foot, sacral) among v3-or-newer devices has a
     * primary pod. The first pass only detects which placements already have one. The second
     * marks, in list order, the first device of each remaining placement as primary and saves it
     * with a separate fire-and-forget write that only logs errors. An empty list does nothing.
     */
    private void checkPrimaryDevices() {
        UserDeviceDAO deviceDao = new UserDeviceDAO();
        deviceDao.listUserV3OrNewerDevices()
                .toList().toObservable()
                .subscribe(new CustomFullObserver<List<UserDevice>>() {
                    @Override
                    public void onError(Throwable t) {
                        getLogger().error("Cannot check if there are primary pods. Error: {}", t);
                    }

                    @Override
                    public void onNext(List<UserDevice> userDevices) {
                        if (userDevices.size() > 0) {

                            // Check for primary in the return data
                            boolean foundLeftPrimery = false;
                            // Sacral is tested by mount location before the foot tests, so a
                            // sacral device is never counted for a foot. Each placement keeps
                            // being checked until one device reports primary.
                            boolean foundRightPrimary = false;
                            boolean foundSacralPrimary = false;
                            for (UserDevice tempDevice : userDevices) {
                                if (tempDevice.getMountLocation() == Placement.SACRAL.getCode()) {
                                    if(foundSacralPrimary){
                                        continue;
                                    }
                                    foundSacralPrimary = tempDevice.isPrimaryPod();
                                } else if (tempDevice.getMountFoot() == Foot.LEFT.getCode() && !foundLeftPrimery) {
                                    foundLeftPrimery = tempDevice.isPrimaryPod();
                                } else if (tempDevice.getMountFoot() == Foot.RIGHT.getCode() && !foundRightPrimary) {
                                    foundRightPrimary = tempDevice.isPrimaryPod();
                                }
                                // Early break once all three placements have a primary. Otherwise
                                // the whole list is scanned.
                                if(foundLeftPrimery && foundRightPrimary && foundSacralPrimary){
                                    break;
                                }
                            }

                            // If all primary have been found then get out of function. Done.
                            if(foundLeftPrimery && foundRightPrimary && foundSacralPrimary){
                                return;
                            }

                            // Mark the first device of each placement that lacks a primary as primary
                            for (UserDevice tempDevice : userDevices) {
                                // Trace: with [L1 not primary, L2 primary, R1 not primary] and no
                                // sacral device, the first pass gives left true and right false.
                                // Here L1 is skipped, R1 is marked and saved, and the loop ends
                                // without returning because no sacral device exists.
                                if (tempDevice.getMountLocation() == Placement.SACRAL.getCode()) {
                                    if(foundSacralPrimary){
                                        continue;
                                    }
                                    getLogger().info(Constants.LoggingMarker.ACTION, "Mark Sacral device {} as primary", tempDevice.getSerialNumber());
                                    tempDevice.setPrimaryPod(true);
                                    // The in-memory object is flagged before the write, so later
                                    // code holding this instance sees it as primary even if the
                                    // save fails.
                                    deviceDao.insertOrUpdateUserDevice(tempDevice)
                                            .subscribe(new CustomFullObserver<UserDevice>() {
                                                @Override
                                                public void onError(Throwable t) {
                                                    getLogger().error("Error saving primary pod {}. Error: {}",
                                                            tempDevice.getSerialNumber(), t);
                                                }
                                            });
                                    foundSacralPrimary = true;
                                } else if (tempDevice.getMountFoot() == Foot.LEFT.getCode() && !foundLeftPrimery) {
                                    getLogger().info(Constants.LoggingMarker.ACTION, "Mark Left device {} as primary", tempDevice.getSerialNumber());
                                    tempDevice.setPrimaryPod(true);
                                    deviceDao.insertOrUpdateUserDevice(tempDevice)
                                            .subscribe(new CustomFullObserver<UserDevice>() {
                                                @Override
                                                public void onError(Throwable t) {
                                                    getLogger().error("Error saving primary pod {}. Error: {}",
                                                            tempDevice.getSerialNumber(), t);
                                                }
                                            });
                                    foundLeftPrimery = true;
                                } else if (tempDevice.getMountFoot() == Foot.RIGHT.getCode() && !foundRightPrimary) {
                                    getLogger().info(Constants.LoggingMarker.ACTION, "Mark Right device {} as primary", tempDevice.getSerialNumber());
                                    tempDevice.setPrimaryPod(true);
                                    deviceDao.insertOrUpdateUserDevice(tempDevice)
                                            .subscribe(new CustomFullObserver<UserDevice>() {
                                                @Override
                                                public void onError(Throwable t) {
                                                    getLogger().error("Error saving primary pod {}. Error: {}",
                                                            tempDevice.getSerialNumber(), t);
                                                }
                                            });
                                    foundRightPrimary = true;
                                }
                                if(foundLeftPrimery && foundRightPrimary && foundSacralPrimary){
                                    return;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Cancels the pending delayed check first, so calling this early from onAddDeviceSelected does
     * not cause a second request two seconds after creation. onAddDeviceSelected proceeds only
     * when this returns false, and it returns false while the activity is finishing.
     */
    private boolean doPermissionCheck() {
        mHandler.removeCallbacks(mPermissionCheckRunnable);

        if (isFinishing())
            return false;
        else
            return mPermissionManager.requestPermissionsIfNecessary(this);
    }

    private void forceFirmwareUpgrade(String deviceAddress, UserDevice device, InstallFirmwareFragment.InstallType installType) {
        LOG.info("Going to upgrade firmware on scribe with address {}", deviceAddress);
        // The stored hardware version string is parsed so the latest firmware for that hardware is
        // fetched.
        HardwareVersion hardwareVersion = HardwareVersion.fromVersionString(device.getHardwareVersion());
        // The firmware lookup runs on the io scheduler and its result is delivered on the main
        // thread. Upgrade completion is handled in onActivityResult under
        // REQUEST_REQUIRED_FIRMWARE_UPGRADE, which clears the guard flag.
        mFirmwareService.getLatestFirmware(hardwareVersion)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<FirmwareInfo>() {
                    @Override
                    public void onNext(FirmwareInfo firmwareInfo) {
                        String latestVersion = firmwareInfo.getVersion();
                        String firmwarePath = firmwareInfo.getFilePath();
                        getLogger().info("Starting firmware upgrade and sending version {} and path {} to the upgrade activity.",
                                latestVersion, firmwarePath);
                        Intent fwUpgradeIntent = FirmwareUpgradeActivity.newIntent(getApplicationContext(), deviceAddress,
                                device.getSerialNumber(), firmwareInfo.getHardwareVersion(), latestVersion, firmwarePath,
                                installType, 17);
                        // The guard flag stays set while the upgrade activity runs, so further
                        // firmware requests are dropped until it returns.
                        startActivityForResult(fwUpgradeIntent, REQUEST_REQUIRED_FIRMWARE_UPGRADE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If the latest firmware cannot be read, the device that needs the upgrade
                        // is disconnected and the user is told the check failed. The guard flag is
                        // released so later requests are handled.
                        isProcessingDeviceUpdate = false;
                        getLogger().error("Could not retrieve latest firmware version. Disconnecting scribe that requires firmware upgrade", e);
                        // Blocks until the service subject holds a value, then drops the
                        // connection to the pod that could not be upgraded.
                        mRunscribeServiceSubject.blockingFirst().disconnect(deviceAddress);
                        Snackbar.make(binding.contentFrame,
                                R.string.error_msg_latest_firmware_check_failed,
                                Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The permissions requested depend on the Android version. On 12 (S) or later: internet,
     * network state, Bluetooth scan and connect, 4 entries. On 10 or 11: internet, network state,
     * legacy Bluetooth, Bluetooth admin and both location permissions, 6 entries. On 9 (P) or
     * earlier the two external storage permissions are added too, 8 entries.
     */
    private String[] getAppPermissionsList() {
        List<String> permissionsList = new ArrayList<>();

        // we always must have
        permissionsList.add(Manifest.permission.INTERNET);
        permissionsList.add(Manifest.permission.ACCESS_NETWORK_STATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permissionsList.add(Manifest.permission.BLUETOOTH);
            permissionsList.add(Manifest.permission.BLUETOOTH_ADMIN);
            permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return permissionsList.toArray(new String[]{});
    }

    /**
     * Pops the back stack so the root fragment is first in the manager's list. Only a
     * DashboardFragment root handles the action, through its device control bar. Action strings
     * not listed below close the drawer and do nothing else.
     */
    private void handleShortcut(final String action) {
        LOG.info(Constants.LoggingMarker.ACTION, "Perform shortcut action: {}",
                action);
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
        if (currentFragment instanceof DashboardFragment) {
            DashboardFragment dashboardFragment =
                    (DashboardFragment) currentFragment;
            binding.drawerLayout.closeDrawers();
            switch (action) {
                case "Shortcut-Start": {
                    dashboardFragment.getDeviceControlBar().recButtonPressed();
                    break;
                }
                case "Shortcut-Stop": {
                    dashboardFragment.getDeviceControlBar().stopButtonPressed();
                    break;
                }
                case "Shortcut-Lap": {
                    dashboardFragment.getDeviceControlBar().lapButtonPressed();
                    break;
                }
                case "Shortcut-PauseResume": {
                    dashboardFragment.getDeviceControlBar().pauseButtonPressed();
                    break;
                }
                case "Shortcut-Sync": {
                    // Sync is triggered by clicking the bar's sync button, so the button's own
                    // click listener runs the sync.
                    dashboardFragment.getDeviceControlBar().mSyncButton.callOnClick();
                    break;
                }
                case "Shortcut-TravelMode": {
                    dashboardFragment.getDeviceControlBar().zzzButtonPressed();
                    break;
                }
            }
        } else {
            LOG.error("Trying to handle shortcut and current fragment is {}",
                    currentFragment.getClass());
        }
    }

    /**
     * Collects every admin device with a non-empty hardware version other than v1.0 and waits on
     * the calling thread for the list. For example, admin devices with versions "" and v1.0 give
     * false, and one with v2.0 gives true.
     */
    private boolean haveAdminDevices() {
        // Getting devices from DAO and checking those listed
        // were purchased by an "Administrator"
        return userDeviceDAO.listAdminDevices()
                .filter(device -> device.getHardwareVersion() != null && !device.getHardwareVersion().isEmpty()
                        && !device.getHardwareVersion().equals(HardwareVersion.SCRIBE_HW_V1_0.getVersion()))
                .toList().toObservable().blockingFirst().size() > 0;
    }

    /**
     * Same blocking pattern as haveAdminDevices, but a device counts only if its parsed hardware
     * version is at least v3.0.
     */
    private boolean haveSupportSacralDevices() {
        return userDeviceDAO.listAdminDevices()
                .filter(device -> device.getHardwareVersion() != null && !device.getHardwareVersion().isEmpty()
                        && HardwareVersion.fromVersionString(device.getHardwareVersion()).isAtLeast(HardwareVersion.SCRIBE_HW_V3_0))
                .toList().toObservable().blockingFirst().size() > 0;
    }

    private void mCheckBatteryLevel() {
        LOG.info("Checking for low battery level");
        // Takes the first service, gathers its connected devices into one list and handles it on
        // the main thread.
        mRunscribeServiceSubject.firstElement().toObservable().flatMap(RunscribeService::listConnectedDevices).toList().toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<List<ScribeDevice>>() {
            @Override
            public void onError(Throwable t) {
                getLogger().warn("Error getting the list of connected devices.");
            }

            @Override
            public void onNext(List<ScribeDevice> tempDevices) {
                List<ScribeDevice> needsCharging = new ArrayList<>();
                // A device needs charging when its level is not above the threshold for its
                // battery type and hardware, so a device exactly at the threshold is included.
                for (ScribeDevice device : tempDevices) {
                    int minChargeThreshold = UserDevice.getMinBatteryChargeThreshold(device.getBatteryType(), device.getHardwareVersion());
                    if (device.isBatteryLevelAbove(minChargeThreshold)) {
                        continue;
                    }
                    needsCharging.add(device);
                }

                // The flag is recomputed from this list at the start of each check. With no device
                // needing charge it becomes false and no snack is shown.
                HomeActivity.setCanShowBatterySnack(HomeActivity.this, !needsCharging.isEmpty());
                if (HomeActivity.canShowBatterySnack(HomeActivity.this)) {
                    // Two or more low pods give the plural message and exactly one gives the
                    // singular message. Either way the flag is then cleared and reset to true by
                    // mHandler after ten seconds.
                    if (needsCharging.size() > 1) {
                        getLogger().warn("Showing the low battery message for multiple scribes");
                        Snackbar snackbar = Snackbar.make(binding.contentFrame,
                                R.string.snackbar_battery_warning_multiple,
                                Snackbar.LENGTH_LONG);
                        snackbar.show();
                    } else if (needsCharging.size() > 0) {
                        getLogger().warn("Showing the low battery message for a single scribe");
                        Snackbar snackbar = Snackbar.make(binding.contentFrame,
                                R.string.snackbar_battery_warning_single,
                                Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                    HomeActivity.setCanShowBatterySnack(HomeActivity.this, false);
                    mHandler.postDelayed(() -> setCanShowBatterySnack(HomeActivity.this, true), 10000);
                }
            }
        });

    }

    private void notifyAboutOutdatedRunScribe(String deviceAddress) {
        LOG.info("Notifying about outdated RunScribe");
        // Set before the lookup so a second request arriving while this dialog is open is dropped
        // by handleFirmwareUpdateRequest.
        isProcessingDeviceUpdate = true;
        UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
        // Waits for the first stored device with this address, or null when there is none.
        UserDevice userDevice = userDeviceDAO.findUserDevice(deviceAddress).blockingFirst(null);
        if (userDevice != null) {
            // Non-cancelable, so the user must install or remove. Each button ends up clearing the
            // guard flag: the upgrade through onActivityResult or the failed-firmware handler, and
            // the removal through its success or error handler.
            new AlertDialog.Builder(HomeActivity.this)
                    .setTitle(R.string.required_software_update_dialog_title)
                    .setMessage(getString(R.string.required_software_update_dialog_msg, userDevice.getName()))
                    .setPositiveButton(R.string.install_title,
                            (dialog, which) -> {
                                LOG.info(Constants.LoggingMarker.ACTION, "Update FW on outdated device {}", userDevice.getSerialNumber());
                                forceFirmwareUpgrade(deviceAddress, userDevice, InstallFirmwareFragment.InstallType.NORMAL);
                            })
                    .setNegativeButton(R.string.remove_title,
                            (dialog, which) -> {
                                LOG.info(Constants.LoggingMarker.ACTION, "Delete the outdated device {} from database", userDevice.getSerialNumber());
                                removeOutdatedDevice(deviceAddress);
                            })
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            LOG.error("Outdated device is not found in the realm. Ignoring...");
            // With no stored record, the guard is released, the address is dropped from the
            // service's outdated set, and broken devices are processed again.
            isProcessingDeviceUpdate = false;
            mRunscribeServiceSubject.firstElement().toObservable().subscribe(service -> {
                service.forgetOutdatedDevice(deviceAddress);
                service.processBrokenDevices();
            });
        }
    }

    private void notifyAboutUnavailableRunScribe(FirmwareUpdateRequestEvent event) {
        LOG.info("Notifying about unavailable RunScribe");
        // Guard set before anything else so overlapping requests are dropped while the dialog is
        // up.
        isProcessingDeviceUpdate = true;
        // The service is taken once here and reused by both dialog buttons and the missing-record
        // branch.
        RunscribeService runscribeService = mRunscribeServiceSubject.blockingFirst();
        boolean noBTAddress = event.getRequestType() == FirmwareUpdateRequestEvent.RequestType.NO_BT_ADDRESS_DEVICE_TYPE;
        UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
        // Devices without a Bluetooth address can only be found by serial number, and all others
        // by address. A miss yields null.
        UserDevice userDevice = (noBTAddress ? userDeviceDAO.findUserDeviceBySerialNumber(event.getSerialNumber()) : userDeviceDAO.findUserDevice(event.getDeviceAddress())).blockingFirst(null);

        if (userDevice != null) {
            new AlertDialog.Builder(HomeActivity.this)
                    .setTitle(R.string.update_device_title)
                    .setMessage(getString(R.string.update_device_message, userDevice.getName()))
                    .setPositiveButton(R.string.install_title,
                            (dialog, which) -> {
                                LOG.info(Constants.LoggingMarker.ACTION, "Update FW on DFU device {}", userDevice.getSerialNumber());
                                InstallFirmwareFragment.InstallType installType;
                                // The install type tells the firmware screen whether the pod is
                                // new (no address known) or an existing pod in DFU mode.
                                if (noBTAddress) {
                                    installType = InstallFirmwareFragment.InstallType.DFU_DEVICE_NEW;
                                } else {
                                    installType = InstallFirmwareFragment.InstallType.DFU_DEVICE_EXISTING;
                                }
                                forceFirmwareUpgrade(event.getDeviceAddress(), userDevice, installType);
                            })
                    .setNegativeButton(R.string.ignore_title,
                            (dialog, which) -> {
                                LOG.info(Constants.LoggingMarker.ACTION, "Ignore device {} that is not available in regular mode", userDevice.getSerialNumber());
                                // Ignoring releases the guard, forgets the address when there is
                                // one, and reprocesses broken devices.
                                isProcessingDeviceUpdate = false;
                                if (event.getDeviceAddress() != null) {
                                    runscribeService.forgetUnavailableDevice(event.getDeviceAddress());
                                }
                                runscribeService.processBrokenDevices();
                            })
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            // Same cleanup as Ignore when the device has no stored record, done without asking the
            // user.
            LOG.error("Unavailable device is not found in the realm. Ignoring...");
            isProcessingDeviceUpdate = false;
            if (event.getDeviceAddress() != null) {
                runscribeService.forgetUnavailableDevice(event.getDeviceAddress());
            }
            runscribeService.processBrokenDevices();
        }
    }

    /**
     * Entry point of the add-device flow, re-entered after permissions are granted and after the
     * location settings screen returns.
     */
    private void onAddDeviceSelected() {
        mAddDeviceFlowInitiated = true;
        binding.drawerLayout.closeDrawers();
        // Short-circuit: location services are checked only when no permission request is pending.
        // A first tap with missing permissions leaves mAddDeviceFlowInitiated true, and
        // onRequestPermissionsResult re-enters here after all are granted.
        if (!doPermissionCheck() && canPerformPairing()) {
            // Cleared before launching setup, so later permission results do not start the flow a
            // second time.
            mAddDeviceFlowInitiated = false;
            Intent addDevice = new Intent(HomeActivity.this, DeviceSetupActivity.class);
            addDevice.putExtra("SETUP_FLOW_KEY", "SETUP_ADD_DEVICE_FLOW");
            startActivity(addDevice);
        } else {
            LOG.warn("User has some permissions to approve before we can pair.");
        }
    }

    private void onLatestFirmwareDetected() {
        updateNavDrawerMenu();
    }

    /**
     * Deferred until the service's first emission, so it is safe to call before the service is
     * bound.
     */
    private void processBrokenDevices() {
        mRunscribeServiceSubject.firstElement().toObservable()
                .subscribe(RunscribeService::processBrokenDevices);
    }

    private void removeOutdatedDevice(String deviceAddress) {
        LOG.info("Going to remove the outdated device with address {}", deviceAddress);
        // On the first service, the pod is disconnected, removed from the outdated set and then
        // deleted by address; the deletion result drives the callbacks. Subscription and delivery
        // both happen on the main thread.
        mRunscribeServiceSubject.firstElement().toObservable()
                .flatMap(runscribeService -> {
                    runscribeService.disconnect(deviceAddress);
                    runscribeService.forgetOutdatedDevice(deviceAddress);
                    return runscribeService.deleteUserDevice(deviceAddress, null);
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserDevice>() {
                    @Override
                    public void onNext(UserDevice userDevice) {
                        LOG.info("Successfully deleted outdated device {}", deviceAddress);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // Locates the top screen through the last back-stack entry's name. This
                        // works because showFragment uses the class simple name as both tag and
                        // back-stack name.
                        if (fragmentManager.getBackStackEntryCount() > 0) { //check the case when device info screen is open now and the outdated device should be deleted from the database
                            String tag = fragmentManager
                                    .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1)
                                    .getName();
                            Fragment fragment = fragmentManager.findFragmentByTag(tag);
                            // Only a visible device info screen for the deleted address is closed,
                            // through CloseCurrentFragmentEvent, which pops the whole back stack.
                            if ((fragment != null) && (fragment instanceof BaseDeviceInfoFragment)
                                    && fragment.isVisible()
                                    && userDevice.getAddress().equals(((BaseDeviceInfoFragment) fragment).getDeviceAddress())) {
                                LOG.info("Closing the Device info screen because scribe has been deleted");
                                mBus.post(new CloseCurrentFragmentEvent());
                            }
                        }

                        Toast.makeText(HomeActivity.this, R.string.runscribe_deleted, Toast.LENGTH_SHORT)
                                .show();
                        updateNavDrawerMenu();
                        // The guard is released only after the removal finishes, and broken
                        // devices are reprocessed so any remaining problem pods can be prompted
                        // next.
                        setProcessingDeviceUpdate(HomeActivity.this, false);
                        processBrokenDevicesNow(HomeActivity.this);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed deletion also releases the guard and reprocesses broken
                        // devices, so prompts do not stall.
                        LOG.error("Failed to delete device {}. Error: {}", deviceAddress, e);
                        Snackbar.make(binding.contentFrame,
                                R.string.failed_remove_runscribe,
                                Snackbar.LENGTH_SHORT).show();
                        updateNavDrawerMenu();
                        setProcessingDeviceUpdate(HomeActivity.this, false);
                        processBrokenDevicesNow(HomeActivity.this);
                    }
                });
    }

    private void scheduleCheckBatteryLevel() {
        // At most one check is queued per ten-second window. An update at t=0 queues a check for
        // t=10000; an update at t=4000 is ignored; an update at t=10001 queues another.
        if (System.currentTimeMillis() > nextBatteryCheck) {
            // try again in 10 secs
            nextBatteryCheck = System.currentTimeMillis() + 10000L;
            mHandler.postDelayed(() -> runBatteryCheck(HomeActivity.this), 10000L);
        }
    }

    private void showNotAvailableDeviceAlert(String serialNumber, String deviceAddress) {
        // Only the last four characters of the serial are shown. For example, "RS00123456" is
        // shown as "3456".
        String shortSerial = serialNumber.substring(serialNumber.length() - 4);
        new AlertDialog.Builder(this)
                .setTitle(R.string.not_available)
                .setMessage(getString(R.string.not_available_popup_msg, shortSerial))
                .setCancelable(false)
                .setNegativeButton(R.string.wait_title,
                        (dialog, which) -> {
                            // Waiting just asks the service to connect every known pod again; the
                            // stored device is left unchanged.
                            LOG.info(Constants.LoggingMarker.ACTION, "User wants to wait until the app discover a pod that is not available (no BT address or HW version)");
                            mRunscribeServiceSubject.blockingFirst().connectAllRunscribes();
                        })
                .setPositiveButton(R.string.delete_title,
                        (dialog, which) -> {
                            // Deletion needs a network connection. Without one, an alert is shown
                            // and nothing is removed.
                            if (RunscribeApp.isNetworkAvailable(this)) {
                                LOG.info(Constants.LoggingMarker.ACTION, "User wants to delete a pod that is not available (no BT address or HW version)");
                                // The pod is removed from the service's no-address map and
                                // disconnected if it has an address. It is then deleted by serial
                                // number with a null address, since such pods may have no address.
                                mRunscribeServiceSubject.firstElement().toObservable()
                                        .flatMap(runscribeService -> {
                                            runscribeService.removeNoBTAddressDeviceFromMap(serialNumber);
                                            if (deviceAddress != null) {
                                                runscribeService.disconnect(deviceAddress);
                                            }
                                            return runscribeService.deleteUserDevice(null, serialNumber);
                                        })
                                        .subscribeOn(AndroidSchedulers.mainThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new CustomFullObserver<UserDevice>() {
                                            @Override
                                            public void onNext(UserDevice userDevice) {
                                                getLogger().info("Successfully deleted unavailable device {}", serialNumber);
                                                Toast.makeText(HomeActivity.this, R.string.runscribe_deleted, Toast.LENGTH_SHORT)
                                                        .show();
                                                updateNavDrawerMenu();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                getLogger().error("Failed to delete device {}. Error: {}", serialNumber, e);
                                                Snackbar.make(binding.contentFrame,
                                                        R.string.failed_remove_runscribe,
                                                        Snackbar.LENGTH_SHORT).show();
                                            }
                                        });
                            } else {
                                LOG.error("No Internet connection to delete the device");
                                DeviceControlManager.displayNoInternetConnectionToDeleteAlert(this);
                            }
                        })
                .show();

    }

    /**
     * Deferred to the first service emission. Called on every resume so account type changes made
     * elsewhere are picked up.
     */
    @SuppressLint("CheckResult")
    private void updateAccountType() {
        mRunscribeServiceSubject.firstElement().toObservable()
                .subscribe(RunscribeService::updateAccountType);

    }

    /**
     * These overrides hand the toolbar's profile switcher, title and status views from the binding
     * to the base activity.
     */
    @Override
    protected RadioButton btnClinic() {
        return binding.toolbar.btnClinic;
    }

    @Override
    protected RadioButton btnProfile() {
        return binding.toolbar.btnProfile;
    }

    @Override
    protected void initOnClickListeners() {

    }

    @Override
    protected LinearLayout llProfileSwitcher() {
        return binding.toolbar.llProfileSwitcher;
    }

    @Override
    protected Spinner mSpinner() {
        return binding.toolbar.toolbarSpinner;
    }

    @Override
    protected TextView mTitle() {
        return binding.toolbar.toolbarTitle;
    }

    @Override
    protected Toolbar mToolbar() {
        return binding.toolbar.toolbar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The GPS request re-enters the add-device flow whatever the result code.
        // canPerformPairing checks location services again and reopens settings if they are still
        // off.
        if (requestCode == REQUEST_ENABLE_GPS) {
            LOG.info("User enabled GPS... Continuing with add device flow.");
            onAddDeviceSelected();
        } else if (requestCode == REQUEST_REQUIRED_FIRMWARE_UPGRADE) {
            // The guard is released on every return from the upgrade screen. Success is judged by
            // the returned address extra, not by the result code.
            isProcessingDeviceUpdate = false;
            // After a successful upgrade the address is removed from both the outdated and
            // unavailable sets, so the pod is not prompted again.
            if (data != null && data.hasExtra("scribe.fua.device_address")) {
                String deviceAddress = data.getStringExtra("scribe.fua.device_address");
                LOG.info("Upgraded firmware for device with address {}.", deviceAddress);
                mRunscribeServiceSubject.firstElement().toObservable()
                        .subscribe(new CustomFullObserver<RunscribeService>() {
                            @Override
                            public void onError(Throwable e) {
                                getLogger().error("Error getting RunScribeService obj.", e);
                            }

                            @Override
                            public void onNext(RunscribeService runscribeService) {
                                runscribeService.forgetOutdatedDevice(deviceAddress);
                                runscribeService.forgetUnavailableDevice(deviceAddress);
                            }
                        });
            } else {
                LOG.warn("Seems like the required firmware update is failed.");
            }
        } else if (requestCode == REQUEST_EULA) {
            // The accepted license version is read from the returned intent and saved through the
            // service once it is available.
            String eulaVersion = EULAActivity.getVerstionFromIntent(data);
            LOG.info("v{} EULA has been accepted by the user", eulaVersion);
            mRunscribeServiceSubject.firstElement().toObservable()
                    .subscribe(runscribeService -> runscribeService.updateUserAcceptedLicenseVersion(eulaVersion));
        }
    }

    @Override
    public void onBackStackChanged() {
        // Keeps the drawer highlight in step with the fragment now in the content frame. Menu
        // fragments select their own option, except add-device. Device info screens select the
        // drawer entry for their serial, and anything else is logged.
        Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (activeFragment instanceof NavigationDrawerFragment) {
            int menuOptionId = ((NavigationDrawerFragment) activeFragment).getMenuOptionId();
            if (menuOptionId != R.id.menu_option_add_device)
                mAdapter.setSelectedByMenuOptionId(menuOptionId);
        } else if (activeFragment instanceof BaseDeviceInfoFragment) {
            String deviceSerial = ((BaseDeviceInfoFragment) activeFragment).getDeviceSerial();
            // The adapter's map is keyed by serial number. A serial with no drawer entry leaves
            // the selection unchanged.
            RunscribeNavigationDrawerItem navItem = mAdapter.getDeviceDrawerItems().get(deviceSerial);
            if (navItem != null) {
                int index = mAdapter.getNavigationDrawerItems().indexOf(navItem);
                LOG.info("Setting selected index to {}", index);
                mAdapter.setSelectedPosition(index);
            }
        } else {
            LOG.warn("No active fragment found.");
        }
        // Whatever the branch above, a RunscribeFragment on top refreshes the toolbar title.
        if (activeFragment instanceof RunscribeFragment) {
            ((RunscribeFragment) activeFragment).refreshTitle();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the firmware service must exist before buildAppMenu builds the
        // adapter with it, and the DAO must exist before any admin check.
        super.onCreate(savedInstanceState);
        mFirmwareService = new FirmwareService(getApplicationContext(), RunscribeApiManager.getApiService());
        userDeviceDAO = new UserDeviceDAO();
        buildAppMenu();
        // On a restore the fragment manager recreates the saved fragments, so the dashboard is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(new DashboardFragment());
        }
        mPermissionManager = new PermissionManager(getAppPermissionsList(), REQUEST_PAIR_PERMISSIONS, mRationaleMessenger);
        mHandler = new Handler();
        // The permission check runs two seconds after creation unless doPermissionCheck is called
        // earlier, which cancels it.
        mHandler.postDelayed(mPermissionCheckRunnable, 2000);

        // Once the service is available: primary pods are assigned, the firmware cache is
        // refreshed, and account permissions are updated.
        mRunscribeServiceSubject.firstElement().toObservable()
                .subscribe(runscribeService -> {
                    checkPrimaryDevices();
                    checkForLatestFirmware();
                    runscribeService.updateAccountPermissions();
                });
        // check for shortcuts
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A launcher shortcut arrives as the "Shortcut-type" extra. It is handled 700 ms after
            // creation instead of at once; handleShortcut acts only if the dashboard is the root
            // fragment by then.
            String actiontype =
                    (String) getIntent().getExtras().get("Shortcut-type");
            if (actiontype != null) {
                new Handler().postDelayed(() -> handleShortcut(actiontype), 700);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Removes every pending task on mHandler, including the delayed permission check, the
        // queued battery check and the snack-flag resets.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            String actiontype =
                    (String) intent.getExtras().get("Shortcut-type");
            if (actiontype != null) {
                // Here the activity already exists, so the shortcut is handled immediately.
                handleShortcut(actiontype);
            }
        }

    }

    @Override
    protected void onPause() {
        // Paired with the register and add calls in onResume, so bus events and back-stack changes
        // are ignored while paused.
        RunscribeApp.getBus().unregister(mBusListener);
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the hamburger icon with the drawer state after any restored state has been
        // applied.
        mDrawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the pairing request code is handled. The manager records the results, then either a
        // snack explains that Bluetooth management needs every permission or a pending add-device
        // flow resumes.
        if (requestCode == REQUEST_PAIR_PERMISSIONS) {
            mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (!mPermissionManager.allGranted()) {
                Snackbar.make(binding.contentFrame,
                        "This application cannot manage bluetooth devices unless all permissions are approved.",
                        Snackbar.LENGTH_LONG).show();
            } else {
                LOG.info("User granted all permissions.");

                // If user was process of adding a device restart that flow now we're all set.
                if (mAddDeviceFlowInitiated) {
                    LOG.info("Continuing add device flow.");
                    onAddDeviceSelected();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume refreshes the account type, and then refreshes the drawer one second after
        // the service is available.
        updateAccountType();
        mRunscribeServiceSubject.firstElement().toObservable()
                .flatMap(runscribeService -> Observable.timer(1L, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> updateNavDrawerMenu());
        // Listeners are attached on every resume and removed in onPause, so each one is registered
        // once at a time.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        RunscribeApp.getBus().register(mBusListener);
        SharedPreferences sessionPreferences = RunscribeApp.getSessionPreferences(this);
        // The welcome key is a one-shot marker: it is removed before the getting-started setup is
        // launched, so later resumes process broken devices instead.
        if (sessionPreferences.contains("scribe.prefs.welcome_on_launch")) {
            sessionPreferences.edit().remove("scribe.prefs.welcome_on_launch").apply();
            Intent welcomeIntent = new Intent(HomeActivity.this, DeviceSetupActivity.class);
            welcomeIntent.putExtra("SETUP_FLOW_KEY", "SETUP_GETTING_STARTED_FLOW");
            startActivity(welcomeIntent);
        } else {
            processBrokenDevices();
        }
    }

    @Override
    protected RelativeLayout rlNamedTitle() {
        return binding.toolbar.rlNamedTitle;
    }

    public void showFirmwareSnack(String deviceAddress) {
        // The device is looked up on the io scheduler and the snack is shown on the main thread
        // with its stored name. If no device matches, no snack appears.
        new UserDeviceDAO().findUserDevice(deviceAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserDevice>() {
                    @Override
                    public void onNext(UserDevice userDevice) {
                        Snackbar.make(binding.contentFrame, getString(R.string.snackbar_firmware_update, userDevice.getName()),
                            Snackbar.LENGTH_LONG)
                            .show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getLogger().error("Error getting the device info that is needed to generate message for firmware snack.", e);
                    }
                });

    }

    public void showFragment(Fragment fragment) {
        String fragTag = fragment.getClass().getSimpleName();
        // The first fragment replaces the frame without a back-stack entry, so it is the root that
        // back-stack pops never remove. Later fragments are added on top with a back-stack entry,
        // tagged and named with the class simple name. For example, after the dashboard root,
        // SettingsFragment is pushed with tag "SettingsFragment".
        if (getSupportFragmentManager().getFragments().isEmpty()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, fragTag)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment, fragTag)
                    .addToBackStack(fragTag)
                    .commit();
        }
    }

    @Override
    protected TextView tvName() {
        return binding.toolbar.tvName;
    }

    @Override
    protected TextView tvStatus() {
        return binding.toolbar.tvStatus;
    }

    @SuppressLint("CheckResult")
    public void updateNavDrawerMenu() {
        // Waits for the service's first value, reloads all stored user devices, and passes the
        // list and service to the adapter on the main thread. Every call runs a fresh query, so
        // callers can refresh freely after any change.
        mRunscribeServiceSubject.firstElement()
                .subscribe(service -> {
                    new UserDeviceDAO().listUserDevices()
                            .toList().toObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new CustomFullObserver<List<UserDevice>>() {
                                @Override
                                public void onError(Throwable e) {
                                    getLogger().error("Could not load the user's scribes.", e);
                                }

                                @Override
                                public void onNext(List<UserDevice> userDevices) {
                                    getNavigationAdapter(HomeActivity.this).refreshMenu(userDevices, service);
                                }
                            });
                });
    }
}
