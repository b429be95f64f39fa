/*
 * Shows and edits the details of one sensor pod: the widget getters hand the base class its views
 * from the generated binding, and this class adds LED colour editing, scaling factor editing,
 * primary pod marking, an LED on/off toggle and four status buttons. paintDeviceInfo stores the
 * hardware version, LED colour and scaling factor read from the stored device and profile.
 * paintStatus stores the connection, charging and recording status that the button handlers later
 * read to pick their dialog text. The LED edit goes out to EditLedActivity and returns through
 * onActivityResult to updateDeviceConfiguration, which repaints. A scale factor edit flows from
 * the input dialog through saveScalingFactor to updateScalingFactorOnAllScribes. The LED button's
 * selected state is driven by a subscription that is opened in onResume and closed in onPause.
 */
package com.fendador.runscribe.activity.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.BaseDeviceInfoFragment;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.view.InputTextDialogFragment;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.databinding.FragmentDeviceInfoV15Binding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.service.event.DeviceNameChangedEvent;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.DisplayLed2xCommand;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.model.BatteryMode;
import com.fendador.scribesdk.model.BatteryType;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.StatusMode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most overrides below just return a view from the generated binding, so renaming or moving a view
 * in the layout needs a matching change in these getters.
 */
public class DeviceInfoFragmentV15 extends BaseDeviceInfoFragment<FragmentDeviceInfoV15Binding> {

    /**
     * Intent extra key that carries the current LED colour code to EditLedActivity.
     */
    public static final String ARG_DEVICE_LED_COLOR_CODE = "ARG_DEVICE_LED_COLOR_CODE";
    /**
     * Matched in onActivityResult to recognise the return from EditLedActivity; any other request
     * code is passed on to the base class.
     */
    private static final int REQUEST_CODE_EDIT_LED = 903;
    private static final Logger LOG = LoggerFactory.getLogger(DeviceInfoFragmentV15.class);

    /**
     * Written only by paintStatus and read only by the Bluetooth and charge button handlers, so
     * those dialogs reflect the last paint rather than a fresh query of the pod.
     */
    private boolean isConnected, isCharging;
    /**
     * Stays 0 until paintDeviceInfo reads the stored device, and is replaced again after a
     * successful LED colour change.
     */
    private int mLedColorCode = 0;
    /**
     * Holds this default until paintDeviceInfo parses the stored version string. It feeds
     * getHardwareVersion, the device drawable, the LED editor extras and the check that decides
     * whether the scale factor row is shown.
     */
    private HardwareVersion mHardwareVersion = HardwareVersion.SCRIBE_HW_V2_0;
    /**
     * Last known scaling factor; it prefills the input dialog and is written back into the
     * scaleFactor label when an edit is abandoned.
     */
    private double mScaleFactor = 1.0;
    /**
     * Status from the last connected paint; SLEEPING stands for every mode other than recording,
     * paused and travel.
     */
    private StatusMode status = StatusMode.SLEEPING;
    /**
     * Subscription to the shared set of pods with lit LEDs; it is replaced on each resume and
     * disposed on pause.
     */
    private Disposable devicesWithEnableLedDisposable;

    @Override
    protected HardwareVersion getHardwareVersion() {
        return mHardwareVersion;
    }

    @Override
    protected BatteryType getBatteryType() {
        // Fixed battery type, returned whatever hardware version was read.
        return BatteryType.LI_ION;
    }

    @Override
    protected String getLowBatteryWarningBannerText() {
        return getString(R.string.recharge_battery_v2);
    }

    @Override
    protected TextView mName() {
        return binding.name;
    }

    @Override
    protected TextView mLocation() {
        return binding.location;
    }

    @Override
    protected TextView mFoot() {
        return binding.foot;
    }

    @Override
    protected TextView mIdentifierTitle() {
        return binding.serialNoTitle;
    }

