/*
 * Displays the user's profile as rows (name, birthdate, units, gender, weight, height, stride rate
 * threshold) and lets each row be edited through a dialog. A click handler opens the matching
 * dialog with the current profile values. The dialog's result listener writes the new value into
 * getUserProfile(), updates that row's text and calls saveProfile. repaintUserProfile fills every
 * row at once on the UI thread, and pull-to-refresh calls requestUserProfile. Any edit is skipped
 * while isNeedToDisable() returns true, and the menu's logout item posts a SignOutRequestEvent on
 * mBus.
 */
package com.fendador.runscribe.activity.profile;

import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.RunscribeFragment;
import com.fendador.runscribe.activity.event.SignOutRequestEvent;
import com.fendador.runscribe.databinding.FragmentProfileBinding;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.rest.model.UserProfile.Gender;
import com.fendador.runscribe.rest.model.UserProfile.Unit;
import com.fendador.runscribe.util.HeightWeightUtil;
import com.fendador.scribesdk.Constants;

import java.text.DateFormat;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that displays user data
 *
 */
public class ProfileFragment extends BaseProfileClinicFragment<FragmentProfileBinding> {

    private static final Logger LOG = LoggerFactory.getLogger(ProfileFragment.class);

    private static final String IS_CLINICIAN = "is_clinician";

    /**
     * Stays true when no arguments were given; it selects the toolbar mode in onCreate.
     */
    private boolean isClinician = true;

    /**
     * Keeps track of the original TextView colors so that we can reset them
     * whenever we need to. For example, in some places we change to red because
     * setting is required.
     */
    private ColorStateList mOriginalTextViewColors;

    /**
     * Listeners
     */
    private NameDialogFragment.OnNameResultListener mOnNameResultListener = new NameDialogFragment.OnNameResultListener() {
        @Override
        public void onNameResult(String firstName, String lastName) {
            // The name text joins both parts with a space, so an empty last name still leaves a
            // trailing space.
            getUserProfile().firstName = firstName;
            getUserProfile().lastName = lastName;
            binding.name.setText(firstName + " " + lastName);
            saveProfile(false);
        }
    };

    private DatePickerDialog.OnDateSetListener mOnBirthdateSelected = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is used
            // unchanged; the time of day comes from the current clock.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            getUserProfile().setBirthdate(cal.getTime());

            DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
            binding.birthdate.setText(formatter.format(cal.getTime()));
            saveProfile(false);
        }
    };

    private UnitDialogFragment.OnUnitResultListener mOnUnitResultListener = new UnitDialogFragment.OnUnitResultListener() {
        @Override
        public void onUnitResult(Unit unit) {
            // Only the display unit changes; height and weight stay in cm and kg and are redrawn
            // so their text follows the new unit.
            getUserProfile().setUnit(unit);
            binding.units.setText(unitsToString(unit));
            showUserHeight(getUserProfile());
            showUserWeight(getUserProfile());
            saveProfile(false);
        }
    };

    private GenderDialogFragment.OnGenderResultListener mOnGenderResultListener = new GenderDialogFragment.OnGenderResultListener() {
        @Override
        public void onGenderResult(Gender gender) {
            getUserProfile().setGender(gender);
            binding.gender.setText(genderToString(gender));
            // Gender, weight and height saves pass true, while name, birthdate, unit and stride
            // rate threshold saves pass false.
            saveProfile(true);
        }
    };

    private WeightDialogFragment.OnWeightResultListener mOnWeightResultListener = weight -> {
        getUserProfile().weightKg = weight;
        showUserWeight(getUserProfile());
        saveProfile(true);
    };

    private HeightDialogFragment.OnHeightResultListener mOnHeightResultListener = cm -> {
        getUserProfile().heightCm = cm;
        showUserHeight(getUserProfile());
        saveProfile(true);
    };

    private DecimalNumberDialogFragment.OnDecimalNumberResultListener mStrideRateThresholdResultListener = new DecimalNumberDialogFragment.OnDecimalNumberResultListener() {
        @Override
        public void onDecimalNumberResult(int strideRateThreshhold) {
            getUserProfile().strideRateThreshhold = strideRateThreshhold;
            binding.strideRateThreshold.setText(String.valueOf(strideRateThreshhold));
            saveProfile(false);
        }
    };

    private int genderToString(Gender gender) {
        // Any value other than FEMALE, null included, shows as male.
        return (Gender.FEMALE == gender) ? R.string.female : R.string.male;
    }

    /**
     * Same conversion as HeightDialogFragment: whole centimetres in metric, whole inches as feet
     * and inches otherwise.
     */
    private String heightToString(Unit unit, float cm) {
        if (Unit.METRIC == unit) {
            // In metric the height is rounded to whole centimetres, e.g. 172.6 gives 173.
            return getString(R.string.profile_cm, Math.round(cm));
        } else {
            // convert to feet and inches
            int wholeInches = Math.round(HeightWeightUtil.cmToInches(cm));
            int feet = wholeInches / 12;
            int inches = wholeInches % 12;
            return getString(R.string.profile_feet_inches, feet, inches);
        }
    }

    private void logout() {
        LOG.info(Constants.LoggingMarker.UI_ACTION, "Logout pressed");
        mBus.post(new SignOutRequestEvent());
    }

    public static ProfileFragment newInstance(boolean isClinician) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_CLINICIAN, isClinician);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Any earlier fragment tagged "dialog" is removed in the same transaction, so only one profile
     * dialog is on screen at a time. The transaction is put on the back stack so Back pops it, and
     * show commits it.
     */
    private void showDialog(DialogFragment dialogFragment) {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialogFragment.show(ft, "dialog");
    }

    private void showNameDialog() {
        NameDialogFragment dialog = NameDialogFragment.newInstance(getUserProfile().firstName, getUserProfile().lastName);
        dialog.setOnNameResultListener(mOnNameResultListener);
        showDialog(dialog);
    }

    /**
     * The text is drawn before the colour is chosen. Exactly 0 cm marks an unset height and shows
     * it in red; any other value restores the colours saved in onViewCreated, so onViewCreated
     * must have run first.
     */
    private void showUserHeight(UserProfile userProfile) {
        binding.height.setText(heightToString(userProfile.getUnit(), userProfile.heightCm));
        if (userProfile.heightCm == 0.0f) {
            binding.height.setTextColor(getResources().getColor(R.color.red));
        } else {
            binding.height.setTextColor(mOriginalTextViewColors);
        }
    }

    /**
     * Same rule as showUserHeight: exactly 0 kg is shown in red as unset.
     */
    private void showUserWeight(UserProfile userProfile) {
        binding.weight.setText(weightToString(userProfile.getUnit(), userProfile.weightKg));
        if (userProfile.weightKg == 0.0f) {
            binding.weight.setTextColor(getResources().getColor(R.color.red));
        } else {
            binding.weight.setTextColor(mOriginalTextViewColors);
        }
    }

    private int unitsToString(Unit unit) {
        // Any value other than METRIC, null included, shows as imperial.
        return (Unit.METRIC == unit) ? R.string.metric : R.string.imperial;
    }

    private String weightToString(Unit unit, float kg) {
        if (Unit.METRIC == unit) {
            // kg
            return getString(R.string.profile_kilograms, kg);
        } else {
            // pounds
            float lbs = HeightWeightUtil.kilogramsToPounds(kg);
            return getString(R.string.profile_pounds, lbs);
        }
    }

    @Override
    protected CharSequence buildTitle() {
        return getText(R.string.profile_title);
    }

    @Override
    protected void initOnClickListeners() {
        // name
        binding.nameRow.setOnClickListener(v -> {

            // The same guard starts every row's handler, so all edits are blocked together.
            if (isNeedToDisable()) {
                return;
            }

            showNameDialog();
        });

        // birthdate
        binding.birthdateRow.setOnClickListener(v -> {

            if (isNeedToDisable()) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            if (getUserProfile().getBirthDate() != null) {
                calendar.setTime(getUserProfile().getBirthDate());
            } else {
                // make up birth date
                calendar.add(Calendar.YEAR, -20);
            }
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int year = calendar.get(Calendar.YEAR);

            // Show the date picker for birthdate
            DatePickerDialog datePicker = new DatePickerDialog(mActivity,
                    mOnBirthdateSelected, year, month, day);
            datePicker.show();
        });

        // units
        binding.unitsRow.setOnClickListener(v -> {

            if (isNeedToDisable()) {
                return;
            }

            UnitDialogFragment dialog = UnitDialogFragment.newInstance(getUserProfile().getUnit());
            dialog.setOnUnitResultListener(mOnUnitResultListener);

            showDialog(dialog);
        });

        // gender
        binding.genderRow.setOnClickListener(v -> {

            if (isNeedToDisable()) {
                return;
            }

            GenderDialogFragment dialog = GenderDialogFragment.newInstance(getUserProfile().getGender());
            dialog.setOnGenderResultListener(mOnGenderResultListener);

            showDialog(dialog);
        });

        // weight
        binding.weightRow.setOnClickListener(v -> {

            if (isNeedToDisable()) {
                return;
            }

            WeightDialogFragment dialog = WeightDialogFragment.newInstance(getUserProfile().weightKg, getUserProfile().getUnit());
            dialog.setOnWeightResultListener(mOnWeightResultListener);

            showDialog(dialog);
        });

        // stride rate threshold
        binding.strideRateThresholdRow.setOnClickListener(v -> {

            if (isNeedToDisable()) {
                return;
            }

            // The threshold picker is limited to 40 through 110 and starts at the stored value.
            DecimalNumberDialogFragment dialog = DecimalNumberDialogFragment.newInstance(null, getUserProfile().strideRateThreshhold, 40, 110);
            dialog.setOnYearsRunningResultListener(mStrideRateThresholdResultListener);

            showDialog(dialog);
        });

        // height
        binding.heightRow.setOnClickListener(v -> {

            if (isNeedToDisable()) {
                return;
            }

            // The dialog receives centimetres plus the unit and returns centimetres, so the stored
            // value is never in inches.
            HeightDialogFragment dialog = HeightDialogFragment.newInstance(getUserProfile().heightCm, getUserProfile().getUnit());
            dialog.setOnHeightResultListener(mOnHeightResultListener);

            showDialog(dialog);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set on the activity window before super.onCreate, so the whole screen pans instead of
        // resizing when a keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isClinician = getArguments().getBoolean(IS_CLINICIAN);
        }
        if (isClinician) {
            setToolbarMode(RunscribeFragment.ToolbarMode.PROFILE_TITLE);
        } else {
            setToolbarMode(RunscribeFragment.ToolbarMode.TITLE);
        }
        // plug in menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Existing items are cleared first, so the logout menu is the only one shown and is not
        // added twice.
        menu.clear();
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.logout) {
            logout();
        }
        // After logout the selection is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // save original color
        mOriginalTextViewColors = binding.height.getTextColors();

        // init listeners
        binding.root.setOnRefreshListener(this::requestUserProfile);
    }

    @Override
    public void repaintUserProfile(final UserProfile userProfile) {
        super.repaintUserProfile(userProfile);
        LOG.debug("Repaint profile info for user: {}", userProfile.getName());

        // Posted to the UI thread because the repaint may be requested from another thread; the
        // view changes all run inside this block.
        getActivity().runOnUiThread(() -> {

            // stop spinner
            binding.root.setRefreshing(false);

            // repaint display
            binding.name.setText(userProfile.getName());
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
            // With no birthdate the field keeps whatever text it already had.
            if (userProfile.getBirthDate() != null) {
                binding.birthdate.setText(formatter.format(userProfile.getBirthDate()));
            }
            binding.units.setText(unitsToString(userProfile.getUnit()));
            binding.gender.setText(genderToString(userProfile.getGender()));
            showUserWeight(userProfile);
            showUserHeight(userProfile);
            binding.strideRateThreshold.setText(String.valueOf(userProfile.strideRateThreshhold));
        });
    }

    @Override
    protected void startRefresh() {
        super.startRefresh();
        // Keeps the refresh spinner in step with the superclass refresh state; stopRefresh below
        // turns it off.
        binding.root.setRefreshing(true);
    }

    @Override
    protected void stopRefresh() {
        super.stopRefresh();
        binding.root.setRefreshing(false);
    }

    @Override
    protected FragmentProfileBinding getViewBinding() {
        return FragmentProfileBinding.inflate(getLayoutInflater());
    }
}
