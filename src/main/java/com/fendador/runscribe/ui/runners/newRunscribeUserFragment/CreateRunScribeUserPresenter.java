/*
 * Drives the create-runner screen: it reads the form fields from the view, validates them, fetches
 * the client data agreement, and posts a new runner to the REST API, reporting the outcome back to
 * the view. onStart loads the admin user's stored profile. That profile's unit system drives how
 * weight and height are shown, and its agreement version decides whether the agreement page must
 * come first. Birthdate, weight and height arrive through the listener fields handed to picker
 * dialogs and are kept until create() builds the request body. setLoginAllowed must be called
 * before createNewUser, since it decides whether email and password are checked and sent.
 */
package com.fendador.runscribe.ui.runners.newRunscribeUserFragment;

import android.app.DatePickerDialog;

import retrofit2.Response;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.profile.HeightDialogFragment;
import com.fendador.runscribe.activity.profile.WeightDialogFragment;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.model.CreateRunnerBody;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.ClientDataAgreement;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.ui.base.baseFragment.BaseFragmentPresenter;
import com.fendador.scribesdk.CustomFullObserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

public class CreateRunScribeUserPresenter extends BaseFragmentPresenter<CreateRunScribeUserContract.View>
        implements CreateRunScribeUserContract.Presenter {

    private static final Logger LOG = LoggerFactory.getLogger(CreateRunScribeUserPresenter.class);

    /**
     * Stays null until the profile lookup started in onStart delivers; while it is null, a
     * successful agreement fetch always leads to the agreement page.
     */
    private UserProfile localUserProfile;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String confirmPassword;
    /**
     * Both stay 0 until a dialog returns, and are passed unchanged to setWeightInKg and
     * setHeightInCm in create().
     */
    private float weight = 0f;
    private float height = 0f;
    /**
     * Sent as-is when no date was chosen; otherwise holds a yyyy-MM-dd string set by setBirthdate.
     */
    private String birthDate = "N/A";
    private String cdaVersion;
    private boolean isLoginAllowed;

    public CreateRunScribeUserPresenter(CreateRunScribeUserContract.View view) {
        super(view);
    }

    /**
     * Builds the request from the stored fields, so createNewUser must have filled them first;
     * email and password are attached only when login is allowed, otherwise they stay unset on the
     * body.
     */
    private void create() {
        CreateRunnerBody body = new CreateRunnerBody();
        body.setFirstName(firstName);
        body.setLastName(lastName);
        body.setBirthdate(birthDate);
        body.setWeightInKg(weight);
        body.setHeightInCm(height);

        if (isLoginAllowed) {
            body.setLogin(true);
            body.setEmail(email);
            body.setPassword(password);
        }

        // The network call runs on the IO scheduler and results arrive on the main thread, so the
        // view calls below happen on the UI thread.
        RunscribeApiManager.getApiService()
                .createNewRunner(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<Response<UserProfile>>() {

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Creating new runner error : ", e);
                        view.showResponseError(R.string.new_runscribe_user_page_create_runner_error);
                    }

                    @Override
                    public void onNext(Response<UserProfile> apiResponse) {
                        // A 2xx reply with an empty body is treated as failure and falls through
                        // to the error branches.
                        if (apiResponse.isSuccessful() && apiResponse.body() != null) {
                            view.showInvitationAlert();
                        } else {
                            // Status 422 maps to the email-already-taken message; every other
                            // failure logs the error body and shows the generic message.
                            if (apiResponse.code() == 422) {
                                view.showResponseError(R.string.new_runscribe_user_page_email_already_taken_error);
                            } else {
                                // Reading string() can throw IOException. That case is logged too, so
                                // the generic error is still shown.
                                try {
                                    if (apiResponse.errorBody() != null) {
                                        LOG.error("Error creating new runner: {}", apiResponse.errorBody().string());
                                    } else {
                                        LOG.error("Error creating new runner: {}", "");
                                    }
                                } catch (IOException e) {
                                    LOG.error("Error creating new runner: ", e);
                                }
                                view.showResponseError(R.string.new_runscribe_user_page_create_runner_error);
                            }
                        }

                    }
                });
    }

    /**
     * Looks up the admin user's profile through the DAO, then caches it and repaints the view in
     * its unit system on the main thread; a failure is only logged, leaving localUserProfile null.
     */
    private void requestUserProfile() {
        UserProfileDAO userProfileDAO = new UserProfileDAO();
        userProfileDAO
                .findUserProfile(Session
                        .get()
                        .getAdminUser()
                        .getUserId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserProfile>() {

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error getting user profile. ", e);
                    }

                    @Override
                    public void onNext(UserProfile userProfile) {
                        localUserProfile = userProfile;
                        view.repaintView(userProfile.getUnit());
                    }
                });
    }

    private boolean validEmail(String email) {
        // Only trailing whitespace is stripped, so leading spaces still fail; the pattern needs a
        // dot-separated local part, at least one domain label and a final label of 2 to 7 letters.
        email = email.replaceAll("\\s+$", "");
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\." +
                "[a-zA-Z0-9_+&*-]+)*@" +
                "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                "A-Z]{2,7}$");
        Matcher mat = pattern.matcher(email);
        return mat.matches();
    }

    /**
     * Called once the agreement page is accepted; stores the agreement version and then sends the
     * create request.
     */
    @Override
    public void completeAccountCreation(String version) {
        this.cdaVersion = version;
        create();
    }

    @Override
    public void createNewUser() {
        // Fields are copied into presenter state because create() builds the body from them later,
        // possibly after the agreement page round trip.
        firstName = view.getFirstName();
        lastName = view.getLastName();
        email = view.getEmail();
        password = view.getPassword();
        confirmPassword = view.getConfirmPassword();

        // Rejected only when both names are empty; either name alone is enough.
        if (firstName.isEmpty() && lastName.isEmpty()) {
            view.showInvalidNameError();
            return;
        }
        if (isLoginAllowed) {
            if (!validEmail(email)) {
                view.showInvalidEmailError();
                return;
            }

            // A null, empty or mismatched password blocks creation; for example "abc" confirmed as
            // "abd" shows the password error.
            if (password == null || password.isEmpty() || !password.equals(confirmPassword)) {
                view.showInvalidPasswordError();
                return;
            }
        }
        // Fetches the current agreement before creating; a failed request or unsuccessful reply
        // skips the agreement check and creates the runner directly.
        RunscribeApiManager.getApiService()
                .getCDA()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<Response<ClientDataAgreement>>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error getting CDA from the server. ", e);
                        create();
                    }

                    @Override
                    public void onNext(Response<ClientDataAgreement> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            ClientDataAgreement cda = response.body();
                            // The agreement page is shown when no local profile is loaded or its
                            // stored agreement differs from the server version; only an equal
                            // version goes straight to create().
                            if (localUserProfile == null || !cda.getVersion().equals(localUserProfile.getClientDataAgreement())) {
                                view.showCADPage(cda);
                            } else {
                                create();
                            }
                        } else {
                            create();
                        }
                    }
                });
    }

    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public UserProfile getLocalUserProfile() {
        return localUserProfile;
    }

    @Override
    public float getWeight() {
        return weight;
    }

    @Override
    public DatePickerDialog.OnDateSetListener getmOnBirthdateSelected() {
        return mOnBirthdateSelected;
    }

    @Override
    public HeightDialogFragment.OnHeightResultListener getmOnHeightResultListener() {
        return mOnHeightResultListener;
    }

    @Override
    public WeightDialogFragment.OnWeightResultListener getmOnWeightResultListener() {
        return mOnWeightResultListener;
    }

    @Override
    public boolean isLoginAllowed() {
        return isLoginAllowed;
    }

    @Override
    public void onStart() {
        super.onStart();
        requestUserProfile();
    }

    /**
     * Formats with a fixed US locale so the digits stay ASCII; null resets to "N/A". The view is
     * refreshed in both cases.
     */
    public void setBirthdate(Date date) {
        if(date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            birthDate = sdf.format(date);
        } else{
            birthDate = "N/A";
        }
        view.showBirthDate(birthDate);
    }

    private DatePickerDialog.OnDateSetListener mOnBirthdateSelected = (datePicker, year, monthOfYear, dayOfMonth) -> {
        // Starts from the current time, so only the date fields change; the picker's zero-based
        // month matches Calendar.MONTH directly.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        setBirthdate(c.getTime());
    };

    /**
     * Stores the dialog result and redisplays it in the loaded profile's unit system, so the
     * profile must have arrived before the dialog returns.
     */
    public WeightDialogFragment.OnWeightResultListener mOnWeightResultListener = new WeightDialogFragment.OnWeightResultListener() {
        @Override
        public void onWeightResult(Float weight) {
            CreateRunScribeUserPresenter.this.weight = weight;
            view.showWeight(localUserProfile.getUnit(), CreateRunScribeUserPresenter.this.weight);
        }
    };

    /**
     * Same flow as the weight listener: the centimetre value is stored as-is and shown in the
     * profile's unit.
     */
    private HeightDialogFragment.OnHeightResultListener mOnHeightResultListener = new HeightDialogFragment.OnHeightResultListener(){

        @Override
        public void onHeightResult(Float heightInCm) {
            height = heightInCm;
            view.showHeight(localUserProfile.getUnit(), height);
        }
    };

    /**
     * Read by createNewUser and create(); set it before the user submits so validation and the
     * request body agree.
     */
    @Override
    public void setLoginAllowed(boolean loginAllowed) {
        isLoginAllowed = loginAllowed;
    }
}
