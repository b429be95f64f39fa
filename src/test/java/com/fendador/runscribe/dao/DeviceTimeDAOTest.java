/*
 * Signs in user 42 and opens that user's Realm before the test, and signs out after it. The test
 * inserts boot times for pods 7 and 8 through the DAO and checks lookup, uniqueness and deletion.
 * blockingFirst waits on each DAO Observable, so every step has finished before the next line
 * runs.
 */
package com.fendador.runscribe.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.dao.realm.RealmDeviceTime;
import com.fendador.runscribe.model.DeviceTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pod boot times kept for the upload deltas, as RunscribeService stores and clears them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceTimeDAOTest {

    private final DeviceTimeDAO dao = new DeviceTimeDAO();

    @Before
    public void signIn() {
        Context context = RuntimeEnvironment.getApplication();
        Session.init(context);
        RealmSetup.setupRealm(context, Session.get().onUserLogin("42", "token-42"));
    }

    @After
    public void signOut() {
        RealmSetup.signout();
    }

    /**
     * Builds the Realm object directly, then blocks until the DAO has stored it.
     */
    private void insert(int scribeId, long scribeTime, int delta) {
        RealmDeviceTime time = new RealmDeviceTime();
        time.setScribeId(scribeId);
        time.setScribeTime(scribeTime);
        time.setDelta(delta);
        dao.insert(time).blockingFirst();
    }

    @Test
    public void lookupFindsTheLatestTimeBeforeTheGivenOneAndChipEraseClearsThePod() {
        insert(7, 1_000_000L, 3);
        insert(7, 5_000_000L, 4);
        insert(7, 9_000_000L, 0);
        insert(8, 6_000_000L, 5);

        // For pod 7 at 6 000 000, the stored times are 1 000 000, 5 000 000 and 9 000 000. The
        // latest one before it is 5 000 000, with delta 4; pod 8's 6 000 000 is not considered.
        DeviceTime before = dao.findByTime(7, 6_000_000L).blockingFirst();
        assertEquals(5_000_000L, before.getScribeTime());
        assertEquals(4, before.getDelta());
        // Nothing stored for pod 7 lies before 1 000 000, so the Observable completes empty and
        // blockingFirst(null) returns its default.
        assertNull(dao.findByTime(7, 1_000_000L).blockingFirst(null));

        // A boot time within a second of a stored one, or of the previous one less its delta, is known.
        assertFalse(dao.isScribeBootTimeUnique(7, 5_000_900L).blockingFirst());
        // 5 000 900 is 900 from the stored 5 000 000, while 20 000 000 is far from every time
        // stored for pod 7.
        assertFalse(dao.isScribeBootTimeUnique(7, 5_004_500L).blockingFirst());
        assertTrue(dao.isScribeBootTimeUnique(7, 20_000_000L).blockingFirst());

        // deleteAll affects only pod 7: afterwards pod 7 has no time at all, while pod 8 keeps 6
        // 000 000.
        assertTrue(dao.deleteAll(7).blockingFirst());
        assertNull(dao.findByTime(7, 20_000_000L).blockingFirst(null));
        assertEquals(6_000_000L, dao.findByTime(8, 20_000_000L).blockingFirst().getScribeTime());
    }
}
