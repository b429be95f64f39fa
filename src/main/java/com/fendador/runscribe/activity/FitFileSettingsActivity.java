/*
 * Shows the FIT update interval and lets the user pick a new one from a fixed list. The choice is
 * stored in the session preferences under "scribe.prefs.rate_fit", which defaults to 8, and is
 * then pushed to every device of the current runner through the bound RunscribeService. onCreate
 * must run before any click or listener, because it loads the preferences and the device list that
 * they read. The toolbar accessor overrides pass parts of the binding's toolbar to the base
 * activity.
 */
package com.fendador.runscribe.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.profile.DecimalNumberDialogFragment;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.ActivityFitFileSettingsBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.ui.optionsDialog.OptionModel;
import com.fendador.runscribe.ui.optionsDialog.OptionsDialog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FitFileSettingsActivity extends ScribeServiceActivity<ActivityFitFileSettingsBinding> {
    private static final Logger LOG = LoggerFactory.getLogger(FitFileSettingsActivity.class);

    private SharedPreferences sharedPreferences;
    private List<UserDevice> currentRunnerDevices;
    /**
     * Stores an interval delivered by a decimal number dialog, then refreshes the label and pushes
     * the configuration, in the same order as the options dialog listener below.
     */
    private DecimalNumberDialogFragment.OnDecimalNumberResultListener fitUpdateIntervalListener = interval -> {
        LOG.debug("FIT update interval is : {}", interval);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("scribe.prefs.rate_fit", interval);
        editor.apply();
        updateRateFit();
        updateDebugConfig();
    };

    // Pushes the current configuration to each of the runner's devices
    private void updateDebugConfig() {
        // blockingFirst blocks the calling thread until the service subject has emitted a service,
        // so this waits while the service is not yet bound.
        RunscribeService mService = mRunscribeServiceSubject.blockingFirst();

        for (UserDevice userDevice : currentRunnerDevices) {
            // Each device is looked up among the service's connected devices by its address, and
            // that result is passed straight to the service.
            mService.updateDebugConfig(mService.getConnectedDevice(userDevice.getAddress()));
        }
    }

    private void updateRateFit() {
        // The default of 8 matches the default in the click handler, so the label and the dialog
        // agree when nothing has been stored yet.
        int fitRate = sharedPreferences.getInt("scribe.prefs.rate_fit", 8);
        binding.tvFitIntervalValue.setText(String.valueOf(fitRate));
    }

    @Override
    protected RadioButton btnClinic() {
        return binding.toolbar.btnClinic;
    }

    @Override
    protected RadioButton btnProfile() {
        return binding.toolbar.btnProfile;
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FitFileSettingsActivity.class);
        activity.startActivity(intent);
        // The slide-in-from-right animation pairs with the reverse animation in finish.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() so the closing transition replaces the default one.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @SuppressLint("ResourceType")
    @Override
    protected int getNavigationIconResId() {
        return R.drawable.ic_back_toolbar;
    }

    @Override
    protected void initOnClickListeners() {
        binding.fitUpdateInterval.setOnClickListener(view -> {
            String title = getString(R.string.fit_update_interval_dialog_title);
            // The stored rate, or 8 when none is stored, is handed to the dialog as its default
            // option.
            int defaultOption = sharedPreferences.getInt("scribe.prefs.rate_fit", 8);

            // Each label equals its value, and the value, not the list position, is what gets
            // stored.
            List<OptionModel> options = new ArrayList<>();
            options.add(new OptionModel("2", 2));
            options.add(new OptionModel("4", 4));
            options.add(new OptionModel("8", 8));
            options.add(new OptionModel("16", 16));
            options.add(new OptionModel("32", 32));

            OptionsDialog dialog = new OptionsDialog(title, options, defaultOption);
            dialog.setListener(position -> {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The position indexes this same options list; for example, position 3 stores 16.
                editor.putInt("scribe.prefs.rate_fit", options.get(position).getValue());
                editor.apply();

                // The value is saved first so that updateRateFit shows the new rate and
                // updateDebugConfig pushes it.
                updateRateFit();
                updateDebugConfig();
            });
            dialog.show(getSupportFragmentManager(), "FIT Update Interval Dialog");
        });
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.fit_file_settings_page_title);

        binding.toolbar.toolbar.setOverflowIcon(getDrawable(R.drawable.ic_back_toolbar));
        binding.toolbar.toolbar.setNavigationOnClickListener(view -> finish());

        sharedPreferences = RunscribeApp.getSessionPreferences(this);
        // toList().blockingGet() waits on the UI thread for the DAO stream to complete, and the
        // list is loaded only once, so devices added later are not seen until the activity is
        // recreated.
        currentRunnerDevices = new UserDeviceDAO().listUserDevices().toList().blockingGet();

        // Fills the label with the stored rate on first display.
        updateRateFit();
    }

    @Override
    protected RelativeLayout rlNamedTitle() {
        return binding.toolbar.rlNamedTitle;
    }

    @Override
    protected TextView tvName() {
        return binding.toolbar.tvName;
    }

    @Override
    protected TextView tvStatus() {
        return binding.toolbar.tvStatus;
    }

    @Override
    protected ActivityFitFileSettingsBinding getViewBinding() {
        return ActivityFitFileSettingsBinding.inflate(getLayoutInflater());
    }
}
