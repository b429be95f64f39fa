/*
 * Lets the user pick an LED colour for the scribe being set up, previewing it both on screen and
 * on the device itself. When the view is created, the user's stored devices are read, and only
 * those with hardware version v1.5 or later are kept. Those devices decide which colours are
 * disabled, which colour starts selected and which small previews of the other devices are drawn.
 * Each pick updates mSelectedColorCode, redraws the preview and lights the device LEDs through the
 * first RunscribeService emitted. Destroying the fragment cancels the LED animation. Continue
 * stores the code under "SETUP_LED_KEY" and moves the wizard to SetupCompleteFragment.
 */
package com.fendador.runscribe.activity.setup;

import io.reactivex.ObservableSource;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.AbstractWizardActivity;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.ViewPersonalizeLedBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.runscribe.util.ViewUtils;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;

import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LedSelectFragment extends SpellFragment<ViewPersonalizeLedBinding> {

    private static final Logger LOG = LoggerFactory.getLogger(LedSelectFragment.class);

    /**
     * Colour code of the current pick: 1 green, 2 yellow, 3 blue and 4 purple, as wired in
     * initOnClickListeners. It is read by lightLed and by the continue button.
     */
    private int mSelectedColorCode;
    /**
     * Address from the spell book, passed to RunscribeService.connect by both LED methods.
     */
    private String mDeviceAddress;
    /**
     * Parsed from the spell book's hardware version string and used to pick the large preview
     * drawable.
     */
    private HardwareVersion mHardwareVersion;

    /**
     * Takes one service, connects to mDeviceAddress and sends the cancel command. Errors are only
     * logged, so a failed cancel never reaches onDestroy.
     */
    private void cancelLedAnimation() {
        // firstElement limits the chain to the first service emitted, so a later emission from the
        // subject does not reconnect and resend. toObservable turns the resulting Maybe back into
        // an Observable so flatMap can chain the connect.
        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .flatMap(new Function<RunscribeService, ObservableSource<ScribeDevice>>() {
                    @Override
                    public ObservableSource<ScribeDevice> apply(RunscribeService rs) throws Exception {
                        return rs.connect(mDeviceAddress);
                    }
                })
                .flatMap(new Function<ScribeDevice, ObservableSource<DisplayLedResponse>>() {
                    @Override
                    public ObservableSource<DisplayLedResponse> apply(ScribeDevice device) throws Exception {
                        return device.cancelLedAnimation();
                    }
                })
                .subscribe(new CustomFullObserver<DisplayLedResponse>() {
                    @Override
                    public void onError(Throwable err) {
                        LOG.error("Unable to cancel the LED animation on scribe. Error: ", err);
                    }
                });
    }

    /**
     * Converts the selected code to a packed ARGB int, connects to mDeviceAddress and sends
     * displayLed with the colour split into channels. A failure is logged and the on-screen
     * preview stays as set.
     */
    private void lightLed() {
        // Passes true as the last argument, whereas the text tint in loadOtherDevices passes false
        // for the same kind of lookup.
        int colorHex = LedColorUtils.getColorHex(mActivity, mSelectedColorCode, true);

        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .flatMap(new Function<RunscribeService, ObservableSource<ScribeDevice>>() {
                    @Override
                    public ObservableSource<ScribeDevice> apply(RunscribeService rs) throws Exception {
                        return rs.connect(mDeviceAddress);
                    }
                })
                .flatMap(new Function<ScribeDevice, ObservableSource<DisplayLedResponse>>() {
                    @Override
                    public ObservableSource<DisplayLedResponse> apply(ScribeDevice device) throws Exception {
                        // Color.red/green/blue unpack the int: 0xFF00FF00 gives red 0, green 255
                        // and blue 0.
                        return device.displayLed(13, 10,
                                Color.red(colorHex), Color.green(colorHex), Color.blue(colorHex));
                    }
                })
                .subscribe(new CustomFullObserver<DisplayLedResponse>() {
                    @Override
                    public void onError(Throwable err) {
                        LOG.error("Unable to light up the scribe LEDs. Error: ", err);
                    }
                });
    }

    /**
     * Measures the inflated preview against the screen's pixel size to learn its natural size,
     * then fixes its layout size to two thirds of that before adding it to the strip.
     */
    private void addDeviceView(View view) {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        view.measure(dm.widthPixels, dm.heightPixels);
        int deviceWidth = view.getMeasuredWidth();
        int deviceHeight = view.getMeasuredHeight();
        // Shrink the device preview to two thirds of its measured size
        int deviceNewWidth = deviceWidth - deviceWidth / 3;
        // Integer division rounds the removed third down, so a measured 100x150 preview becomes
        // 67x100.
        int deviceNewHeight = deviceHeight - deviceHeight / 3;

        // The view was inflated with a null parent and has no layout params of its own, so these
        // fixed params are the ones it is laid out with.
        view.setLayoutParams(new LinearLayout.LayoutParams(deviceNewWidth, deviceNewHeight));
        binding.otherDeviceScrollView.addView(view);
    }

    /**
     * An empty list hides both the header and the strip. Otherwise each device gets a preview
     * showing its LED colour and hardware version, with a SACRAL, LEFT or RIGHT label tinted in
     * that colour.
     */
    private void loadOtherDevices(List<UserDevice> devices) {
        if (devices.isEmpty()) {
            binding.otherDeviceHeader.setVisibility(View.GONE);
            binding.otherDeviceScrollView.setVisibility(View.GONE);
        } else {
            for(UserDevice device : devices) {
                View deviceView = LayoutInflater.from(mActivity).inflate(R.layout.blank_device_v15_layout, null);
                ImageView deviceImageView = deviceView.findViewById(R.id.device);
                int deviceLedColor = device.getLedColor();
                String hardwareVersion = device.getHardwareVersion();
                Drawable deviceDrawable = LedColorUtils.getBlankRunscribeDrawable(mActivity, deviceLedColor, hardwareVersion);
                deviceImageView.setImageDrawable(deviceDrawable);

                String fillLabel;
                // A sacral mount takes priority over the foot value. For other mounts, foot 0
                // reads as left and any other value as right.
                if (device.getMountLocation() == Placement.SACRAL.getCode()) {
                    fillLabel = getString(R.string.sacral);
                } else {
                    fillLabel = device.getMountFoot() == 0 ? getString(R.string.left) : getString(R.string.right);
                }
                TextView footTextView = deviceView.findViewById(R.id.foot);
                footTextView.setText(fillLabel.toUpperCase());

                int color = LedColorUtils.getColorHex(mActivity, device.getLedColor(), false);
                footTextView.setTextColor(color);

                addDeviceView(deviceView);
            }
        }
    }

    /**
     * Runs in this order: store the code, redraw the large preview for mHardwareVersion, then
     * light the physical LEDs. Both button clicks and the initial selection go through here.
     */
    private void onSelectedColor(int colorCode) {
        mSelectedColorCode = colorCode;
        Drawable drawable = LedColorUtils.getRunscribeDrawable(mActivity, colorCode, mHardwareVersion);
        binding.device.setImageDrawable(drawable);
        lightLed();
    }

    /**
     * Records which of codes 1 to 4 the other devices already use; codes outside that range fall
     * through the switch unrecorded. Used colours are greyed and disabled, and the first free
     * colour is selected. Example: devices using 1 and 3 leave green and blue disabled and select
     * yellow (2).
     */
    private void selectInitialColor(List<UserDevice> devices) {
        boolean foundGreen = false;
        boolean foundYellow = false;
        boolean foundBlue = false;
        boolean foundPurple = false;

        for (UserDevice device : devices) {
            switch (device.getLedColor()) {
                case 1:
                    foundGreen = true;
                    break;
                case 2:
                    foundYellow = true;
                    break;
                case 3:
                    foundBlue = true;
                    break;
                case 4:
                    foundPurple = true;
                    break;
            }
        }

        // True only when all four colours are taken. In that case no button is disabled, so the
        // user can still pick a colour.
        boolean allFound = (foundGreen && foundYellow && foundBlue && foundPurple) ? true : false;

        // Colors already used by other devices are greyed out, unless every color is taken
        if (foundGreen && !allFound) {
            ViewUtils.setRadioButtonTint(binding.greenButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.darkGray)));
            binding.greenButton.setEnabled(false);
        } else {
            ViewUtils.setRadioButtonTint(binding.greenButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.led_green_app)));
            binding.greenButton.setEnabled(true);
        }

        if (foundYellow && !allFound) {
            ViewUtils.setRadioButtonTint(binding.yellowButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.darkGray)));
            binding.yellowButton.setEnabled(false);
        } else {
            ViewUtils.setRadioButtonTint(binding.yellowButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.led_yellow_app)));
            binding.yellowButton.setEnabled(true);
        }

        if (foundBlue && !allFound) {
            ViewUtils.setRadioButtonTint(binding.blueButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.darkGray)));
            binding.blueButton.setEnabled(false);
        } else {
            ViewUtils.setRadioButtonTint(binding.blueButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.led_blue_app)));
            binding.blueButton.setEnabled(true);
        }

        if (foundPurple && !allFound) {
            ViewUtils.setRadioButtonTint(binding.purpleButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.darkGray)));
            binding.purpleButton.setEnabled(false);
        } else {
            ViewUtils.setRadioButtonTint(binding.purpleButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.led_purple_app)));
            binding.purpleButton.setEnabled(true);
        }

        // Chooses the first free colour in the order green, yellow, blue, purple, and falls back
        // to green when all four are used. An empty device list therefore selects green.
        // onSelectedColor also lights the device LEDs in that colour.
        if (!foundGreen) {
            onSelectedColor(1);
            binding.greenButton.setChecked(true);
        } else if (!foundYellow) {
            onSelectedColor(2);
            binding.yellowButton.setChecked(true);
        } else if (!foundBlue) {
            onSelectedColor(3);
            binding.blueButton.setChecked(true);
        } else if (!foundPurple) {
            onSelectedColor(4);
            binding.purpleButton.setChecked(true);
        } else {
            onSelectedColor(1);
            binding.greenButton.setChecked(true);
        }
    }

    @Override
    protected ViewPersonalizeLedBinding getViewBinding() {
        return ViewPersonalizeLedBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initOnClickListeners() {
        // Each button passes the same code that the switch in selectInitialColor uses for that
        // colour.
        binding.greenButton.setOnClickListener(v -> onSelectedColor(1));
        binding.yellowButton.setOnClickListener(v -> onSelectedColor(2));
        binding.blueButton.setOnClickListener(v -> onSelectedColor(3));
        binding.purpleButton.setOnClickListener(v -> onSelectedColor(4));

        // Logs the colour name, stores the code in the spell book as text (code 3 becomes "3") and
        // hands the wizard a new SetupCompleteFragment.
        binding.continueButton.setOnClickListener(v -> {
                LOG.info(Constants.LoggingMarker.USER_ACTION, "Selected LED color {}",
                        LedColorUtils.getColorName(mActivity, mSelectedColorCode));
                scribe("SETUP_LED_KEY", String.valueOf(mSelectedColorCode));
                AbstractWizardActivity wizard = getWizard();
                SetupCompleteFragment fragment = new SetupCompleteFragment();
                wizard.useSpell(fragment);
        });
    }

    @Override
    public boolean isHistorical() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both values come from the spell book, filled in by earlier wizard screens.
        mDeviceAddress = getSpellBook().get("DEVICE_ADDRESS_KEY");
        mHardwareVersion = HardwareVersion.fromVersionString(getSpellBook().get("HARDWARE_VERSION_KEY"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the LED display that colour picks started, so the device does not keep showing it
        // after the screen goes away.
        cancelLedAnimation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.oobeHeaderText.setText(R.string.oobe_personalize_led_header_setup_flow);

        // Compares the stored strings with enum names. A sacral mount gets its own text, and for
        // other mounts any foot value other than RIGHT gets the left-device text.
        String mountLocation = getSpellBook().get("SETUP_MOUNT_KEY");
        if (mountLocation.equals(Placement.SACRAL.name())) {
            binding.oobeBodyText.setText(R.string.oobe_personalize_led_body_sacral_device);
        } else {
            String footKey = getSpellBook().get("SETUP_FOOT_KEY");
            if (footKey.equals(Foot.RIGHT.name())) {
                binding.oobeBodyText.setText(R.string.oobe_personalize_led_body_right_device);
            } else {
                binding.oobeBodyText.setText(R.string.oobe_personalize_led_body_left_device);
            }
        }

        // Drops devices with no hardware version or one below v1.5. toList then gathers the
        // survivors so onNext runs once with the whole list, even when it is empty. Results are
        // moved to the main thread because both handlers change views.
        new UserDeviceDAO().listUserDevices()
                .filter(new Predicate<UserDevice>() {
                    @Override
                    public boolean test(UserDevice device) throws Exception {
                        String deviceHwVer = device.getHardwareVersion();
                        if (deviceHwVer == null) {
                            return false;
                        }
                        return HardwareVersion.fromVersionString(deviceHwVer).isAtLeast(HardwareVersion.SCRIBE_HW_V1_5);
                    }
                })
                .toList()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<List<UserDevice>>() {
                    @Override
                    public void onError(Throwable err) {
                        LOG.error("Unable to get user devices.", err);
                    }

                    @Override
                    public void onNext(List<UserDevice> devices) {
                        selectInitialColor(devices);
                        loadOtherDevices(devices);
                    }
                });
    }
}
