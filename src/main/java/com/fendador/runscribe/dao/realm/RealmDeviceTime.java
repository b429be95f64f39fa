/*
 * Realm-persisted row of a scribe id, a long scribe time and an int delta, set and read through
 * plain accessors.
 */
package com.fendador.runscribe.dao.realm;

import io.realm.RealmObject;

/**
 * No field is a primary key, so several rows may share one scribeId.
 */
public class RealmDeviceTime extends RealmObject {

  private int scribeId;
  private long scribeTime;
  private int delta;

  public int getDelta() {
    return delta;
  }

  public int getScribeId() {
    return scribeId;
  }

  public long getScribeTime() {
    return scribeTime;
  }

  public void setDelta(int delta) {
    this.delta = delta;
  }

  public void setScribeId(int scribeId) {
    this.scribeId = scribeId;
  }

  public void setScribeTime(long scribeTime) {
    this.scribeTime = scribeTime;
  }
}
