/*
 * Stores and queries device time records per scribe in Realm and decides whether a scribe boot
 * time is new. Every public method wraps its work in Observable.create, opens a Realm from
 * RealmDAO.realm() in try-with-resources, and subscribes on the inherited single-thread mExecutor,
 * so each Realm is opened, queried and closed on that one thread. Reads go through timesBefore,
 * and each result is copied into a DeviceTime by toDeviceTime before the Realm closes.
 * isScribeBootTimeUnique combines a near-match query with the latest earlier record and that
 * record's delta.
 */
package com.fendador.runscribe.dao;

import io.reactivex.Observable;

import com.fendador.runscribe.dao.realm.RealmDeviceTime;
import com.fendador.runscribe.model.DeviceTime;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

/**
 * DAO for device time records keyed by scribeId. Each public method does its Realm work inside
 * Observable.create and passes this instance's mExecutor to the returned chain.
 */
public class DeviceTimeDAO extends RealmDAO {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceTimeDAO.class);


    /**
     * Copies delta, scribeId and scribeTime into a new DeviceTime, so the emitted value holds
     * plain fields rather than a managed Realm object, which becomes invalid once the try block
     * closes its Realm.
     */
    private DeviceTime toDeviceTime(RealmDeviceTime realmDeviceTime) {
        DeviceTime deviceTime = new DeviceTime();
        deviceTime.setDelta(realmDeviceTime.getDelta());
        deviceTime.setScribeId(realmDeviceTime.getScribeId());
        deviceTime.setScribeTime(realmDeviceTime.getScribeTime());
        return deviceTime;
    }

    /**
     * Deletes all records for the scribe inside one transaction, emits true once, then completes.
     * A scribe with no records still commits and emits true. An exception thrown in the block
     * reaches subscribers through onError, because Observable.create routes it there.
     */
    public Observable<Boolean> deleteAll(int scribeId) {
        return Observable.<Boolean>create(emitter -> {
            try (Realm realm = realm()) {
                LOG.debug("executing clear");
                realm.beginTransaction();

                RealmResults<RealmDeviceTime> realmDeviceTimes = realm.where(RealmDeviceTime.class)
                        .equalTo("scribeId", scribeId)
                        .findAll();

                LOG.info("Deleting {} device times.", realmDeviceTimes.size());

                realmDeviceTimes.deleteAllFromRealm();

                realm.commitTransaction();

                emitter.onNext(true);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.from(mExecutor));
    }


    /**
     * Emits at most one value: the record with the largest scribeTime strictly below time. For
     * example, records at 100 and 200 with time 200 yield the one at 100. When no record lies
     * below time, it only completes.
     */
    public Observable<DeviceTime> findByTime(int scribeId, long time) {
        return Observable.<DeviceTime>create(emitter -> {
            try (Realm realm = realm()) {
                RealmResults<RealmDeviceTime> deviceTimes = timesBefore(realm, scribeId, time);

                LOG.debug("The result of the query is: {}", deviceTimes);

                if (deviceTimes != null && !deviceTimes.isEmpty()) {
                    emitter.onNext(toDeviceTime(deviceTimes.first()));
                }
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    // The scribe's times before the given one, latest first.
    private static RealmResults<RealmDeviceTime> timesBefore(Realm realm, int scribeId, long time) {
        return realm.where(RealmDeviceTime.class)
                .equalTo("scribeId", scribeId)
                .lessThan("scribeTime", time)
                .sort("scribeTime", Sort.DESCENDING)
                .findAll();
    }

    /**
     * Adds the given object in its own transaction, then emits true and completes, so subscribers
     * see true only after the commit has returned.
     */
    public Observable<Boolean> insert(RealmDeviceTime deviceTime) {
        return Observable.<Boolean>create(emitter -> {
            try (Realm realm = realm()) {
                LOG.debug("executing insert");
                realm.beginTransaction();
                realm.insert(deviceTime);
                LOG.info("Inserted deviceTime {} into the realm", deviceTime);
                realm.commitTransaction();
                realm.close();
                emitter.onNext(true);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Emits one boolean: false when a stored record for the scribe lies within 1000 ms on either
     * side of the boot time; otherwise the result of a comparison against the latest earlier
     * record.
     */
    public Observable<Boolean> isScribeBootTimeUnique(int scribeId, long scribeBootTimeMs) {
        return Observable.<Boolean>create(emitter -> {
            try (Realm realm = realm()) {
                LOG.info("Check the scribe boot time {} ({} millis) for uniqueness", new Date(scribeBootTimeMs), scribeBootTimeMs);

                // between includes both ends, so a record exactly 1000 ms away already counts as a
                // match.
                RealmResults<RealmDeviceTime> devicesSimilarTime = realm.where(RealmDeviceTime.class)
                        .equalTo("scribeId", scribeId)
                        .between("scribeTime", scribeBootTimeMs - 1000, scribeBootTimeMs + 1000)
                        .findAll();

                // If the similar time has been found in the DB the scribeBootTime is not unique definitely.
                // If not - we should try to find out the previous scribe boot time to compare it with the new one.
                if (devicesSimilarTime != null && !devicesSimilarTime.isEmpty()) {
                    LOG.info("Scribe boot time was find in the DB. So it's not unique");
                    emitter.onNext(false);
                } else {
                    LOG.info("Didn't find the same boot time in the DB. Trying to find the previous boot time to check the correctness...");

                    // Same query as findByTime, run on this Realm so no other executor is needed.
                    RealmResults<RealmDeviceTime> previousTimes = timesBefore(realm, scribeId, scribeBootTimeMs);
                    // The results are sorted latest first, so first() is the closest earlier
                    // record. An empty result means this is the first boot time stored for the
                    // scribe, which counts as unique.
                    DeviceTime deviceTimeBeforeTheCurrent = previousTimes.isEmpty() ? null : toDeviceTime(previousTimes.first());

                    if (deviceTimeBeforeTheCurrent == null) {
                        LOG.info("No previous events. The scribe boot time is unique");
                        emitter.onNext(true);
                    } else {
                        long bootTimeBeforeTheCurrent = deviceTimeBeforeTheCurrent.getScribeTime();

                        LOG.info("There is boot time that was stored before - {} ({} millis) and delta {} seconds",
                                new Date(bootTimeBeforeTheCurrent),
                                bootTimeBeforeTheCurrent,
                                deviceTimeBeforeTheCurrent.getDelta());

                        // Remove the previous delta from the offset because we are interesting the difference without any delta.
                        long diff = Math.abs((scribeBootTimeMs - deviceTimeBeforeTheCurrent.getDelta() * 1000) - bootTimeBeforeTheCurrent);

                        // The delta is in seconds, hence the factor of 1000. Example: boot time
                        // 50000 and an earlier record at 40000 with delta 10 give |50000 - 10000 -
                        // 40000| = 0, so not unique. With delta 5 the diff is 5000, which exceeds
                        // 1000, so unique.
                        boolean unique = diff > 1000;

                        if (unique) {
                            LOG.info("The compared boot time is unique",diff);
                        } else {
                            LOG.info("The compared boot time is not unique");
                        }
                        emitter.onNext(unique);
                    }
                }
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.from(mExecutor));
    }
}
