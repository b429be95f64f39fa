/*
 * Defines the two sides of the new-user screen. The View exposes the form fields and callbacks
 * that show values, errors and the client data agreement page. The Presenter creates the user,
 * keeps the login-allowed flag and the chosen height, weight and birth date, and hands out the
 * listeners that the picker dialogs report back to.
 */
package com.fendador.runscribe.ui.runners.newRunscribeUserFragment;

import android.app.DatePickerDialog;

import com.fendador.runscribe.activity.profile.HeightDialogFragment;
import com.fendador.runscribe.activity.profile.WeightDialogFragment;
import com.fendador.runscribe.rest.model.ClientDataAgreement;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.ui.base.baseFragment.IBaseFragment;
import com.fendador.runscribe.ui.base.baseFragment.IBaseFragmentPresenter;

public interface CreateRunScribeUserContract {

	interface View extends IBaseFragment {

		void showResponseError(int messageId);

		void showInvalidEmailError();
		void showInvalidNameError();
		void showInvalidPasswordError();
		void showCredentialsError();
		void showInvitationAlert();
		void showHeight(UserProfile.Unit unit, float height);
		void showWeight(UserProfile.Unit unit, float weight);
		void showBirthDate(String birthDate);
		void showCADPage(ClientDataAgreement clientDataAgreement);
		/**
		 * Redraws birth date, height and weight in the given unit, reading the values back from
		 * the presenter.
		 */
		void repaintView(UserProfile.Unit unit);

		String getEmail();
		String getPassword();
		String getConfirmPassword();
		String getFirstName();
		String getLastName();

	}

	interface Presenter extends IBaseFragmentPresenter {

		void createNewUser();
		/**
		 * The view calls this with the agreement version returned from the agreement screen,
		 * whether or not the server recorded that version.
		 */
		void completeAccountCreation(String signedCADVersion);
		boolean isLoginAllowed();
		void setLoginAllowed(boolean loginAllowed);
		UserProfile getLocalUserProfile();
		/**
		 * The view attaches these listeners to the dialogs it opens, so picked values go straight
		 * to the presenter.
		 */
		WeightDialogFragment.OnWeightResultListener getmOnWeightResultListener();
		HeightDialogFragment.OnHeightResultListener getmOnHeightResultListener();
		DatePickerDialog.OnDateSetListener getmOnBirthdateSelected();
		String getBirthDate();
		float getHeight();
		float getWeight();
	}
}
