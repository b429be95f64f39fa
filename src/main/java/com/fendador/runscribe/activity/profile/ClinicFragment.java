/*
 * Lets the user view and edit the clinic fields of the user profile: clinic name, street, city,
 * state, postal code and country. Tapping a row opens an EditRowDialogFragment filled with the
 * current value. Its result listener writes the new text into the shared profile from
 * getUserProfile(), updates the matching text view and calls saveProfile(false).
 * repaintUserProfile copies a whole profile into the six text views on the UI thread. Pulling down
 * on the root layout calls requestUserProfile, and startRefresh/stopRefresh turn the root's
 * refresh indicator on and off.
 */
package com.fendador.runscribe.activity.profile;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fendador.runscribe.activity.RunscribeFragment;
import com.fendador.runscribe.databinding.FragmentClinicBinding;
import com.fendador.runscribe.rest.model.UserProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClinicFragment extends BaseProfileClinicFragment<FragmentClinicBinding> {

    private static final Logger LOG = LoggerFactory.getLogger(ClinicFragment.class);

    /**
     * Builds a dialog with the layout's default input type and attaches the listener before
     * showing it, so the listener receives the text when OK or keyboard Done is pressed.
     */
    private void showRowDialog(final String value,
                               final EditRowDialogFragment.OnResultListener onResultListener) {
        final EditRowDialogFragment editRowDialogFragment =
                EditRowDialogFragment.newInstance(value);
        editRowDialogFragment.setOnResultListener(onResultListener);
        showDialog(editRowDialogFragment);
    }

    /**
     * Any fragment already tagged "dialog" is removed in the same transaction, so opening a second
     * row never stacks two of these dialogs. addToBackStack(null) lets Back pop the whole
     * transaction, and show(ft, tag) adds the dialog and commits it.
     */
    private void showDialog(final DialogFragment dialog) {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        dialog.show(ft, "dialog");
    }

    /**
     * Each row handler returns early when isNeedToDisable() is true, so no dialog opens and the
     * profile is not changed.
     */
    @Override
    protected void initOnClickListeners() {
        binding.nameRow
                .setOnClickListener(v -> {
                    if (isNeedToDisable()) return;
                    showRowDialog(getUserProfile().getClinicName(), mOnClinicNameResultListener);
                });
        binding.streetRow
                .setOnClickListener(v -> {
                    if (isNeedToDisable()) return;
                    showRowDialog(getUserProfile().getStreet(), mOnStreetResultListener);
                });
        binding.cityRow
                .setOnClickListener(v -> {
                    if (isNeedToDisable()) return;
                    showRowDialog(getUserProfile().getCity(), mOnCityResultListener);
                });
        binding.stateRow
                .setOnClickListener(v -> {
                    if (isNeedToDisable()) return;
                    showRowDialog(getUserProfile().getState(), mOnStateResultListener);
                });
        binding.postalCodeRow
                .setOnClickListener(v -> {
                    if (isNeedToDisable()) return;
                    // Postal code repeats the steps of showRowDialog by hand because it needs the
                    // two-argument newInstance with TYPE_CLASS_NUMBER, which gives a numeric
                    // keyboard; that helper takes no input type.
                    final EditRowDialogFragment editRowDialogFragment =
                            EditRowDialogFragment.newInstance(getUserProfile().getPostalCode(),
                                    InputType.TYPE_CLASS_NUMBER);
                    editRowDialogFragment.setOnResultListener(mOnPostalCodeResultListener);
                    showDialog(editRowDialogFragment);
                });
        binding.countryRow
                .setOnClickListener(v -> {
                    if (isNeedToDisable()) return;
                    showRowDialog(getUserProfile().getCountry(), mOnCountryResultListener);
                });
    }

    /**
     * Each result listener follows the same order: it updates the profile object first, then the
     * visible text view, then saves. A later repaint therefore shows the same value.
     */
    private EditRowDialogFragment.OnResultListener mOnClinicNameResultListener =
            new EditRowDialogFragment.OnResultListener() {
                @Override
                public void onResult(final String result) {
                    getUserProfile().setClinicName(result);
                    binding.tvName.setText(result);
                    saveProfile(false);
                }
            };

    private EditRowDialogFragment.OnResultListener mOnStreetResultListener =
            new EditRowDialogFragment.OnResultListener() {
                @Override
                public void onResult(final String result) {
                    getUserProfile().setStreet(result);
                    binding.tvStreet.setText(result);
                    saveProfile(false);
                }
            };

    private EditRowDialogFragment.OnResultListener mOnCityResultListener =
            new EditRowDialogFragment.OnResultListener() {
                @Override
                public void onResult(final String result) {
                    getUserProfile().setCity(result);
                    binding.tvCity.setText(result);
                    saveProfile(false);
                }
            };

    private EditRowDialogFragment.OnResultListener mOnStateResultListener =
            new EditRowDialogFragment.OnResultListener() {
                @Override
                public void onResult(final String result) {
                    getUserProfile().setState(result);
                    binding.tvState.setText(result);
                    saveProfile(false);
                }
            };

    private EditRowDialogFragment.OnResultListener mOnPostalCodeResultListener =
            new EditRowDialogFragment.OnResultListener() {
                @Override
                public void onResult(final String result) {
                    getUserProfile().setPostalCode(result);
                    binding.tvPostalCode.setText(result);
                    saveProfile(false);
                }
            };

    private EditRowDialogFragment.OnResultListener mOnCountryResultListener =
            new EditRowDialogFragment.OnResultListener() {
                @Override
                public void onResult(final String result) {
                    getUserProfile().setCountry(result);
                    binding.tvCountry.setText(result);
                    saveProfile(false);
                }
            };

    /**
     * The soft input mode is set on the activity window before super.onCreate. ADJUST_PAN pans the
     * window instead of resizing it when the keyboard opens.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setToolbarMode(RunscribeFragment.ToolbarMode.PROFILE_TITLE);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root is the swipe-to-refresh container, so a pull-down gesture reloads the profile
        // through the base class's requestUserProfile.
        binding.root.setOnRefreshListener(this::requestUserProfile);
    }

    /**
     * The base repaint runs first. The text view updates are posted to the UI thread so the method
     * can be called from other threads. When the fragment has no activity, the views are left
     * untouched.
     */
    @Override
    protected void repaintUserProfile(UserProfile userProfile) {
        super.repaintUserProfile(userProfile);
        LOG.debug("Repaint clinic info for user: {}", userProfile.getName());
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                binding.tvName.setText(userProfile.getClinicName());
                binding.tvStreet.setText(userProfile.getStreet());
                binding.tvCity.setText(userProfile.getCity());
                binding.tvState.setText(userProfile.getState());
                binding.tvPostalCode.setText(userProfile.getPostalCode());
                binding.tvCountry.setText(userProfile.getCountry());
            });
        }
    }

    @Override
    protected void startRefresh() {
        super.startRefresh();
        binding.root.setRefreshing(true);
    }

    @Override
    protected void stopRefresh() {
        super.stopRefresh();
        binding.root.setRefreshing(false);
    }

    @Override
    protected FragmentClinicBinding getViewBinding() {
        return FragmentClinicBinding.inflate(getLayoutInflater());
    }
}
