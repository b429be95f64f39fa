/*
 * Serves as the base for profile screens that reload the selected user's profile on every resume
 * and pass it to subclasses through repaintUserProfile, with startRefresh and stopRefresh
 * bracketing each load. Without an auth token the profile is read only from the local DAO and
 * needToDisable is set. With a token it is fetched from the API service, a few locally kept fields
 * are merged in, the result is persisted and a UserProfileUpdatedEvent is posted. An error, an
 * empty body or a 10 second timeout on that path falls back to the cached profile. Each successful
 * load also runs one-time warning dialogs and sets the app's preferred unit. saveProfile sends the
 * current profile through the bound service.
 */
package com.fendador.runscribe.activity.profile;

import io.reactivex.Observable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.RunscribeServiceFragment;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.exceptions.ResponseBodyNullException;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.RunscribeApiService;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.event.ProfileNameWasChanged;
import com.fendador.runscribe.service.event.UserProfileUpdatedEvent;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.viewbinding.ViewBinding;

public abstract class BaseProfileClinicFragment<VB extends ViewBinding> extends RunscribeServiceFragment<VB> {

    private static final Logger LOG = LoggerFactory.getLogger(BaseProfileClinicFragment.class);
    /**
     * Starts as an empty UserProfile in onCreate, so getUserProfile is non-null after onCreate.
     * Each successful load replaces the object, and saveProfile sends whichever instance is
     * current.
     */
    private UserProfile mUserProfile;

