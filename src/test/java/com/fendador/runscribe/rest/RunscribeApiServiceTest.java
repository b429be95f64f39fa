/*
 * Checks that the REST client, as RunscribeApiManager builds it from the base URL in the global
 * preferences, sends the signed-in administrator's token on runner and firmware calls and the
 * selected user's token on profile calls. setUp starts a RestServer, writes its URL, then
 * initialises Session and the manager in that order. tearDown stops the server after each test.
 */
package com.fendador.runscribe.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fendador.runscribe.Constants;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.model.CreateRunnerBody;
import com.fendador.runscribe.model.User;
import com.fendador.runscribe.rest.model.AuthResult;
import com.fendador.runscribe.rest.model.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.RestServer;

/** The REST client as the app builds it, against the server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RunscribeApiServiceTest {

    private RestServer server;
    private RunscribeApiService api;

    @Before
    public void setUp() throws Exception {
        server = RestServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // The URL is committed, which writes it synchronously, before RunscribeApiManager.init, so
        // the client built next points at this server rather than at the default host.
        context.getSharedPreferences(Constants.APP_PREFS_GLOBAL, Context.MODE_PRIVATE).edit()
                .putString("scribe.prefs.api.url", server.baseUrl()).commit();
        // Session is set up before the client because signIn records the login through
        // Session.get().
        Session.init(context);
        RunscribeApiManager.init(context);
        api = RunscribeApiManager.getApiService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String email, String password) {
        // Authenticates, then stores the returned id and token as the logged-in user, so that
        // later calls through api carry that token.
        AuthResult auth = api.authenticate(email, password).blockingFirst().body();
        Session.get().onUserLogin(auth.id, auth.token);
    }

    @Test
    public void runnerAndFirmwareCallsCarryTheAdminTokenOthersTheSelectedUsers() {
        assertEquals(401, api.getAccount().blockingFirst().code()); // nobody signed in: no header
        server.addAccount("boss@example.com", "secret", "clinician", "administrator");
        signIn("boss@example.com", "secret");
        CreateRunnerBody withLogin = new CreateRunnerBody();
        withLogin.setFirstName("Rae");
        withLogin.setLogin(true);
        withLogin.setEmail("rae@example.com");
        withLogin.setPassword("pass");
        UserProfile rae = api.createNewRunner(withLogin).blockingFirst().body();
        CreateRunnerBody withoutLogin = new CreateRunnerBody();
        withoutLogin.setFirstName("Tim");
        UserProfile tim = api.createNewRunner(withoutLogin).blockingFirst().body();
        // Tim was created without a login, so the server gave him no token.
        assertNull(tim.getToken());

        // With Rae selected, her own profile comes back, and the runners list counts both runners
        // created above.
        Session.get().setSelectedUser(new User(rae.getIdentifier(), rae.getToken()));
        assertEquals(rae.getId(), api.getUserProfile().blockingFirst().body().getId());
        assertEquals(2, api.getRunnersProfiles().blockingFirst().body().getRunners().size());

        Session.get().setSelectedUser(new User(tim.getIdentifier(), tim.getToken()));
        // Tim has no token, so his profile call gets 401. The firmware and run-list calls still
        // succeed because they use the administrator's token.
        assertEquals(401, api.getUserProfile().blockingFirst().code());
        assertTrue(api.checkLatestFirmwares().blockingFirst().isSuccessful());
        assertTrue(api.runnerListRuns(tim.getId(), null, null).blockingFirst().isSuccessful());
    }
}
