/*
 * Host stand-in: Robolectric has no system WebView provider, so androidx.webkit's feature check
 * is answered here as a WebView that has every feature would answer it.
 */
package com.garnovan.app;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  public static boolean isFeatureSupported(String feature) {
    return true;
  }
}
