/*
 * Stores, looks up and deletes paired-device records in a Realm database, turning each
 * RealmUserDevice row into a UserDevice model and back through the two mapping functions. Every
 * public method returns a cold Observable, so nothing touches the database until something
 * subscribes; each subscription opens its own Realm, and most of them run on the parent's
 * mExecutor. Most queries are limited by userProfileId to the session's selected user or admin
 * user. The remote-id lookup and the serial-number fill-in ignore the user, and the no-profile
 * listing looks only for rows with no profile. Writes sit between beginTransaction and
 * commitTransaction. The filtered listings all build on listUserDevices.
 */
package com.fendador.runscribe.dao;

import io.reactivex.Observable;
import io.reactivex.Observer;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.dao.realm.RealmUserDevice;
import com.fendador.runscribe.model.User;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

import io.reactivex.functions.Function;

import io.realm.Realm;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

public class UserDeviceDAO extends RealmDAO {
    private static final Logger LOG = LoggerFactory.getLogger(UserDeviceDAO.class);

    /**
     * Copies a stored row field by field into a plain model, so callers can still use the result
     * after the Realm that produced it is closed. A null row maps to null rather than throwing.
     */
    private final Function<RealmUserDevice, UserDevice> mapToUserDevice = userDevice -> {

        if (userDevice == null) {
            return null;
        }

        UserDevice result = new UserDevice();
        result.setAddress(userDevice.getAddress());
        result.setName(userDevice.getName());
        result.setMountLocation(userDevice.getMountLocation());
        result.setMountFoot(userDevice.getMountFoot());
        result.setFirmwareVersion(userDevice.getFirmwareVersion());
        result.setHardwareVersion(userDevice.getHardwareVersion());
        result.setBatteryLevel(userDevice.getBatteryLevel());
        result.setStorageCapacity(userDevice.getStorageCapacity());
        result.setStorageUsed(userDevice.getStorageUsed());
        result.setSerialNumber(userDevice.getSerialNumber());
        result.setLedColor(userDevice.getLedColor());
        result.setRemoteId(userDevice.getRemoteId());
        result.setProtocol(userDevice.getProtocol());
        result.setBatteryType(userDevice.getBatteryType());
        result.setBatteryUsageTime(userDevice.getBatteryUsageTime());
        result.setLastKnownVoltage(userDevice.getLastKnownVoltage());
        result.setTravelModeEnabled(userDevice.isTravelModeEnabled());
        result.setRawDataEnabled(userDevice.isRawDataEnabled());
        result.setPrimaryPod(userDevice.isPrimaryPod());
        result.setUserProfileId(userDevice.getUserProfileId());

        return result;
    };

    /**
     * Reverse mapping, used only by insertOrUpdateUserDevice. Unlike the other direction it has no
     * null guard. It stores the protocol as getProtocol().getVersion(), so the model must carry a
     * non-null protocol or the call throws before anything is written.
     */
    private final Function<UserDevice, RealmUserDevice> mapToRealmDevice = userDevice -> {

        RealmUserDevice result = new RealmUserDevice();
        result.setAddress(userDevice.getAddress());
        result.setBatteryLevel(userDevice.getBatteryLevel());
        result.setMountFoot(userDevice.getMountFoot());
        result.setMountLocation(userDevice.getMountLocation());
        result.setName(userDevice.getName());
        result.setFirmwareVersion(userDevice.getFirmwareVersion());
        result.setHardwareVersion(userDevice.getHardwareVersion());
        result.setStorageUsed(userDevice.getStorageUsed());
        result.setStorageCapacity(userDevice.getStorageCapacity());
        result.setSerialNumber(userDevice.getSerialNumber());
        result.setLedColor(userDevice.getLedColor());
        result.setRemoteId(userDevice.getRemoteId());
        result.setProtocol(userDevice.getProtocol().getVersion());
        result.setBatteryType(userDevice.getBatteryType());
        result.setBatteryUsageTime(userDevice.getBatteryUsageTime());
        result.setLastKnownVoltage(userDevice.getLastKnownVoltage());
        result.setTravelModeEnabled(userDevice.isTravelModeEnabled());
        result.setRawDataEnabled(userDevice.isRawDataEnabled());
        result.setPrimaryPod(userDevice.isPrimaryPod());
        result.setUserProfileId(userDevice.getUserProfileId());

        return result;
    };

