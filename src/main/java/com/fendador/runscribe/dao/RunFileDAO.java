/*
 * Reads and writes run file records in Realm and turns them into RunFile model objects through
 * realmToRunFile. The Observable methods open a Realm in try-with-resources inside
 * Observable.create and subscribe on the inherited single-thread mExecutor, so each query,
 * conversion and close happens on that thread. updateStatusByUploadId instead runs on the caller's
 * thread, returns nothing and only logs failures. insertOrUpdate(RunFile) converts the model into
 * a RealmRunFile with RealmRunFile.create and hands it to the Realm-object overload.
 */
package com.fendador.runscribe.dao;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.fendador.runscribe.dao.realm.RealmRunFile;
import com.fendador.runscribe.model.RunFile;
import com.fendador.runscribe.model.RunFileStatus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

public class RunFileDAO extends RealmDAO {

    private static final Logger LOG = LoggerFactory.getLogger(RunFileDAO.class);

    /**
     * Copies the stored fields one by one into a new RunFile, so emitted values keep their data
     * after the Realm closes.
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
     * Emits one RunFile for each record that matches both the address and the status, then
     * completes. onNext runs inside the try block, so the downstream map converts each managed
     * object before the Realm closes.
     */
    public Observable<RunFile> findByDevice(String deviceAddress, RunFileStatus runFileStatus) {
        return Observable.<RealmRunFile>create(emitter -> {
            try (Realm realm = realm()) {
                int status = runFileStatus.getValue();

                List<RealmRunFile> realmRunFiles = realm.where(RealmRunFile.class)
                        .equalTo("deviceAddress", deviceAddress)
                        .equalTo("status", status)
                        .findAll();
                if (realmRunFiles != null) {
                    for (RealmRunFile runFile : realmRunFiles) {
                        emitter.onNext(runFile);
                    }
                }
            }
            emitter.onComplete();
        })
        .map(this::realmToRunFile)
        .subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Emits the first record with exactly this path, or only completes when findFirst returns
     * null. The anonymous class needs RunFileDAO.this to pass the enclosing DAO to toRunFile.
     */
    public Observable<RunFile> findByFilePath(final String path) {
        return Observable.create(new ObservableOnSubscribe<RunFile>() {
            @Override
            public void subscribe(ObservableEmitter<RunFile> emitter) throws Exception {
                try (Realm realm = realm()) {

                    RealmRunFile runFile = realm.where(RealmRunFile.class)
                            .equalTo("path", path)
                            .findFirst();

                    if (runFile != null) {
                        emitter.onNext(toRunFile(RunFileDAO.this, runFile));
                    }
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Emits a single list, empty when no record has the status, then completes. The outer catch
     * sends any exception to onError, including one thrown while closing the Realm.
     */
    public Observable<List<RunFile>> findByStatus(RunFileStatus runFileStatus) {
        return Observable.<List<RunFile>>create(emitter -> {
            try {
                try (Realm realm = realm()) {
                    RealmResults<RealmRunFile> runFiles = realm.where(RealmRunFile.class)
                            .equalTo("status", runFileStatus.getValue())
                            .findAll();

                    List<RunFile> result = new ArrayList<RunFile>();

                    for (RealmRunFile runFile : runFiles) {
                        result.add(realmToRunFile(runFile));
                    }
                    emitter.onNext(result);
                }
                emitter.onComplete();
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Writes the object in its own transaction, then emits true and completes once the commit has
     * returned.
     */
    public Observable<Boolean> insertOrUpdate(RealmRunFile runFile) {
        return Observable.<Boolean>create(emitter -> {
            try (Realm realm = realm()) {

                LOG.debug("executing insert or update");
                realm.beginTransaction();

                realm.insertOrUpdate(runFile);
                LOG.info("Inserted runfile: {} into the realm.", runFile);

                realm.commitTransaction();

                emitter.onNext(true);

            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Sets the same status on each record with this uploadId inside one transaction. With no
     * matches, the transaction commits with no changes. The status string is converted inside the
     * loop, so it is parsed once per record. Exceptions are logged and not rethrown, so the caller
     * gets no sign that the update failed.
     */
    public void updateStatusByUploadId(String uploadId, String status) {
        try (Realm realm = realm()) {
            realm.beginTransaction();
            RealmResults<RealmRunFile> runFiles = realm.where(RealmRunFile.class).equalTo("uploadId", uploadId).findAll();
            for (int i = 0; i < runFiles.size(); i ++) {
                int statusInt = RunFileStatus.fromString(status).getValue();
                runFiles.get(i).setStatus(statusInt);
                LOG.info("Updated status of file: {}", runFiles.get(i).getId());
            }

            realm.commitTransaction();
        }
        catch(Exception e) {
            LOG.error("Error updating runfile status", e);
        }
    }

    /**
     * Converts the model first. The returned Observable comes from the other overload, so the
     * write still runs on mExecutor.
     */
    public Observable<Boolean> insertOrUpdate(RunFile runFile) {
        return insertOrUpdate(RealmRunFile.create(runFile));
    }

    // Static helper that converts a Realm run file through the given DAO.
    static RunFile toRunFile(RunFileDAO runFileDAO, RealmRunFile realmRunFile) {
        // This works only because the helper is in the same class, which gives it access to the
        // private realmToRunFile.
        return runFileDAO.realmToRunFile(realmRunFile);
    }
}
