/*
 * Carries an agreement's content, version and success flag, each bound by Gson's SerializedName to
 * the JSON key of the same name, with plain getters and setters.
 */
package com.fendador.runscribe.rest.model;

import com.google.gson.annotations.SerializedName;

public class ClientDataAgreement {

    @SerializedName("content")
    private String content;

    @SerializedName("success")
    private Boolean success;

    @SerializedName("version")
    private String version;

    public String getContent() {
        return content;
    }

    /**
     * A boxed Boolean, so it reads null rather than false when the success key is absent.
     */
    public Boolean getSuccess() {
        return success;
    }

    public String getVersion() {
        return version;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
