/*
 * Holds a user's profile as mapped to and from JSON by Gson through the @SerializedName keys.
 * Birthdate, gender and units are kept as raw strings, and distance mode as an int code; the typed
 * getters and setters convert them: birthdates through the yyyy-MM-dd pattern, gender and units
 * through the nested enums' lowercase names, and distance mode through DistanceMode.fromCode.
 * Scaling factors sit in a list and are found by equality with a new ScalingFactor built from a
 * foot and a placement.
 */
package com.fendador.runscribe.rest.model;

import com.fendador.scribesdk.model.DistanceMode;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProfile {
    /**
     * Shared by getBirthDate and setBirthdate, so stored strings have a four-digit year followed
     * by a two-digit month and day, separated by dashes.
     */
    public static final String BIRTHDATE_PATTERN = "yyyy-MM-dd";
    private static final Logger LOG = LoggerFactory.getLogger(UserProfile.class);

    @Expose
    @SerializedName("first_name")
    public String firstName;
    @Expose
    @SerializedName("last_name")
    public String lastName;
    @Expose
    @SerializedName("birthdate")
    public String birthdate;
    @Expose
    @SerializedName("gender")
    public String gender;
    @Expose
    @SerializedName("units")
    public String units;
    @Expose
    @SerializedName("weight_in_kg")
    public float weightKg;
    @Expose
    @SerializedName("height_in_cm")
    public float heightCm;
    @Expose
    @SerializedName("years_running")
    public int yearsRunning;
    /**
     * The Java name is spelled differently from the JSON key; the getter, toString and
     * DeviceConfigurationService all use this spelling, so a rename must cover them all.
     */
    @Expose
    @SerializedName("stride_rate_threshold")
    public int strideRateThreshhold;
    /**
     * Lookups use indexOf with a new ScalingFactor(foot, location), so they rely on how
     * ScalingFactor defines equals.
     */
    @Expose
    @SerializedName("scaling_factors")
    public List<ScalingFactor> scalingFactors;
    @Expose
    @SerializedName("accepted_license")
    public String acceptedLicense;
    public Placement preferredMount = Placement.UNKNOWN;
    /**
     * Holds the int code behind the JSON key distance_method; getDistanceMode turns it into a
     * DistanceMode.
     */
    @Expose
    @SerializedName("distance_method")
    public int distanceMode;
    @Expose
    @SerializedName("fit_debug")
    public int fitDebug;
    /**
     * Has no annotations and is only changed through setAdminUser.
     */
    private boolean adminUser;
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("editable")
    private boolean editable;
    @Expose
    @SerializedName("token")
    private String token;
    @SerializedName("client_data_agreement")
    public String clientDataAgreement;
    @SerializedName("clinic_name")
    public String clinicName;
    @SerializedName("street")
    public String street;
    @SerializedName("city")
    public String city;
    @SerializedName("state")
    public String state;
    @SerializedName("postal_code")
    public String postalCode;
    @SerializedName("country")
    public String country;

    /**
     * Returns null when the string is null, empty or unparseable, and logs the unparseable case.
     * SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls into the
     * next year rather than failing.
     */
    public Date getBirthDate() {
        if (birthdate != null && !"".equals(birthdate)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(BIRTHDATE_PATTERN);
            try {
                return dateFormat.parse(birthdate);
            } catch (ParseException e) {
                LOG.error("Could not parse date: {}", birthdate, e);
            }
        }
        return null;
    }

    public String getCity() {
        return city;
    }

    public String getClientDataAgreement() {
        return clientDataAgreement;
    }

    public String getClinicName() {
        return clinicName;
    }

    public String getCountry() {
        return country;
    }

    public DistanceMode getDistanceMode() {
        return DistanceMode.fromCode(distanceMode);
    }

    public boolean getEditable() {
        return editable;
    }

    public String getEmail() {
        return email;
    }

    public int getFitDebug() {
        return fitDebug;
    }

    /**
     * Any value other than "female", ignoring case, gives MALE, and that includes null and an
     * empty string.
     */
    public Gender getGender() {
        return Gender.fromString(gender);
    }

    public float getHeightCm() {
        return heightCm;
    }

    public int getId() {
        return id;
    }

    /**
     * Gives the numeric id as a decimal string; an id that was never set gives "0".
     */
    public String getIdentifier() {
        return String.valueOf(id);
    }

    /**
     * A null part is printed as "null", so a missing last name gives "<first> null".
     */
    public String getName() {
        return firstName + " " + lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Returns the scaling factor stored for the given foot and location;
     * the sacral location always yields 0.
     */
    public double getScalingFactor(Foot foot, Placement location) {
        // Returns before the list is touched, so sacral lookups work even with no sacral entry or
        // a null list.
        if (location == Placement.SACRAL) {
            return 0;
        }
        // If no entry matches, indexOf returns -1 and get throws IndexOutOfBoundsException; if the
        // list is null, this throws NullPointerException.
        int scaleFactorIndex = scalingFactors.indexOf(new ScalingFactor(foot, location));
        return scalingFactors.get(scaleFactorIndex).getValue();
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public int getStrideRateThreshhold() {
        return strideRateThreshhold;
    }

    public String getToken() {
        return token;
    }

    /**
     * Any value other than "metric", ignoring case, gives IMPERIAL, and that includes null.
     */
    public Unit getUnit() {
        return Unit.fromString(units);
    }

    public float getWeightKg() {
        return weightKg;
    }

    public boolean isAdminUser() {
        return adminUser;
    }

    public void setAdminUser(boolean adminUser) {
        this.adminUser = adminUser;
    }

    /**
     * Locale.US keeps the digits ASCII so getBirthDate can read them back. A null date clears the
     * field.
     */
    public void setBirthdate(Date date) {
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(BIRTHDATE_PATTERN, Locale.US);
            birthdate = dateFormat.format(date);
        }else {
            birthdate = null;
        }


    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setClientDataAgreement(String clientDataAgreement) {
        this.clientDataAgreement = clientDataAgreement;
    }

    public void setClinicName(String clinicName) {
        this.clinicName = clinicName;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDistanceMode(int distanceMode) {
        this.distanceMode = distanceMode;
    }

    /**
     * The Boolean is unboxed, so null throws NullPointerException.
     */
    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFitDebug(int fitDebug) {
        this.fitDebug = fitDebug;
    }

    /**
     * Stores "male" or "female", which Gender.fromString reads back. A null gender throws
     * NullPointerException.
     */
    public void setGender(Gender gender) {
        this.gender = gender.toString();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Setter given a foot and location this methods sets the corresponding scaling factor (number)
     */
    public void setScalingFactor(Foot foot, Placement location, double scalingFactor) {
        // Changes the matching entry in place and never adds one. Unlike the getter, it has no
        // sacral shortcut, so a missing entry throws through get(-1).
        int scaleFactorIndex = scalingFactors.indexOf(new ScalingFactor(foot, location));
        scalingFactors.get(scaleFactorIndex).setValue(scalingFactor);
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Stores "metric" or "imperial", which Unit.fromString reads back. A null unit throws
     * NullPointerException.
     */
    public void setUnit(Unit unit) {
        this.units = unit.toString();
    }

    @Override
    public String toString() {
        // Quotes the name and the raw string fields but not the others, and shows nulls as "null".
        return "UserProfile{" +
                "name='" + getName() + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", birthdate='" + birthdate + '\'' +
                ", units='" + units + '\'' +
                ", gender='" + gender + '\'' +
                ", weightKg=" + weightKg +
                ", heightCm=" + heightCm +
                ", yearsRunning=" + yearsRunning +
                ", strideRateThreshhold=" + strideRateThreshhold +
                ", scalingFactors=" + scalingFactors +
                ", acceptedLicense='" + acceptedLicense + '\'' +
                ", preferredMount=" + preferredMount +
                ", distanceMode=" + distanceMode +
                ", fitDebug=" + fitDebug +
                ", adminUser=" + adminUser +
                ", id=" + id +
                ", email=" + email +
                ", phone=" + phone +
                ", editable=" + editable +
                ", token=" + token +
                ", client_data_agreement=" + clientDataAgreement +
                ", clinic_name=" + clinicName +
                ", street=" + street +
                ", city=" + city +
                ", state=" + state +
                ", postal_code=" + postalCode +
                ", country=" + country +
                '}';
    }

    public enum Unit {
        METRIC,
        IMPERIAL;

        public static Unit fromString(String s) {
            return "metric".equalsIgnoreCase(s) ? METRIC : IMPERIAL;
        }

        @Override
        public String toString() {
            // The lowercase name is the form that the setters store and that fromString accepts.
            return name().toLowerCase();
        }
    }

    public enum Gender {
        MALE,
        FEMALE;

        public static Gender fromString(String s) {
            return "female".equalsIgnoreCase(s) ? FEMALE : MALE;
        }

        @Override
        public String toString() {
            // The lowercase name is the form that setGender stores and that fromString accepts.
            return name().toLowerCase();
        }
    }
}
