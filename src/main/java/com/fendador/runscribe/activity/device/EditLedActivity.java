/*
 * Lets the user pick one of four LED colour codes for the single device whose address arrives in
 * the launching intent, previews it on screen, lights that device's LED through the service, and
 * returns the chosen code to the caller. onCreate reads the extras, sets the texts, checks the
 * matching colour button, schedules a first LED flash through mHandler, and shows the user's other
 * devices of hardware v1.5 or later with their colours. Each colour button stores its code and
 * relights the LED at once. onStop drops a pending flash and cancels the LED animation, and
 * onRestart reposts the flash only while mLedPending shows it never ran.
 */
package com.fendador.runscribe.activity.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.ScribeServiceActivity;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.ActivityEditLedBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditLedActivity extends ScribeServiceActivity<ActivityEditLedBinding> {

    /**
     * Key of the int colour code that the continue button puts in the result intent.
     */
    public final static String RESULT_INTENT_KEY = "assigned_led";

    private final static Logger LOG = LoggerFactory.getLogger(EditLedActivity.class);

    private String mDeviceAddress;
    /**
     * Colour code currently chosen: starts as the intent extra, and the buttons set it to 1
     * (green), 2 (yellow), 3 (blue) or 4 (purple).
     */
    private int mLedColorCode;
    /**
     * Read from the intent extras; picks the preview drawable for the edited device.
     */
    private HardwareVersion mHardwareVersion;
    /**
     * Created with the activity, so the delayed flash it posts runs on the thread that built the
     * activity.
     */
    private final Handler mHandler = new Handler();
    /**
     * True from onCreate until the delayed flash has run; onRestart uses it to repost a flash that
     * onStop removed before it fired.
     */
    private boolean mLedPending;
    /**
     * Clears the flag before lighting so a later restart does not flash again; lightLed reads
     * mLedColorCode when it runs, so a colour picked in the meantime is the one shown.
     */
    private final Runnable mDelayedLightLed = () -> {
        mLedPending = false;
        lightLed();
    };

    /**
     * Sizes a device view from its natural size measured against the full display, then appends it
     * to the scroll container. Example: measured 300x500 gives width 300-100=200 and height
     * 500-200=300; for v1.0 or a null version the height is 500-(int)285.7=215.
     */
    private void addDeviceView(View newBlankDeviceView, UserDevice userDevice) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Must come before the size math, since both dimensions are derived from the measured
        // size.
        newBlankDeviceView.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // shrink the measured size; v1.0 (or unknown) hardware gets a shorter height
        int dimensX = newBlankDeviceView.getMeasuredWidth() - newBlankDeviceView.getMeasuredWidth() / 3;
        int dimensY = newBlankDeviceView.getMeasuredHeight() - (int) (newBlankDeviceView.getMeasuredHeight()
                / 2.5);
        if (userDevice.getHardwareVersion() == null || userDevice.getHardwareVersion()
                .equals(HardwareVersion.SCRIBE_HW_V1_0.getVersion())) {
            dimensY = newBlankDeviceView.getMeasuredHeight() - (int) (newBlankDeviceView.getMeasuredHeight() / 1.75);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimensX, dimensY);
        newBlankDeviceView.setLayoutParams(layoutParams);

        binding.personalizeLedLayout.otherDeviceScrollView.addView(newBlankDeviceView);
    }

    /**
     * Takes the first service the subject emits, connects to mDeviceAddress and asks that device
     * to stop its LED animation; a failure is only logged.
     */
    private void cancelLedAnimation() {
        mRunscribeServiceSubject.firstElement()
                .toObservable().flatMap(myService -> myService.connect(mDeviceAddress))
                .flatMap(ScribeDevice::cancelLedAnimation)
                .subscribe(new CustomFullObserver<>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Unable to cancel the LED animation on scribe. Error: ", e);
                    }
                });
    }

    /**
     * Builds one tile per listed device except the one being edited: its image is tinted by its
     * own LED colour code, and its label reads sacral for sacral placement, otherwise left when
     * the mount foot is 0 and right for any other value, upper-cased and drawn in the device's
     * colour.
     */
    private void handleOtherDevices(List<UserDevice> userDeviceList) {
        View newBlankDeviceView;
        for (UserDevice userDevice : userDeviceList) {
            if (userDevice.getAddress()
                    .equals(mDeviceAddress)) {
                continue;
            }
            int newLedColorCode = userDevice.getLedColor();
            // Inflated without a parent; addDeviceView supplies the layout params before adding
            // it.
            newBlankDeviceView = LayoutInflater.from(this)
                    .inflate(R.layout.blank_device_v15_layout, null);
            ImageView newBlankDeviceImageView = newBlankDeviceView.findViewById(R.id.device);
            newBlankDeviceImageView.setImageDrawable(
                    LedColorUtils.getBlankRunscribeDrawable(this, newLedColorCode,
                            userDevice.getHardwareVersion()));
            String footStr;
            if (userDevice.getMountLocation() == Placement.SACRAL.getValue()) {
                footStr = getString(R.string.sacral);
            } else {
                footStr = userDevice.getMountFoot() == 0 ? getString(R.string.left) :
                        getString(R.string.right);
            }
            TextView footText = newBlankDeviceView.findViewById(R.id.foot);
            footText.setText(footStr.toUpperCase());
            footText.setTextColor(LedColorUtils.getColorHex(this, userDevice.getLedColor(), false));

            addDeviceView(newBlankDeviceView, userDevice);
        }

    }

    /**
     * The four colour buttons share one pattern: store the code, swap the preview drawable, light
     * the LED now. A delayed first flash still pending will fire later with whatever code is
     * current.
     */
    @Override
    protected void initOnClickListeners() {
        binding.personalizeLedLayout.greenButton.setOnClickListener(v -> {
            mLedColorCode = 1;
            binding.personalizeLedLayout.device.setImageDrawable(
                    LedColorUtils.getRunscribeDrawable(this, 1, mHardwareVersion));
            lightLed();
        });

        binding.personalizeLedLayout.yellowButton.setOnClickListener(v -> {
            mLedColorCode = 2;
            binding.personalizeLedLayout.device.setImageDrawable(
                    LedColorUtils.getRunscribeDrawable(this, 2, mHardwareVersion));
            lightLed();
        });

        binding.personalizeLedLayout.blueButton.setOnClickListener(v -> {
            mLedColorCode = 3;
            binding.personalizeLedLayout.device.setImageDrawable(
                    LedColorUtils.getRunscribeDrawable(this, 3, mHardwareVersion));
            lightLed();
        });

        binding.personalizeLedLayout.purpleButton.setOnClickListener(v -> {
            mLedColorCode = 4;
            binding.personalizeLedLayout.device.setImageDrawable(
                    LedColorUtils.getRunscribeDrawable(this, 4, mHardwareVersion));
            lightLed();
        });

        // Returns RESULT_OK with the current code even when the user changed nothing.
        binding.personalizeLedLayout.continueButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra(RESULT_INTENT_KEY, mLedColorCode);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    /**
     * Converts the code to a colour through LedColorUtils, splits it into red, green and blue with
     * Color, and sends displayLed with those parts to the device at mDeviceAddress via the first
     * emitted service. Every call subscribes anew and requests its own connection; errors are only
     * logged.
     */
    private void lightLed() {
        int color = LedColorUtils.getColorHex(this, mLedColorCode, true);
        mRunscribeServiceSubject.firstElement()
                .toObservable().flatMap(myService -> myService.connect(mDeviceAddress))
                .flatMap(device -> device.displayLed(13, 10, Color.red(color),
                        Color.green(color), Color.blue(color)))
                .subscribe(new CustomFullObserver<>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Unable to light up the scribe LEDs. Error: ", e);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Address, colour code and hardware version come from the extras; placement and side only
        // choose the body text.
        Bundle bundle = getIntent().getExtras();
        mDeviceAddress = bundle.getString("ARG_DEVICE_ADDRESS");
        mLedColorCode = bundle.getInt("ARG_DEVICE_LED_COLOR_CODE");
        mHardwareVersion = (HardwareVersion) bundle.getSerializable("ARG_HARDWARE_VERSION");

        binding.personalizeLedLayout.oobeHeaderText.setText(R.string.oobe_personalize_led_header_edit_flow);
        // Sacral placement wins over side, and any side other than Foot.RIGHT, including a missing
        // extra, gives the left-device text.
        if (bundle.getSerializable("ARG_DEVICE_PLACEMENT") == Placement.SACRAL) {
            binding.personalizeLedLayout.oobeBodyText.setText(R.string.oobe_personalize_led_body_sacral_device);
        } else if (bundle.getSerializable("ARG_DEVICE_SIDE") == Foot.RIGHT) {
            binding.personalizeLedLayout.oobeBodyText.setText(R.string.oobe_personalize_led_body_right_device);
        } else {
            binding.personalizeLedLayout.oobeBodyText.setText(R.string.oobe_personalize_led_body_left_device);
        }
        binding.personalizeLedLayout.device.setImageDrawable(
                LedColorUtils.getRunscribeDrawable(this, mLedColorCode, mHardwareVersion));

        // The first flash waits 1500 ms; the flag lets onRestart reschedule it if the activity
        // stops first.
        mLedPending = true;
        mHandler.postDelayed(mDelayedLightLed, 1500);
        // A code outside 1 to 4 leaves every colour button unchecked.
        switch (mLedColorCode) {
            case 1:
                binding.personalizeLedLayout.greenButton.setChecked(true);
                break;
            case 2:
                binding.personalizeLedLayout.yellowButton.setChecked(true);
                break;
            case 3:
                binding.personalizeLedLayout.blueButton.setChecked(true);
                break;
            case 4:
                binding.personalizeLedLayout.purpleButton.setChecked(true);
                break;
        }

        // Keeps only devices whose hardware version string parses and is at least v1.5; an
        // unparseable version drops the device. toList gathers them so onNext runs once with the
        // whole list, and observeOn moves that to the main thread because handleOtherDevices adds
        // views.
        new UserDeviceDAO().listUserDevices()
                .filter(userDevice -> {
                    HardwareVersion hardwareVersion = HardwareVersion.fromVersionString(userDevice.getHardwareVersion());
                    if (hardwareVersion == null) {
                        return false;
                    }
                    return hardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V1_5);
                })
                .toList()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Unable to get user devices.", e);
                    }

                    @Override
                    public void onNext(List<UserDevice> dbUserDeviceList) {
                        handleOtherDevices(dbUserDeviceList);
                    }
                });
    }

    /**
     * Removing the callback leaves mLedPending as it was, so a flash that never ran is reposted by
     * onRestart; the device's LED animation is cancelled on every stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mDelayedLightLed);
        cancelLedAnimation();
    }

    /**
     * Reposts only the first flash; if it has already run, nothing is lit on return.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mLedPending) {
            mHandler.postDelayed(mDelayedLightLed, 1500);
        }
    }

    /**
     * Inflates the view binding that this class reaches through the inherited binding field.
     */
    @Override
    protected ActivityEditLedBinding getViewBinding() {
        return ActivityEditLedBinding.inflate(getLayoutInflater());
    }

}
