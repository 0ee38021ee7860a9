/*
 * Host stand-in: Robolectric has no system WebView provider, so the web message listeners that
 * the app adds with androidx.webkit are kept here by name, and post() delivers a message to one
 * as the page in that WebView would send it; each reply the app posts back is recorded.
 */
package com.garnovan.app;

import android.net.Uri;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  public static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new HashMap<>();
  private static final Map<String, WebView> VIEWS = new HashMap<>();

  @Implementation
  public static void addWebMessageListener(WebView webView, String jsObjectName,
      Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
    LISTENERS.put(jsObjectName, listener);
    VIEWS.put(jsObjectName, webView);
  }

  @Implementation
  public static void removeWebMessageListener(WebView webView, String jsObjectName) {
    LISTENERS.remove(jsObjectName);
    VIEWS.remove(jsObjectName);
  }

  /** Posts message to the listener named jsObjectName; the app's replies land in the list. */
  public static List<String> post(String jsObjectName, String message, String origin, boolean mainFrame) {
    List<String> replies = new CopyOnWriteArrayList<>();
    JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
      @Override
      public void postMessage(String data) {
        replies.add(data);
      }
    };
    LISTENERS.get(jsObjectName).onPostMessage(VIEWS.get(jsObjectName), new WebMessageCompat(message),
        Uri.parse(origin), mainFrame, reply);
    return replies;
  }

  @Resetter
  public static void reset() {
    LISTENERS.clear();
    VIEWS.clear();
  }
}
