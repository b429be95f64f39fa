/*
 * Exercises the profile screens opened from the navigation drawer, under Robolectric with an
 * AppHost and PodStandIn pods. Each test starts or launches the host, signs in, opens the profile
 * through a drawer row and edits fields by tapping rows, typing and setting NumberPickers. It then
 * checks the result in up to three places: the server, read back through the API service; the
 * local profile DAO; and the pod's configuration block 0xAA08. The host is kept in a field so the
 * After method can close it whichever step fails.
 */
package com.fendador.runscribe.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.profile.GeneralProfileClinicFragment;
import com.fendador.runscribe.activity.profile.ProfileFragment;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.pod.PodStandIn;

/** The runner's profile from the launcher, against the server and pod stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private AppHost host;

    @After
    public void close() {
        // host stays null when a test fails before AppHost.start or launch returns, so only a host
        // that was made is closed.
        if (host != null) {
            host.close();
        }
    }

    private static UserProfile serverProfile() {
        // Blocks for the first reply and returns its body; callers inside host.until call it again
        // and again until the server reflects an edit.
        return RunscribeApiManager.getApiService().getUserProfile().blockingFirst().body();
    }

    private static UserProfile storedProfile() {
        // Looks up the session's selected user in the local DAO, blocking for the first value.
        return new UserProfileDAO().findUserProfile(Session.get().getSelectedUser().getUserId()).blockingFirst();
    }

    private void openProfile(String drawerRow) {
        host.navigate().tap(drawerRow);
    }

    /**
     * Sets the picker's value directly, without scrolling; the change is only submitted when the
     * dialog's ok is tapped afterwards.
     */
    private void pick(String picker, int value) {
        ((NumberPicker) host.find(picker)).setValue(value);
    }

    @Test
    public void profileEditsGoToTheServerTheDbAndThePods() throws Exception {
        host = AppHost.start();
        PodStandIn left = PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071");
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        // The pod must be connected before editing, so the weight change can reach its block
        // 0xAA08.
        host.until("pod connected", 30000, () -> host.service.isConnected(left.address()));
        openProfile("Casey");
        assertTrue(host.describe().contains(GeneralProfileClinicFragment.class.getSimpleName()));
        assertTrue(host.find("61.5 kg") != null && host.find("168 cm") != null);

        host.tap("name_row").type("first_name", "Cassie").tap("ok");
        host.tap("weight_row");
        pick("integer_part", 70);
        pick("fractional_part", 0);
        host.tap("ok");
        assertTrue(host.find("70.0 kg") != null);
        // Weight 70 with fraction 0 must reach all three places; byte 1 of block 0xAA08 is
        // compared with 70.
        host.until("weight on the server, in the DB and on the pod", 10000, () ->
                serverProfile().weightKg == 70f && storedProfile().weightKg == 70f
                        && left.configuration(0xAA08)[1] == 70);
        assertEquals("Cassie", serverProfile().firstName);
        byte[] profileBlock = left.configuration(0xAA08);
        // Byte 0 is read unsigned with & 0xFF, since a height above 127 is negative as a Java
        // byte; 168 is one, a signed -88.
        assertEquals(168, profileBlock[0] & 0xFF);
        // Byte 2 is compared with the ordinal of UserProfile.Gender.FEMALE.
        assertEquals(UserProfile.Gender.FEMALE.ordinal(), profileBlock[2]);

        // the clinic page
        host.tap("btn_clinic").tap("city_row").type("tv_row", "Eugene").tap("ok");
        host.until("clinic on the server", 10000, () -> "Eugene".equals(serverProfile().getCity()));
        assertEquals("Riverside Running Lab", serverProfile().getClinicName());
        host.navigate();
        assertTrue("the drawer shows the new name", host.find("Cassie") != null);
    }

    @Test
    public void weightAndHeightDialogsConvertImperialUnits() throws Exception {
        host = AppHost.launch();
        host.signIn("coach@example.com", "coach-pass");
        openProfile("Casey");
        host.tap("units_row").tap("radio_english").tap("ok");
        // In imperial units 61.5 kg shows as 135.6 lbs (61.5 × 2.20462 ≈ 135.58) and 168 cm as 5
        // ft 6 in (168 × 0.393701 ≈ 66.1 in).
        assertTrue(host.find("135.6 lbs") != null && host.find("5 ft 6 in") != null);

        host.tap("weight_row");
        assertEquals(135, ((NumberPicker) host.find("integer_part")).getValue());
        // The weight dialog splits 135.6 into 135 on the integer picker and 6 tenths on the
        // fraction picker.
        assertEquals(6, ((NumberPicker) host.find("fractional_part")).getValue());
        pick("integer_part", 150);
        pick("fractional_part", 0);
        host.tap("ok");
        host.tap("height_row");
        assertEquals(5, ((NumberPicker) host.find("feet")).getValue());
        assertEquals(6, ((NumberPicker) host.find("inches")).getValue());
        pick("feet", 6);
        pick("inches", 0);
        host.tap("ok");
        assertTrue(host.find("150.0 lbs") != null && host.find("6 ft 0 in") != null);
        // The server keeps metric: 150 / 2.20462 ≈ 68.04 kg, and 6 ft 0 in is 72 in, 72 / 0.393701
        // ≈ 182.88 cm, each within 0.01.
        host.until("kilograms and centimetres on the server", 10000, () ->
                Math.abs(serverProfile().weightKg - 150 / 2.20462f) < 0.01f
                        && Math.abs(serverProfile().heightCm - 72 / 0.393701f) < 0.01f);
        assertEquals(UserProfile.Unit.IMPERIAL, serverProfile().getUnit());
    }

    @Test
    public void incompleteProfileAndStrideRateWarningsShowOnce() throws Exception {
        host = AppHost.launch();
        host.signIn("coach@example.com", "coach-pass");
        UserProfile edited = serverProfile();
        // A height of 0 and a stride rate threshold of 85 are written on the server before the
        // profile opens, so both warnings can show.
        edited.heightCm = 0f;
        edited.strideRateThreshhold = 85;
        RunscribeApiManager.getApiService().updateUserProfile(edited).blockingFirst();

        openProfile("Casey");
        host.until("incomplete warning", 10000, () -> host.find("Complete your profile") != null);
        host.tap("OK");
        assertTrue("then the stride rate warning", host.find("Stride rate") != null);
        host.tap("OK");
        // Each warning sets its own seen flag in the session preferences; these flags are why the
        // second opening below shows no dialog.
        assertTrue(RunscribeApp.getSessionPreferences(host.app).contains("scribe.prefs.profile_incomplete_warn_seen"));
        assertTrue(RunscribeApp.getSessionPreferences(host.app)
                .contains("scribe.prefs.stride_rate_exceed_threshold_warn_seen"));

        host.back();
        openProfile("Casey");
        // A 1000 ms pass gives any warning time to appear before the test asserts there is no
        // dialog.
        host.pass(1000);
        assertNull("no warning the second time", host.openDialog());
    }

    @Test
    public void aRunnerWithoutLoginHasAReadOnlyProfile() throws Exception {
        host = AppHost.launch();
        host.signIn("coach@example.com", "coach-pass");
        // Switches the selected user, through the title and the runner list, to a runner without
        // login.
        host.tap("Casey Coach").tap("Tom Lane");
        openProfile("Tom");
        // The trailing ] requires the simple name to end right there in the description, so a
        // longer name beginning with ProfileFragment does not match.
        assertTrue(host.describe().contains(ProfileFragment.class.getSimpleName() + "]"));
        assertTrue(host.find("Tom Lane") != null && host.find("55.0 kg") != null);
        // Every editable row is tapped in turn, and none may open a dialog.
        for (String row : new String[]{"name_row", "birthdate_row", "units_row", "gender_row", "weight_row",
                "height_row", "stride_rate_threshold_row"}) {
            host.tap(row);
            assertNull(row + " opens nothing", host.openDialog());
        }
    }
}
