/*
 * Upgrades the app's Realm schema step by step from any older schema version to CURRENT_VERSION.
 * migrate tests oldVersion against each step's threshold in ascending order and runs every step
 * the stored database has not yet passed. A database at version 20 runs steps 21 through 25 in
 * that order, and one at version 0 runs all twenty-two steps. Each step is a private inner
 * RealmMigration that edits the dynamic schema, and later steps build on earlier ones, such as
 * step 10 removing a field that step 9 created. No step reads oldVersion or newVersion.
 */
package com.fendador.runscribe.dao.migration;

import com.fendador.scribesdk.model.HardwareVersion;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration logic for our realm
 */
public class Migration implements RealmMigration {

    private static final Logger LOG = LoggerFactory.getLogger(Migration.class);

    /**
     * Matches the last threshold in migrate (oldVersion < 25). A database already at this version
     * runs no step, and raising the value needs a matching new step at the end of migrate.
     */
    public static final int CURRENT_VERSION = 25;

    /**
     * Any Migration compares equal to this one, while other RealmMigration implementations do not,
     * so all Migration instances are interchangeable wherever equals is used.
     */
    @Override
    public boolean equals(Object object) {
        if(object == null) {
            return false;
        }

        if(object == this) {
            return true;
        }

        if(object instanceof Migration) {
            return true;
        }

        return false;
    }

    /**
     * A constant hash keeps hashCode consistent with equals, since every Migration instance equals
     * every other.
     */
    @Override
    public int hashCode() {
        return RealmMigration.class.hashCode();
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // <= 3 is the same test as < 4, so this step follows the same pattern as the later
        // thresholds.
        if(oldVersion <= 3) {
            LOG.info("Upgrading database from version 3 to 4");
            new AddDeviceProtocolField().migrate(realm, oldVersion, newVersion);
        }
        // The checks are independent ifs rather than else-if, so one call falls through every
        // pending step in order. That order matters because several steps read or change fields
        // that an earlier step created.
        if (oldVersion < 5) {
            // upgrading to version 5
            LOG.info("Upgrading database from version 4 to 5");
            new AddProfileStrideRateField().migrate(realm, oldVersion, newVersion);
        }

        //  6 : Add RealmRunFile crc32 field.
        if (oldVersion < 6) {
            LOG.info("Upgrading database from version 5 to 6");
            new AddRunFileCrc32Field().migrate(realm, oldVersion, newVersion);
        }

        // 7 : Realm Name field, profile and device properties nullable
        if (oldVersion < 7) {
            LOG.info("Upgrading database from version 6 to 7");
            new RevisitProfileAndDeviceFields().migrate(realm, oldVersion, newVersion);
        }
        // 8 : Run file crc32 property nullable
        if (oldVersion < 8) {
            LOG.info("Upgrading database from version 7 to 8");
            new EnsureRunFileCrc32Field().migrate(realm, oldVersion, newVersion);
        }
        // 9 : Getting the battery related fields, and the device time object with the PhoneTime field
        if (oldVersion < 9) {
            LOG.info("Upgrading database from version 8 to 9");
            new AddDeviceBatteryAndTimeFields().migrate(realm, oldVersion, newVersion);
        }

        // 10 : Run file voltage field, PhoneTime field removed from the device time
        if (oldVersion < 10) {
            LOG.info("Upgrading database from version 9 to 10");
            new AddRunFileVoltageField().migrate(realm, oldVersion, newVersion);
        }

        // 11 : added the field to the device for HW version property
        if (oldVersion < 11) {
            LOG.info("Upgrading database from version 10 to 11");
            new AddDeviceHardwareVersionField().migrate(realm, oldVersion, newVersion);
        }

        // 12 : LED color field replaces the device color
        if (oldVersion < 12) {
            LOG.info("Upgrading database from version 11 to 12");
            new ReplaceDeviceColorWithLedColor().migrate(realm, oldVersion, newVersion);
        }

        // 13 : added preferred mount field
        if (oldVersion < 13) {
            LOG.info("Upgrading database from version 12 to 13");
            new AddProfilePreferredMountField().migrate(realm, oldVersion, newVersion);
        }

        // 14 : support for scaling factors
        if (oldVersion < 14) {
            LOG.info("Upgrading database from version 13 to 14");
            new AddProfileScalingFactorFields().migrate(realm, oldVersion, newVersion);
        }

        // 15 : support for license
        if (oldVersion < 15) {
            LOG.info("Upgrading database from version 14 to 15");
            new AddProfileAcceptedLicenseField().migrate(realm, oldVersion, newVersion);
        }

        // 16 : support for travel mode
        if (oldVersion < 16) {
            LOG.info("Upgrading database from version 15 to 16");
            new AddDeviceTravelModeField().migrate(realm, oldVersion, newVersion);
        }

        // 17 : support raw data
        if (oldVersion < 17) {
            LOG.info("Upgrading database from version 16 to 17");
            new AddDeviceRawDataField().migrate(realm, oldVersion, newVersion);
        }

        // 18 : rework of the device key
        if (oldVersion < 18) {
            LOG.info("Upgrading database from version 17 to 18");
            new ReworkDeviceAddressKey().migrate(realm, oldVersion, newVersion);
        }

        // 19 : primary pod field
        if (oldVersion < 19) {
            LOG.info("Upgrading database from version 18 to 19");
            new AddDevicePrimaryPodField().migrate(realm, oldVersion, newVersion);
        }

        // 20 : Support for distance mode
        if (oldVersion < 20) {
            LOG.info("Upgrading database from version 19 to 20");
            new AddProfileDistanceModeFields().migrate(realm, oldVersion, newVersion);
        }

        // 21 : Admin user
        if (oldVersion < 21) {
            LOG.info("Upgrading database from version 20 to 21");
            new AddProfileAdminUserField().migrate(realm, oldVersion, newVersion);
        }

        // 22 : Contact fields into realm
        if (oldVersion < 22) {
            LOG.info("Upgrading database from version 21 to 22");
            new AddProfileContactFields().migrate(realm, oldVersion, newVersion);
        }

        // 23 : Add user profile id into the devices as field with no constraint
        if (oldVersion < 23) {
            LOG.info("Upgrading database from version 22 to 23");
            new AddDeviceUserProfileIdField().migrate(realm, oldVersion, newVersion);
        }
        // 24 : Add client data agreement field into the profile
        if (oldVersion < 24) {
            LOG.info("Upgrading database from version 23 to 24");
            new AddProfileClientDataAgreementField().migrate(realm, oldVersion, newVersion);
        }
        // 25 : Add clinic address fields into the profile
        if (oldVersion < 25) {
            LOG.info("Upgrading database from version 24 to 25");
            new AddProfileClinicAddressFields().migrate(realm, oldVersion, newVersion);
        }
    }

