/*
 * Holds a user profile and a scribe device together. Both final fields are set once in the
 * constructor and are only read back afterwards.
 */
package com.fendador.runscribe.activity.setup;

import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.scribesdk.model.ScribeDevice;

public class ProfileDevice {

  private final ScribeDevice mDevice;
  private final UserProfile mProfile;

  public ProfileDevice(UserProfile profile, ScribeDevice device) {
    mDevice = device;
    mProfile = profile;
  }

  public ScribeDevice getDevice() {
    return mDevice;
  }

  public UserProfile getProfile() {
    return mProfile;
  }
}
