package com.fendador.runscribe.dao;

import a5.k_2;
import a5.l_2;
import a5.m_2;

import com.fendador.runscribe.dao.realm.RealmRunFile;
import com.fendador.runscribe.model.RunFile;
import com.fendador.runscribe.model.RunFileStatus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import v5.a_2;

/**
 * DAO for run files. Realm records are converted to RunFile models before they are emitted, except
 * in findByDevice, where the chain maps them.
 */
public class RunFileDAO extends RealmDAO {

    private static final Logger LOG = LoggerFactory.getLogger(RunFileDAO.class);

    /**
     * Every field is copied by hand, so a field added to RealmRunFile must also be copied here.
     */
    private RunFile realmToRunFile(RealmRunFile realmRunFile) {
        RunFile runFile = new RunFile();
        runFile.setStatus(realmRunFile.getStatus());
        runFile.setSize(realmRunFile.getSize());
        runFile.setDatetime(realmRunFile.getDatetime());
        runFile.setDeviceAddress(realmRunFile.getDeviceAddress());
        runFile.setId(realmRunFile.getId());
        runFile.setIndex(realmRunFile.getIndex());
        runFile.setPath(realmRunFile.getPath());
        runFile.setUploadId(realmRunFile.getUploadId());
        runFile.setCrc32(realmRunFile.getCrc32());
        runFile.setVoltage(realmRunFile.getVoltage());
        return runFile;
    }

    /**
     * Emits one RunFile per stored file matching both device address and status, then completes.
     * Emits nothing when none match.
     */
    public k_2<RunFile> findByDevice(String deviceAddress, RunFileStatus runFileStatus) {
        return k_2.<RealmRunFile>p(emitter -> {
            try (Realm realm = realm()) {
                // runFileStatus must not be null; its int value is what the status field holds.
                int status = runFileStatus.getValue();

                List<RealmRunFile> realmRunFiles = realm.v0(RealmRunFile.class)
                        .h("deviceAddress", deviceAddress)
                        .g("status", status)
                        .j();
                if (realmRunFiles != null) {
                    for (RealmRunFile runFile : realmRunFiles) {
                        emitter.onNext(runFile);
                    }
                }
            }
            emitter.onComplete();
        })
        .Y(this::realmToRunFile)
        .n0(a_2.b(mExecutor));
    }

    public k_2<RunFile> findByFilePath(final String path) {
        return k_2.p(new m_2<RunFile>() {
            @Override
            public void a(l_2<RunFile> emitter) throws Exception {
                try (Realm realm = realm()) {

                    RealmRunFile runFile = realm.v0(RealmRunFile.class)
                            .h("path", path)
                            .k();

                    if (runFile != null) {
                        // Inside the anonymous class, RunFileDAO.this supplies the DAO used for
                        // the conversion.
                        emitter.onNext(toRunFile(RunFileDAO.this, runFile));
                    }
                }
                emitter.onComplete();
            }
        }).n0(a_2.b(mExecutor));
    }

    /**
     * Emits a single list, possibly empty, then completes. Unlike the other methods here,
     * exceptions are routed to onError.
     */
    public k_2<List<RunFile>> findByStatus(RunFileStatus runFileStatus) {
        return k_2.p(emitter -> {
            try {
                try (Realm realm = realm()) {
                    RealmResults<RealmRunFile> runFiles = realm.v0(RealmRunFile.class)
                            .g("status", runFileStatus.getValue())
                            .j();

                    List<RunFile> result = new ArrayList<RunFile>();

                    for (RealmRunFile runFile : runFiles) {
                        result.add(realmToRunFile(runFile));
                    }
                    emitter.onNext(result);
                }
                // Completion is signalled after the Realm has closed.
                emitter.onComplete();
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        }).n0(a_2.b(mExecutor));
    }

    public k_2<Boolean> insertOrUpdate(RealmRunFile runFile) {
        return k_2.p(emitter -> {
            try (Realm realm = realm()) {

                LOG.debug("executing insert or update");
                realm.a();

                realm.g0(runFile);
                LOG.info("Inserted runfile: {} into the realm.", runFile);

                realm.n();

                emitter.onNext(true);

            }
            emitter.onComplete();
        }).n0(a_2.b(mExecutor));
    }

    /**
     * Runs on the caller's thread, not through mExecutor. Failures are logged, not thrown.
     */
    public void updateStatusByUploadId(String uploadId, String status) {
        try (Realm realm = realm()) {
            realm.a();
            RealmResults<RealmRunFile> runFiles = realm.v0(RealmRunFile.class).h("uploadId", uploadId).j();
            for (int i = 0; i < runFiles.size(); i ++) {
                // The same status value is applied to every file with the given uploadId.
                int statusInt = RunFileStatus.fromString(status).getValue();
                runFiles.get(i).setStatus(statusInt);
                LOG.info("Updated status of file: {}", runFiles.get(i).getId());
            }

            realm.n();
        }
        catch(Exception e) {
            LOG.error("Error updating runfile status", e);
        }
    }

    /**
     * Converts the model with RealmRunFile.create and reuses the Realm overload.
     */
    public k_2<Boolean> insertOrUpdate(RunFile runFile) {
        return insertOrUpdate(RealmRunFile.create(runFile));
    }

    // Static helper that converts a Realm run file through the given DAO.
    static RunFile toRunFile(RunFileDAO runFileDAO, RealmRunFile realmRunFile) {
        return runFileDAO.realmToRunFile(realmRunFile);
    }
}
