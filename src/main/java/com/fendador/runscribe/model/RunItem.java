/*
 * Item holding one run's summary values in public mutable fields, with the unit taken from the
 * user profile.
 */
package com.fendador.runscribe.model;

import com.fendador.runscribe.rest.model.UserProfile;

import java.util.Date;

public class RunItem implements Item {

  public Date   startTime;
  public double duration;
  public double distance;
  public double pace;
  public int    steps;
  public String status;
  public String calibration;
  public String location;
  public UserProfile.Unit unit;
}
