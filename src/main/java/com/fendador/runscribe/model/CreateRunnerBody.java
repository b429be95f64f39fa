/*
 * Gathers a new runner's fields through setters, for Gson to write under the snake_case names
 * given by @SerializedName. The class has no getters and no checks, so the values go out exactly
 * as they were set.
 */
package com.fendador.runscribe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the create-runner request. Login, email and password stay null, and so are left out of
 * the JSON, unless the runner may log in.
 */
public class CreateRunnerBody {

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("birthdate")
    private String birthdate;

    /**
     * This is a primitive float, so unlike the String fields it is never null. If its setter is
     * not called, it is sent as 0.0.
     */
    @SerializedName("weight_in_kg")
    private float weightInKg;

    @SerializedName("height_in_cm")
    private float heightInCm;

    /**
     * This is boxed so that it can stay null. setLogin takes a primitive boolean, so once it is
     * called the field is non-null and a false is sent as false rather than left out.
     */
    @SerializedName("login")
    private Boolean login;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setWeightInKg(float weightInKg) {
        this.weightInKg = weightInKg;
    }

    public void setHeightInCm(float heightInCm) {
        this.heightInCm = heightInCm;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
