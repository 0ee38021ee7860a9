package com.garnovan.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/** Records every script the app runs in a WebView, in order (Robolectric keeps only the last). */
@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
  public static final List<String> SCRIPTS = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }

  @Resetter
  public static void clear() {
    SCRIPTS.clear();
  }
}
