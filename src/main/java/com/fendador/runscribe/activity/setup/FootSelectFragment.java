/*
 * Setup screen where the user picks the foot a device is worn on. Tapping a foot stores its name
 * under SETUP_FOOT_KEY through scribe, then asks DeviceSetupActivity for the screen that follows a
 * side choice. Touch listeners enlarge the foot image while it is pressed.
 */
package com.fendador.runscribe.activity.setup;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.databinding.FragmentOobeFootSelectBinding;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.Foot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FootSelectFragment extends SpellFragment<FragmentOobeFootSelectBinding> {
    private static final Logger LOG = LoggerFactory.getLogger(FootSelectFragment.class);

    private void next(Foot chosenFoot) {
        // The foot is stored before the activity chooses the next screen; the host must be a
        // DeviceSetupActivity, or the cast on the next line fails.
        scribe("SETUP_FOOT_KEY", chosenFoot.name());

        ((DeviceSetupActivity) getActivity()).showNextStepAfterDeterminingSide();
    }

    @Override
    protected void initOnClickListeners() {
        binding.viewPersonalizeFoot.leftFoot.setOnClickListener(view -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "LEFT foot selected");
            next(Foot.LEFT);
        });
        binding.viewPersonalizeFoot.rightFoot.setOnClickListener(view -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "RIGHT foot selected");
            next(Foot.RIGHT);
        });

        // Only ACTION_DOWN and ACTION_UP change the scale: the image grows to 110% on press and
        // returns to 100% on release, and other actions leave it unchanged.
        View.OnTouchListener rightFootTouchListener = (view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                binding.viewPersonalizeFoot.rightFoot.setScaleX(1.1F);
                binding.viewPersonalizeFoot.rightFoot.setScaleY(1.1F);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                binding.viewPersonalizeFoot.rightFoot.setScaleX(1.0F);
                binding.viewPersonalizeFoot.rightFoot.setScaleY(1.0F);
            }

            // Returning false leaves the touch unconsumed, so the view still handles it and its
            // click listener fires next.
            return false;
        };
        binding.viewPersonalizeFoot.rightFoot.setOnTouchListener(rightFootTouchListener);

        // Mirrors the right-foot listener for the left foot, with the same scale values and the
        // same unconsumed return.
        View.OnTouchListener leftFootTouchListener = (view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                binding.viewPersonalizeFoot.leftFoot.setScaleX(1.1F);
                binding.viewPersonalizeFoot.leftFoot.setScaleY(1.1F);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                binding.viewPersonalizeFoot.leftFoot.setScaleX(1.0F);
                binding.viewPersonalizeFoot.leftFoot.setScaleY(1.0F);
            }

            return false;
        };
        binding.viewPersonalizeFoot.leftFoot.setOnTouchListener(leftFootTouchListener);
    }

    @Override
    public boolean isHistorical() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header text is set once when the view is created.
        binding.viewPersonalizeFoot.oobeHeaderText.setText(R.string.oobe_personalize_foot_header_setup_flow);
    }

    @Override
    protected FragmentOobeFootSelectBinding getViewBinding() {
        return FragmentOobeFootSelectBinding.inflate(getLayoutInflater());
    }
}
