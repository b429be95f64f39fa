/*
 * Shows the form for creating a runner: button clicks, pickers and the login switch go to the
 * presenter, and the values and error dialogs it sends back are drawn here. Height and weight
 * arrive in centimetres and kilograms and are converted to the profile's unit only for display.
 * When the agreement activity returns OK, the accepted version is sent through the service, then
 * completeAccountCreation runs whether that update succeeds or fails. A local login-allowed flag
 * is read from the presenter when the view is created and is changed together with it on each
 * switch click.
 */
package com.fendador.runscribe.ui.runners.newRunscribeUserFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.ClientDataAgreementActivity;
import com.fendador.runscribe.activity.profile.HeightDialogFragment;
import com.fendador.runscribe.activity.profile.WeightDialogFragment;
import com.fendador.runscribe.databinding.FragmentNewRunscribeUserBinding;
import com.fendador.runscribe.rest.model.ClientDataAgreement;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.ui.base.baseFragment.BaseFragment;
import com.fendador.runscribe.util.HeightWeightUtil;
import com.fendador.scribesdk.CustomFullObserver;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateRunScribeUserFragment extends BaseFragment<CreateRunScribeUserContract.Presenter, FragmentNewRunscribeUserBinding> implements CreateRunScribeUserContract.View {

	private static final Logger LOG = LoggerFactory.getLogger(CreateRunScribeUserFragment.class);
	/**
	 * Request code for the agreement activity, matched in onActivityResult.
	 */
	private static final int REQUEST_CREATE_ACCOUNT_CAD = 201;

	// Color of original TextView, used to rest the color each time.
	private ColorStateList mOriginalTextViewColors;

	/**
	 * Local copy of the presenter's flag. It is read in onCreateView, applied to the switch in
	 * onViewCreated and flipped together with the presenter on each click.
	 */
	private boolean isLoginAllowed;


	/**
	 * Metric shows whole centimetres. Imperial rounds to whole inches first. For example, if
	 * cmToInches gives 70.87 for 180 cm, that is 71 inches, shown as 5 ft and 11 in.
	 */
	private String heightToString(UserProfile.Unit unit, final float heightInCentimeters) {
		if (unit == UserProfile.Unit.METRIC) {
			return getString(R.string.profile_cm, Math.round(heightInCentimeters));
		} else {
			int wholeInches = Math.round(HeightWeightUtil.cmToInches(heightInCentimeters));
			int feet = wholeInches / 12;
			int inches = wholeInches % 12;
			return getString(R.string.profile_feet_inches, feet, inches);
		}
	}

	public static CreateRunScribeUserFragment newInstance() {

		Bundle args = new Bundle();

		CreateRunScribeUserFragment fragment = new CreateRunScribeUserFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Removes any dialog already shown under the "dialog" tag, so only one picker is open at a
	 * time. Adding the transaction to the back stack lets Back undo it.
	 */
	private void showDialog(DialogFragment df) {

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		// Create and show the dialog.
		df.show(ft, "dialog");
	}

	/**
	 * Metric passes the raw kilogram float to the format string, while imperial converts to pounds
	 * first. Any rounding comes from the string resource.
	 */
	private String weightToString(UserProfile.Unit unit, float weightInKilograms) {
		if (unit == UserProfile.Unit.METRIC) {
			return getString(R.string.profile_kilograms, weightInKilograms);
		} else {
			return getString(R.string.profile_pounds, HeightWeightUtil.kilogramsToPounds(weightInKilograms));
		}
	}

	@Override
	public String getConfirmPassword() {return binding.edtConfirmPassword.getText().toString();}

	@Override
	public String getEmail() {return binding.edtEmail.getText().toString();}

	@Override
	public String getFirstName() {return binding.edtFirstName.getText().toString();}

	@Override
	public String getLastName() {return binding.edtLastName.getText().toString();}

	@Override
	public String getPassword() {return binding.edtPassword.getText().toString();}

	/**
	 * Each picker row opens its dialog seeded with the presenter's current value and unit. The
	 * presenter's listener receives the result.
	 */
	@Override
	protected void initOnClickListeners() {
		binding.tvBack.setOnClickListener(view -> {
			LOG.debug("Back button was clicked");
			if (getActivity() != null) {
				getActivity().finish();
			}
		});

		binding.btnCreate.setOnClickListener(view -> {
			LOG.debug("Create button was clicked");
			presenter.createNewUser();
		});

		binding.weightRow.setOnClickListener(v -> {
			// getLocalUserProfile must return a profile here, because its unit is read without a
			// null check.
			WeightDialogFragment newFragment = WeightDialogFragment.newInstance(presenter.getWeight(), presenter.getLocalUserProfile().getUnit());
			newFragment.setOnWeightResultListener(presenter.getmOnWeightResultListener());
			showDialog(newFragment);
		});

		binding.heightRow.setOnClickListener(v -> {
			HeightDialogFragment newFragment = HeightDialogFragment.newInstance(presenter.getHeight(), presenter.getLocalUserProfile().getUnit());
			newFragment.setOnHeightResultListener(presenter.getmOnHeightResultListener());
			showDialog(newFragment);
		});

		binding.birthdateRow.setOnClickListener(v -> {
			// The date picker opens on today's month and day, 20 years back. Calendar.MONTH is
			// zero-based, which is the form DatePickerDialog expects.
			Calendar dob = Calendar.getInstance();
			dob.add(Calendar.YEAR, -20);

			int curMonth = dob.get(Calendar.MONTH);
			int curDay = dob.get(Calendar.DAY_OF_MONTH);
			int curYear = dob.get(Calendar.YEAR);

			// An activity is needed as the dialog context. Without one the click does nothing.
			if(getActivity() != null) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), presenter.getmOnBirthdateSelected(), curYear, curMonth, curDay);
				datePickerDialog.show();
			}
		});

		// Toggles from the local flag, not the switch state, then forces the switch to match. This
		// keeps the switch, the local flag, the presenter and the visibility of the login fields
		// in step.
		binding.swAllowLogin.setOnClickListener(v -> {

			if (isLoginAllowed) {
				isLoginAllowed = false;
				presenter.setLoginAllowed(false);
				binding.llLogin.setVisibility(View.GONE);
			} else {
				isLoginAllowed = true;
				presenter.setLoginAllowed(true);
				binding.llLogin.setVisibility(View.VISIBLE);

				// move down this scrollview
				binding.nsFields.post(() -> {
					binding.nsFields.fullScroll(View.FOCUS_DOWN);
					binding.edtEmail.requestFocus();
				});
			}

			binding.swAllowLogin.setChecked(isLoginAllowed);
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Ignores other request codes, cancelled results and results without an intent.
		if (requestCode != REQUEST_CREATE_ACCOUNT_CAD || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}

		final String signedCADVersion = ClientDataAgreementActivity.getVerstionFromIntent(data);

		LOG.info("v{} CDA has been accepted by a new user", signedCADVersion);

		// Takes only the first service the subject emits and records the accepted version. Both
		// the error and the success path go on to completeAccountCreation, so a failed update does
		// not stop account creation.
		mRunscribeServiceSubject.firstElement()
			.toObservable()
			.flatMap(runscribeService -> runscribeService.updateUserAcceptedClientLicenseVersion(signedCADVersion))
			.subscribe(new CustomFullObserver<Boolean>() {
				@Override
				public void onError(final Throwable throwable) {

					LOG.error("Client data agreement versio has not been update, try to create runner anyway: ", throwable);

					presenter.completeAccountCreation(signedCADVersion);
				}

				@Override
				public void onNext(final Boolean response) {

					LOG.debug("Client data agreement version has been updated");

					presenter.completeAccountCreation(signedCADVersion);
				}
			});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Stores the default text colours so showHeight, showWeight and showBirthDate can restore
		// them after colouring a value red or white. Binding and presenter are read only after the
		// super call has set the view up.
		mOriginalTextViewColors = binding.tvHeight.getTextColors();
		isLoginAllowed = presenter.isLoginAllowed();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (getActivity() != null) {
			getActivity().setTitle(R.string.new_runscribe_user_page_title);
		}

		// Applies the flag read in onCreateView to the switch once the view exists.
		binding.swAllowLogin.setChecked(isLoginAllowed);
	}

	@Override
	public void repaintView(UserProfile.Unit unit) {
		showBirthDate(presenter.getBirthDate());
		showHeight(unit, presenter.getHeight());
		showWeight(unit, presenter.getWeight());
	}

	@Override
	public void showBirthDate(String birthDate) {
		// birthDate must not be null, since equals is called on it. The "N/A" placeholder is drawn
		// in white, and any real date uses the original colour.
		if(birthDate.equals("N/A")) {
			binding.tvBirthdate.setTextColor(Color.WHITE);
		} else {
			binding.tvBirthdate.setTextColor(mOriginalTextViewColors);
		}

		binding.tvBirthdate.setText(birthDate);
	}

	@Override
	public void showCADPage(ClientDataAgreement clientDataAgree) {
		// Opens the agreement screen with its version and content. The outcome returns to
		// onActivityResult under REQUEST_CREATE_ACCOUNT_CAD.
		startActivityForResult(ClientDataAgreementActivity.newInstance(getContext(), clientDataAgree.getVersion(), clientDataAgree.getContent()), REQUEST_CREATE_ACCOUNT_CAD);
	}

	@Override
	public void showCredentialsError() {
		// Each validation dialog has a title, a message and an OK button with no action, which
		// only dismisses it.
		runOnUiThread(() -> new AlertDialog.Builder(getContext())
			.setTitle(R.string.new_runscribe_user_page_invalid_credentials_title)
			.setMessage(R.string.new_runscribe_user_page_invalid_credentials_desc)
			.setPositiveButton(R.string.ok, null).show()
		);
	}

	@Override
	public void showHeight(UserProfile.Unit unit, float height) {
		binding.tvHeight.setText(heightToString(unit, height));

		// A zero height is drawn in red, marking a value not yet picked. Any other value gets the
		// original colour back.
		if (height == 0) {
			binding.tvHeight.setTextColor(getResources().getColor(R.color.red));
		} else {
			binding.tvHeight.setTextColor(mOriginalTextViewColors);
		}
	}

	@Override
	public void showInvalidEmailError() {
		runOnUiThread(() -> new AlertDialog.Builder(getContext())
			.setTitle(R.string.new_runscribe_user_page_invalid_email_title)
			.setMessage(R.string.new_runscribe_user_page_invalid_email_desc)
			.setPositiveButton(R.string.ok, null).show()
		);
	}

	@Override
	public void showInvalidNameError() {
		runOnUiThread(() -> new AlertDialog.Builder(getContext())
			.setTitle(R.string.new_runscribe_user_page_invalid_name_title)
			.setMessage(R.string.new_runscribe_user_page_invalid_name_desc)
			.setPositiveButton(R.string.ok, null).show()
		);
	}

	@Override
	public void showInvalidPasswordError() {
		runOnUiThread(() -> new AlertDialog.Builder(getContext())
			.setTitle(R.string.new_runscribe_user_page_invalid_password_title)
			.setMessage(R.string.new_runscribe_user_page_invalid_password_desc)
			.setPositiveButton(R.string.ok, null).show()
		);
	}

	@Override
	public void showInvitationAlert() {
		// Unlike the other alerts, pressing OK here also closes the host activity.
		runOnUiThread(() -> new AlertDialog.Builder(getContext())
			.setTitle(R.string.new_runscribe_user_page_invitation_alert_title)
			.setMessage(R.string.new_runscribe_user_page_invitation_alert_desc)
			.setPositiveButton(R.string.ok, (dialog, id) -> {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}).show()
		);
	}

	@Override
	public void showResponseError(int messageResId) {
		// Shows only the message resource supplied by the presenter, with no title.
		runOnUiThread(() -> new AlertDialog.Builder(getContext())
			.setMessage(messageResId)
			.setPositiveButton(R.string.ok, null).show()
		);
	}

	@Override
	public void showWeight(UserProfile.Unit unit, float weight) {
		binding.tvWeight.setText(weightToString(unit, weight));

		// As with height, a zero weight is shown in red and any other value in the original
		// colour.
		if (weight == 0) {
			binding.tvWeight.setTextColor(getResources().getColor(R.color.red));
		} else {
			binding.tvWeight.setTextColor(mOriginalTextViewColors);
		}
	}

	@Override
	protected FragmentNewRunscribeUserBinding getViewBinding() {
		return FragmentNewRunscribeUserBinding.inflate(getLayoutInflater());
	}

	@Override
	protected CreateRunScribeUserContract.Presenter initPresenter() {
		// The presenter is built with this fragment as its view, so its callbacks reach the
		// methods above.
		return new CreateRunScribeUserPresenter(this);
	}
}
