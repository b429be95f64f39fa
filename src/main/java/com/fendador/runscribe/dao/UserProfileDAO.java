/*
 * Stores and reads runner profiles in a local Realm database and exposes each operation as an
 * RxJava Observable that runs on the executor inherited from RealmDAO. Writes go through
 * createRealmObject, which flattens a REST UserProfile, including its list of scaling factors,
 * into one RealmUserProfile row keyed by a string user id. Reads come back through
 * realmToUserProfile. Each operation opens its own Realm in try-with-resources. No observeOn sits
 * between create and the later operators, so conversion runs synchronously inside onNext while
 * that Realm is still open. getRunners depends on Session already holding an admin user.
 */
package com.fendador.runscribe.dao;

import io.reactivex.Observable;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.dao.realm.RealmUserProfile;
import com.fendador.runscribe.rest.model.ScalingFactor;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

public class UserProfileDAO extends RealmDAO {

    private static final Logger LOG = LoggerFactory.getLogger(UserProfileDAO.class);

    /**
     * Builds an unmanaged RealmUserProfile from profile. profile.scalingFactors and
     * profile.preferredMount must be non-null, since the loop iterates the list and getCode
     * dereferences the mount.
     */
    private RealmObject createRealmObject(String userId, UserProfile profile) {
        RealmUserProfile realmProfile = new RealmUserProfile();
        realmProfile.setUserId(userId);
        realmProfile.setFirstName(profile.firstName);
        realmProfile.setLastName(profile.lastName);
        realmProfile.setName(profile.getName());
        realmProfile.setWeightKg(profile.weightKg);
        realmProfile.setHeight(profile.heightCm);
        realmProfile.setBirthdate(profile.getBirthDate());
        realmProfile.setGender(profile.gender);
        realmProfile.setYearsRunning(profile.yearsRunning);
        realmProfile.setUnits(profile.units);
        realmProfile.setHeight(profile.heightCm);
        realmProfile.setStrideRate(profile.strideRateThreshhold);
        realmProfile.setPreferredMount(profile.preferredMount.getCode());
        realmProfile.setAcceptedLicense(profile.acceptedLicense);
        // Each factor fills one of four fixed columns chosen by foot and placement, and a factor
        // with any other foot or placement is dropped. When two factors share a slot the later one
        // in the list wins: LEFT/HEEL 1.02 followed by LEFT/HEEL 0.98 stores 0.98. A slot with no
        // matching factor is not set here.
        for (ScalingFactor factor : profile.scalingFactors) {
            if (factor.getFoot() == Foot.LEFT) {
                if (factor.getPlacement() == Placement.HEEL) {
                    realmProfile.setScalingFactorLeftHeel(factor.getValue());
                } else if (factor.getPlacement() == Placement.LACES) {
                    realmProfile.setScalingFactorLeftLaces(factor.getValue());
                }
            } else if (factor.getFoot() == Foot.RIGHT) {
                if (factor.getPlacement() == Placement.HEEL) {
                    realmProfile.setScalingFactorRightHeel(factor.getValue());
                } else if (factor.getPlacement() == Placement.LACES) {
                    realmProfile.setScalingFactorRightLaces(factor.getValue());
                }
            }
        }
        realmProfile.setDistanceMode(profile.distanceMode);
        realmProfile.setFitDebug(profile.fitDebug);

        realmProfile.setAdminUser(profile.isAdminUser());
        realmProfile.setEmail(profile.getEmail());
        realmProfile.setPhone(profile.getPhone());
        realmProfile.setEditable(profile.getEditable());
        realmProfile.setToken(profile.getToken());
        realmProfile.setClientDataAgreement(profile.getClientDataAgreement());

        realmProfile.setClinicName(profile.getClinicName());
        realmProfile.setStreet(profile.getStreet());
        realmProfile.setCity(profile.getCity());
        realmProfile.setState(profile.getState());
        realmProfile.setPostalCode(profile.getPostalCode());
        realmProfile.setCountry(profile.getCountry());

        return realmProfile;
    }

