/*
 * Runs the sign-in screen: a background video plays behind two entry buttons that expand an
 * animated form for either signing in or creating an account, tracked by mAction and
 * mAuthInputFieldsExpanded. The action button, or the Go key on the password field, validates the
 * fields and calls the API; login goes straight to authenticate, while account creation first
 * fetches the EULA, shows EULAActivity and creates the account only when onActivityResult returns
 * the accepted version. Both paths meet in onAuthSuccess, which stores preferences, starts the
 * session and Realm, then loadUserProfile saves the server profile and, for existing users, syncs
 * devices through the service taken from mRunscribeServiceSubject. A returning user whose accepted
 * licence is missing or older than the server EULA sees EULAActivity before HomeActivity; everyone
 * else goes straight home.
 */
package com.fendador.runscribe.activity;

import io.reactivex.Observable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import retrofit2.Response;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.dao.RealmSetup;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.databinding.ActivitySignInBinding;
import com.fendador.runscribe.model.User;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.AuthResult;
import com.fendador.runscribe.rest.model.CreateAccountResponse;
import com.fendador.runscribe.rest.model.EndUserLicenseAgreement;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.scribesdk.Constants.LoggingMarker;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.VersionUtil;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignInActivity extends ScribeServiceActivity<ActivitySignInBinding> {

  /**
   * Request codes that tell onActivityResult which EULA flow returned: the one shown before
   * creating an account, or the one shown to a returning user after login.
   */
  private static final  int REQUEST_CREATE_ACCOUNT_EULA = 201;
  private static final  int REQUEST_LOGIN_EULA          = 202;
  /**
   * Duration in milliseconds of the logo-margin animation used by both expandAuthFields and
   * collapseAuthFields.
   */
  private static final long AUTH_INPUT_ANIM_SPEED      = 250;
  /**
   * Bundle key for the background video's playback position, written in onSaveInstanceState and
   * read in onRestoreInstanceState.
   */
  private static final  String STATE_OFFSET            = "scribe.video.offset";
  //Logger
  private static final Logger LOG = LoggerFactory.getLogger(SignInActivity.class);
  /* Private member variable */
  private boolean mAuthInputFieldsExpanded = false; // Track whether login fields are expanded or not
  /**
   * Set by the signIn and createAccount buttons; performAction treats any value other than
   * CREATE_ACCOUNT, including null, as a login.
   */
  private Action mAction; // The current action for the button
  /**
   * Passed to doFinally in completeAccountCreation so the spinner hides whether the request
   * succeeds, fails or is disposed.
   */
  private io.reactivex.functions.Action hideSpinner = () -> binding.spinner.setVisibility(View.GONE);
  public SignInActivity() {
  }

  @Override
  protected void initOnClickListeners() {
    // Sign-in mode hides the name fields and refills the email with the last address saved by
    // onAuthSuccess, so a returning user usually only types a password.
    binding.signIn.setOnClickListener(view ->
    {
      refreshEmailField();
      mAction = Action.SIGN_IN;
      binding.actionButton.setText(R.string.action_sign_in);
      binding.nameFields.setVisibility(View.GONE);
      binding.nameSeparator.setVisibility(View.GONE);
      expandAuthFields();
    });
    // Create-account mode shows the name fields and clears the email instead of prefilling the
    // last one used.
    binding.createAccount.setOnClickListener(view ->
    {
      mAction = Action.CREATE_ACCOUNT;
      binding.actionButton.setText(R.string.action_create_account);
      binding.nameFields.setVisibility(View.VISIBLE);
      binding.nameSeparator.setVisibility(View.VISIBLE);
      binding.emailAddress.setText("");
      expandAuthFields();
    });
    // A tap on the backdrop closes the form only while it is open; otherwise the tap does nothing.
    binding.authBackdrop.setOnClickListener(view ->
                                            {
                                              if (mAuthInputFieldsExpanded)
                                              {
                                                collapseAuthFields();
                                              }
                                            });
    binding.actionButton.setOnClickListener(view ->
                                            {
                                              performAction();
                                            });
    // Returning true for the Go key consumes the event so the keyboard's default handling does not
    // also run; any other action falls through.
    binding.password.setOnEditorActionListener((textView, actionId, event) ->
                                               {
                                                 if (actionId == EditorInfo.IME_ACTION_GO)
                                                 {
                                                   performAction();
                                                   return true;
                                                 }
                                                 else
                                                 {
                                                   return false;
                                                 }
                                               });
  }

  // Loads the user profile from the server and stores it locally
  private Observable<UserProfile> loadUserProfile( User user, boolean isNewAccount)
  {
    // Yields the profile only when the response is successful and its body is non-null. Otherwise it
    // yields an error, which the observer in onAuthSuccess turns into handleProfile(null) and a
    // direct move to home.
    return RunscribeApiManager.getApiService().getUserProfile()
                              .subscribeOn(Schedulers.io())
                              .flatMap(response ->
                                       {
                                         if (response.isSuccessful() && response.body() != null)
                                         {
                                           UserProfile profile = response.body();
                                           LOG.info("User profile data pulled from the server during sign in");
                                           // Every profile pulled here is flagged as admin, and
                                           // its unit is applied app-wide, before it is written
                                           // locally.
                                           profile.setAdminUser(true);
                                           RunscribeApp.setPreferredUnit(profile.getUnit());
                                           // After the local save, only the first service emitted
                                           // by mRunscribeServiceSubject is used; a new account
                                           // skips device sync and yields the profile at once.
                                           return new UserProfileDAO().insertOrUpdateUserProfile(user.getUserId(), profile)
                                                                      // Get ScribeService instance by using the stored value of it.
                                                                      .flatMap(saved -> mRunscribeServiceSubject.firstElement().toObservable())
                                                                      .flatMap(service -> {
                                                                         if (isNewAccount)
                                                                         {
                                                                           return Observable.just(profile);
                                                                         }
                                                                         // get scribes from server, then list the stored devices
                                                                         return service.getUserScribesFromServer(true).flatMap( scribes -> new UserDeviceDAO().listUserDevices()).toList().toObservable().observeOn(AndroidSchedulers.mainThread()).flatMap(devices -> {
                                                                           // If there are devices, we will do some initialization here.
                                                                           if (devices.size() > 0)
                                                                            {
                                                                               // Removes the welcome_on_launch flag that
                                                                               // onAuthSuccess has just set to true, but only when
                                                                               // stored devices exist.
                                                                               RunscribeApp.getSessionPreferences(this)
                                                                                                    .edit().remove("scribe.prefs.welcome_on_launch").apply();
                                                                               // connect to all devices
                                                                              service.connectAllRunscribes();
                                                                            }
                                                                            // Once runners are fetched the same profile is
                                                                            // emitted again; the onErrorResumeNext that follows
                                                                            // turns any failure in saving, device sync or runner
                                                                            // loading into the profile, so only a missing
                                                                            // profile reaches the observer's onError.
                                                                            return Observable.just(profile);
                                                                         }).flatMap( p -> service.getRunners().flatMap(runners -> Observable.just(p)));
                                                                       }).onErrorResumeNext((Throwable throwable) -> Observable.just(profile));
                                         }
                                         // Reached for a non-2xx response or a successful one with
                                         // an empty body.
                                         LOG.error("No user profile on server!");
                                         return Observable.error(new Throwable("No user profile on server!"));
                                       });
  }

  private void loadVideo()
  {
    // Each time the video is prepared it restarts from the beginning and plays once, since looping
    // is turned off.
    binding.backgroundVideo.setOnPreparedListener(mp ->
                                                  {
                                                    mp.setLooping(false);
                                                    mp.seekTo(0);
                                                    mp.start();
                                                  });
    // The portrait clip is the default; only a landscape configuration switches to the 1080p clip,
    // both addressed through the android.resource URI form that VideoView can play.
    String video = String.format("android.resource://%s/%d", getPackageName(),
                                         R.raw.login_video_portret);

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      video = String.format("android.resource://%s/%d", getPackageName(),
                                    R.raw.login_video_1080p);


    binding.backgroundVideo.setVideoURI(Uri.parse(video));
    binding.backgroundVideo.requestFocus();
  }

  /**
   * Checks run in order and stop at the first failure, showing a single toast: first and last name
   * (only in create-account mode), then email format through EmailValidator, then a non-empty
   * password. For example, a create-account attempt with an empty last name and a bad email shows
   * only "Please enter last name."
   */
  private boolean validateFields(String email, String password, String firstName, String lastName)
  {
    if (this.mAction == Action.CREATE_ACCOUNT && TextUtils.isEmpty(firstName))
    {
      Toast.makeText(getApplicationContext(), "Please enter first name.", Toast.LENGTH_SHORT)
           .show();
      return false;
    }
    if (this.mAction == Action.CREATE_ACCOUNT && TextUtils.isEmpty(lastName))
    {
      Toast.makeText(getApplicationContext(), "Please enter last name.", Toast.LENGTH_SHORT)
           .show();
      return false;
    }

    if (!EmailValidator.getInstance().isValid(email))
    {
      Toast.makeText(getApplicationContext(), "Please enter a valid email address.", Toast.LENGTH_SHORT)
           .show();
      return false;
    }

    if (TextUtils.isEmpty(password))
    {
      Toast.makeText(getApplicationContext(), "Please enter a password.", Toast.LENGTH_SHORT).show();
      return false;
    }

    return true;
  }

  /**
   * Falls back to an empty string when no address has been saved yet, which leaves the field
   * blank.
   */
  private void refreshEmailField()
  {
    String lastEmailUsed = RunscribeApp.getGlobalPreferences(this)
                                             .getString("scribe.prefs.email_addr", "");
    binding.emailAddress.setText(lastEmailUsed);
  }

  /**
   * Login overload; the null names are never read because performLogin runs only when mAction is
   * not CREATE_ACCOUNT.
   */
  private boolean validateFields(String email, String password)
  {
    return validateFields(email, password, null, null);
  }

  /**
   * The accepted EULA version comes back in the result intent; for a new user it goes into account
   * creation, for a returning user it is recorded through the service and then the home screen
   * opens.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQUEST_CREATE_ACCOUNT_EULA)
    {
      String version = EULAActivity.getVerstionFromIntent(data);
      LOG.info("v{} EULA has been accepted by a new user", version);
      completeAccountCreation(version);
    }
    else if (requestCode == REQUEST_LOGIN_EULA)
    {
      String version = EULAActivity.getVerstionFromIntent(data);
      LOG.info("v{} EULA has been accepted by logged in user", version);
      // Only the first service emitted is used, and the move to home below does not wait for the
      // update to finish.
      mRunscribeServiceSubject.firstElement().toObservable().subscribe(runscribeService ->
                                                 runscribeService.updateUserAcceptedLicenseVersion(version));
      moveToHomeActivity();
    }
  }

  /**
   * Back first closes an open form; only with the form closed does it leave the screen.
   */
  @Override
  public void onBackPressed()
  {
    if (mAuthInputFieldsExpanded)
      collapseAuthFields();
    else
      super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    refreshEmailField();
    loadVideo();
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    // The -1 default and the positive check mean a missing key or a saved position of zero leaves
    // the video where it is.
    int offset = savedInstanceState.getInt(STATE_OFFSET, -1);
    if (offset > 0)
      binding.backgroundVideo.seekTo(offset);
  }

  @Override
  public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
  {
    // Stores the current playback position in milliseconds so onRestoreInstanceState can seek back
    // to it.
    outState.putInt(STATE_OFFSET, binding.backgroundVideo.getCurrentPosition());
    super.onSaveInstanceState(outState, outPersistentState);
  }

  /**
   * Fades the action button out and hides the keyboard, then 225 ms later animates the logo margin
   * back to its default while fading the form and backdrop out together; onAuthFieldsCollapsed
   * brings the entry buttons back when the animation ends.
   */
  private void collapseAuthFields()
  {

    binding.actionButton.animate()
                        .alpha(0)
                        .setListener(new AnimatorListenerAdapter()
                        {
                          @Override
                          public void onAnimationEnd(Animator animator)
                          {
                            binding.actionButton.setVisibility(View.GONE);
                            // A ViewPropertyAnimator keeps its listener for later animations, so
                            // clearing it stops the fade-in in onAuthFieldsExpanded from also
                            // ending by hiding the button.
                            binding.actionButton.animate().setListener(null);
                          }
                        })
                        .start();
    UIUtils.hideKeyboard(SignInActivity.this);
    // The delayed block runs on the main thread, through the Handler created here, after the
    // button fade and keyboard hide have started.
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        final ViewGroup.MarginLayoutParams logoParams = (ViewGroup.MarginLayoutParams) binding.logo
                .getLayoutParams();
        ValueAnimator va = new ValueAnimator();

        // Animates from the current margin, so a collapse started mid-expand continues from
        // wherever the logo is.
        va.setIntValues(logoParams.topMargin, getResources().getDimensionPixelSize(R.dimen.logo_margin_top_default));
        va.setDuration(AUTH_INPUT_ANIM_SPEED);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
          @Override
          public void onAnimationUpdate(ValueAnimator animation)
          {
            logoParams.topMargin = (int) animation.getAnimatedValue();
            // The fraction runs from 0 to 1, so 1 minus it fades the form and backdrop from opaque
            // to clear; at fraction 0.4 both sit at alpha 0.6.
            binding.authInputContainer.setAlpha(1 - animation.getAnimatedFraction());
            binding.authBackdrop.setAlpha(1 - animation.getAnimatedFraction());

            // Setting the params again and requesting layout makes the new margin take effect on
            // every frame.
            binding.logo.setLayoutParams(logoParams);
            binding.logo.requestLayout();
            binding.logo.invalidate();
          }
        });
        va.addListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationEnd(Animator animation)
          {
            onAuthFieldsCollapsed();
          }
        });
        va.start();

        // The flag is cleared only when this delayed block runs, so for 225 ms after a collapse
        // starts the back key and backdrop still treat the form as open.
        mAuthInputFieldsExpanded = false;
      }
    }, 225);


  }

  /**
   * Reads the fields again instead of reusing those checked in performCreateAccount, so it sends
   * whatever the form holds when the EULA screen returns. The request is cut off after 10 seconds,
   * and the timeout error reaches createAccountSubscriber.onError.
   */
  private void completeAccountCreation( String eulaVersion)
  {
    String emailAddress = binding.emailAddress.getText().toString().trim();
    String password = binding.password.getText().toString().trim();
    String firstName = binding.firstName.getText().toString().trim();
    String lastName = binding.lastName.getText().toString().trim();

    RunscribeApiManager.getApiService()
                       .createNewAccount(emailAddress, password, firstName, lastName, eulaVersion)
                              .timeout(10, TimeUnit.SECONDS)
                              .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(hideSpinner)
            .subscribe(createAccountSubscriber);
  }

  /**
   * A single observer instance is shared by every create-account attempt; only a successful
   * response with a body proceeds, passing the server's email, id and token to onAuthSuccess as a
   * new account.
   */
  private CustomFullObserver<Response<CreateAccountResponse>> createAccountSubscriber = new CustomFullObserver<Response<CreateAccountResponse>>() {
    // Executing after receive the response from server.
    @Override
    public void onNext(Response<CreateAccountResponse> response)
    {
      LOG.info("Create account response: {}" + response);

      if (response.isSuccessful() && response.body() != null)
      {
        onAuthSuccess(response.body().email, response.body().id, response.body().token, true);
      } else
      {
        String toastMsg = "Create account failed";

        // An email error in the body turns the generic message into "Account already exists"; any
        // other failure keeps "Create account failed".
        if (response.body() != null && response.body().hasErrors())
        {
          if (response.body().errors.isEmailError())
            toastMsg = "Account already exists";
        }

        Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onError(Throwable throwable)
    {
      Toast.makeText(SignInActivity.this, "Create account failed", Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Hides the entry buttons, shows the form at zero alpha and animates the logo margin to its
   * expanded size while fading the form and backdrop in; the action button appears only in
   * onAuthFieldsExpanded, once the animation ends.
   */
  private void expandAuthFields()
  {
    binding.authInputContainer.setAlpha(0);
    binding.authInputContainer.setVisibility(View.VISIBLE);
    binding.signIn.setVisibility(View.GONE);
    binding.createAccount.setVisibility(View.GONE);

    final ViewGroup.MarginLayoutParams logoParams = (ViewGroup.MarginLayoutParams) binding.logo.getLayoutParams();
    ValueAnimator va = new ValueAnimator();

    va.setIntValues(logoParams.topMargin, getResources().getDimensionPixelSize(R.dimen.logo_margin_top_expanded));
    va.setDuration(AUTH_INPUT_ANIM_SPEED);
    va.addUpdateListener(valueAnimator -> {
      logoParams.topMargin = (int) valueAnimator.getAnimatedValue();
      binding.authInputContainer.setAlpha(valueAnimator.getAnimatedFraction());
      binding.authBackdrop.setAlpha(valueAnimator.getAnimatedFraction());

      binding.logo.setLayoutParams(logoParams);
      binding.logo.requestLayout();
      binding.logo.invalidate();
    });
    va.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        onAuthFieldsExpanded();
      }
    });
    va.start();

    // Set when the animation starts rather than when it ends, so the back key and backdrop can
    // collapse a form that is still expanding.
    mAuthInputFieldsExpanded = true;
  }

  /**
   * finish removes this screen from the back stack, so pressing back on the home screen does not
   * return to sign-in.
   */
  private void moveToHomeActivity()
  {
    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);

    startActivity(intent);
    finish();
  }

  // Initialize some view parameters after collapsing auth fields
  private void onAuthFieldsCollapsed()
  {
    // The entry buttons start fully transparent before becoming visible, so they fade in rather
    // than appear at once.
    binding.createAccount.setAlpha(0);
    binding.signIn.setAlpha(0);

    binding.createAccount.setVisibility(View.VISIBLE);
    binding.signIn.setVisibility(View.VISIBLE);

    binding.createAccount.animate().alpha(1).start();
    binding.signIn.animate().alpha(1).start();

    // The form is hidden only here, after collapseAuthFields has already faded it to alpha 0.
    binding.authInputContainer.setVisibility(View.GONE);
  }

  // Initialize some view parameters after expanding auth fields
  private void onAuthFieldsExpanded()
  {
    binding.actionButton.setAlpha(0);
    binding.actionButton.setVisibility(View.VISIBLE);
    binding.actionButton.animate().alpha(1).start();

    // Focus goes to the first name in create-account mode, to the password when an email is
    // already filled in, and to the email otherwise.
    if (binding.nameFields.getVisibility() == View.VISIBLE)
      binding.firstName.requestFocus();
    else if (!TextUtils.isEmpty(binding.emailAddress.getText().toString()))
      binding.password.requestFocus();
    else
      binding.emailAddress.requestFocus();

    UIUtils.showKeyboard(SignInActivity.this);
  }

  // Executed after a successful sign in or account creation.
  private void onAuthSuccess(String email, String id, String token,  boolean isNewAccount)
  {
    // Tags crash reports with the signed-in user's id.
    FirebaseCrashlytics.getInstance().setCustomKey("User id", id);
    // Update application and user preferences.
    RunscribeApp.getSessionPreferences(SignInActivity.this).edit()
                        .putBoolean("scribe.prefs.welcome_on_launch", true).apply();
    // This saved address is what refreshEmailField reads later to prefill the sign-in form.
    RunscribeApp.getGlobalPreferences(getApplicationContext()).edit()
                                 .putString("scribe.prefs.email_addr", email)
                                 .apply();
    // Session and Realm are prepared for this user ahead of loadUserProfile, which saves through
    // UserProfileDAO and UserDeviceDAO.
    User newUser = Session.get().onUserLogin(id, token);
    RealmSetup.setupRealm(SignInActivity.this, newUser);
    // Calling UserProfile from api and save the value to database and update it.
    loadUserProfile( newUser, isNewAccount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new CustomFullObserver<UserProfile>()
    {
      // Hides the spinner, then picks the next screen: new accounts and a missing profile go
      // straight home, while a returning user with a profile has the server EULA checked first.
      public void handleProfile(UserProfile profile)
      {
        binding.spinner.setVisibility(View.GONE);
        if (!isNewAccount && profile != null)
        {
          LOG.info("User logged in, let's check EULA");
          RunscribeApiManager.getApiService().getEULA()
                             .subscribeOn(Schedulers.io())
                             .observeOn(AndroidSchedulers.mainThread())
                             .subscribe(new CustomFullObserver<Response<EndUserLicenseAgreement>>()
          {
            @Override
            public void onNext(Response<EndUserLicenseAgreement> endUserLicenseAgreementApiResponse)
            {
              EndUserLicenseAgreement eula = endUserLicenseAgreementApiResponse.body();
              // A newer EULA is shown when the profile has no accepted version or VersionUtil
              // ranks the accepted one below the server's; a response without a body skips the
              // check and goes home.
              if ((null != eula)
                  && ((null == profile.acceptedLicense)
                      || (VersionUtil.compareVersions(profile.acceptedLicense, eula.getVersion()) < 0)))
              {
                LOG.info("User just logged in and there is newest version of EULA");
                Intent intent = EULAActivity.newInstance(SignInActivity.this,
                        eula.getVersion(),
                        eula.getContent());
                startActivityForResult(intent, REQUEST_LOGIN_EULA);
              } else
              {
                moveToHomeActivity();
              }
            }

            @Override
            public void onError(Throwable e)
            {
              // A failure to fetch the EULA does not block the login.
              LOG.error("Error getting latest EULA when auth success. Move to Home Activity anyway", e);
              moveToHomeActivity();
            }
          });
        }
        else
        {
          moveToHomeActivity();
        }
      }

      @Override
      public void onError(Throwable throwable)
      {
          // A profile error is handled like a missing profile, so the user still reaches the home
          // screen.
          handleProfile(null);
      }

      @Override
      public void onNext(UserProfile user)
      {
          handleProfile(user);
      }
    });
  }

  /**
   * Any value other than CREATE_ACCOUNT, including an unset mAction, takes the login path.
   */
  private void performAction()
  {
    if (mAction == Action.CREATE_ACCOUNT)
    {
      LOG.info(LoggingMarker.USER_ACTION, "Create account pressed");
      performCreateAccount();
    }
    else
    {
      LOG.info(LoggingMarker.USER_ACTION,"Login pressed");
      performLogin();
    }
  }

  /**
   * Sends no account request itself: after validation it fetches the current EULA and opens
   * EULAActivity, and completeAccountCreation creates the account once onActivityResult returns
   * the accepted version. The spinner stays visible across the EULA screen until hideSpinner runs.
   */
  private void performCreateAccount()
  {
    LOG.info("Performing create account");

    String emailAddress = binding.emailAddress.getText().toString().trim();
    String password = binding.password.getText().toString().trim();
    String firstName = binding.firstName.getText().toString().trim();
    String lastName = binding.lastName.getText().toString().trim();

    if (!validateFields(emailAddress, password, firstName, lastName)) return;
    binding.spinner.setVisibility(View.VISIBLE);
    LOG.info("Almost everything is ready to create an account. Remains to accept EULA");
    RunscribeApiManager.getApiService().getEULA()
                       .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new CustomFullObserver<Response<EndUserLicenseAgreement>>() {
      @Override
      public void onError(Throwable e)
      {
        LOG.error("Error getting EULA from the server. ", e);
        Toast.makeText(SignInActivity.this, "Create account failed", Toast.LENGTH_LONG).show();
        binding.spinner.setVisibility(View.GONE);
      }

      @Override
      public void onNext(Response<EndUserLicenseAgreement> endUserLicenseAgreementApiResponse)
      {
        EndUserLicenseAgreement eula = endUserLicenseAgreementApiResponse.body();
        Intent intent = EULAActivity.newInstance(SignInActivity.this, eula.getVersion(), eula.getContent());
        startActivityForResult(intent, REQUEST_CREATE_ACCOUNT_EULA);
      }
    });
  }

  /**
   * A 2xx response still needs a body with success set before onAuthSuccess runs; a 401 shows
   * "Invalid credentials", any other failure "Login error", and every failure hides the spinner
   * and clears the password.
   */
  private void performLogin()
  {
    String emailAddress = binding.emailAddress.getText().toString().trim();
    String password = binding.password.getText().toString().trim();

    if (validateFields(emailAddress, password))
    {
      binding.spinner.setVisibility(View.VISIBLE);
      RunscribeApiManager.getApiService().authenticate(emailAddress, password)
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new CustomFullObserver<Response<AuthResult>>() {
                  @Override
                  public void onError(Throwable e)
                  {
                    LOG.error("Login error : ", e);
                    Toast.makeText(SignInActivity.this.getApplicationContext(), "Login error", Toast.LENGTH_SHORT)
                         .show();
                    binding.spinner.setVisibility(View.GONE);
                    binding.password.setText("");
                  }

                  @Override
                  public void onNext(Response<AuthResult> authResult)
                  {
                    if (authResult.isSuccessful())
                    {
                      AuthResult result = authResult.body();

                      if (null != result && result.success)
                      {
                          // On success the spinner stays visible until handleProfile hides it
                          // after the profile load.
                          onAuthSuccess(emailAddress, result.id, result.token, false);
                      }
                      else
                      {
                          LOG.info("Auth response: {}", result);
                          Toast.makeText(SignInActivity.this.getApplicationContext(), "Login error", Toast.LENGTH_SHORT)
                               .show();
                          binding.spinner.setVisibility(View.GONE);
                          binding.password.setText("");
                      }
                    }
                    else
                    {
                      if (authResult.code() == HttpURLConnection.HTTP_UNAUTHORIZED)
                        Toast.makeText(SignInActivity.this.getApplicationContext(), "Invalid credentials", Toast.LENGTH_SHORT)
                             .show();
                      else
                        Toast.makeText(SignInActivity.this.getApplicationContext(), "Login error", Toast.LENGTH_SHORT)
                             .show();

                      binding.spinner.setVisibility(View.GONE);
                      binding.password.setText("");
                    }
                  }
              });
    }
  }

  @Override
  protected ActivitySignInBinding getViewBinding()
  {
    return ActivitySignInBinding.inflate(getLayoutInflater());
  }

  /* The action that this button will trigger (depends on state/context) */
  private enum Action
  {
    /**
     * Picks the request performAction sends: CREATE_ACCOUNT goes through the EULA to account
     * creation, SIGN_IN goes to authenticate.
     */
    CREATE_ACCOUNT, SIGN_IN
  }
}