    @Override
    protected TextView mIdentifierValue() {
        return binding.serialNo;
    }

    @Override
    protected TextView mFirmwareVersion() {
        return binding.firmwareVersion;
    }

    @Override
    protected TextView mStorage() {
        return binding.storage;
    }

    @Override
    protected TextView mLastSync() {
        return binding.lastSync;
    }

    @Override
    protected TextView mBatteryLevel() {
        return binding.batteryLevel;
    }

    @Override
    protected ImageButton mStarButton() {
        return binding.star;
    }

    @Override
    protected LinearLayout getEditNameLayout() {
        return binding.editName;
    }

    @Override
    protected LinearLayout getEditLocationLayout() {
        return binding.editLocation;
    }

    @Override
    protected LinearLayout getEditFootLayout() {
        return binding.editFoot;
    }

    @Override
    protected LinearLayout getToolsLayout() {
        return binding.tools;
    }

    /**
     * The banner and firmware views sit in included layouts, hence the nested binding fields.
     */
    @Override
    protected View mWarningBanner() {
        return binding.warningBanner.warningBanner;
    }

    @Override
    protected TextView mWarningBannerText() {
        return binding.warningBanner.warningBannerText;
    }

    @Override
    protected ImageView mChevron() {
        return binding.warningBanner.chevron;
    }

    @Override
    protected SwipeRefreshLayout mRootView() {
        return binding.root;
    }

    @Override
    protected View mFirmwareAvailableContainer() {
        return binding.firmwareAvailableContainer.firmwareAvailableContainer;
    }

    @Override
    protected TextView mLabelInstallFirmware() {
        return binding.firmwareAvailableContainer.labelInstallFirmware;
    }

    @Override
    protected Button mButtonInstallFirmware() {
        return binding.firmwareAvailableContainer.btnInstallFirmware;
    }

