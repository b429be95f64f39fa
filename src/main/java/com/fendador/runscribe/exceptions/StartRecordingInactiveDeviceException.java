/*
 * Throwable that refuses to start recording on a scribe whose last motion wake-up is too many
 * minutes ago. The message names the scribe and the minutes.
 */
package com.fendador.runscribe.exceptions;

import java.util.Locale;

public class StartRecordingInactiveDeviceException extends Throwable {

  public StartRecordingInactiveDeviceException(String scribeId, int minutesFromLastWakeup) {
    // The minute count is formatted with the device's default locale, so digits follow the user's
    // locale.
    super(String.format(Locale.getDefault(),
                        "Recording is not started on scribe %s because it took %d minutes since the last motion wake up",
                        scribeId,
                        minutesFromLastWakeup));
  }
}
