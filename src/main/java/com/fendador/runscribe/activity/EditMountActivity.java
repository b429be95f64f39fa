/*
 * Lets the user choose where the device is worn (heel, laces or sacral) and returns the choice as
 * an activity result. onCreate sets the header texts and shows the sacral option only when
 * RunscribeService.userHasSacralPermission is true and the hardware version parsed from
 * ARG_HARDWARE_VERSION is at least SCRIBE_HW_V3_0. Each option tap finishes with RESULT_OK and an
 * int code under RESULT_INTENT_KEY, which getPlacement turns back into a Placement; cancel
 * finishes with RESULT_CANCELED.
 */
package com.fendador.runscribe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ActivityEditMountBinding;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditMountActivity extends ScribeActivity<ActivityEditMountBinding> {

    public final static String RESULT_INTENT_KEY = "mount_value";
    /**
     * Codes returned to the caller; getPlacement(int) maps 0, 1 and 2 to HEEL, LACES and SACRAL.
     */
    public static final int RESULT_SELECTION_HEEL = 0;
    public static final int RESULT_SELECTION_LACES = 1;
    public static final int RESULT_SELECTION_SACRAL = 2;

    public static final String ARG_HARDWARE_VERSION = "ARG_HARDWARE_VERSION";

    /**
     * Stays null when there is no intent; a null value hides the sacral option.
     */
    private HardwareVersion hardwareVersion;

    private static final Logger LOG = LoggerFactory.getLogger(EditMountActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding.viewPersonalizeLocation.oobeHeaderText.setText(R.string.oobe_personalize_wear_header_edit_flow);
        binding.viewPersonalizeLocation.oobeBodyText.setText(R.string.oobe_personalize_wear_body);

        Intent intent = getIntent();
        if(intent != null) {
            hardwareVersion = HardwareVersion.fromVersionString(intent.getStringExtra(ARG_HARDWARE_VERSION));
        }

        // All three conditions must hold; the null check runs before isAtLeast, so a missing
        // version hides the option instead of being dereferenced.
        if(RunscribeService.userHasSacralPermission() && hardwareVersion != null && hardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)) {
            // show the sacral option
            LOG.debug("Show sacral option");
            binding.viewPersonalizeLocation.optionSacral.setVisibility(View.VISIBLE);
        } else {
            // hide the sacral option
            LOG.debug("Hide sacral option");
            // GONE rather than INVISIBLE, so the hidden option takes up no layout space.
            binding.viewPersonalizeLocation.optionSacral.setVisibility(View.GONE);
        }
    }

    public static Placement getPlacement(Intent intent) {
        // A null intent gives null; a missing extra reads as -1, which also maps to null.
        return intent != null ? getPlacement(intent.getIntExtra(RESULT_INTENT_KEY, -1)) : null;
    }

    public static Placement getPlacement(int mount) {
        switch (mount) {
            case RESULT_SELECTION_HEEL:
                return Placement.HEEL;
            case RESULT_SELECTION_LACES:
                return Placement.LACES;
            case RESULT_SELECTION_SACRAL:
                return Placement.SACRAL;
            default:
                // Any code other than 0, 1 or 2 yields no placement.
                return null;
        }
    }

    /**
     * Sends the int code rather than the Placement, so callers read it back with
     * getPlacement(Intent).
     */
    private void replyWithResult(int mount) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_INTENT_KEY, mount);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void initOnClickListeners() {
        // When the user taps on the heel option finish the activity
        binding.viewPersonalizeLocation.optionHeel.setOnClickListener((view) -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION,"User selected heel option.");
            replyWithResult(RESULT_SELECTION_HEEL);
        });

        // When the user taps on the laces option finish the activity
        binding.viewPersonalizeLocation.optionLaces.setOnClickListener((view) -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION,"User selected laces option.");
            replyWithResult(RESULT_SELECTION_LACES);
        });

        // When the user taps on the sacral option finish the activity
        binding.viewPersonalizeLocation.optionSacral.setOnClickListener((view) -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION,"User selected sacral option.");
            replyWithResult(RESULT_SELECTION_SACRAL);
        });

        // When the user taps on the cancel button finish the activity
        binding.cancel.setOnClickListener((v) -> {
            setResult(RESULT_CANCELED);
            finish();
        });

    }

    @Override
    protected ActivityEditMountBinding getViewBinding() {
        return ActivityEditMountBinding.inflate(getLayoutInflater());
    }
}