    /**
     * Rebuilds a plain UserProfile from a stored row, reversing createRealmObject for the fields
     * both of them copy.
     */
    private UserProfile realmToUserProfile(RealmUserProfile realmUserProfile) {
        final UserProfile userProfile = new UserProfile();
        userProfile.firstName = realmUserProfile.getFirstName();
        userProfile.lastName = realmUserProfile.getLastName();
        userProfile.weightKg = realmUserProfile.getWeightKg();
        userProfile.setBirthdate(realmUserProfile.getBirthdate());
        userProfile.gender = realmUserProfile.getGender();
        userProfile.yearsRunning = realmUserProfile.getYearsRunning();
        userProfile.units = realmUserProfile.getUnits();
        userProfile.heightCm = realmUserProfile.getHeight();
        userProfile.strideRateThreshhold = realmUserProfile.getStrideRate();
        userProfile.preferredMount = Placement.fromCode(realmUserProfile.getPreferredMount());
        userProfile.acceptedLicense = realmUserProfile.getAcceptedLicense();
        // Always yields exactly four factors in the order left heel, left laces, right heel, right
        // laces, however many the caller originally sent. A slot that was never written comes back
        // as a factor holding whatever that column stores.
        List<ScalingFactor> factors = new ArrayList<>();
        factors.add(new ScalingFactor(Foot.LEFT, Placement.HEEL, realmUserProfile.getScalingFactorLeftHeel()));
        factors.add(new ScalingFactor(Foot.LEFT, Placement.LACES, realmUserProfile.getScalingFactorLeftLaces()));
        factors.add(new ScalingFactor(Foot.RIGHT, Placement.HEEL, realmUserProfile.getScalingFactorRightHeel()));
        factors.add(new ScalingFactor(Foot.RIGHT, Placement.LACES, realmUserProfile.getScalingFactorRightLaces()));
        userProfile.scalingFactors = factors;
        userProfile.setDistanceMode(realmUserProfile.getDistanceMode());
        userProfile.fitDebug = realmUserProfile.getFitDebug();

        userProfile.setAdminUser(realmUserProfile.isAdminUser());
        // The string key becomes the numeric id. A userId that is not a decimal int makes parseInt
        // throw NumberFormatException, which reaches subscribers as onError through map.
        userProfile.setId(Integer.parseInt(realmUserProfile.getUserId()));
        userProfile.setEmail(realmUserProfile.getEmail());
        userProfile.setPhone(realmUserProfile.getPhone());
        userProfile.setEditable(realmUserProfile.getEditable());
        userProfile.setToken(realmUserProfile.getToken());
        userProfile.setClientDataAgreement(realmUserProfile.getClientDataAgreement());

        userProfile.setClinicName(realmUserProfile.getClinicName());
        userProfile.setStreet(realmUserProfile.getStreet());
        userProfile.setCity(realmUserProfile.getCity());
        userProfile.setState(realmUserProfile.getState());
        userProfile.setPostalCode(realmUserProfile.getPostalCode());
        userProfile.setCountry(realmUserProfile.getCountry());

        return userProfile;
    }