    /**
     * super runs first so the base listeners are installed before these. A View keeps only one
     * click listener, so any listener the base sets on the same views, such as the star button, is
     * replaced by the ones set here.
     */
    @Override
    protected void initOnClickListeners() {
        super.initOnClickListeners();

        // The guards run in order: network, then an idle recording state, then a connected pod
        // through doIfConnected. The editor opens only when all three pass.
        binding.editLed.setOnClickListener(v -> {
            if (!RunscribeApp.isNetworkAvailable(getContext())) {
                LOG.error("No Internet connection to change LED color");
                showNoInternetPopup();
                return;
            } else if (DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE) {
                DeviceControlManager.displayNotSupportedDuringRecordingAlert(getActivity());
                return;
            }
            doIfConnected(() -> {
                // Cleared before leaving for the editor; the base class owns what this flag
                // controls.
                mRefreshRemoteDevice = false;
                // The extras use plain string keys, so EditLedActivity must read them under the
                // same names; the enum-like values are sent as serializable extras.
                Intent intent = new Intent(mActivity, EditLedActivity.class);
                intent.putExtra("ARG_DEVICE_ADDRESS", mDeviceAddress);
                intent.putExtra(ARG_DEVICE_LED_COLOR_CODE, mLedColorCode);
                intent.putExtra("ARG_DEVICE_SIDE", mDeviceFoot);
                intent.putExtra("ARG_DEVICE_PLACEMENT", mDevicePlacement);
                intent.putExtra("ARG_HARDWARE_VERSION", mHardwareVersion);
                // The chosen colour comes back through onActivityResult under
                // REQUEST_CODE_EDIT_LED.
                startActivityForResult(intent, REQUEST_CODE_EDIT_LED);
            });
        });

        // Uses the same network and recording guards as the LED editor, but checks the connection
        // itself. blockingFirst waits on the calling UI thread until the service subject has a
        // value.
        binding.editScaleFactor.setOnClickListener(v -> {
            if (!RunscribeApp.isNetworkAvailable(getContext())) {
                LOG.error("No Internet connection to change scale factor");
                showNoInternetPopup();
                return;
            } else if (DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE) {
                DeviceControlManager.displayNotSupportedDuringRecordingAlert(getActivity());
                return;
            }
            RunscribeService runscribeService = mRunscribeServiceSubject.blockingFirst();
            if (!runscribeService.isConnected(mDeviceAddress)) {
                LOG.error("Cannot change scaling factor because device is disconnected");
                showDeviceDisconnectedDialog(R.string.scribe_disconnected_msg_other);
                return;
            }
            // The dialog is prefilled with "%f" in the default locale, so 1.0 shows as "1.000000"
            // or "1,000000". The input type allows digits and a decimal separator.
            InputTextDialogFragment dialogFragment = InputTextDialogFragment.newInstance(
                    getString(R.string.dialog_title_scale_factor),
                    String.format(Locale.getDefault(), "%f", mScaleFactor),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
            );
            dialogFragment.setOnInputTextResultListener(new InputTextDialogFragment.OnInputTextResultListener() {
                @Override
                public void onInputTextResult(String result) {
                    LOG.info(Constants.LoggingMarker.USER_ACTION, "End editing scaling factor");
                    // Both checks are repeated because the network or the pod can drop while the
                    // dialog is open. On either failure the label is reset to the last saved
                    // factor and nothing is saved.
                    if (!RunscribeApp.isNetworkAvailable(getContext())) {
                        LOG.error("No Internet connection to change scale factor");
                        binding.scaleFactor.setText(String.format(Locale.getDefault(), "%f", mScaleFactor));
                        showNoInternetPopup();
                        return;
                    } else if (!runscribeService.isConnected(mDeviceAddress)) {
                        LOG.error("Cannot change scaling factor because device is disconnected");
                        binding.scaleFactor.setText(String.format(Locale.getDefault(), "%f", mScaleFactor));
                        showDeviceDisconnectedDialog(R.string.scribe_disconnected_msg_other);
                        return;
                    }
                    // An empty result is ignored without any message. Commas become dots so
                    // decimal-comma locales parse, for example "1,05" becomes "1.05" and then
                    // 1.05. Text that still fails to parse only shows a snackbar.
                    if (!TextUtils.isEmpty(result)) {
                        result = result.replace(',', '.');
                        try {
                            double newScalingFactor = Double.parseDouble(result);
                            LOG.info("Saving scaling factor {}", newScalingFactor);
                            // The save is asynchronous; mScaleFactor changes only once
                            // saveScalingFactor reports success.
                            saveScalingFactor(newScalingFactor);
                        } catch (NumberFormatException e) {
                            LOG.error("Error parsing double from scaling factor field. Error {}", e);
                            Snackbar.make(binding.root, R.string.failed_change_scaling_factor, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            showDialog(dialogFragment);
        });

        // Reads the stored device on each tap. If it is already primary, only a toast is shown;
        // otherwise a confirmation dialog leads to markNewPrimaryUserDevice.
        binding.star.setOnClickListener(v -> {
            (new UserDeviceDAO()).findUserDevice(mDeviceAddress).observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<UserDevice>() {
                @Override
                public void onNext(UserDevice userDevice) {
                    if (userDevice.isPrimaryPod()) {
                        LOG.info(Constants.LoggingMarker.USER_ACTION, "Star button pressed for device {} that is primary", userDevice.getSerialNumber());
                        Toast.makeText(mActivity, R.string.this_is_primary_pods_alert_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        LOG.info(Constants.LoggingMarker.USER_ACTION, "Star button pressed for device {} that is not primary", userDevice.getSerialNumber());
                        // Any foot code other than LEFT's is worded as right in the message.
                        boolean isLeft = userDevice.getMountFoot() == Foot.LEFT.getCode();
                        String message;
                        // The decoded foot and placement are passed on so the current primary of
                        // the same kind can be found and unmarked.
                        Foot foot = Foot.fromCode(userDevice.getMountFoot());
                        Placement placement = Placement.fromCode(userDevice.getMountLocation());
                        // Sacral pods get their own message with no side in it; the others name
                        // the side.
                        if (placement == Placement.SACRAL) {
                            message = getString(R.string.want_mark_primary_sacral_pods_alert_msg);
                        } else {
                            message = getString(R.string.want_mark_primary_pods_alert_msg, getString(isLeft ? R.string.left_lowcase : R.string.right_lowcase));
                        }
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.primary_pods)
                                .setMessage(message)
                                .setPositiveButton(R.string.yes, (dialog1, which) -> markNewPrimaryUserDevice(placement, foot, userDevice))
                                .setNegativeButton(R.string.cancel, (dialog12, which) -> {
                                }).create().show();
                    }
                }
            });
        });

        // Tapping the device image and tapping the LED button both run the same toggle.
        binding.device.setOnClickListener(v -> {
            ledButtonPressed();
        });

        binding.ledButton.setOnClickListener(v -> {
            ledButtonPressed();
        });

        // Reads isConnected as stored by the last paintStatus call.
        binding.btnBluetooth.setOnClickListener(v -> {
            if (isConnected) {
                showDialog(R.string.device_info_page_bluetooth_connected_dialog_title, R.string.device_info_page_bluetooth_connected_dialog);
            } else {
                showDialog(R.string.device_info_page_bluetooth_disconnected_dialog_title, R.string.device_info_page_bluetooth_disconnected_dialog);
            }
        });

        // Reads status as stored by the last connected paintStatus; SLEEPING and any unlisted mode
        // share the sleep dialog.
        binding.btnTravelMode.setOnClickListener(v -> {
            switch (status) {
                case RECORDING:
                    showDialog(R.string.device_info_page_recording_dialog_title, R.string.device_info_page_recording_dialog);
                    break;
                case PAUSED:
                    showDialog(R.string.device_info_page_paused_dialog_title, R.string.device_info_page_paused_dialog);
                    break;
                case TRAVEL:
                    showDialog(R.string.device_info_page_travel_mode_dialog_title, R.string.device_info_page_travel_mode_dialog);
                    break;
                default:
                    showDialog(R.string.device_info_page_sleep_dialog_title, R.string.device_info_page_sleep_dialog);
                    break;
            }
        });

        binding.btnCharge.setOnClickListener(v -> {
            if (isCharging) {
                showDialog(R.string.device_info_page_pod_charging_dialog_title, R.string.device_info_page_pod_charging_dialog);
            } else {
                showDialog(R.string.device_info_page_pod_no_charging_dialog_title, R.string.device_info_page_pod_no_charging_dialog);
            }
        });
    }

    /**
     * Keeps one primary per placement and foot. The existing primary is looked up synchronously,
     * unmarked and saved, and only then is the new device marked and saved. On success the star is
     * filled and a DeviceNameChangedEvent is posted on the bus.
     */
    private void markNewPrimaryUserDevice(final Placement placement, final Foot foot, final UserDevice newPrimaryUserDevice) {
        final UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
        // get the current primary pod of the same form factor
        Observable<UserDevice> markPrimaryFlow;
        // blockingFirst(null) returns null when the lookup completes without an item. It runs on
        // the calling thread, here the dialog's click handler.
        UserDevice currentPrimary = userDeviceDAO.userPrimaryDevice(placement, foot).blockingFirst(null);
        if (currentPrimary != null) {
            if (placement == Placement.SACRAL) {
                LOG.info(Constants.LoggingMarker.USER_ACTION, "Current primary Sacral pod is {}. Remove mark", currentPrimary.getSerialNumber());
            } else {
                LOG.info(Constants.LoggingMarker.USER_ACTION, "Current primary {} pod is {}. Remove mark", (foot == Foot.LEFT ? "Left" : "Right"), currentPrimary.getSerialNumber());
            }
            currentPrimary.setPrimaryPod(false);
            // flatMap chains the writes, so the new device is marked only after the old primary's
            // update has emitted; if that update fails, the new device is never marked.
            markPrimaryFlow = userDeviceDAO.insertOrUpdateUserDevice(currentPrimary).flatMap(prev -> {
                if (placement == Placement.SACRAL) {
                    LOG.info(Constants.LoggingMarker.USER_ACTION, "Mark Sacral device {} as primary manually", newPrimaryUserDevice.getSerialNumber());
                } else {
                    LOG.info(Constants.LoggingMarker.USER_ACTION, "Mark {} device {} as primary manually", (foot == Foot.LEFT ? "Left" : "Right"), newPrimaryUserDevice.getSerialNumber());
                }
                newPrimaryUserDevice.setPrimaryPod(true);
                return userDeviceDAO.insertOrUpdateUserDevice(newPrimaryUserDevice);
            });
        } else {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Mark {} device {} as primary manually", (foot == Foot.LEFT ? "Left" : "Right"), newPrimaryUserDevice.getSerialNumber());
            newPrimaryUserDevice.setPrimaryPod(true);
            markPrimaryFlow = userDeviceDAO.insertOrUpdateUserDevice(newPrimaryUserDevice);
        }
        // onNext receives the result of the final write only, which is the new primary's save in
        // either branch.
        markPrimaryFlow.observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<UserDevice>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Error marking new primary user device. Error: {}", e);
            }

            @Override
            public void onNext(UserDevice userDevice) {
                binding.star.setImageResource(R.drawable.ic_star_filled);
                // The event carries this pod's address and name so listeners elsewhere can refresh
                // their view of it.
                mBus.post(new DeviceNameChangedEvent(mDeviceAddress, mDeviceName));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel or a missing Intent is ignored. The network is checked again because the editor
        // may have been open for a while.
        if (requestCode == REQUEST_CODE_EDIT_LED) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (!RunscribeApp.isNetworkAvailable(getContext())) {
                    LOG.error("No Internet connection to change LED color");
                    showNoInternetPopup();
                    return;
                }
                // Falls back to colour code 1 when the editor returned no "assigned_led" extra.
                final int newLedColor = data.getIntExtra("assigned_led", 1);
                updateDeviceConfiguration(newLedColor);
            }
        } else {
            // Results for other request codes go to the base class.
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    protected void paintDeviceInfo(final UserDevice userDevice) {
        // Skips painting when the fragment has no activity, since the colour names and views below
        // need it.
        if (mActivity != null) {
            // Parsed before super.paintDeviceInfo so that getHardwareVersion already returns this
            // pod's version while the base paints.
            mHardwareVersion = HardwareVersion.fromVersionString(userDevice.getHardwareVersion());
            super.paintDeviceInfo(userDevice);

            mLedColorCode = userDevice.getLedColor();
            binding.led.setText(LedColorUtils.getColorName(mActivity, mLedColorCode));
            // "%d%%" prints the level followed by a percent sign, for example 80 becomes "80%".
            binding.batteryLevel.setText(String.format(Locale.getDefault(), "%d%%", userDevice.getBatteryLevel()));
            updatePrimaryStarButton(userDevice);
            // A mount location code of 2 hides the foot editor here and the scale factor row
            // below.
            int placement = userDevice.getMountLocation();
            if (placement == 2)
                binding.editFoot.setVisibility(View.GONE);
            else {
                binding.editFoot.setVisibility(View.VISIBLE);
            }
            // The scale factor row appears only for hardware at least SCRIBE_HW_V3_0, for a user
            // with admin permission, and when the location code is not 2. The factor shown is the
            // one the selected user's profile holds for this pod's foot and placement. If the
            // profile read fails, the row is hidden again.
            if (!mHardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V3_0) || !RunscribeService.userHasAdminPermission() || placement == 2) {
                binding.editScaleFactor.setVisibility(View.GONE);
            } else {
                binding.editScaleFactor.setVisibility(View.VISIBLE);
                (new UserProfileDAO()).findUserProfile(Session.get().getSelectedUser().getUserId()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<UserProfile>() {
                    @Override
                    public void onNext(UserProfile userProfile) {
                        Foot foot = Foot.fromCode(userDevice.getMountFoot());
                        Placement placement = Placement.fromCode(userDevice.getMountLocation());
                        mScaleFactor = userProfile.getScalingFactor(foot, placement);
                        binding.scaleFactor.setText(String.format(Locale.getDefault(), "%f", mScaleFactor));
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error getting user profile. ", e);
                        binding.editScaleFactor.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    protected void paintStatus(boolean isConnected) {
        // The name and image are redrawn whether or not the pod is connected, using the colour and
        // hardware version stored by paintDeviceInfo.
        binding.name.setText(mDeviceName);
        binding.device.setImageDrawable(LedColorUtils.getRunscribeDrawable(mActivity, mLedColorCode, mHardwareVersion));

        this.isConnected = isConnected;
        if (isConnected) {
            binding.btnBluetooth.setSelectColor(LedColorUtils.getColorHex(getContext(), 3, false));
            binding.btnBluetooth.setSelected(true);

            // The connected branch waits asynchronously for the first service value and then reads
            // the live ScribeDevice to set the charge and mode buttons.
            mRunscribeServiceSubject.firstElement().toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<RunscribeService>() {
                @Override
                public void onError(Throwable e) {
                    LOG.error("Error getting RunScribe service : ", e);
                }

                @Override
                public void onNext(RunscribeService runscribeService) {
                    final ScribeDevice device = runscribeService.getConnectedDevice(mDeviceAddress);

                    // The LED button's highlight follows the pod's stored LED colour.
                    binding.ledButton.setSelectColor(LedColorUtils.getColorHex(getContext(), mLedColorCode, false));
                    // Only BatteryMode.CHARGE counts as charging; any other mode clears both the
                    // flag and the button.
                    if (device.getBatteryMode() == BatteryMode.CHARGE) {
                        binding.btnCharge.setSelectColor(LedColorUtils.getColorHex(getContext(), 2, false));
                        binding.btnCharge.setSelected(true);
                        isCharging = true;
                    } else {
                        isCharging = false;
                        binding.btnCharge.setSelected(false);
                    }

                    // Each mode sets a background, a highlight colour and status for the travel
                    // button handler. The default branch covers every other mode, stores SLEEPING
                    // and leaves the button unselected.
                    final StatusMode statusMode = device.getStatusMode();
                    switch (statusMode) {
                        case RECORDING:
                            status = StatusMode.RECORDING;
                            binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_rec_svg));
                            binding.btnTravelMode.setSelectColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
                            binding.btnTravelMode.setSelected(true);
                            break;
                        case PAUSED:
                            status = StatusMode.PAUSED;
                            binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_pause_svg));
                            binding.btnTravelMode.setSelectColor(LedColorUtils.getColorHex(getContext(), 2, false));
                            binding.btnTravelMode.setSelected(true);
                            break;
                        case TRAVEL:
                            status = StatusMode.TRAVEL;
                            binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_travel_mode));
                            binding.btnTravelMode.setSelectColor(LedColorUtils.getColorHex(getContext(), 3, false));
                            binding.btnTravelMode.setSelected(true);
                            break;
                        default:
                            status = StatusMode.SLEEPING;
                            binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_travel_mode));
                            binding.btnTravelMode.setSelected(false);
                            break;
                    }
                }
            });
        } else {
            binding.btnBluetooth.setSelected(false);
            binding.btnCharge.setSelected(false);
            binding.ledButton.setSelected(false);
            binding.btnTravelMode.setBackground(getResources().getDrawable(R.drawable.ic_travel_mode));
            binding.btnTravelMode.setSelected(false);
        }
    }

    /**
     * The single-element arrays let the zip lambda pass the decoded foot and placement out to
     * onNext, because captured locals must be effectively final.
     */
    private void saveScalingFactor(final double newScalingFactor) {
        final UserProfileDAO profileDAO = new UserProfileDAO();
        final Foot[] foot = new Foot[1];
        final Placement[] placement = new Placement[1];
        // zip pairs the stored device with the selected user's profile and emits only when both
        // have produced an item. If either completes empty, nothing is saved and no message
        // appears. The updated profile is then saved through the first service value.
        Observable.zip((new UserDeviceDAO()).findUserDevice(mDeviceAddress), profileDAO.findUserProfile(Session.get().getSelectedUser().getUserId()),
                (userDevice, profile) -> {
                    foot[0] = Foot.fromCode(userDevice.getMountFoot());
                    placement[0] = Placement.fromCode(userDevice.getMountLocation());
                    profile.setScalingFactor(foot[0], placement[0], newScalingFactor);
                    return profile;
                }).flatMap(profileToUpdate -> mRunscribeServiceSubject.firstElement().toObservable().flatMap(service -> service.saveUserProfile(profileToUpdate, false)))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean saved) {
                        LOG.info("Scaling factor updated.");
                        // The field and the label change only after the save emits, so a failure
                        // leaves the old factor showing.
                        mScaleFactor = newScalingFactor;
                        binding.scaleFactor.setText(String.format(Locale.getDefault(), "%f", newScalingFactor));
                        Snackbar.make(binding.root, "Scaling Factor updated", Snackbar.LENGTH_SHORT).show();
                        // foot[0] and placement[0] were filled by the zip function before this
                        // onNext could run.
                        updateScalingFactorOnAllScribes(newScalingFactor, foot[0], placement[0]);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Could not save scaling factor. ", e);
                        Snackbar.make(binding.root, "Failed to update Scaling Factor", Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Goes through the stored devices at hardware V3 or newer whose foot and placement codes match
     * the edited pod, and calls updateDeviceConfig on each one that is currently connected.
     * scalingFactor itself appears only in the log; updateDeviceConfig receives just the connected
     * device.
     */
    private void updateScalingFactorOnAllScribes(final double scalingFactor, final Foot foot, final Placement placement) {
        RunscribeService service = mRunscribeServiceSubject.blockingFirst();
        (new UserDeviceDAO()).listUserV3OrNewerDevices().filter(userDevice -> userDevice.getMountFoot() == foot.getCode() && userDevice.getMountLocation() == placement.getCode()).subscribe(new CustomFullObserver<UserDevice>() {
            @Override
            public void onNext(UserDevice userDevice) {
                final String address = userDevice.getAddress();
                if (service.isConnected(address)) {
                    LOG.info("Set scaling factor {} on device {}", scalingFactor, userDevice.getSerialNumber());
                    final ScribeDevice connectedDevice = service.getConnectedDevice(address);
                    service.updateDeviceConfig(connectedDevice);
                }
            }
        });
    }

    /**
     * Toggles this pod's LED. It connects through the first service value, then checks
     * DeviceControlManager's map of lit LEDs by serial. If the serial is absent, the stored colour
     * is split into RGB and sent in a DisplayLed2xCommand; if present, the LED is dimmed. The
     * button's selected state is set by the onResume subscription, not here.
     */
    private void ledButtonPressed() {
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Led button pressed");
        mRunscribeServiceSubject.firstElement().toObservable().flatMap(service -> service.connect(mDeviceAddress).flatMap(device -> {
                    DeviceControlManager controlManager = DeviceControlManager.getInstance();
                    if (controlManager.getDevicesWithEnabledLeds().get(mDeviceSerial) == null) {
                        return (new UserDeviceDAO()).findUserDevice(mDeviceAddress).flatMap(userDevice -> {
                            // Color.red, green and blue take bits 16 to 23, 8 to 15 and 0 to 7, so
                            // a colour of 0xFF3366CC gives r=51, g=102 and b=204.
                            final int colorHex = LedColorUtils.getColorHex(getContext(), userDevice.getLedColor(), true);
                            int r = Color.red(colorHex);
                            int g = Color.green(colorHex);
                            int b = Color.blue(colorHex);
                            return controlManager.lightUpLed(device, new DisplayLed2xCommand(13, 5, r, g, b));
                        });
                    } else {
                        return controlManager.dimLed(device);
                    }
                })
        ).subscribe(new CustomFullObserver<DisplayLedResponse>() {
            // Failures are only logged at debug level, so the user sees no message when the toggle
            // fails.
            @Override
            public void onError(Throwable e) {
                LOG.debug("Error swapping LED state on pod {}: {}", mDeviceSerial, e);
            }

            @Override
            public void onNext(DisplayLedResponse response) {
                LOG.debug("Successfully swap LED state on pod {}", mDeviceSerial);
            }
        });
    }

    /**
     * Posts the builder to the UI thread so it can be called from any thread. It does nothing when
     * the fragment has no activity, and the OK button only dismisses.
     */
    public void showDialog(int title_id, int messege_id) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> new AlertDialog.Builder(getContext()).setTitle(title_id).setMessage(messege_id).
                    setPositiveButton(R.string.ok, null).show());
        }
    }
    /**
     * Delegates the colour change to mConfigService. On success it stores the returned colour,
     * refreshes the label, repaints as connected so the image and LED button take the new colour,
     * and refreshes the navigation drawer. The cast requires the host activity to be a
     * HomeActivity.
     */
    private void updateDeviceConfiguration(final int newColor) {
        LOG.info("Updating device LEDs color: {}", LedColorUtils.getColorName(mActivity, newColor));
        mConfigService.updateDeviceLedColor(mDeviceAddress, newColor, mActivity).observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<UserDevice>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Failed to update device LEDs color.", e);
                Snackbar.make(binding.root, "Configuration update failed", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(UserDevice updatedDevice) {
                mLedColorCode = updatedDevice.getLedColor();
                binding.led.setText(LedColorUtils.getColorName(mActivity, mLedColorCode));
                // Passes true without checking the connection, so the connected branch runs and
                // re-reads the live device.
                paintStatus(true);
                ((HomeActivity) mActivity).updateNavDrawerMenu();
                Snackbar.make(binding.root, "Configuration updated", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Disposed here so no view updates arrive while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (devicesWithEnableLedDisposable != null && !devicesWithEnableLedDisposable.isDisposed())
            devicesWithEnableLedDisposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any earlier subscription is disposed first, so only one listens after repeated resumes.
        if (devicesWithEnableLedDisposable != null && !devicesWithEnableLedDisposable.isDisposed())
            devicesWithEnableLedDisposable.dispose();
        devicesWithEnableLedDisposable = (DeviceControlManager.getInstance().getDevicesWithEnabledLeds().getSubject()).observeOn(AndroidSchedulers.mainThread()).subscribe(size -> {
            // The subject emits the size of the lit-LED set. The button is selected only when that
            // size is positive and this pod's serial is in the set, and an empty set skips the
            // lookup.
            if (size > 0 && (DeviceControlManager.getInstance().getDevicesWithEnabledLeds().get(mDeviceSerial) != null)) {
                binding.ledButton.setSelected(true);
            } else {
                binding.ledButton.setSelected(false);
            }
        });
    }

    @Override
    protected FragmentDeviceInfoV15Binding getViewBinding() {
        // Inflated with the fragment's own layout inflater.
        return FragmentDeviceInfoV15Binding.inflate(getLayoutInflater());
    }
}
