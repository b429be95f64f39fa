/*
 * Lists three sync states in order: NONE, SYNCING, FINISHED.
 */
package com.fendador.runscribe.activity.sync;

public enum SyncState {
  NONE,
  SYNCING,
  FINISHED
}
