/*
 * Wraps the list of UserProfile objects read from the JSON key runners, with a getter and a
 * setter.
 */
package com.fendador.runscribe.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RunnersResponse {

    @SerializedName("runners")
    private List<UserProfile> runners;

    public List<UserProfile> getRunners() {
        return runners;
    }

    public void setRunners(List<UserProfile> runners) {
        this.runners = runners;
    }
}
