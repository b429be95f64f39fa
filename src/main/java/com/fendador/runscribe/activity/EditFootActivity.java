/*
 * Lets the user pick the left or right foot and returns the choice to the caller as an activity
 * result. The current side arrives as an int code under FOOT_KEY; onCreate decodes it with getFoot
 * and draws that footprint in full and the other receded, or both receded when the code is neither
 * 0 nor 1. Tapping a footprint finishes with RESULT_OK carrying LEFT_FOOT or RIGHT_FOOT under the
 * same key, which callers decode with getFoot(Intent); cancel finishes with RESULT_CANCELED and no
 * data.
 */
package com.fendador.runscribe.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ActivityEditFootBinding;
import com.fendador.scribesdk.model.Foot;

public class EditFootActivity extends ScribeActivity<ActivityEditFootBinding> {

    public static final String FOOT_KEY = "foot_key";
    public static final int LEFT_FOOT = 0;
    public static final int RIGHT_FOOT = 1;

    /**
     * Side in effect when the screen opened, or null; it decides the initial images and which
     * footprint skips the press effect.
     */
    private Foot mSelectedFoot;

    public static Intent createIntent(Activity activity, Foot side) {
        Intent intent = new Intent(activity, EditFootActivity.class);
        intent.putExtra(FOOT_KEY, side.getCode());
        return intent;
    }

    public static Foot getFoot(Intent intent) {
        // A null intent gives null; a missing extra reads as -1, which getFoot also maps to null.
        return intent != null ? getFoot(intent.getIntExtra(FOOT_KEY, -1)) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelectedFoot = getFoot(getIntent());

        if (mSelectedFoot == Foot.LEFT ) {
            binding.viewPersonalizeFoot.leftFoot.setImageResource(R.drawable.ic_left_footprint);
            binding.viewPersonalizeFoot.rightFoot.setImageResource(R.drawable.ic_right_footprint_receded);
        } else if (mSelectedFoot == Foot.RIGHT) {
            binding.viewPersonalizeFoot.rightFoot.setImageResource(R.drawable.ic_right_footprint);
            binding.viewPersonalizeFoot.leftFoot.setImageResource(R.drawable.ic_left_footprint_receded);
        } else {
            binding.viewPersonalizeFoot.leftFoot.setImageResource(R.drawable.ic_left_footprint_receded);
            binding.viewPersonalizeFoot.rightFoot.setImageResource(R.drawable.ic_right_footprint_receded);
        }

        binding.viewPersonalizeFoot.oobeHeaderText.setText(R.string.oobe_personalize_foot_header_edit_flow);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initOnClickListeners() {

        // Select the left or right foot based on the users preference
        binding.viewPersonalizeFoot.rightFoot.setOnClickListener((view) -> {
            replyWithResult(EditFootActivity.RIGHT_FOOT);
        });
        binding.viewPersonalizeFoot.leftFoot.setOnClickListener((view) -> {
            replyWithResult(EditFootActivity.LEFT_FOOT);
        });

        // Button press effect for the right foot
        binding.viewPersonalizeFoot.rightFoot.setOnTouchListener((view, event) -> {
            // The already selected footprint gets no press effect, yet the touch is still not
            // consumed, so its click listener fires.
            if(mSelectedFoot == Foot.RIGHT) {
                return false; // allow the click to occur
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Enlarges the image by 10 percent while pressed and restores it on release;
                // returning false leaves the event for click handling.
                binding.viewPersonalizeFoot.rightFoot.setScaleX(1.10f);
                binding.viewPersonalizeFoot.rightFoot.setScaleY(1.10f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                binding.viewPersonalizeFoot.rightFoot.setScaleX(1.0f);
                binding.viewPersonalizeFoot.rightFoot.setScaleY(1.0f);
            }
            return false;
        });

        // Button press effect for the left foot
        binding.viewPersonalizeFoot.leftFoot.setOnTouchListener((view, event) -> {
            // Same press effect as the right foot, skipped when the left foot is already selected.
            if(mSelectedFoot == Foot.LEFT) {
                return false; // allow the click to occur
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                binding.viewPersonalizeFoot.leftFoot.setScaleX(1.10f);
                binding.viewPersonalizeFoot.leftFoot.setScaleY(1.10f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                binding.viewPersonalizeFoot.leftFoot.setScaleX(1.0f);
                binding.viewPersonalizeFoot.leftFoot.setScaleY(1.0f);
            }
            return false;
        });

        binding.cancel.setOnClickListener((v) -> {
            setResult(RESULT_CANCELED);
            finish();
        });

    }

    /**
     * Replies with the int constant rather than a Foot value, so callers read it back through
     * getFoot.
     */
    private void replyWithResult(int mount) {
        Intent intent = new Intent();
        intent.putExtra(EditFootActivity.FOOT_KEY, mount);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Maps 0 to LEFT, 1 to RIGHT and every other value, including -1, to null.
     */
    public static Foot getFoot(int foot) {
        switch (foot) {
            case LEFT_FOOT:
                return Foot.LEFT;
            case RIGHT_FOOT:
                return Foot.RIGHT;
            default:
                return null;
        }
    }

    @Override
    protected ActivityEditFootBinding getViewBinding() {
        return ActivityEditFootBinding.inflate(getLayoutInflater());
    }
}
