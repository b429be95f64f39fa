/*
 * Each test drives the app through an AppHost under Robolectric, tapping and typing by view name,
 * then checks toasts, the current activity, Session state, stored DAO rows, files and server
 * responses. Results that come back asynchronously are awaited with until, which polls a condition
 * within a time limit in milliseconds. Every test assigns the shared host field, and the @After
 * method closes it so that one test's run ends before the next begins.
 */
package com.fendador.runscribe.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutManager;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.EULAActivity;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.SignInActivity;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Sign-in, account creation, the EULA and sign-out from the launcher, against the REST server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Assigned by each test's launch; it stays null if launch throws, which close guards against.
     */
    private AppHost host;

    /**
     * Runs after every test, whether it passed or failed, so no run of the app is left open.
     */
    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * SignInActivity must be the current screen first; tapping sign_in opens the form, and the
     * chained calls return the host.
     */
    private void signIn(String email, String password) {
        host.current(SignInActivity.class);
        host.tap("sign_in").type("email_address", email).type("password", password).tap("action_button");
    }

    @Test
    public void launchRoutesBySessionAndSignInLoadsTheAccount() throws Exception {
        host = AppHost.launch();
        host.current(SignInActivity.class);
        signIn("coach@example.com", "coach-pass");
        host.current(HomeActivity.class);
        // Loading the account finishes asynchronously, so the test polls until both pods and both
        // runners of the signed-in account are stored.
        host.until("pods and runners stored", 10000, () ->
                new UserDeviceDAO().listUserDevices().toList().blockingGet().size() == 2
                        && new UserProfileDAO().getRunners().blockingFirst().size() == 2);
        String adminId = Session.get().getAdminUser().getUserId();

        // A pod stored without a profile is given to the admin when the app is launched again.
        UserDevice orphan = new UserDeviceDAO().listUserDevices().blockingFirst();
        orphan.setUserProfileId(null);
        new UserDeviceDAO().insertOrUpdateUserDevice(orphan).blockingFirst();
        host.relaunch();
        host.current(HomeActivity.class);
        host.until("pod given to the admin", 5000, () ->
                adminId.equals(new UserDeviceDAO().findUserDevice(orphan.getAddress()).blockingFirst().getUserProfileId()));
    }

    @Test
    public void signInChecksFieldsAndCredentials() throws Exception {
        host = AppHost.launch();
        // An empty email, a malformed one and an empty password are each refused with a toast
        // before any request, so plain asserts work; the wrong password needs a server reply and
        // is awaited.
        signIn("", "x");
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        host.type("email_address", "coach@example").tap("action_button");
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        host.type("email_address", "coach@example.com").type("password", "").tap("action_button");
        assertEquals("Please enter a password.", ShadowToast.getTextOfLatestToast());
        host.type("password", "wrong").tap("action_button");
        host.until("refusal", 5000, () -> "Invalid credentials".equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped, the correct password now fails to connect, which gives "Login
        // error" and leaves the session unauthenticated.
        host.server.stop();
        host.type("password", "coach-pass").tap("action_button");
        host.until("error", 10000, () -> "Login error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.current() instanceof SignInActivity);
        assertFalse(Session.get().isAuthenticated());
    }

    @Test
    public void createAccountAfterTheEula() throws Exception {
        host = AppHost.launch();
        host.tap("create_account").type("first_name", "Nora").type("last_name", "New")
                .type("email_address", "nora@example.com").type("password", "nora-pass").tap("action_button");
        host.current(EULAActivity.class);
        // Pressing back must not leave the EULA until Agree is chosen.
        host.back();
        assertTrue("the EULA can't be left without agreeing", host.current() instanceof EULAActivity);
        host.menu("Agree");
        host.current(com.fendador.runscribe.activity.setup.DeviceSetupActivity.class);
        // Authenticating directly through the API service confirms that the account was created on
        // the server.
        assertTrue(RunscribeApiManager.getApiService().authenticate("nora@example.com", "nora-pass")
                .blockingFirst().isSuccessful());

    }

    @Test
    public void aTakenEmailCantMakeAnAccount() throws Exception {
        host = AppHost.launch();
        host.tap("create_account").type("first_name", "Casey").type("last_name", "Again")
                .type("email_address", "coach@example.com").type("password", "other").tap("action_button");
        // The account request follows agreement, and the taken email makes it fail, returning to
        // SignInActivity.
        host.menu("Agree");
        host.until("refusal", 10000, () -> "Create account failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.current() instanceof SignInActivity);
        assertFalse(Session.get().isAuthenticated());
    }

    @Test
    public void aNewerEulaIsAcceptedOnSignIn() throws Exception {
        host = AppHost.launch();
        // The account added here is expected to be shown the EULA at sign-in; after Agree, the
        // server profile must report "2.1".
        host.server.addAccount("eve@example.com", "eve-pass", "user");
        signIn("eve@example.com", "eve-pass");
        host.current(EULAActivity.class);
        host.menu("Agree");
        host.current(com.fendador.runscribe.activity.setup.DeviceSetupActivity.class);
        host.until("acceptance stored on the server", 10000, () -> "2.1".equals(
                RunscribeApiManager.getApiService().getUserProfile().blockingFirst().body().acceptedLicense));
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        host = AppHost.launch();
        signIn("coach@example.com", "coach-pass");
        host.current(HomeActivity.class);
        // The realm file is named after the admin's user id; waiting until it exists lets the test
        // check that logout deletes it.
        String realm = "user_realm_" + Session.get().getAdminUser().getUserId();
        host.until("realm written", 10000, () -> new File(host.app.getFilesDir(), realm).exists());
        host.navigate();
        // Tapping the "Casey" entry in the navigation view brings up the menu that holds logout.
        host.tap("Casey");
        host.menu("logout");
        host.current(SignInActivity.class);
        assertFalse(Session.get().isAuthenticated());
        assertNull(Session.get().getAdminUser());
        assertFalse(new File(host.app.getFilesDir(), realm).exists());
        // Signing out must also remove every dynamic launcher shortcut.
        assertTrue(host.app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
    }
}
