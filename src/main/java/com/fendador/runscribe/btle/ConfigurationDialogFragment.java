/*
 * A dialog that collects device configuration values from its text fields, builds a Configuration
 * from them and hands it straight to the target fragment's onActivityResult, with result code
 * SUCCESS and the object stored under EXTRA_CONFIG_PARSABLE. When the view is created, the date
 * and time fields are filled with the current moment in the same pattern that createParsable later
 * parses. The two mode flags come from the global preferences, not the form. Bad input shows a
 * toast and leaves the dialog open so the user can correct it.
 */
package com.fendador.runscribe.btle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.databinding.BtUtilConfigurationDialogBinding;
import com.fendador.runscribe.ui.base.BaseDialogFragment;
import com.fendador.scribesdk.model.Configuration;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigurationDialogFragment extends BaseDialogFragment<BtUtilConfigurationDialogBinding> {
    /**
     * Intent extra key for the built Configuration; DeviceFragment reads it back with
     * getParcelableExtra.
     */
    public static final String EXTRA_CONFIG_PARSABLE = "EXTRA_CONFIG_PARSABLE";

    /**
     * Result code passed to the target; DeviceFragment acts on the write-config result only when
     * it equals this value.
     */
    public static final int SUCCESS = 1;

    /**
     * One pattern serves both formatting in onViewCreated and parsing in createParsable, in the
     * device's default time zone, so the pre-filled text round-trips unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Reads every field in turn and stops at the first bad one: a date or time that does not fit
     * the pattern throws ParseException, and an empty or non-numeric number field throws
     * NumberFormatException from parseInt. The submit handler catches both.
     */
    private Configuration createParsable() throws ParseException {
        Configuration configuration = new Configuration();
        // The form holds the fields of the config control block.
        configuration.configPoint = 0xAA02;

        // Date and time are joined with a single space to match the pattern, and the epoch
        // milliseconds are divided by 1000 with integer division, so 5,999 ms becomes 5 seconds.
        configuration.dateSeconds = mDateFormat.parse(binding.date.getText().toString() + " " + binding.time.getText().toString()).getTime() / 1000L;
        configuration.sampleRate = Integer.parseInt(binding.sampleRate.getText().toString());
        configuration.sensitivity = Integer.parseInt(binding.sensitivity.getText().toString());
        configuration.timeout = Integer.parseInt(binding.timeout.getText().toString());
        configuration.deviceFilter = Integer.parseInt(binding.deviceFilter.getText().toString());
        configuration.packetDelay = Integer.parseInt(binding.packetDelay.getText().toString());
        configuration.minConnInterval = Integer.parseInt(binding.minConnInterval.getText().toString());
        configuration.maxConnInterval = Integer.parseInt(binding.maxConnInterval.getText().toString());
        configuration.slaveLatency = Integer.parseInt(binding.slaveLatency.getText().toString());
        configuration.led = Integer.parseInt(binding.led.getText().toString());
        // Foot and placement are typed as numeric codes and turned into enum values by fromCode.
        configuration.foot = Foot.fromCode(Integer.parseInt(binding.foot.getText().toString()));
        configuration.placement = Placement.fromCode(Integer.parseInt(binding.placement.getText().toString()));
        configuration.strideRate = Integer.parseInt(binding.strideRate.getText().toString());
        // The auto start/stop flag defaults to true and night mode to false when the preference
        // has never been set.
        configuration.autoStartStop = RunscribeApp.getGlobalPreferences(getActivity()).getBoolean("scribe.prefs.auto_start_stop", true);
        configuration.nightModeEnabled = RunscribeApp.getGlobalPreferences(getActivity()).getBoolean("scribe.prefs.night_mode", false);

        return configuration;

    }

    public static ConfigurationDialogFragment newInstance() {
        return new ConfigurationDialogFragment();
    }

    @Override
    protected void initOnClickListeners() {
        binding.cancel.setOnClickListener(v -> {
            dismiss();
        });

        // The Configuration is built before anything is sent; if building throws, neither
        // onActivityResult nor dismiss is reached.
        binding.submit.setOnClickListener(v -> {
            Intent intent = new Intent();
            try {
                intent.putExtra(EXTRA_CONFIG_PARSABLE, createParsable());
                // The result goes to the fragment set with setTargetFragment, using the request
                // code it chose (WRITE_CONFIG in DeviceFragment), rather than through the
                // activity.
                getTargetFragment().onActivityResult(getTargetRequestCode(), SUCCESS, intent);
                dismiss();
            } catch (ParseException e) {
                Toast.makeText(getActivity(), "Invalid mDateSeconds or time.", Toast.LENGTH_SHORT).show();
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), "Invalid number.", Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The formatted string has the shape yyyy-MM-dd HH:mm:ss: its first 10 characters are the
        // date, and everything from index 11, past the space, is the time.
        String currentTimeDateString = mDateFormat.format(new Date());
        binding.date.setText(currentTimeDateString.substring(0, 10));
        binding.time.setText(currentTimeDateString.substring(11));

    }

    @Override
    protected BtUtilConfigurationDialogBinding getViewBinding() {
        // Inflated without a parent view.
        return BtUtilConfigurationDialogBinding.inflate(getLayoutInflater());
    }
}