    /**
     * Takes one fully known row (address and hardwareVersion both set) for the serial number and
     * copies its address, hardware version and battery level into every row with that serial whose
     * hardwareVersion is null. For example, with three rows for one serial where only one has a
     * hardware version, the other two are filled and true is emitted. False means either no
     * complete source row or no incomplete target rows. Rows are matched by serial number alone,
     * across all users.
     */
    public Observable<Boolean> copyDeviceDetailsIfExist(String serialNumber) {

        return new Observable<Boolean>() {
            @Override
            protected void subscribeActual(Observer<? super Boolean> observer) {
                try (Realm realm = realm()) {

                    // findFirst returns null when nothing matches, which is the first false case
                    // below.
                    RealmUserDevice deviceWithAllInfoAvailable = realm.where(RealmUserDevice.class)
                            .isNotNull("address").isNotNull("hardwareVersion")
                            .equalTo("serialNumber", serialNumber)
                            .findFirst();

                    if (deviceWithAllInfoAvailable == null) {
                        LOG.warn("Didn't find device to fill out missing information for devices with serial {}", serialNumber);
                        observer.onNext(false);
                        observer.onComplete();
                        return;
                    }

                    LOG.debug("Found device to fill out missing information. serial number: {}, BT address: {}, HW: {}", serialNumber, deviceWithAllInfoAvailable.getAddress(), deviceWithAllInfoAvailable.getHardwareVersion());

                    List<RealmUserDevice> deviceWithMissingInfo = realm.where(RealmUserDevice.class)
                            .equalTo("serialNumber", serialNumber)
                            .isNull("hardwareVersion").findAll();

                    if (deviceWithMissingInfo.isEmpty()) {
                        LOG.warn("Didn't find devices with missing information. Serial number: {}", serialNumber);
                        observer.onNext(false);
                        observer.onComplete();
                        return;
                    }

                    // The fetched rows are live Realm objects, so their setters may only be called
                    // inside this open transaction; insertOrUpdate then saves each changed row.
                    realm.beginTransaction();
                    for (RealmUserDevice realmUserDevice : deviceWithMissingInfo) {
                        LOG.debug("Fill out BT address and HW version for device with id: {}", realmUserDevice.getRemoteId());
                        realmUserDevice.setAddress(deviceWithAllInfoAvailable.getAddress());
                        realmUserDevice.setHardwareVersion(deviceWithAllInfoAvailable.getHardwareVersion());
                        realmUserDevice.setBatteryLevel(deviceWithAllInfoAvailable.getBatteryLevel());
                        realm.insertOrUpdate(realmUserDevice);
                    }
                    realm.commitTransaction();
                    observer.onNext(true);
                    observer.onComplete();
                }
            }
        }.subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Deletes the selected user's device with this Bluetooth address, if there is one, and emits
     * the model copy of what was removed. Because the query also checks userProfileId, the same
     * address under another profile is left alone.
     */
    public Observable<UserDevice> deleteUserDevice(String deviceAddress) {
        return Observable.<UserDevice>create(emitter -> {
            try (Realm realm = realm()) {
                String selectedUserId = Session.get().getSelectedUser().getUserId();
                RealmUserDevice realmDevice = realm.where(RealmUserDevice.class)
                        .equalTo("address", deviceAddress)
                        .equalTo("userProfileId", selectedUserId)
                        .findFirst();

                UserDevice deletedDevice = null;
                if (realmDevice != null) {
                    // The row is mapped before deleteFromRealm because a deleted Realm object can
                    // no longer be read. Doing this after the delete would throw instead of
                    // returning the removed data.
                    deletedDevice = mapToUserDevice.apply(realmDevice);
                    realm.beginTransaction();
                    realmDevice.deleteFromRealm();
                    realm.commitTransaction();
                }

                LOG.info("Attempted to delete user device with address {}, successful = {}", deviceAddress, deletedDevice != null);
                emitter.onNext(deletedDevice);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Same flow as deleteUserDevice, but it looks the row up by serial number, still limited to
     * the selected user.
     */
    public Observable<UserDevice> deleteUserDeviceBySerialNumber(String deviceSerialNumber) {
        return Observable.<UserDevice>create(emitter -> {
            try (Realm realm = realm()) {
                String selectedUserId = Session.get().getSelectedUser().getUserId();
                RealmUserDevice realmDevice = realm.where(RealmUserDevice.class)
                        .equalTo("serialNumber", deviceSerialNumber)
                        .equalTo("userProfileId", selectedUserId)
                        .findFirst();

                UserDevice deletedDevice = null;
                if (realmDevice != null) {
                    deletedDevice = mapToUserDevice.apply(realmDevice);
                    realm.beginTransaction();
                    realmDevice.deleteFromRealm();
                    realm.commitTransaction();
                }

                LOG.info("Attempted to delete user device with serial number {}, successful = {}", deviceSerialNumber, deletedDevice != null);
                emitter.onNext(deletedDevice);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Deletes all rows with this userProfileId in one transaction. It emits true whether or not
     * any rows existed, so the result only shows that the operation finished.
     */
    public Observable<Boolean> deleteUserDevicesRelatedToProfile(String userProfileId) {
        return Observable.<Boolean>create(emitter -> {
            try (Realm realm = realm()) {
                List<RealmUserDevice> realmDevices = realm.where(RealmUserDevice.class)
                        .equalTo("userProfileId", userProfileId)
                        .findAll();

                if (realmDevices != null && realmDevices.size() > 0) {
                    realm.beginTransaction();
                    for (RealmUserDevice realmUserDevice : realmDevices) {
                        realmUserDevice.deleteFromRealm();
                    }
                    realm.commitTransaction();
                    LOG.info("Deleted devices related to profile {}", userProfileId);
                } else {
                    LOG.info("Didn't find devices related to profile {} to delete", userProfileId);
                }

                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Like findUserDevice but limited to the session's admin user. When there is no match it
     * completes without emitting, so subscribers see an empty stream rather than a null.
     */
    public Observable<UserDevice> findAdminDevice(String address) {
        return Observable.<UserDevice>create(emitter -> {
            try (Realm realm = realm()) {
                LOG.info("Searching for device.");
                String adminUserId = Session.get().getAdminUser().getUserId();

                // Get only the first device that matches query.
                RealmUserDevice realmResult = realm.where(RealmUserDevice.class)
                        .equalTo("address", address)
                        .equalTo("userProfileId", adminUserId)
                        .findFirst();

                LOG.info("The result of the query is: {}", realmResult);
                if (realmResult != null) {
                    emitter.onNext(mapToUserDevice.apply(realmResult));
                }

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Emits at most one mapped device for this address under the selected user, then completes. If
     * several rows match, only the first one found is used.
     */
    public Observable<UserDevice> findUserDevice(String address) {
        return Observable.<UserDevice>create(emitter -> {
            try (Realm realm = realm()) {
                LOG.info("Searching for device.");
                String selectedUserId = Session.get().getSelectedUser().getUserId();

                // Get only the first device that matches query.
                RealmUserDevice realmResult = realm.where(RealmUserDevice.class)
                        .equalTo("address", address)
                        .equalTo("userProfileId", selectedUserId)
                        .findFirst();

                LOG.info("The result of the query is: {}", realmResult);
                if (realmResult != null) {
                    emitter.onNext(mapToUserDevice.apply(realmResult));
                }

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Looks up by remoteId alone, with no user filter, so it can return a device that belongs to
     * any profile.
     */
    public Observable<UserDevice> findUserDeviceByRemoteId(int remoteId) {
        return Observable.<UserDevice>create(emitter -> {
            try (Realm realm = realm()) {
                LOG.info("Searching for device by remote id {}", remoteId);

                RealmUserDevice realmResult = realm.where(RealmUserDevice.class)
                        .equalTo("remoteId", remoteId)
                        .findFirst();

                LOG.info("The result of the query is: {}", realmResult);
                if (realmResult != null) {
                    emitter.onNext(mapToUserDevice.apply(realmResult));
                }

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Lookup by serial number for the selected user. A miss gives an empty stream, the same as the
     * address lookup.
     */
    public Observable<UserDevice> findUserDeviceBySerialNumber(String serialNumber) {
        return Observable.<UserDevice>create(emitter -> {
            try (Realm realm = realm()) {
                LOG.info("Searching for device.");
                String selectedUserId = Session.get().getSelectedUser().getUserId();

                // Get only the first device that matches query.
                RealmUserDevice realmResult = realm.where(RealmUserDevice.class)
                        .equalTo("serialNumber", serialNumber)
                        .equalTo("userProfileId", selectedUserId)
                        .findFirst();

                LOG.info("The result of the query is: {}", realmResult);
                if (realmResult != null) {
                    emitter.onNext(mapToUserDevice.apply(realmResult));
                }

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Saves the model as a new row or overwrites an existing one. If the model has no profile id,
     * the selected user's id is written into the caller's own object before mapping. The emitted
     * value is that same object, including the filled-in id.
     */
    public Observable<UserDevice> insertOrUpdateUserDevice(final UserDevice userDevice) {
        return Observable.<UserDevice>create(emitter -> {
            Realm realm = realm();
            realm.beginTransaction();

            // An empty string is treated the same as null here. Without this check, a device with
            // "" would be stored under a profile that no query can match.
            if (userDevice.getUserProfileId() == null || userDevice.getUserProfileId().isEmpty()) {
                userDevice.setUserProfileId(Session.get().getSelectedUser().getUserId());
            }

            realm.insertOrUpdate(mapToRealmDevice.apply(userDevice));

            LOG.info("Inserted user device {}", userDevice);

            realm.commitTransaction();
            emitter.onNext(userDevice);
            realm.close();
            emitter.onComplete();
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Always emits exactly one boolean, unlike the find methods, which emit nothing on a miss.
     * This makes it suitable where a yes or no answer is always needed.
     */
    public Observable<Boolean> isUserDeviceExists(String serialNumber) {
        return Observable.<Boolean>create(emitter -> {
            try (Realm realm = realm()) {
                LOG.info("Searching for device.");
                String selectedUserId = Session.get().getSelectedUser().getUserId();

                // Get only the first device that matches query.
                RealmUserDevice realmResult = realm.where(RealmUserDevice.class)
                        .equalTo("serialNumber", serialNumber)
                        .equalTo("userProfileId", selectedUserId)
                        .findFirst();

                LOG.info("The result of the query is: {}", realmResult);
                if (realmResult != null) {
                    // Device exists
                    emitter.onNext(true);
                } else {
                    // Device doesn't exist
                    emitter.onNext(false);
                }

                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Emits the whole result list once; flatMap then splits it into single rows and map copies
     * each into a model. There is no subscribeOn, and no scheduler sits between create and map, so
     * the mapping runs synchronously inside onNext on the subscribing thread while the Realm is
     * still open. Adding an observeOn before map would mean reading rows after the Realm is
     * closed.
     */
    public Observable<UserDevice> listAdminDevices() {
        return Observable.<List<RealmUserDevice>>create(emitter -> {
            try (Realm realm = realm()) {
                String adminUserId = Session.get().getAdminUser().getUserId();
                emitter.onNext(realm.where(RealmUserDevice.class)
                        .equalTo("userProfileId", adminUserId)
                        .findAll());

                emitter.onComplete();
            }
        }).flatMap(Observable::fromIterable)
                .map(mapToUserDevice);
    }

    /**
     * Lists rows whose userProfileId is null, meaning devices not tied to any profile, using the
     * same emit-then-map flow as listAdminDevices.
     */
    public Observable<UserDevice> listDevicesWithoutProfile() {
        return Observable.<List<RealmUserDevice>>create(emitter -> {
            try (Realm realm = realm()) {
                Session.get().getSelectedUser().getUserId();
                emitter.onNext(realm.where(RealmUserDevice.class)
                        .isNull("userProfileId").findAll());
                emitter.onComplete();
            }
        }).flatMap(Observable::fromIterable)
                .map(mapToUserDevice);
    }

    /**
     * Base stream for every filtered listing below. With no selected user it completes empty
     * instead of failing, so those listings also come back empty. Like the other list methods, it
     * has no subscribeOn and maps rows while the Realm is open.
     */
    public Observable<UserDevice> listUserDevices() {
        return Observable.<List<RealmUserDevice>>create(emitter -> {
            try (Realm realm = realm()) {
                User user = Session.get().getSelectedUser();
                if (user == null) {
                    emitter.onComplete();
                    return;
                }
                emitter.onNext(realm.where(RealmUserDevice.class)
                        .equalTo("userProfileId", user.getUserId()).findAll());
                emitter.onComplete();
            }
        }).flatMap(Observable::fromIterable)
                .map(mapToUserDevice);
    }

    /**
     * Keeps the devices whose protocol reports isAtLeast2_0; this test comes from the protocol
     * type, not from this class.
     */
    public Observable<UserDevice> listUserV2Devices() {
        return listUserDevices()
                // Filer V2 devices.
                .filter(device -> device.getProtocol().isAtLeast2_0());
    }

    /**
     * Same pattern as listUserV2Devices, filtering with isV3OrNewer instead.
     */
    public Observable<UserDevice> listUserV3OrNewerDevices() {
        return listUserDevices()
                // Filer V3 on newer devices.
                .filter(device -> device.getProtocol().isV3OrNewer());
    }

    /**
     * Finds the selected user's primary pod for one mounting spot. For SACRAL, foot is ignored and
     * the device must be mounted at the sacral code. For any other placement, the device must not
     * be sacral and its mountFoot must equal foot.getCode(). For example, asking for a non-sacral
     * placement with a given foot skips a sacral primary pod and picks the first non-sacral
     * primary pod on that foot. In both cases only V3-or-newer devices count. The non-sacral
     * branch compares against the sacral code, not against the requested placement's code.
     */
    public Observable<UserDevice> userPrimaryDevice(Placement placement, Foot foot) {
        return listUserDevices()
                // Filter the corresponding primary pod devices.
                .filter(device ->
                        placement == Placement.SACRAL ?
                                device.getProtocol().isV3OrNewer() &&
                                        device.isPrimaryPod() &&
                                        device.getMountLocation() == Placement.SACRAL.getCode() :
                                device.getProtocol().isV3OrNewer() &&
                                        device.isPrimaryPod() &&
                                        device.getMountLocation() != Placement.SACRAL.getCode() &&
                                        device.getMountFoot() == foot.getCode())
                .firstOrError()
                .toObservable();
    }

    /**
     * Collects every V3-or-newer primary pod of the selected user into one list. toList always
     * emits exactly one list, which is empty when nothing qualifies.
     */
    public Observable<List<UserDevice>> userPrimaryDevices() {
        return listUserDevices()
                // Filter the corresponding primary user devices.
                .filter(usr -> usr.getProtocol().isV3OrNewer() && usr.isPrimaryPod())
                .toList()
                .toObservable();
    }
}