    /**
     * Adds protocol as a String, which Realm stores as nullable, so existing devices start with
     * null.
     */
    private class AddDeviceProtocolField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserDevice")
                    .addField("protocol", String.class);
        }
    }

    /**
     * An int type makes a required column, so every existing profile gets strideRate 0.
     */
    private class AddProfileStrideRateField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserProfile")
                    .addField("strideRate", int.class);
        }
    }

    /**
     * A boxed Long gives a nullable column, so existing run files start with a null crc32.
     */
    private class AddRunFileCrc32Field implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmRunFile")
                    .addField("crc32", Long.class);
        }
    }

    /**
     * Profile columns are made nullable unconditionally. Each device column is checked first, so
     * ones that are already nullable, such as protocol added as a String in step 4, are left
     * untouched.
     */
    private class RevisitProfileAndDeviceFields implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema = realm.getSchema();
            RealmObjectSchema userProfile = schema.get("RealmUserProfile");

            userProfile.setNullable("name", true);
            userProfile.setNullable("firstName", true);
            userProfile.setNullable("lastName", true);
            userProfile.setNullable("birthdate", true);
            userProfile.setNullable("units", true);
            userProfile.setNullable("gender", true);

            RealmObjectSchema userDevice = schema.get("RealmUserDevice");
            if (!userDevice.isNullable("color")) {
                userDevice.setNullable("color", true);
            }
            if (!userDevice.isNullable("name")) {
                userDevice.setNullable("name", true);
            }
            if (!userDevice.isNullable("serialNumber")) {
                userDevice.setNullable("serialNumber", true);
            }
            if (!userDevice.isNullable("protocol")) {
                userDevice.setNullable("protocol", true);
            }
            if (!userDevice.isNullable("firmwareVersion")) {
                userDevice.setNullable("firmwareVersion", true);
            }

            RealmObjectSchema runFile = schema.get("RealmRunFile");
            runFile.setNullable("uploadId", true);
        }
    }

    /**
     * Only changes crc32 when it is still required, so the step does nothing for databases whose
     * step 6 already created it nullable.
     */
    private class EnsureRunFileCrc32Field implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmObjectSchema runFile = realm.getSchema().get("RealmRunFile");

            if (!runFile.isNullable("crc32")) {
                runFile.setNullable("crc32", true);
            }
        }
    }


    /**
     * hasField guards let each battery column be added only when it is absent. The columns use
     * boxed Integer, so existing devices hold null in them.
     */
    private class AddDeviceBatteryAndTimeFields implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema realmSchema = realm.getSchema();
            RealmObjectSchema deviceSchema = realmSchema.get("RealmUserDevice");

            //Battery related fields
            if (!deviceSchema.hasField("batteryType")) {
                deviceSchema.addField("batteryType", Integer.class);
            }

            if (!deviceSchema.hasField("batteryUsageTime")) {
                deviceSchema.addField("batteryUsageTime", Integer.class);
            }

            if (!deviceSchema.hasField("lastKnownVoltage")) {
                deviceSchema.addField("lastKnownVoltage", Integer.class);
            }

            //New device time object
            RealmObjectSchema deviceTimeSchema = realmSchema.create("RealmDeviceTime");
            // Creates the new RealmDeviceTime class with an index on scribeTime. Step 10 removes
            // phoneTime again, so a database below version 9 gains and loses that column within a
            // single migrate call.
            deviceTimeSchema.addField("scribeId", int.class)
                    .addField("scribeTime", long.class).addIndex("scribeTime")
                    .addField("phoneTime", long.class)
                    .addField("delta", int.class);
        }
    }


    /**
     * Adds voltage as a required int, defaulting to 0 on existing run files, and only when it is
     * absent.
     */
    private class AddRunFileVoltageField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema realmSchema = realm.getSchema();

            RealmObjectSchema runFileSchema = realmSchema.get("RealmRunFile");
            if(!runFileSchema.hasField("voltage")) {
                runFileSchema.addField("voltage", int.class);
            }

            //Removing the phoneTime field from the device time
            RealmObjectSchema deviceTimeSchema = realmSchema.get("RealmDeviceTime");
            // Removing phoneTime discards any values already stored in it. The hasField check
            // makes the removal a no-op when the column is already gone.
            if(deviceTimeSchema.hasField("phoneTime")) {
                deviceTimeSchema.removeField("phoneTime");
            }
        }
    }

    /**
     * Adds hardwareVersion when absent, then stamps every existing device with the SCRIBE_HW_V1_0
     * version string, overwriting any value already present.
     */
    private class AddDeviceHardwareVersionField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmObjectSchema userDevice = realm.getSchema().get("RealmUserDevice");

            if (!userDevice.hasField("hardwareVersion")) {
                userDevice.addField("hardwareVersion", String.class);
            }

            RealmResults<DynamicRealmObject> r = realm.where("RealmUserDevice").findAll();
            // Index-based loop over the dynamic results, so an empty device table leaves nothing
            // to stamp.
            for (int i = 0; i < r.size(); ++i) {
                r.get(i).setString("hardwareVersion", HardwareVersion.SCRIBE_HW_V1_0.getVersion());
            }
        }
    }

    /**
     * Removing color discards every stored color. ledColor is a required int, so all existing
     * devices get 0 rather than a value carried over from color.
     */
    private class ReplaceDeviceColorWithLedColor implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmObjectSchema userDevice = realm.getSchema().get("RealmUserDevice");

            userDevice.removeField("color");
            userDevice.addField("ledColor", int.class);
        }
    }

    /**
     * Existing profiles get preferredMount 0, which UserProfileDAO later passes to
     * Placement.fromCode when reading a profile.
     */
    private class AddProfilePreferredMountField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserProfile")
                    .addField("preferredMount", int.class);
        }
    }

    /**
     * Adds four required doubles, one per foot and placement pair, starting at 0.0 for existing
     * profiles. These are the columns createRealmObject fills and realmToUserProfile reads back as
     * four ScalingFactor objects.
     */
    private class AddProfileScalingFactorFields implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmObjectSchema userProfile = realm.getSchema().get("RealmUserProfile");
            userProfile.addField("scalingFactorLeftHeel", double.class);
            userProfile.addField("scalingFactorLeftLaces", double.class);
            userProfile.addField("scalingFactorRightHeel", double.class);
            userProfile.addField("scalingFactorRightLaces", double.class);
        }
    }

    /**
     * acceptedLicense is a nullable String, so existing profiles hold null until a profile write
     * sets it.
     */
    private class AddProfileAcceptedLicenseField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserProfile")
                    .addField("acceptedLicense", String.class);
        }
    }

    /**
     * travelModeEnabled is a required boolean, so existing devices start with it false.
     */
    private class AddDeviceTravelModeField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserDevice")
                    .addField("travelModeEnabled", boolean.class);
        }
    }

    /**
     * rawDataEnabled is a required boolean and starts false on every existing device.
     */
    private class AddDeviceRawDataField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserDevice")
                    .addField("rawDataEnabled", boolean.class);
        }
    }

    /**
     * Moves the device primary key from address to remoteId, first making address nullable. The
     * old key is removed before the new one is added because a Realm class holds only one primary
     * key. addPrimaryKey fails if existing rows share a remoteId value.
     */
    private class ReworkDeviceAddressKey implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmObjectSchema object = realm.getSchema().get("RealmUserDevice");
            object.setRequired("address", false);
            object.removePrimaryKey();
            object.addPrimaryKey("remoteId");
        }
    }

    /**
     * primaryPod starts false on every existing device, so after this step no stored device is
     * marked primary.
     */
    private class AddDevicePrimaryPodField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserDevice")
                    .addField("primaryPod", boolean.class);
        }
    }

    /**
     * distanceMode and fitDebug are required ints starting at 0, and UserProfileDAO copies both in
     * each direction.
     */
    private class AddProfileDistanceModeFields implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmObjectSchema userProfile = realm.getSchema().get("RealmUserProfile");
            userProfile.addField("distanceMode", int.class);
            userProfile.addField("fitDebug", int.class);
        }
    }

    /**
     * Every existing profile gets adminUser false. That is the condition
     * findUserProfileShouldBeMarkedAsAdmin in UserProfileDAO queries, and it acts only when
     * exactly one profile matches.
     */
    private class AddProfileAdminUserField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserProfile")
                    .addField("adminUser", boolean.class);
        }
    }

    /**
     * email, phone and token are nullable Strings starting as null, while editable is a required
     * boolean starting as false.
     */
    private class AddProfileContactFields implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmObjectSchema userProfile = realm.getSchema().get("RealmUserProfile");
            userProfile.addField("email", String.class);
            userProfile.addField("phone", String.class);
            userProfile.addField("editable", boolean.class);
            userProfile.addField("token", String.class);
        }
    }

    /**
     * Existing devices start with a null userProfileId.
     */
    private class AddDeviceUserProfileIdField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserDevice")
                    .addField("userProfileId", String.class);
        }
    }

    /**
     * clientDataAgreement is a nullable String and starts as null on existing profiles.
     */
    private class AddProfileClientDataAgreementField implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            realm.getSchema()
                    .get("RealmUserProfile")
                    .addField("clientDataAgreement", String.class);
        }
    }

    /**
     * The six clinic address columns are nullable Strings, null on existing profiles until
     * createRealmObject writes them.
     */
    private class AddProfileClinicAddressFields implements RealmMigration {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmObjectSchema userProfile = realm.getSchema().get("RealmUserProfile");
            userProfile.addField("clinicName", String.class);
            userProfile.addField("street", String.class);
            userProfile.addField("city", String.class);
            userProfile.addField("state", String.class);
            userProfile.addField("postalCode", String.class);
            userProfile.addField("country", String.class);
        }
    }
}