    /**
     * Set to true when the last request found no auth token and used only local data. Subclasses
     * read it through isNeedToDisable.
     */
    private boolean needToDisable = false;
    private UserProfileDAO mUserProfileDAO;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Pan mode keeps the focused field visible when the keyboard opens instead of resizing the
        // layout. The fragment must already be attached to an activity at this point.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        mUserProfile = new UserProfile();
        mUserProfileDAO = new UserProfileDAO();
    }

    /**
     * A no-op hook. In the token-less path stopRefresh can run twice for one load (onNext and then
     * onComplete), so overrides must tolerate repeated calls.
     */
    protected void startRefresh() {

    }

    protected void stopRefresh() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up profile changes made on other screens.
        requestUserProfile();
    }

    /**
     * will check the user's profile for critical pieces of data and will alert them accordingly
     *
     * @param userProfile the profile that we are processing
     */
    private void checkUserProfile(UserProfile userProfile) {
        // Both dialogs need a Context, so a detached fragment skips the checks.
        if (getContext() == null) {
            return;
        }

        // A zero height or weight is treated as unset. Example: heightCm 175 and weightKg 0 count
        // as incomplete. The stride threshold passes only from 60 to 80 inclusive, so 59 or 81
        // triggers the warning.
        final boolean profileIncomplete = userProfile.heightCm == 0f || userProfile.weightKg == 0f;
        final boolean strideRateOutsideThreshhold = userProfile.strideRateThreshhold < 60 || userProfile.strideRateThreshhold > 80;

        if (!profileIncomplete && !strideRateOutsideThreshhold) {
            return;
        }

        final SharedPreferences prefs = RunscribeApp.getSessionPreferences(getContext());
        // Only the presence of the key is checked, so any stored value marks the warning as seen.
        final boolean needToWarnProfileIncomplete = !prefs.contains("scribe.prefs.profile_incomplete_warn_seen");
        final boolean needToWarnStrideRate = !prefs.contains("scribe.prefs.stride_rate_exceed_threshold_warn_seen");

        // At most one dialog is shown per call, and the incomplete-profile warning comes first.
        // Its OK button records the seen flag and re-runs the check. Example: height 0 and stride
        // 90 with no flags stored shows the profile dialog, then after OK the stride dialog.
        // Dismissing a dialog without OK stores nothing, so it returns on the next load.
        if (profileIncomplete && needToWarnProfileIncomplete) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.complete_profile_alert_title)
                    .setMessage(R.string.complete_profile_alert_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("scribe.prefs.profile_incomplete_warn_seen", true).apply();
                            checkUserProfile(userProfile);
                        }
                    }).show();
        } else if (strideRateOutsideThreshhold && needToWarnStrideRate) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.stride_rate_warn_alert_title)
                    .setMessage(R.string.stride_rate_warn_alert_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("scribe.prefs.stride_rate_exceed_threshold_warn_seen", true).apply();
                            // Acknowledging the stride warning posts the profile on the fragment's
                            // mBus, while the server path posts on RunscribeApp.getBus().
                            mBus.post(new UserProfileUpdatedEvent(userProfile));
                        }
                    }).show();
        }
    }

    /**
     * This is the function that gets the user profile from the local cache
     */
    private void renderProfileFromCache() {
        LOG.info("Rendering user profile data from the cache.");
        final String userId = Session.get().getSelectedUser().getUserId();
        // This is the fallback reached from the server path's onError. Unlike the token-less path,
        // it never calls stopRefresh, because the caller already has.
        mUserProfileDAO.findUserProfile(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserProfile>() {

                    @Override
                    public void onNext(@NonNull UserProfile userProfile) {
                        LOG.info("User profile information located for user with id {}", userId);
                        mUserProfile = userProfile;
                        checkUserProfile(mUserProfile);
                        repaintUserProfile(mUserProfile);
                        RunscribeApp.setPreferredUnit(mUserProfile.getUnit());
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        LOG.warn("Error loading information for user with id {}", userId, e);
                    }
                });
    }

    protected void requestUserProfile() {
        // Assumes Session has a selected user, since both the user id and the token are read from
        // it.
        final String userId = Session.get().getSelectedUser().getUserId();
        RunscribeApiService service = RunscribeApiManager.getApiService();
        startRefresh();
        final String authToken = Session.get().getSelectedUser().getAuthToken();
        // A null or empty token means local-only mode. The early return keeps the API call from
        // running at all.
        if (authToken == null || authToken.isEmpty()) {
            needToDisable = true;
            new UserProfileDAO().findUserProfile(userId).observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<UserProfile>() {
                @Override
                public void onNext(@NonNull UserProfile userProfile) {
                    mUserProfile = userProfile;
                    repaintUserProfile(mUserProfile);
                    checkUserProfile(mUserProfile);
                    RunscribeApp.setPreferredUnit(mUserProfile.getUnit());
                    stopRefresh();
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    LOG.error("Error reading user profile from the database. Skip updating navigation drawer");
                    stopRefresh();
                }

                @Override
                public void onComplete() {
                    stopRefresh();
                }
            });
            return;
        }
        needToDisable = false;
        // A userId that is not numeric makes parseInt throw inside flatMap. That error reaches
        // onError and falls back to the cache, just like a network failure.
        service.getUserProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> {
                    // Keep the server profile, merge in the locally stored fields and persist it
                    if (response.body() != null) {
                        mUserProfile = response.body();
                        mUserProfile.setId(Integer.parseInt(userId));
                        checkUserProfile(mUserProfile);
                        repaintUserProfile(mUserProfile);
                        RunscribeApp.setPreferredUnit(mUserProfile.getUnit());
                        // Because of the preceding observeOn, this runs on the main thread, so the
                        // blocking DAO read inside updateUserProfile also happens there.
                        return updateUserProfile(userId, mUserProfile);
                    } else {
                        // A response with no body is turned into an error so the subscriber falls
                        // back to the cached profile.
                        return Observable.error(new ResponseBodyNullException());
                    }
                })
                .timeout(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean aBoolean) {
                        // The Boolean from the DAO is ignored, so any emission counts as a
                        // completed update and triggers the event.
                        RunscribeApp.getBus().post(new UserProfileUpdatedEvent(mUserProfile));
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        stopRefresh();
                        LOG.warn("Error occurred while gathering profile info from server for user with id {}", userId, e);
                        renderProfileFromCache();
                    }

                    @Override
                    public void onComplete() {
                        stopRefresh();
                    }
                });
    }

    protected void repaintUserProfile(UserProfile userProfile) {

    }

    /**
     * The server copy keeps its own values, but preferredMount, the admin flag, the token and the
     * editable flag are overwritten with the stored local values. If the DAO emits nothing,
     * blockingFirst throws, and the request's onError falls back to the cache.
     */
    private Observable<Boolean> updateUserProfile(String userId, UserProfile userProfile) {
        final UserProfile localProfile = mUserProfileDAO.findUserProfile(userId).blockingFirst();

        userProfile.preferredMount = localProfile.preferredMount;
        userProfile.setAdminUser(localProfile.isAdminUser());
        userProfile.setToken(localProfile.getToken());
        userProfile.setEditable(localProfile.getEditable());

        return mUserProfileDAO.insertOrUpdateUserProfile(userId, userProfile);
    }

    protected void saveProfile(boolean isInForeground) {
        LOG.info(Constants.LoggingMarker.USER_ACTION, "User updated profile info");
        // Only the first service the subject emits is used, so each call issues exactly one save.
        // The object saved is the one returned by getUserProfile, so edits made through that
        // reference are what gets persisted.
        mRunscribeServiceSubject.firstElement().toObservable().flatMap(service -> service.saveUserProfile(mUserProfile, isInForeground)).subscribe(new CustomFullObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                LOG.info("User profile saved.");
                // ProfileNameWasChanged is posted after every successful save, whatever the
                // Boolean value and whether or not the name changed.
                mBus.post(new ProfileNameWasChanged());
            }

            @Override
            public void onError(@NonNull Throwable e) {
                LOG.error("Could not save user profile. ", e);
            }
        });
    }

    public UserProfile getUserProfile() {
        return mUserProfile;
    }

    public boolean isNeedToDisable() {
        return needToDisable;
    }
}
