/*
 * Prepares the mounting calibration step by loading the user's primary pods, showing whether the
 * left and right pods are connected, and lighting each connected foot pod's LED in its assigned
 * colour. onResume registers the bus listener, loads the pod records from UserDeviceDAO if either
 * foot record is missing, and then calls updateUI to match them against the service's connected
 * devices. Connection events from the bus refresh the same six device fields and status texts
 * while the fragment is resumed. The next button checks those fields, passes the pod addresses on
 * and moves to MountingCalibrationPlacementFragment. onPause unregisters the listener and cancels
 * the LED animations.
 */
package com.fendador.runscribe.activity.calibration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.FragmentMountingCalibrationPrepareBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

public class MountingCalibrationPrepareFragment extends SpellFragment<FragmentMountingCalibrationPrepareBinding> {


    private final static Logger LOG = LoggerFactory.getLogger(MountingCalibrationPrepareFragment.class);

    /**
     * Each position has a stored UserDevice record and a live ScribeDevice. The record is filled
     * from the DAO in onResume. The live device is set only once a matching pod is seen connected,
     * in updateUI or the bus listener; null means not yet seen.
     */
    private ScribeDevice leftPrimaryScribeDevice;
    private UserDevice leftPrimaryUserDevice;

    private ScribeDevice rightPrimaryScribeDevice;
    private UserDevice rightPrimaryUserDevice;

    private ScribeDevice sacralPrimaryScribeDevice;
    private UserDevice sacralPrimaryUserDevice;

