/*
 * Gson-mapped invitation entry holding email, editable flag and token. The constructor leaves
 * token null until setToken or deserialization fills it.
 */
package com.fendador.runscribe.model;

import com.google.gson.annotations.SerializedName;

public class InvitedRunner {

  @SerializedName(value = "email")
  private String email;

  /**
   * Boxed, so deserialized JSON without the field leaves it null, though the constructor always
   * sets it.
   */
  @SerializedName(value = "editable")
  private Boolean editable;

  @SerializedName(value = "token")
  private String token;

  public InvitedRunner(String email, boolean editable) {
    this.email = email;
    this.editable = editable;
  }

  public Boolean getEditable() {
    return editable;
  }

  public String getEmail() {
    return email;
  }

  public String getToken() {
    return token;
  }

  public void setEditable(Boolean editable) {
    this.editable = editable;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
