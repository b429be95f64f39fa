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
import com.fendador.runscribe.rest.model.RunListResult;
import com.fendador.runscribe.rest.model.StatSummaryResult;
import com.fendador.runscribe.rest.model.UploadResult;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.ui.runners.inviteExistingUserFragment.InviteExistingUserContract;
import com.fendador.runscribe.ui.runners.inviteExistingUserFragment.InviteExistingUserPresenter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit2.Response;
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
        context.getSharedPreferences(Constants.APP_PREFS_GLOBAL, Context.MODE_PRIVATE).edit()
                .putString("scribe.prefs.api.url", server.baseUrl()).commit();
        Session.init(context);
        RunscribeApiManager.init(context);
        api = RunscribeApiManager.getApiService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String email, String password) {
        AuthResult auth = api.authenticate(email, password).blockingFirst().body();
        Session.get().onUserLogin(auth.id, auth.token);
    }

    @Test
    public void signInIsAcceptedWithThePasswordAndRefusedWithoutIt() {
        int id = server.addAccount("ann@example.com", "secret", "user");

        Response<AuthResult> accepted = api.authenticate("ann@example.com", "secret").blockingFirst();
        assertEquals(String.valueOf(id), accepted.body().id);
        assertTrue(accepted.body().token.length() > 0);
        assertEquals(401, api.authenticate("ann@example.com", "wrong").blockingFirst().code());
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
        assertNull(tim.getToken());

        Session.get().setSelectedUser(new User(rae.getIdentifier(), rae.getToken()));
        assertEquals(rae.getId(), api.getUserProfile().blockingFirst().body().getId());
        assertEquals(2, api.getRunnersProfiles().blockingFirst().body().getRunners().size());

        Session.get().setSelectedUser(new User(tim.getIdentifier(), tim.getToken()));
        assertEquals(401, api.getUserProfile().blockingFirst().code());
        assertTrue(api.checkLatestFirmwares().blockingFirst().isSuccessful());
        assertTrue(api.runnerListRuns(tim.getId(), null, null).blockingFirst().isSuccessful());
    }

    @Test
    public void anUploadedRunIsProcessedListedAndCountedInStats() {
        server.addAccount("ann@example.com", "secret", "user");
        signIn("ann@example.com", "secret");
        byte[] file = runFile(61, 30); // 10 minutes, 30 m every 10 s, cadence 85
        CRC32 crc = new CRC32();
        crc.update(file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "run.0",
                RequestBody.create(MediaType.parse("application/octet-stream"), file));

        UploadResult upload = api.uploadRunFile("2024-05-07T07:30:00.000+02:00", file.length, 3000, crc.getValue(),
                "2024-05-07T09:00:00.000+02:00", 0, "android", "2.4.7", part).blockingFirst().body();
        assertEquals("pending", upload.status);
        assertEquals("processed", api.getUploads(upload.id).blockingFirst().body().uploads.get(0).status);
        RunListResult.Run run = api.listRuns(null, null).blockingFirst().body().runs.get(0);
        assertEquals(1800, run.distance, 0.01);
        assertEquals(600, run.time, 0.01);
        StatSummaryResult stats = api.getStats("2024-05-06", "2024-05-08").blockingFirst().body();
        assertEquals(1, stats.runs);
        assertEquals(1700, stats.steps, 0.01);
        assertEquals(1800, stats.mileage.get("2024-05-07"), 0.01);
    }

    @Test
    public void theInviteErrorMessageOfA422ReachesTheView() throws Exception {
        server.addAccount("boss@example.com", "secret", "clinician");
        signIn("boss@example.com", "secret");
        CountDownLatch shown = new CountDownLatch(1);
        String[] message = new String[1];
        InviteExistingUserContract.View view = new InviteExistingUserContract.View() {
            @Override public void showInvalidEmailError() { }
            @Override public void showInvitedDialog() { }
            @Override public void showError(int stringId) { shown.countDown(); }
            @Override public void showInviteError(String text) {
                message[0] = text;
                shown.countDown();
            }
        };

        new InviteExistingUserPresenter(view).inviteRunner("nobody@example.com", true);
        assertTrue(shown.await(10, TimeUnit.SECONDS));
        assertEquals("No account uses the e-mail address nobody@example.com", message[0]);
    }

    /** A FIT-shaped run file: header, one record definition, records every 10 s, 2-byte trailer. */
    private static byte[] runFile(int records, int metersPerRecord) {
        ByteBuffer data = ByteBuffer.allocate(18 + records * 12).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{0x40, 0, 0, 20, 0, 4, (byte) 253, 4, (byte) 0x86, 5, 4, (byte) 0x86, 4, 1, 2, 41, 2,
                (byte) 0x84}, 0, 18);
        for (int i = 0; i < records; i++) {
            data.put((byte) 0).putInt(1_000_000_000 + i * 10).putInt(i * metersPerRecord * 100).put((byte) 85)
                    .putShort((short) 2400);
        }
        ByteBuffer file = ByteBuffer.allocate(14 + data.position() + 2).order(ByteOrder.LITTLE_ENDIAN);
        file.put((byte) 14).put((byte) 0x20).putShort((short) 2132).putInt(data.position()).put(".FIT".getBytes())
                .putShort((short) 0).put(data.array(), 0, data.position());
        return file.array();
    }
}