    // Subscribe to RunScribe connection events via the event bus. Update the status message based on
    // the connection state.
    private final Object mBusListener = new Object() {
        @Subscribe
        public void onRunScribeConnectedEvent(ScribeConnectionEvent event) {
            // Bus events are handed to the UI thread because the handler changes binding views,
            // which Android allows only on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScribeDevice device = event.getDevice();
                    if (event.getDevice().getState() == DeviceState.CONNECTED) {
                        // Events are matched to a position by serial number, while updateUI
                        // matches by address; a pod whose record is not loaded yet is ignored
                        // here.
                        if (leftPrimaryUserDevice != null && leftPrimaryUserDevice.getSerialNumber().equals(device.getSerialNumber())) {
                            binding.leftPrimaryPodStatusTextView.setText(R.string.connected);
                            leftPrimaryScribeDevice = device;
                            int ledColor = LedColorUtils.getColorHex(mActivity, leftPrimaryUserDevice.getLedColor(), true);
                            lightUpLed(leftPrimaryScribeDevice, ledColor);
                        }

                        if (rightPrimaryUserDevice != null && rightPrimaryUserDevice.getSerialNumber().equals(device.getSerialNumber())) {
                            binding.rightPrimaryPodStatusTextView.setText(R.string.connected);
                            rightPrimaryScribeDevice = device;
                            int ledColor = LedColorUtils.getColorHex(mActivity, rightPrimaryUserDevice.getLedColor(), true);
                            lightUpLed(rightPrimaryScribeDevice, ledColor);
                        }

                        // The sacral pod is only remembered so its address can be passed on; it
                        // has no status text and its LED is not lit.
                        if (sacralPrimaryUserDevice != null && sacralPrimaryUserDevice.getSerialNumber().equals(device.getSerialNumber())) {
                            sacralPrimaryScribeDevice = device;
                        }
                    } else if (event.getDevice().getState() == DeviceState.DISCONNECTED) {
                        if (leftPrimaryUserDevice != null && leftPrimaryUserDevice.getSerialNumber().equals(device.getSerialNumber())) {
                            binding.leftPrimaryPodStatusTextView.setText(R.string.disconnected);
                        }

                        if (rightPrimaryUserDevice != null && rightPrimaryUserDevice.getSerialNumber().equals(device.getSerialNumber())) {
                            binding.rightPrimaryPodStatusTextView.setText(R.string.disconnected);
                        }
                    }


                }
            });
        }

    };


    /**
     * Stops the LED display started by lightUpLed. The response is ignored and errors are only
     * logged, so a failure does not block leaving the screen.
     */
    private void cancelLedAnimation(ScribeDevice device) {
        device.cancelLedAnimation().subscribe(new CustomFullObserver<DisplayLedResponse>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Error lighting up LEDs on device {}. Error: {}", device.getSerialNumber(), e);
            }
        });
    }


    /**
     * The packed colour int is split into its channels with Color.red/green/blue, so 0xFF00FF00 is
     * sent as 0, 255, 0. The other two arguments are passed through unchanged, and errors are only
     * logged.
     */
    private void lightUpLed(ScribeDevice device, int color) {
        device.displayLed(0x0d, 10, Color.red(color), Color.green(color), Color.blue(color)).subscribe(new CustomFullObserver<DisplayLedResponse>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Error lighting up LEDs on device {}. Error: {}", device.getSerialNumber(), e);
            }
        });
    }

    /**
     * Redraws both foot pod slots from the loaded records and captures any pods that are already
     * connected. Bus events only report later changes, so without this a pod connected before the
     * screen opened would never show as connected.
     */
    private void updateUI() {
        // Blocks the calling thread, here the main thread, until the service subject has emitted a
        // service.
        RunscribeService service = this.mRunscribeServiceSubject.blockingFirst();

        // Becomes false if either foot record is missing; a missing sacral record does not affect
        // it.
        boolean isEnabled = true;

        if (this.leftPrimaryUserDevice != null) {
            binding.leftPrimaryPodImageView.setImageDrawable(
                    LedColorUtils.getRunscribeDrawable(mActivity, leftPrimaryUserDevice.getLedColor(), HardwareVersion.fromVersionString(leftPrimaryUserDevice.getHardwareVersion()))
            );
            binding.leftPrimaryPodImageView.setAlpha(1.0F);

            if (service.isConnected(this.leftPrimaryUserDevice.getAddress())) {
                this.leftPrimaryScribeDevice = service.getConnectedDevice(this.leftPrimaryUserDevice.getAddress());
                binding.leftPrimaryPodStatusTextView.setText(R.string.connected);

                int ledColor = LedColorUtils.getColorHex(mActivity, leftPrimaryUserDevice.getLedColor(), true);
                lightUpLed(leftPrimaryScribeDevice, ledColor);

            } else {
                binding.leftPrimaryPodStatusTextView.setText(R.string.disconnected);
            }

        } else {
            // With no record for this foot, a placeholder pod image (colour 0, hardware V4.0) is
            // shown at 40% opacity.
            binding.leftPrimaryPodStatusTextView.setText(R.string.primary_pod_required);
            binding.leftPrimaryPodImageView.setImageDrawable(
                    LedColorUtils.getRunscribeDrawable(mActivity, 0, HardwareVersion.SCRIBE_HW_V4_0));
            binding.leftPrimaryPodImageView.setAlpha(0.4F);

            isEnabled = false;

        }

        if (this.rightPrimaryUserDevice != null) {
            binding.rightPrimaryPodImageView.setImageDrawable(
                    LedColorUtils.getRunscribeDrawable(mActivity, rightPrimaryUserDevice.getLedColor(), HardwareVersion.fromVersionString(rightPrimaryUserDevice.getHardwareVersion()))
            );
            binding.rightPrimaryPodImageView.setAlpha(1.0F);

            if (service.isConnected(this.rightPrimaryUserDevice.getAddress())) {
                this.rightPrimaryScribeDevice = service.getConnectedDevice(this.rightPrimaryUserDevice.getAddress());
                binding.rightPrimaryPodStatusTextView.setText(R.string.connected);

                int ledColor = LedColorUtils.getColorHex(mActivity, rightPrimaryUserDevice.getLedColor(), true);
                lightUpLed(rightPrimaryScribeDevice, ledColor);
            } else {
                binding.rightPrimaryPodStatusTextView.setText(R.string.disconnected);
            }
        } else {
            binding.rightPrimaryPodStatusTextView.setText(R.string.primary_pod_required);
            binding.rightPrimaryPodImageView.setImageDrawable(
                    LedColorUtils.getRunscribeDrawable(mActivity, 0, HardwareVersion.SCRIBE_HW_V4_0));
            binding.rightPrimaryPodImageView.setAlpha(0.4F);

            isEnabled = false;
        }

        if (sacralPrimaryUserDevice != null && sacralPrimaryUserDevice.getAddress() != null) {
            sacralPrimaryScribeDevice = service.getConnectedDevice(this.sacralPrimaryUserDevice.getAddress());
        }

        // The button is hidden only when a foot record is missing. A pod that is known but
        // disconnected still shows the button, and the click handler then refuses to continue.
        binding.nextButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initOnClickListeners() {
        binding.nextButton.setOnClickListener(view -> {
            // Both foot pods must be present and connected right now; the sacral pod is optional.
            boolean canContinue = (leftPrimaryScribeDevice != null && leftPrimaryScribeDevice.getState() == DeviceState.CONNECTED)
                    && (rightPrimaryScribeDevice != null && rightPrimaryScribeDevice.getState() == DeviceState.CONNECTED);

            if (canContinue) {
                // The addresses are passed on under the same keys that onResume wrote into
                // getSpellBook(), replacing them with the live devices' addresses.
                scribe("LEFT_DEVICE_ADDRESS_KEY", leftPrimaryScribeDevice.getAddress());
                scribe("RIGHT_DEVICE_ADDRESS_KEY", rightPrimaryScribeDevice.getAddress());
                if (sacralPrimaryScribeDevice != null && sacralPrimaryScribeDevice.getAddress() != null) {
                    scribe("SACRAL_DEVICE_ADDRESS_KEY", sacralPrimaryScribeDevice.getAddress());
                }
                getWizard().useSpell(new MountingCalibrationPlacementFragment());
            } else {
                // The OK handler is empty, so the dialog just closes and the user stays on this
                // step.
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.device_disconnected)
                        .setMessage(R.string.cannot_continue_mounting_calibration_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .create()
                        .show();
            }
        });
        // getActivity() is null when the fragment is detached, so finish() is only called when it
        // is attached.
        binding.tvCancel.setOnClickListener(view -> {
            if (getActivity() != null)
                getActivity().finish();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so connection events are only handled while
        // the fragment is resumed.
        mBus.unregister(mBusListener);

        // The LED cancel is only sent to pods that are still connected; a command to a
        // disconnected pod would only fail.
        if (leftPrimaryScribeDevice != null && leftPrimaryScribeDevice.getState() == DeviceState.CONNECTED) {
            cancelLedAnimation(leftPrimaryScribeDevice);
        }

        if (rightPrimaryScribeDevice != null && rightPrimaryScribeDevice.getState() == DeviceState.CONNECTED) {
            cancelLedAnimation(rightPrimaryScribeDevice);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(mBusListener);
        // The DAO is queried only when a foot record is missing. Otherwise the loaded records are
        // reused and only the connection state is refreshed.
        if (leftPrimaryUserDevice == null || rightPrimaryUserDevice == null) {
            new UserDeviceDAO().userPrimaryDevices()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CustomFullObserver<List<UserDevice>>() {
                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Error fetching primary pods. Error: {}", e);
                        }

                        @Override
                        public void onNext(List<UserDevice> userDevices) {

                            if (userDevices.size() > 3) { // There should be no more than one left, one right and one sacral device
                                FirebaseCrashlytics.getInstance().log("More than 3 primary pods");
                            }

                            // A sacral mount location wins over any foot value. If two records
                            // share a position, the later one in the list replaces the earlier.
                            // Records that match none of the three positions are skipped.
                            for (UserDevice device : userDevices) {
                                if (device.getMountLocation() == Placement.SACRAL.getCode()) {
                                    sacralPrimaryUserDevice = device;
                                } else if (device.getMountFoot() == Foot.LEFT.getCode()) {
                                    leftPrimaryUserDevice = device;
                                } else if (device.getMountFoot() == Foot.RIGHT.getCode()) {
                                    rightPrimaryUserDevice = device;
                                }
                            }

                            // Missing pods are logged as empty strings so the log line can still
                            // be written.
                            String leftPodSerial = leftPrimaryUserDevice != null ? leftPrimaryUserDevice.getSerialNumber() : "";
                            String rightPodSerial = rightPrimaryUserDevice != null ? rightPrimaryUserDevice.getSerialNumber() : "";
                            String sacralPodSerial =  sacralPrimaryUserDevice != null ? sacralPrimaryUserDevice.getSerialNumber() : "";
                            LOG.info("Primary pods: left - {}, right - {}, sacral - {}", leftPodSerial, rightPodSerial, sacralPodSerial);

                            // An empty address is stored when a foot record is missing, so the key
                            // is always present after loading.
                            getSpellBook().put("LEFT_DEVICE_ADDRESS_KEY", leftPrimaryUserDevice != null ? leftPrimaryUserDevice.getAddress() : "");
                            getSpellBook().put("RIGHT_DEVICE_ADDRESS_KEY", rightPrimaryUserDevice != null ? rightPrimaryUserDevice.getAddress() : "");

                            if (sacralPrimaryScribeDevice != null && sacralPrimaryScribeDevice.getAddress() != null) {
                                getSpellBook().put("SACRAL_DEVICE_ADDRESS_KEY", sacralPrimaryUserDevice.getAddress());
                            }

                            // The records are set before this call. observeOn(mainThread) ensures
                            // it runs on the main thread, as the view updates in updateUI require.
                            updateUI();
                        }
                    });

        } else {
            updateUI();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mActivity is cast to AppCompatActivity to reach its support action bar. The up arrow is
        // hidden so the cancel button is the only way to leave this step.
        AppCompatActivity activityCompat = (AppCompatActivity) mActivity;
        if (activityCompat.getSupportActionBar() != null) {
            activityCompat.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }


    @Override
    protected FragmentMountingCalibrationPrepareBinding getViewBinding() {
        // Inflates the layout's view binding with no parent view.
        return FragmentMountingCalibrationPrepareBinding.inflate(getLayoutInflater());
    }
}