    /**
     * Emits true when a row with this userId existed and was deleted, or false when none matched,
     * then completes. The lookup and delete run again on the executor for each subscription.
     */
    public Observable<Boolean> deleteUserProfile(final String userId) {
        LOG.debug("Deleting user {}", userId);

        return Observable.<Boolean>create(emitter -> {

            try (Realm realm = realm()) {
                RealmUserProfile userProfile = realm.where(RealmUserProfile.class).equalTo("userId", userId).findFirst();
                if (userProfile != null) {
                    // Realm requires an open write transaction for deleteFromRealm, and the row is
                    // only removed from the file at commit.
                    realm.beginTransaction();
                    userProfile.deleteFromRealm();
                    realm.commitTransaction(); // commit transaction

                    emitter.onNext(true);


                    LOG.info("Deleted user profile with id {}", userId);
                } else {
                    LOG.info("Not deleted user profile with id {}", userId);

                    emitter.onNext(false);
                }
            }

            // Reached for both outcomes, after the Realm has been closed.
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Emits one converted profile and completes, or fails with NotFoundException when no row has
     * this userId.
     */
    public Observable<UserProfile> findUserProfile(final String userId) {
        return Observable.<RealmUserProfile>create(emitter -> {

            try (Realm realm = realm()) {
                RealmUserProfile realmUserProfile = realm.where(RealmUserProfile.class).equalTo("userId", userId).findFirst();

                LOG.info("The result of the query is: {}", realmUserProfile);

                if (realmUserProfile == null) {
                    // Returning here skips onComplete, since a stream that has signalled an error
                    // must not also complete.
                    emitter.onError(new NotFoundException("Could not find a userProfile with id: " + userId));
                    return;
                }
                // map runs synchronously inside this call, so the managed row is copied into a
                // plain UserProfile before the Realm is closed.
                emitter.onNext(realmUserProfile);

            }
            emitter.onComplete();
        }).map(this::realmToUserProfile).subscribeOn(Schedulers.from(mExecutor));
    }


    /**
     * Emits a profile only when exactly one row has adminUser false, such as a single profile
     * carried over by migration step 21. With zero, or with two or more such rows, it completes
     * without emitting.
     */
    public Observable<UserProfile> findUserProfileShouldBeMarkedAsAdmin() {
        return Observable.<RealmUserProfile>create(emitter -> {

            try (Realm realm = realm()) {

                RealmResults<RealmUserProfile> realmUserProfile = realm.where(RealmUserProfile.class).equalTo("adminUser", false).findAll();

                LOG.info("Found user profile while migration {}", realmUserProfile.size());

                if (realmUserProfile.size() == 1) {
                    emitter.onNext(realmUserProfile.first());
                } else {
                    LOG.debug("User profile to admin migration is not needed");
                }

            }
            emitter.onComplete();
        }).map(this::realmToUserProfile).subscribeOn(Schedulers.from(mExecutor));
    }

    /**
     * Emits one list of every profile except the session's admin, excluded twice: by userId in the
     * query and by the adminUser flag after conversion. The list may be empty.
     */
    public Observable<List<UserProfile>> getRunners() {
        return Observable.<RealmResults<RealmUserProfile>>create(emitter -> {

                    LOG.info("Getting runners from DB");
                    // Session.get() and its admin user are dereferenced here on the executor
                    // thread, so both must be set by the time the stream is subscribed.
                    String adminUserId = Session.get().getAdminUser().getUserId();

                    try (Realm realm = realm()) {
                        RealmResults<RealmUserProfile> realmUserProfiles = realm.where(RealmUserProfile.class).notEqualTo
                                ("userId", adminUserId).findAll();

                        LOG.info("The result of the query is: {}", realmUserProfiles);

                        if (realmUserProfiles == null) {
                            emitter.onError(new NotFoundException("Could not find runners"));
                        }
                        // flatMap, map, filter and toList below all run inside this onNext while
                        // the Realm is open, so every row is converted before close. toList emits
                        // the collected list only when onComplete arrives.
                        emitter.onNext(realmUserProfiles);
                    }
                    emitter.onComplete();
                }
        ).subscribeOn(Schedulers.from(mExecutor))
                .flatMap(Observable::fromIterable)
                .map(this::realmToUserProfile)
                .filter(userProfile -> !userProfile.isAdminUser())
                .toList()
                .toObservable();
    }


    /**
     * Writes the profile under id, emits true and completes. The caller's userProfile object is
     * modified, since its id is set to the parsed id.
     */
    public Observable<Boolean> insertOrUpdateUserProfile(final String id, final UserProfile userProfile) {
        return Observable.<Boolean>create(emitter -> {

            try (Realm realm = realm()) {
                realm.beginTransaction();
                // Sets the numeric id on the caller's object before copying, so the object the
                // caller keeps carries the same key that is stored.
                userProfile.setId(Integer.parseInt(id));
                // Realm's insertOrUpdate overwrites an existing object with the same primary key
                // instead of adding a second one, so this one call serves both creating and
                // editing a profile.
                realm.insertOrUpdate(createRealmObject(id, userProfile));
                LOG.info("Inserted user profile: {} into the realm.", userProfile);

                realm.commitTransaction();

                emitter.onNext(true);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.from(mExecutor));
    }


}
