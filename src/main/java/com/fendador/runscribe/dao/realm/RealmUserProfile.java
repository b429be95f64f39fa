/*
 * Holds one user's stored profile as a Realm record: account fields (user id, token, license and
 * agreement strings), contact and address data, body and running details, a preferred mount, four
 * scaling factors and several flags. Realm persists each private field, and other code reads or
 * changes them only through the public getters and setters. userId is the primary key, so Realm
 * keeps at most one stored profile per id. The no-arg constructor sets a single default, and every
 * other field starts at Java's default. When the object is managed by a Realm, its setters must be
 * called inside a write transaction.
 */
package com.fendador.runscribe.dao.realm;

import com.fendador.scribesdk.model.Placement;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class RealmUserProfile extends RealmObject {

    private String name;
    /**
     * Realm rejects a plain insert of a second object with the same userId; an update-style copy
     * overwrites the stored record with that key instead.
     */
    @PrimaryKey
    private String userId;
    private String units;
    private String acceptedLicense;
    private String email;
    private String token;
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String phone;
    private String firstName;
    private String lastName;
    private String gender;
    private Date birthdate;
    private float height;
    private float weightKg;
    private int yearsRunning;
    private boolean editable;
    private int fitDebug;
    private boolean adminUser;
    private int strideRate;
    /**
     * Stores the int from a Placement's getValue() rather than the enum itself, so callers convert
     * when reading or writing it.
     */
    private int preferredMount;
    private String clinicName;
    /**
     * These four factors start at 0.0 until set, and nothing in this class ties them to
     * preferredMount.
     */
    private double scalingFactorLeftHeel;
    private double scalingFactorRightHeel;
    private double scalingFactorLeftLaces;
    private double scalingFactorRightLaces;
    private int distanceMode;
    private String clientDataAgreement;

    /**
     * Realm needs a public no-arg constructor to build instances. Only preferredMount gets a
     * default here, UNKNOWN's value instead of the int default 0. Strings and birthdate start
     * null, numbers 0 and booleans false.
     */
    public RealmUserProfile() {
        //Set default values
        preferredMount = Placement.UNKNOWN.getValue();
    }

    /**
     * Each accessor reads or writes its field directly, with no validation, trimming or unit
     * conversion, so nulls, empty strings and negative numbers are stored as given.
     */
    public String getAcceptedLicense() {
        return acceptedLicense;
    }

    public void setAcceptedLicense(String acceptedLicense) {
        this.acceptedLicense = acceptedLicense;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeightKg() {
        return weightKg;
    }

    public void setWeightKg(float weightKg) {
        this.weightKg = weightKg;
    }

    public int getYearsRunning() {
        return yearsRunning;
    }

    public void setYearsRunning(int yearsRunning) {
        this.yearsRunning = yearsRunning;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getFitDebug() {
        return fitDebug;
    }

    public void setFitDebug(int fitDebug) {
        this.fitDebug = fitDebug;
    }

    public boolean isAdminUser() {
        return adminUser;
    }

    public void setAdminUser(boolean adminUser) {
        this.adminUser = adminUser;
    }

    public int getStrideRate() {
        return strideRate;
    }

    public void setStrideRate(int strideRate) {
        this.strideRate = strideRate;
    }

    public int getPreferredMount() {
        return preferredMount;
    }

    public void setPreferredMount(int preferredMount) {
        this.preferredMount = preferredMount;
    }

    public String getClinicName() {
        return clinicName;
    }

    public void setClinicName(String clinicName) {
        this.clinicName = clinicName;
    }

    public double getScalingFactorLeftHeel() {
        return scalingFactorLeftHeel;
    }

    public void setScalingFactorLeftHeel(double scalingFactorLeftHeel) {
        this.scalingFactorLeftHeel = scalingFactorLeftHeel;
    }

    public double getScalingFactorRightHeel() {
        return scalingFactorRightHeel;
    }

    public void setScalingFactorRightHeel(double scalingFactorRightHeel) {
        this.scalingFactorRightHeel = scalingFactorRightHeel;
    }

    public double getScalingFactorLeftLaces() {
        return scalingFactorLeftLaces;
    }

    public void setScalingFactorLeftLaces(double scalingFactorLeftLaces) {
        this.scalingFactorLeftLaces = scalingFactorLeftLaces;
    }

    public double getScalingFactorRightLaces() {
        return scalingFactorRightLaces;
    }

    public void setScalingFactorRightLaces(double scalingFactorRightLaces) {
        this.scalingFactorRightLaces = scalingFactorRightLaces;
    }

    public int getDistanceMode() {
        return distanceMode;
    }

    /**
     * Accepts any int; there is no check against a fixed set of modes.
     */
    public void setDistanceMode(int mode) {
        this.distanceMode = mode;
    }

    public void setClientDataAgreement(String clientDataAgreement) {
        this.clientDataAgreement = clientDataAgreement;
    }

    public String getClientDataAgreement() {
        return clientDataAgreement;
    }
}
