package com.fendador.runscribe.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fendador.runscribe.Session;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The admin's Realm file: kept across a restart of the app, deleted on sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealmSetupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        RealmSetup.signout();
    }

    /** What a new process starts from: the session read from the prefs and no Realm configured. */
    private void restartApp() throws Exception {
        Field config = RealmSetup.class.getDeclaredField("REALM_CONFIG");
        config.setAccessible(true);
        config.set(null, null);
        Session.init(context);
        RealmSetup.setupRealm(context, Session.get().getAdminUser());
    }

    @Test
    public void dataOutlivesARestartAndSignOutDeletesIt() throws Exception {
        Session.init(context);
        RealmSetup.setupRealm(context, Session.get().onUserLogin("42", "token-42"));
        new UserDeviceDAO().insertOrUpdateUserDevice(UserDeviceDAOTest.pod(7, Foot.LEFT, Placement.HEEL, true)).blockingFirst();
        File realmFile = new File(context.getFilesDir(), "user_realm_42");
        assertTrue(realmFile.exists());

        restartApp();
        assertEquals("SN7", new UserDeviceDAO().findUserDevice("AA:07").blockingFirst().getSerialNumber());

        // Sign-out as ScribeActivity does it, then the same account signs in again.
        Session.get().clearUsers();
        RealmSetup.signout();
        assertFalse(realmFile.exists());
        RealmSetup.setupRealm(context, Session.get().onUserLogin("42", "token-42"));
        assertTrue(new UserDeviceDAO().listUserDevices().toList().blockingGet().isEmpty());
    }
}
