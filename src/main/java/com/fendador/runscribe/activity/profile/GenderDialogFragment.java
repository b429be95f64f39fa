/*
 * A two-option gender picker. newInstance stores the gender as its string form, and onViewCreated
 * turns it back with Gender.fromString to check one radio button. On OK the dialog reports FEMALE
 * if the female button is checked and MALE otherwise, then dismisses; Cancel only dismisses.
 */
package com.fendador.runscribe.activity.profile;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.fendador.runscribe.R;
import com.fendador.runscribe.databinding.ProfileGenderDialogBinding;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.ui.base.BaseDialogFragment;

public class GenderDialogFragment extends BaseDialogFragment<ProfileGenderDialogBinding> {

    private static final String ARG_GENDER = "ARG_GENDER";

    public interface OnGenderResultListener {
        void onGenderResult(final UserProfile.Gender gender);
    }

    private OnGenderResultListener mOnGenderResultListener;

    private String mGender;

    public GenderDialogFragment() {
    }

    /**
     * gender must be non-null, because its toString() is stored in the arguments.
     */
    public static GenderDialogFragment newInstance(final UserProfile.Gender gender) {
        GenderDialogFragment genderDialogFragment = new GenderDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GENDER, gender.toString());
        genderDialogFragment.setArguments(args);
        return genderDialogFragment;
    }

    @Override
    protected void initOnClickListeners() {
        binding.cancel
                .setOnClickListener(v -> dismiss());
        binding.ok
                .setOnClickListener(v -> {
                    if (mOnGenderResultListener != null) {
                        // Any state other than female checked is reported as MALE.
                        final UserProfile.Gender result =
                                binding.radioFemale.isChecked() ?
                                        UserProfile.Gender.FEMALE :
                                        UserProfile.Gender.MALE;
                        mOnGenderResultListener.onGenderResult(result);
                    }
                    dismiss();
                });
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the argument is missing, the string resource profile_male is used as the stored
        // gender text.
        mGender = getArguments().getString(ARG_GENDER, getString(R.string.profile_male));
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(R.string.profile_dialog_set_gender);
        // Only a value that parses to MALE checks the male button; any other result checks the
        // female button. Exactly one button ends up checked.
        if (UserProfile.Gender.MALE == UserProfile.Gender.fromString(mGender)) {
            binding.radioMale.setChecked(true);
            binding.radioFemale.setChecked(false);
        } else {
            binding.radioMale.setChecked(false);
            binding.radioFemale.setChecked(true);
        }
    }

    public void setOnGenderResultListener(final OnGenderResultListener onGenderResultListener) {
        mOnGenderResultListener = onGenderResultListener;
    }

    @Override
    protected ProfileGenderDialogBinding getViewBinding() {
        return ProfileGenderDialogBinding.inflate(getLayoutInflater());
    }
}
