package com.garnovan.app;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep waits for real instead of moving Robolectric's clock, so threads that poll
 * with it (the live audio loops) do not race the clock ahead of the code that reads it.
 */
@Implements(SystemClock.class)
public class ShadowRealSleepClock extends ShadowPausedSystemClock {
  @Implementation
  protected static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
