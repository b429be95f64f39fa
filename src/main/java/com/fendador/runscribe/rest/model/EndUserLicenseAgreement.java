/*
 * Holds a licence agreement's id, version and content from the JSON keys of the same names; only
 * version and content have getters.
 */
package com.fendador.runscribe.rest.model;

import com.google.gson.annotations.SerializedName;

public class EndUserLicenseAgreement {

    @SerializedName("id")
    private int id;

    @SerializedName("version")
    private String version;

    @SerializedName("content")
    private String content;

    public String getContent() {
        return content;
    }

    public String getVersion() {
        return version;
    }

}
