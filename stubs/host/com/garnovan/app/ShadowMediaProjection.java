/*
 * Host stand-in for the system's screen capture (a device service that is not rebuilt): the
 * MediaProjection that ShadowMediaProjectionManager hands out keeps its callbacks and tells them
 * when it stops.
 */
package com.garnovan.app;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
  private final List<MediaProjection.Callback> callbacks = new ArrayList<>();
  private boolean stopped;

  @Implementation
  protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {}

  @Implementation
  protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
    callbacks.add(callback);
  }

  @Implementation
  protected void stop() {
    if (stopped) return;
    stopped = true;
    for (MediaProjection.Callback callback : new ArrayList<>(callbacks)) callback.onStop();
  }
}
