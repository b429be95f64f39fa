/*
 * Handles the result of one post-upgrade reconnection attempt. A ConnectionException schedules
 * another attempt 3.5 seconds later while fewer than three attempts have been made. After that it
 * posts the give-up dialog instead. Any other error, and each emitted value, advances the setup to
 * its next step.
 */
package com.fendador.runscribe.activity.setup;

import com.fendador.scribesdk.CustomFullObserver;

class DeviceRecoveryObserver extends CustomFullObserver<Object> {

  final SearchForRunscribeFragment fragment;
  final String deviceAddress;

  DeviceRecoveryObserver(SearchForRunscribeFragment fragment, String deviceAddress) {
    this.fragment = fragment;
    this.deviceAddress = deviceAddress;
  }

  @Override
  public void onError(final Throwable e) {
    if (e instanceof ConnectionException) {
      SearchForRunscribeFragment.getLogger().error("Could not reconnect after the firmware update.");
      // The fragment increments the count before each try, so this value already includes the
      // attempt that just failed.
      if (fragment.getPostUpdateConnectionAttempts() < 3) {
        SearchForRunscribeFragment.getLogger().info("Retrying connection attempt.");
        fragment.getHandler()
            .postDelayed(new ReconnectRetryTask(this), 3500);
      } else {
        SearchForRunscribeFragment.getLogger()
            .error("Failed too many times trying to verify firmware.  Prompting user for choices.");
        fragment.getHandler()
            .post(new VerificationFailedTask(this));
      }
    } else {
      SearchForRunscribeFragment.getLogger().warn("Error occurred attempting to erase device files.", e);
      fragment.moveForward();
    }
  }

  @Override
  public void onNext(Object object) {
    fragment.moveForward();
  }

}
