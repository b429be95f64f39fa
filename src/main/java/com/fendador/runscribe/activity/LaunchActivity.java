/*
 * A launch screen with no layout that routes the user on every resume and then finishes itself. It
 * loads users into the session and opens the home screen when authenticated, otherwise the sign-in
 * screen. On the authenticated path it first starts a migration that gives orphan devices to the
 * admin user and marks a profile as admin. Those subscriptions are not awaited before navigating.
 */
package com.fendador.runscribe.activity;

import io.reactivex.Observable;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.scribesdk.CustomFullObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchActivity extends Activity {
    private static final Logger LOG = LoggerFactory.getLogger(LaunchActivity.class);

    /**
     * Gives the anonymous observers below access to the logger.
     */
    static Logger getLog() {
        return LOG;
    }

    private void migrateDBItemsToAppVersion200() {
        UserDeviceDAO deviceDao = new UserDeviceDAO();
        // assign devices without a profile to the admin user
        deviceDao.listDevicesWithoutProfile().flatMap(userDevice -> {
            LOG.warn("Found device without profile: {}", userDevice.getSerialNumber());
            userDevice.setUserProfileId(Session.get().getAdminUser().getUserId());
            return deviceDao.insertOrUpdateUserDevice(userDevice);
        })
                .subscribe(new CustomFullObserver<UserDevice>() {
                    @Override
                    public void onError(Throwable e) {
                        getLog().error("Error setting userId to UserDevices: ", e);
                    }
                });

        // mark the matching profile as admin user
        UserProfileDAO userDao = new UserProfileDAO();
        // A profile that is already admin emits TRUE without a write, so repeating the migration
        // on later launches does not rewrite it.
        userDao.findUserProfileShouldBeMarkedAsAdmin().flatMap(userProfile -> {
            if (userProfile.isAdminUser()) {
                return Observable.just(Boolean.TRUE);
            } else {
                LOG.debug("User {} should become admin while migration", userProfile.getIdentifier());
                userProfile.setAdminUser(true);
                return userDao.insertOrUpdateUserProfile(userProfile.getIdentifier(), userProfile);
            }
        })
                .subscribe(new CustomFullObserver<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        getLog().error("Unable to find and set any profile as admin: ", e);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // Runs for both branches, including profiles that were already admin.
                        getLog().debug("Marked user as admin");
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Session session = Session.get();
        if (session != null) {
            // Users must be loaded before isAuthenticated and getAdminUser are consulted.
            session.loadUsers();

            if (session.isAuthenticated()) {
                LOG.info("User has a session available. Using it.");

                // Remember the user identifier for bug reporting
                FirebaseCrashlytics.getInstance().setCustomKey("User id", session.getAdminUser().getUserId());

                migrateDBItemsToAppVersion200();

                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
            } else {
                LOG.info("User is not authenticated, show login");
                Intent intent = new Intent(this, SignInActivity.class);
                startActivity(intent);
            }
        } else {
            LOG.error("There is no active session, show login");
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
        }

        // Reached on all three paths, so back navigation never returns to this screen.
        finish();
    }
}
