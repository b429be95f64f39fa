package com.fendador.runscribe.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.model.RunFile;
import com.fendador.runscribe.model.RunFileStatus;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A run file through sync and upload, as SaveAndUploadFilesOperator and the dashboard store it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RunFileDAOTest {

    private final RunFileDAO dao = new RunFileDAO();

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

    @Test
    public void statusMovesFromDeviceToDownloadedToUploadedThenFollowsTheServerByUploadId() {
        RunFile file = new RunFile();
        file.setStatus(RunFileStatus.ONDEVICE.getValue());
        file.setPath("/files/run-1.fit");
        file.setDeviceAddress("AA:07");
        file.setDatetime(1000L);
        file.setIndex(2);
        dao.insertOrUpdate(file).blockingFirst();

        RunFile synced = dao.findByFilePath("/files/run-1.fit").blockingFirst();
        synced.setStatus(RunFileStatus.DOWNLOADED.getValue());
        synced.setCrc32(123L);
        dao.insertOrUpdate(synced).blockingFirst();
        assertTrue(dao.findByDevice("AA:07", RunFileStatus.ONDEVICE).toList().blockingGet().isEmpty());

        RunFile downloaded = dao.findByDevice("AA:07", RunFileStatus.DOWNLOADED).blockingFirst();
        assertEquals(Long.valueOf(123L), downloaded.getCrc32());
        downloaded.setUploadId("up-1");
        downloaded.setStatus(RunFileStatus.UPLOADED.getValue());
        dao.insertOrUpdate(downloaded).blockingFirst();
        assertEquals("up-1", dao.findByStatus(RunFileStatus.UPLOADED).blockingFirst().get(0).getUploadId());

        dao.updateStatusByUploadId("up-1", "processed");
        List<RunFile> processed = dao.findByStatus(RunFileStatus.PROCESSED).blockingFirst();
        assertEquals(1, processed.size());
        assertEquals("/files/run-1.fit", processed.get(0).getPath());
        assertTrue(dao.findByStatus(RunFileStatus.UPLOADED).blockingFirst().isEmpty());
    }
}
