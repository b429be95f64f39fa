/*
 * Builds the per-user Realm configuration once, makes it Realm's default, and hands out Realm
 * instances from it. setupRealm does nothing for an unauthenticated session. Otherwise the first
 * call names the realm after the given user's id and stores the configuration in the volatile
 * REALM_CONFIG, and later calls reuse it whatever user they pass. On an emulator the newly
 * configured realm is wiped and seeded with two fake devices. signout deletes the realm file and
 * clears REALM_CONFIG, so the next setupRealm call builds the configuration again.
 */
package com.fendador.runscribe.dao;

import android.content.Context;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.dao.migration.Migration;
import com.fendador.runscribe.model.User;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.util.EmulatorDetector;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.HardwareVersion;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealmSetup {
    private static final Logger LOG = LoggerFactory.getLogger(RealmSetup.class);

    /**
     * Null until setupRealm builds a configuration, and null again after signout. It is volatile
     * so that the unlocked null check in setupRealm sees a value published by another thread.
     */
    private static volatile RealmConfiguration REALM_CONFIG;

    static Logger getLogger() {
        return LOG;
    }

    /**
     * Seeds two fake devices only when the device list is empty. blockingFirst holds the calling
     * thread until the emptiness check finishes. The two inserts are subscribed without waiting
     * for them, and their failures are only logged.
     */
    private static void addFakeDevices() {
        Logger log = getLogger();

        UserDeviceDAO userDeviceDao = new UserDeviceDAO();

        // See if there are any devices in the realm. If not, add a couple fake devices.
        Boolean count = userDeviceDao.listUserDevices().isEmpty().toObservable().blockingFirst();
        // Despite its name, count holds true when the list is empty; it is not a number.
        if (count) {
            log.debug("There are no devices - adding some.");

            UserDevice userDevice1 = new UserDevice();
            userDevice1.setAddress("abc123singwithme");
            userDevice1.setName("scribe-one");
            userDevice1.setFirmwareVersion("7.16");
            userDevice1.setHardwareVersion(HardwareVersion.SCRIBE_HW_V1_0.getVersion());
            userDevice1.setBatteryLevel(87);
            userDevice1.setMountLocation(0);
            userDevice1.setMountFoot(1);
            userDevice1.setProtocol("1.6");
            userDeviceDao.insertOrUpdateUserDevice(userDevice1)
                    .subscribe(new CustomFullObserver<UserDevice>() {
                        @Override
                        public void onError(Throwable e) {
                            getLogger().error("Error adding a fake device.", e);
                        }
                    });

            UserDevice userDevice2 = new UserDevice();
            userDevice2.setAddress("xyzabc");
            userDevice2.setName("scribe-two");
            userDevice2.setFirmwareVersion("6.16");
            userDevice2.setHardwareVersion(HardwareVersion.SCRIBE_HW_V1_0.getVersion());
            userDevice2.setBatteryLevel(23);
            userDevice2.setMountLocation(1);
            userDevice2.setMountFoot(0);
            userDevice2.setProtocol("1.6");
            userDeviceDao.insertOrUpdateUserDevice(userDevice2)
                    .subscribe(new CustomFullObserver<UserDevice>() {
                        @Override
                        public void onError(Throwable e) {
                            getLogger().error("Error adding a fake device.", e);
                        }
                    });
        }
    }

    /**
     * Runs setupRealm before opening the instance, so once setup has succeeded the default
     * configuration is the user's one.
     */
    public static Realm getDefaultInstance() {
        // Make sure the realm is configured for the admin user.
        RealmSetup.setupRealm(RunscribeApp.getAppContext(), Session.get().getAdminUser());

        // Then get the instance of the DB.
        return Realm.getDefaultInstance();
    }

    public static void setupRealm(Context context, User user) {
        Logger log = getLogger();

        if (!Session.get().isAuthenticated()) {
            log.debug("User is not autentificated");
            return;
        }

        // Only create the configuration if one does not exist.
        if (REALM_CONFIG == null) {
            // Checked again under the lock so only one thread builds the configuration.
            synchronized (RealmSetup.class) {
                if (REALM_CONFIG == null) {
                    // Example: a user id of 42 gives the realm name user_realm_42.
                    String realmName = "user_realm_" + user.getUserId();

                    log.info("Setting realm configuration to use name {}", realmName);

                    // Initialize the default Realm.
                    Realm.init(context.getApplicationContext());

                    // The builder needs Realm to be initialized, so Realm.init must run first.
                    RealmConfiguration config = new RealmConfiguration.Builder()
                            // Use a per user realm.
                            .name(realmName)

                            .schemaVersion(Migration.CURRENT_VERSION)

                            .migration(new Migration())

                            .build();

                    Realm.setDefaultConfiguration(config);

                    if (EmulatorDetector.isEmulator()) {
                        log.debug("Detected an emulator - clearing realm and loading fake devices.");
                        // On an emulator, each newly built configuration starts from an empty
                        // realm. This happens once per process, or again after signout.
                        Realm.deleteRealm(config);
                        // Assigned before addFakeDevices so that any setupRealm call made while
                        // seeding sees a configuration and returns without building or deleting
                        // the realm again.
                        REALM_CONFIG = config;

                        addFakeDevices();
                    } else {
                        log.debug("This is NOT an emulator.");
                        REALM_CONFIG = config;
                    }
                }
            }
        }
    }

    /**
     * Deletes the realm file for the current configuration and clears the configuration. Does
     * nothing when no configuration was built.
     */
    public static void signout() {
        getLogger().debug("signout");
        if (REALM_CONFIG != null) {
            Realm.deleteRealm(REALM_CONFIG);
            REALM_CONFIG = null;
        }
    }
}
