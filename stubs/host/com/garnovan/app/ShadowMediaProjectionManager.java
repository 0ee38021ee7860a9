/*
 * Host stand-in for the system's screen capture (a device service that is not rebuilt): under
 * Robolectric, a consent result of RESULT_OK with data gives a MediaProjection that runs its
 * callbacks' onStop when it is stopped.
 */
package com.garnovan.app;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
  @Implementation
  protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
    if (resultCode != Activity.RESULT_OK || resultData == null) return null;
    return new MediaProjection(null, null, null);
  }
}
