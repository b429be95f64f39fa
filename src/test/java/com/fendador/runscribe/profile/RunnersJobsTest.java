/*
 * Exercises the coach's runner list and what switching runners does to pods, under Robolectric
 * with an AppHost, its server and PodStandIn pods. Tests open the list by tapping the dashboard
 * title and read its rows from the RecyclerView. They then switch, search, invite, create or
 * delete runners, checking the outcome on screen, on the server through the API service, in the
 * local DAOs and in the pods' configuration blocks. Steps depend on their order: the remote ids of
 * pods copied on a switch are saved before the server deletes the runner, so their removal can be
 * checked. The After method closes whatever host a test made.
 */
package com.fendador.runscribe.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.R;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.ClientDataAgreementActivity;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.runners.RunnersActivity;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.start.AppHost;
import com.fendador.runscribe.ui.addAdminScribe.AddAdminScribeActivity;
import com.fendador.runscribe.ui.runners.InviteRunnerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubs.pod.PodStandIn;

/** The coach's runners (switch, invite, create, delete, admin pods) from the launcher, against the server and pod stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RunnersJobsTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    private void signInWithPods(PodStandIn... pods) {
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        // Waits up to 30000 ms until each given pod's address is connected in the app's service;
        // the loop returns false at the first pod not yet connected, and with no pods the
        // condition holds at once.
        host.until("pods connected", 30000, () -> {
            for (PodStandIn pod : pods) {
                if (!host.service.isConnected(pod.address())) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Taps the dashboard's title, which names the selected runner. */
    private void openRunners(String title) {
        // The title shows the selected user's name, so callers pass the name currently selected.
        host.tap(title);
        host.current(RunnersActivity.class);
    }

    /** The names of the runner list's rows, top first. */
    private List<String> runnerRows() {
        // Only the children the RecyclerView has laid out are read, so callers settle or wait
        // before relying on the rows.
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) host.find("rv_runners");
        for (int i = 0; i < list.getChildCount(); i++) {
            // String.valueOf keeps a null name text as "null" rather than throwing.
            names.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText()));
        }
        return names;
    }

    private static List<UserProfile> serverRunners() {
        return RunscribeApiManager.getApiService().getRunnersProfiles().blockingFirst().body().getRunners();
    }

    private static List<ServerDevice> serverScribes() {
        return RunscribeApiManager.getApiService().getScribes().blockingFirst().body().scribes;
    }

    private static List<UserDevice> storedPods() {
        // Gathers every stored pod record into a list, blocking until the stream completes.
        return new UserDeviceDAO().listUserDevices().toList().blockingGet();
    }

    @Test
    public void switchToARunnerWhoGetsTheAdminSetUntilTheServerDropsHim() throws Exception {
        host = AppHost.start();
        PodStandIn left = PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071");
        PodStandIn right = PodStandIn.add("C4:7A:10:00:00:02", "0a1b2c3d4e5f6072");
        signInWithPods(left, right);
        String adminId = Session.get().getAdminUser().getUserId();
        openRunners("Casey Coach");
        // The admin row comes first with an "(admin)" suffix, then the runners.
        assertEquals(List.of("Casey Coach (admin)", "Riley Runner", "Tom Lane"), runnerRows());
        ((SearchView) host.find("search_view")).setQuery("RIL", false);
        host.settle();
        assertEquals(List.of("Riley Runner"), runnerRows());

        host.tap("Riley Runner");
        host.current(HomeActivity.class);
        assertTrue(host.find("Riley Runner") != null);
        // Switching makes the tapped runner the selected user, so the selected id must differ from
        // the admin id saved above.
        assertFalse(adminId.equals(Session.get().getSelectedUser().getUserId()));
        // The admin's two pods are copied to the runner by the switch, and the copies must appear
        // both locally and on the server.
        host.until("the admin set copied to the runner", 15000, () -> storedPods().size() == 2
                && serverScribes().size() == 2);
        // The runner's height of 180 reaches byte 0 of block 0xAA08 on both pods; & 0xFF is needed
        // since 180 is -76 as a signed byte.
        host.until("the runner's height on the pods", 15000, () -> (left.configuration(0xAA08)[0] & 0xFF) == 180
                && (right.configuration(0xAA08)[0] & 0xFF) == 180);

        // The copies' remote ids are saved now, because after the deletion the records are looked
        // up by these ids to prove they are gone.
        List<Integer> copies = storedPods().stream().map(UserDevice::getRemoteId).collect(Collectors.toList());

        // The runner is removed on the server (from another phone): the list drops him with his pods.
        int runnerId = Integer.parseInt(Session.get().getSelectedUser().getUserId());
        assertTrue(RunscribeApiManager.getApiService().deleteRunner(runnerId).blockingFirst().isSuccessful());
        openRunners("Riley Runner");
        host.until("the runner dropped", 10000, () -> runnerRows().equals(List.of("Casey Coach (admin)", "Tom Lane")));
        // Once the runner is dropped, the session falls back to the admin as selected user.
        assertEquals(adminId, Session.get().getSelectedUser().getUserId());
        host.until("his pods dropped", 5000, () -> copies.stream().allMatch(id ->
                new UserDeviceDAO().findUserDeviceByRemoteId(id).isEmpty().blockingGet()));
        host.tap("Casey Coach (admin)");
        host.current(HomeActivity.class);
        assertTrue(host.find("Casey Coach") != null);
    }

    @Test
    public void theAdminIsListedOnceThoughTheServerListsHimAsARunner() throws Exception {
        host = AppHost.start();
        // The server also lists the admin's own account as a runner, so its list has three entries
        // while the app shows the admin only once.
        host.server.addRunner("coach@example.com", "coach@example.com");
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        openRunners("Casey Coach");
        // A fixed 1000 ms pass lets the list load before its rows are read.
        host.pass(1000);
        assertEquals(List.of("Casey Coach (admin)", "Riley Runner", "Tom Lane"), runnerRows());
        assertEquals(3, serverRunners().size());
        // The admin's local profile must stay marked as admin although the server also sent it as
        // a runner.
        assertTrue(new UserProfileDAO().findUserProfile(Session.get().getAdminUser().getUserId()).blockingFirst()
                .isAdminUser());
    }

    @Test
    public void switchingIsRefusedWhileRecording() throws Exception {
        host = AppHost.start();
        PodStandIn left = PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071");
        PodStandIn right = PodStandIn.add("C4:7A:10:00:00:02", "0a1b2c3d4e5f6072");
        signInWithPods(left, right);
        String adminId = Session.get().getAdminUser().getUserId();
        host.tap("rec_button");
        // The recording must be under way, shown by the stop button, before a switch is tried.
        host.until("recording", 15000, () -> host.find("stop_button") != null);
        openRunners("Casey Coach");
        host.tap("Tom Lane");
        assertTrue(host.find("This is not supported during recording.") != null);
        // The refused switch leaves the admin selected.
        assertEquals(adminId, Session.get().getSelectedUser().getUserId());
    }

    @Test
    public void inviteAnExistingUser() throws Exception {
        host = AppHost.launch();
        host.signIn("coach@example.com", "coach-pass");
        openRunners("Casey Coach");
        host.menu("existing_user");
        host.current(InviteRunnerActivity.class);
        host.type("edt_email", "new@example").tap("btn_invite");
        // This address has no dot after the @ and is refused at once, with no wait, which the
        // direct assertion relies on.
        assertTrue(host.find("Please enter a valid email address.") != null);
        host.tap("OK").type("edt_email", "nobody@example.com").tap("btn_invite");
        // A well-formed address unknown to the server is refused by the server, so that message is
        // waited for.
        host.until("the server's refusal", 5000, () ->
                host.find("No account uses the e-mail address nobody@example.com") != null);
        // enable_editable is tapped before the valid address is sent; the server row checked at
        // the end must be editable.
        host.tap("OK").tap("enable_editable").type("edt_email", "new@example.com").tap("btn_invite");
        host.until("invited", 5000, () -> host.find("The invitation has been sent.") != null);
        host.tap("OK");
        host.current(RunnersActivity.class);
        host.until("listed", 5000, () -> host.find("new@example.com") != null);
        assertTrue(serverRunners().stream().anyMatch(r -> "new@example.com".equals(r.getEmail()) && r.getEditable()));
    }

    @Test
    public void createARunnerAfterTheNewClientDataAgreement() throws Exception {
        host = AppHost.start();
        // With agreement 1.3 published, creating a runner first stops at
        // ClientDataAgreementActivity.
        host.server.publishClientDataAgreement("1.3");
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        openRunners("Casey Coach");
        host.menu("new_user");
        host.type("edt_first_name", "Nina").type("edt_last_name", "North").tap("btn_create");
        host.current(ClientDataAgreementActivity.class);
        host.menu("Agree");
        host.until("created", 10000, () -> host.find("Runner created") != null);
        // Agreeing records 1.3 on the profile that getUserProfile returns, and only then is the
        // runner created.
        assertEquals("1.3", RunscribeApiManager.getApiService().getUserProfile().blockingFirst().body()
                .getClientDataAgreement());
        assertTrue(serverRunners().stream().anyMatch(r -> "Nina North".equals(r.getName())));
        host.tap("OK");
        host.current(RunnersActivity.class);
        host.until("listed", 5000, () -> runnerRows().contains("Nina North"));

        // A runner who may sign in needs an e-mail address no account has.
        host.menu("new_user");
        // Allowing login needs an e-mail and matching passwords; this address is already used on
        // the server, so the create is refused and InviteRunnerActivity stays current.
        host.type("edt_first_name", "Rita").tap("sw_allow_login").type("edt_email", "runner@example.com")
                .type("edt_password", "pw").type("edt_confirm_password", "pw").tap("btn_create");
        host.until("refused", 10000, () -> host.find("This email is already taken.") != null);
        assertTrue(host.current() instanceof InviteRunnerActivity);
    }

    @Test
    public void deleteARunner() throws Exception {
        host = AppHost.launch();
        host.signIn("coach@example.com", "coach-pass");
        openRunners("Casey Coach");
        host.longTap("Casey Coach (admin)");
        // A long press on the admin row opens no dialog, while a runner's row asks for
        // confirmation.
        assertNull("the admin can't be deleted", host.openDialog());
        host.longTap("Tom Lane");
        assertTrue(host.find("Delete the runner Tom Lane?") != null);
        host.tap("Delete");
        host.until("deleted", 5000, () -> !runnerRows().contains("Tom Lane"));
        assertTrue(serverRunners().stream().noneMatch(r -> "Tom Lane".equals(r.getName())));
        // The deleted runner must be gone from both the server list and the local runners in
        // UserProfileDAO.
        assertTrue(new UserProfileDAO().getRunners().blockingFirst().stream().noneMatch(r -> "Tom Lane".equals(r.getName())));
    }

    @Test
    public void giveARunnerOneOfTheAdminPods() throws Exception {
        host = AppHost.start();
        // With a third pod the admin's pods are no left and right set, so none is copied on the switch.
        host.server.addScribe("coach@example.com", "0a1b2c3d4e5f6073", "C4:7A:10:00:00:03", "left", "heel");
        PodStandIn left = PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071");
        PodStandIn right = PodStandIn.add("C4:7A:10:00:00:02", "0a1b2c3d4e5f6072");
        PodStandIn heel = PodStandIn.add("C4:7A:10:00:00:03", "0a1b2c3d4e5f6073");
        signInWithPods(left, right, heel);
        // Waits until byte 0 of block 0xAA04 on the third pod reads 0; giving the pod away later
        // turns this byte to 1.
        host.until("the third pod set up on the heel", 10000, () -> heel.configuration(0xAA04)[0] == 0);
        openRunners("Casey Coach");
        host.tap("Riley Runner");
        host.current(HomeActivity.class);
        host.navigate();
        RecyclerView drawer = (RecyclerView) host.find("drawer_options");
        // The select entry sits at the drawer's end, so the list is scrolled to its last position
        // and settled before the tap can find it.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        host.settle().tap("Select left pod");
        host.current(AddAdminScribeActivity.class);
        // The screen opens on the first pod; its serial and a selected bluetooth button show its
        // status was read, after which 80% and 3.17 must be shown.
        host.until("the first pod's status", 15000, () -> host.find("0a1b2c3d4e5f6071") != null
                && host.find("btn_bluetooth").isSelected());
        assertTrue(host.find("80%") != null && host.find("3.17") != null);

        RecyclerView carousel = (RecyclerView) host.find("rv_pods");
        carousel.smoothScrollToPosition(2);
        // After scrolling to adapter position 2, the third pod, its serial must be shown.
        host.until("the heel pod in the middle", 10000, () -> host.find("0a1b2c3d4e5f6073") != null);
        // The ViewHolder at position 2 exists only once that position is laid out, which the wait
        // above ensures.
        View heelIcon = carousel.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_device_icon);
        // Each click on the icon toggles the pod's LED: byte 0 of its LED state turns non-zero,
        // then back to 0.
        heelIcon.performClick();
        host.until("its LED lit", 10000, () -> heel.led()[0] != 0);
        heelIcon.performClick();
        host.until("its LED dimmed", 10000, () -> heel.led()[0] == 0);

        host.tap("btn_select");
        // Selecting gives only this pod to the runner: one stored record, one server scribe, and
        // byte 0 of block 0xAA04 set to 1.
        host.until("the pod given to the runner", 15000, () -> storedPods().size() == 1
                && serverScribes().size() == 1 && heel.configuration(0xAA04)[0] == 1);
        UserDevice given = storedPods().get(0);
        assertEquals("0a1b2c3d4e5f6073", given.getSerialNumber());
        // The pod is stored with mount foot 0 and not as primary, and the server lists it with
        // placement laces though it was added on the heel.
        assertEquals(0, given.getMountFoot());
        assertFalse(given.isPrimaryPod());
        assertEquals(given.getRemoteId(), serverScribes().get(0).id);
        assertEquals("laces", serverScribes().get(0).placement);
        // Once the pod is given, the select button is hidden and the carousel item shows its
        // copied icon.
        assertEquals(View.GONE, host.find("btn_select").getVisibility());
        host.until("the pod marked as given", 5000, () -> carousel.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.copied_icon).getVisibility() == View.VISIBLE);
    }
}
