package com.fendador.runscribe.dao;

import a5.k_2;

import com.fendador.runscribe.dao.realm.RealmDeviceTime;
import com.fendador.runscribe.model.DeviceTime;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import v5.a_2;

/**
 * DAO for device time records keyed by scribeId. Each public method does its Realm work inside
 * k_2.p and passes this instance's mExecutor to the returned chain.
 */
public class DeviceTimeDAO extends RealmDAO {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceTimeDAO.class);


    /**
     * Copies delta, scribeId and scribeTime into a plain model, so the value stays readable after
     * the try block closes the Realm.
     */
    private DeviceTime toDeviceTime(RealmDeviceTime realmDeviceTime) {
        DeviceTime deviceTime = new DeviceTime();
        deviceTime.setDelta(realmDeviceTime.getDelta());
        deviceTime.setScribeId(realmDeviceTime.getScribeId());
        deviceTime.setScribeTime(realmDeviceTime.getScribeTime());
        return deviceTime;
    }

    public k_2<Boolean> deleteAll(int scribeId) {
        return k_2.p(emitter -> {
            try (Realm realm = realm()) {
                LOG.debug("executing clear");
                realm.a();

                RealmResults<RealmDeviceTime> realmDeviceTimes = realm.v0(RealmDeviceTime.class)
                        .g("scribeId", scribeId)
                        .j();

                LOG.info("Deleting {} device times.", realmDeviceTimes.size());

                realmDeviceTimes.clear();

                realm.n();

                emitter.onNext(true);
            }
            // Completion is signalled after the try block, so the Realm is already closed by then.
            emitter.onComplete();
        }).n0(a_2.b(mExecutor));
    }


    /**
     * Emits at most one DeviceTime, the first of the descending results. When nothing matches it
     * only completes.
     */
    public k_2<DeviceTime> findByTime(int scribeId, long time) {
        return k_2.p(emitter -> {
            try (Realm realm = realm()) {
                // Order by descending time so the first result is the latest matching time.
                RealmResults<RealmDeviceTime> deviceTimes = realm.v0(RealmDeviceTime.class)
                        .g("scribeId", scribeId)
                        .q("scribeTime", time)
                        .u("scribeTime", Sort.DESCENDING)
                        .j();

                LOG.debug("The result of the query is: {}", deviceTimes);

                // An empty result emits no value, so callers see completion alone.
                if (deviceTimes != null && !deviceTimes.isEmpty()) {
                    emitter.onNext(toDeviceTime(deviceTimes.first()));
                }
            }
            emitter.onComplete();
        }).n0(a_2.b(mExecutor));
    }

    public k_2<Boolean> insert(RealmDeviceTime deviceTime) {
        return k_2.p(emitter -> {
            try (Realm realm = realm()) {
                LOG.debug("executing insert");
                realm.a();
                realm.f0(deviceTime);
                LOG.info("Inserted deviceTime {} into the realm", deviceTime);
                realm.n();
                realm.close();
                emitter.onNext(true);
            }
            emitter.onComplete();
        }).n0(a_2.b(mExecutor));
    }

    /**
     * Emits false when a stored time for the scribe lies within 1000 ms either side of the new
     * boot time. Otherwise it compares against the record from findByTime, with that record's
     * delta removed.
     */
    public k_2<Boolean> isScribeBootTimeUnique(int scribeId, long scribeBootTimeMs) {
        return k_2.p(emitter -> {
            try (Realm realm = realm()) {
                LOG.info("Check the scribe boot time {} ({} millis) for uniqueness", new Date(scribeBootTimeMs), scribeBootTimeMs);

                RealmResults<RealmDeviceTime> devicesSimilarTime = realm.v0(RealmDeviceTime.class)
                        .g("scribeId", scribeId)
                        .a("scribeTime", scribeBootTimeMs - 1000, scribeBootTimeMs + 1000)
                        .j();

                // If the similar time has been found in the DB the scribeBootTime is not unique definitely.
                // If not - we should try to find out the previous scribe boot time to compare it with the new one.
                if (devicesSimilarTime != null && !devicesSimilarTime.isEmpty()) {
                    LOG.info("Scribe boot time was find in the DB. So it's not unique");
                    emitter.onNext(false);
                } else {
                    LOG.info("Didn't find the same boot time in the DB. Trying to find the previous boot time to check the correctness...");

                    // Uses a separate DAO instance, which has its own mExecutor.
                    DeviceTime deviceTimeBeforeTheCurrent = new DeviceTimeDAO().findByTime(scribeId, scribeBootTimeMs).d(null);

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

                        // A gap of exactly 1000 ms still counts as not unique.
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
        }).n0(a_2.b(mExecutor));
    }
}
