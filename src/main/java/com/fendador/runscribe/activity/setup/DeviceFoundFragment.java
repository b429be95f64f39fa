/*
 * Setup screen shown once a device is found: it connects to the found device and lights its LED as
 * confirmation. On resume it takes the first service from mRunscribeServiceSubject and connects to
 * the address read from the spell book. When a CONNECTED device arrives, it is stored in mDevice,
 * its LED is lit, and the LED response enables Next. Next clears the LED and hands control to
 * DeviceSetupActivity, while Try again and back clear the LED and then disconnect. The connection
 * subscription lives in mConnectDisposables until the view is destroyed, and the image and body
 * text come from spell book values.
 */
package com.fendador.runscribe.activity.setup;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import android.os.Bundle;
import android.view.View;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.databinding.FragmentOobeDeviceFoundBinding;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFoundFragment extends SpellFragment<FragmentOobeDeviceFoundBinding> {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceFoundFragment.class);

    /**
     * Stays null until the connect chain delivers a CONNECTED device. clearLedAndDisconnect and
     * updateButtonEnabled check for null, but clearLed and lightGreenLed dereference it directly,
     * so they must only run after it is set.
     */
    private ScribeDevice mDevice;

    /**
     * Read in onViewCreated, which runs before onResume uses it to connect.
     */
    private String mDeviceAddress;

    /**
     * Holds the connect chain's subscription so onDestroyView can dispose it; clear keeps the
     * container usable for the next onResume.
     */
    private final CompositeDisposable mConnectDisposables = new CompositeDisposable();

    /**
     * Does nothing if no device was connected. It disconnects after the LED clear finishes.
     * If the clear fails, the failure is logged and the device is still disconnected.
     */
    private void clearLedAndDisconnect() {
        if (mDevice != null) {
            clearLed()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CustomFullObserver<DisplayLedResponse>() {
                        @Override
                        public void onNext(DisplayLedResponse displayLedResponse) {
                            mDevice.disconnect();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LOG.warn("Failed to clear LED.", e);
                            mDevice.disconnect();
                        }
                    });
        }
    }

    private void updateButtonEnabled() {
        binding.nextStep.setEnabled(mDevice != null);
    }

    public Observable<DisplayLedResponse> clearLed() {
        // Hardware v1.5 or later cancels its LED animation, and older hardware is sent
        // displayLed(0) instead.
        if (mDevice.getHardwareVersion().isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
            return mDevice.cancelLedAnimation();
        } else {
            return mDevice.displayLed(0);
            }
        }

    @Override
    public boolean handleBackPress() {
        clearLedAndDisconnect();
        // The clear and disconnect run asynchronously, so this returns false without waiting for
        // them.
        return false;
    }

    @Override
    protected void initOnClickListeners() {
        binding.nextStep.setOnClickListener(view -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Device found screen. Next button pressed");
            // The clear is fired without waiting for it: the next step is shown at once, a failure
            // is only logged, and the device is not disconnected here, unlike on Try again or
            // back.
            clearLed()
                    .subscribe(new CustomFullObserver<DisplayLedResponse>() {
                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Failed to clear LED.", e);
                        }
                    });
            ((DeviceSetupActivity) getActivity()).showNextStepAfterDeviceFound();
        });

        binding.tryAgain.setOnClickListener(view -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Device found screen. Search again button pressed");
            clearLedAndDisconnect();
            // The disconnect completes asynchronously, so the search screen is shown before the
            // device may have disconnected.
            getWizard().useSpell(new SearchForRunscribeFragment());
        });
    }

    @Override
    public boolean isHistorical() {
        return false;
    }

    public Observable<DisplayLedResponse> lightGreenLed() {
        // Same version split as clearLed: v1.5 or later takes the five-argument displayLed, and
        // older hardware the single-argument form.
        if (mDevice.getHardwareVersion().isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
            return mDevice.displayLed(13, 150, 0, 255, 00);
        } else {
            return mDevice.displayLed(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // firstElement limits the chain to one service, so a later emission from the subject does
        // not trigger a second connect.
        mRunscribeServiceSubject
                .firstElement()
                .toObservable()

                .flatMap(new Function<RunscribeService, ObservableSource<ScribeDevice>>() {
                    @Override
                    public ObservableSource<ScribeDevice> apply(RunscribeService runscribeService) throws Exception {
                        return runscribeService.connect(mDeviceAddress);
                    }
                })

                .filter(new Predicate<ScribeDevice>() {
                    @Override
                    public boolean test(ScribeDevice device) throws Exception {
                        // connect can emit more than one device state; only CONNECTED ones
                        // continue, so earlier states neither set mDevice nor light the LED.
                        return device.getState() == DeviceState.CONNECTED;
                    }
                })

                .flatMap(new Function<ScribeDevice, ObservableSource<DisplayLedResponse>>() {
                    @Override
                    public ObservableSource<DisplayLedResponse> apply(ScribeDevice device) throws Exception {
                        // mDevice must be set before lightGreenLed, which reads it.
                        mDevice = device;
                        return lightGreenLed();
                    }
                })

                .doOnSubscribe(mConnectDisposables::add)

                .subscribe(new CustomFullObserver<DisplayLedResponse>() {
                    @Override
                    public void onNext(DisplayLedResponse displayLedResponse) {
                        // mDevice is set by now, so this enables Next.
                        updateButtonEnabled();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.warn("Could not connect to the device.", e);
                        // A failed connect or LED command sends the wizard back instead of leaving
                        // a screen whose Next stays disabled.
                        getWizard().onBackPressed();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Disposing before the view is torn down stops a late LED response or error from updating
        // this screen or moving the wizard back.
        mConnectDisposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDeviceAddress = getSpellBook().get("DEVICE_ADDRESS_KEY");
        // The version picks the image: v4.0 and v3.0 have their own, v1.5 and v2.0 share one, and
        // any other value falls back to the 1.0 image.
        HardwareVersion hardwareVersion = HardwareVersion.fromVersionString(getSpellBook().get("HARDWARE_VERSION_KEY"));

        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            binding.deviceImage.setImageResource(R.drawable.runscribe_4_0_green);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            binding.deviceImage.setImageResource(R.drawable.runscribe_3_0_green);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5 || hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
            binding.deviceImage.setImageResource(R.drawable.runscribe_1_5_green);
        } else {
            binding.deviceImage.setImageResource(R.drawable.runscribe_1_0_green);
        }

        // Both keys must be present, as equals is called on the values returned by get.
        boolean gettingStartedFlow = getSpellBook().get("SETUP_FLOW_KEY").equals("SETUP_GETTING_STARTED_FLOW");
        boolean sacralMount = getSpellBook().get("SETUP_MOUNT_KEY").equals(Placement.SACRAL.name());

        // The getting-started flow with a non-sacral mount tells first and second device apart by
        // whether SETUP_SECOND_DEVICE_KEY is present; a sacral mount or the add-device flow gets
        // the generic text.
        if (gettingStartedFlow && !sacralMount) {
            if (!getSpellBook().containsKey("SETUP_SECOND_DEVICE_KEY")) {
                binding.oobeBodyText.setText(R.string.oobe_first_device_found_body);
            } else {
                binding.oobeBodyText.setText(R.string.oobe_second_device_found_body);
            }
        } else {
            binding.oobeBodyText.setText(R.string.oobe_device_found_body);
        }

        // A fresh view starts with Next disabled while mDevice is null.
        updateButtonEnabled();
    }

    @Override
    protected FragmentOobeDeviceFoundBinding getViewBinding() {
        return FragmentOobeDeviceFoundBinding.inflate(getLayoutInflater());
    }
}
