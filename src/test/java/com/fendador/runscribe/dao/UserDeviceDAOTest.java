/*
 * Runs UserDeviceDAO against the Realm opened for admin 42 in each test, and builds its pods with
 * pod(). It checks which profile a pod belongs to, and that deleting a runner's profile and pods
 * leaves the admin's pods in place. It also checks how primary pods are looked up by placement and
 * foot.
 */
package com.fendador.runscribe.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pods of the signed-in admin (42) and of a runner (43), stored in the admin's Realm. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserDeviceDAOTest {

    private final UserDeviceDAO dao = new UserDeviceDAO();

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
     * Package-private, so other tests in this package can reach it. The address is "AA:0" followed
     * by the id, so id 7 gives AA:07 and id 12 gives AA:012.
     */
    static UserDevice pod(int remoteId, Foot foot, Placement placement, boolean primary) {
        UserDevice pod = new UserDevice();
        pod.setRemoteId(remoteId);
        pod.setAddress("AA:0" + remoteId);
        pod.setSerialNumber("SN" + remoteId);
        pod.setProtocol("3.1");
        pod.setMountFoot(foot.getCode());
        pod.setMountLocation(placement.getCode());
        pod.setPrimaryPod(primary);
        return pod;
    }

    @Test
    public void podBelongsToTheSelectedUserAndIsDeletedWithItsProfile() throws Exception {
        dao.insertOrUpdateUserDevice(pod(7, Foot.LEFT, Placement.HEEL, false)).blockingFirst();
        // The pod was stored with no profile id and reads back with 42, the signed-in user's id.
        assertEquals("42", dao.findUserDevice("AA:07").blockingFirst().getUserProfileId());

        // Deleting a runner takes its profile and its pods (the admin's pod stays).
        UserProfileDAO profiles = new UserProfileDAO();
        UserProfile runner = new UserProfile();
        // The runner profile gets an empty scalingFactors list and no other fields before it is
        // stored.
        runner.scalingFactors = new ArrayList<>();
        profiles.insertOrUpdateUserProfile("43", runner).blockingFirst();
        UserDevice runnerPod = pod(8, Foot.RIGHT, Placement.LACES, false);
        runnerPod.setUserProfileId("43");
        dao.insertOrUpdateUserDevice(runnerPod).blockingFirst();

        // The profile is deleted first, and the pod deletion is chained with flatMap, so it runs
        // only after the profile deletion emits. The assertion takes the result of the pod
        // deletion.
        assertTrue(profiles.deleteUserProfile("43")
                .flatMap(deleted -> dao.deleteUserDevicesRelatedToProfile("43")).blockingFirst());
        assertTrue(profiles.getRunners().blockingFirst().isEmpty());
        assertNull(dao.findUserDeviceByRemoteId(8).blockingFirst(null));
        // A missing profile ends in NotFoundException, whereas a missing pod above simply
        // completes empty. await() lets the error arrive before the check.
        profiles.findUserProfile("43").test().await().assertError(NotFoundException.class);
        assertNotNull(dao.findUserDevice("AA:07").blockingFirst(null));
    }

    @Test
    public void onePrimaryPodPerFootAndPlacement() {
        dao.insertOrUpdateUserDevice(pod(1, Foot.LEFT, Placement.HEEL, true)).blockingFirst();
        dao.insertOrUpdateUserDevice(pod(2, Foot.LEFT, Placement.LACES, false)).blockingFirst();
        dao.insertOrUpdateUserDevice(pod(3, Foot.RIGHT, Placement.LACES, false)).blockingFirst();
        dao.insertOrUpdateUserDevice(pod(4, Foot.UNKNOWN, Placement.SACRAL, true)).blockingFirst();

        // Asked for LACES and LEFT, the DAO returns pod 1, the primary LEFT HEEL pod, not pod 2,
        // the non-primary LEFT LACES pod.
        assertEquals(1, dao.userPrimaryDevice(Placement.LACES, Foot.LEFT).blockingFirst().getRemoteId());
        assertEquals(4, dao.userPrimaryDevice(Placement.SACRAL, Foot.UNKNOWN).blockingFirst().getRemoteId());
        // RIGHT has no primary pod, so the Observable errors with NoSuchElementException rather
        // than completing empty.
        dao.userPrimaryDevice(Placement.LACES, Foot.RIGHT).test().assertError(NoSuchElementException.class);
        // Two of the four pods, 1 and 4, were stored as primary.
        assertEquals(2, dao.userPrimaryDevices().blockingFirst().size());
        // findAdminDevice finds pod 3 even though it is not primary.
        assertNotNull(dao.findAdminDevice("AA:03").blockingFirst(null));
    }
}
