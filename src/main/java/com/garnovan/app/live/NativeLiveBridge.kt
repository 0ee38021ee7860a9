/*
 * Connects a BridgeWebView page to NativeLiveService, a microphone-based live session. The page
 * calls four handlers to start, stop, mute and read state, and service events flow back through
 * the page handler nativeLiveEvent. The constructor registers the handlers and installs its
 * observer on the service, so close() must be called when the screen goes away. While background
 * is set, events are buffered instead of delivered, and the page collects them through
 * nativeLiveGetState.
 */
package com.garnovan.app.live

import android.Manifest
import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lzyzsd.jsbridge.BridgeWebView
import com.lzyzsd.jsbridge.CallBackFunction
import com.garnovan.app.common.PermissionRequester
import org.json.JSONArray
import org.json.JSONObject

class NativeLiveBridge(
  private val activity: Activity,
  private val webView: BridgeWebView,
) {
  private val main = Handler(Looper.getMainLooper())
  /**
   * Buffer of events kept while backgrounded; it is drained by nativeLiveGetState and cleared on a
   * new start or on close.
   */
  private val pendingEvents = arrayListOf<JSONObject>()
  private var disposed = false
  private var background = false
  /**
   * Raised by each start, stop and close; a permission result compares the value it captured, so a
   * stop in between makes it stale (captured 1, now 2).
   */
  private var generation = 0
  private var requesting = false
  // In the background only terminal events are buffered; the latest transcript per message replaces older ones
  private val observer: (JSONObject) -> Unit = { event ->
    if (!disposed) {
      if (background) {
        val type = event.optString("type")
        // Other event types are dropped while backgrounded.
        if (type in listOf("transcript", "turn.completed", "turn.cancelled", "turn.failed", "error", "closed")) {
          if (type == "transcript" && event.has("full_text") && event.has("message_id")) {
            // Keeps only the newest full transcript per message, e.g. three for message m1 leave
            // just the last.
            pendingEvents.removeAll { it.optString("type") == "transcript" && it.optString("message_id") == event.optString("message_id") }
          }
          pendingEvents.add(event)
        }
      } else {
        webView.callHandler("nativeLiveEvent", event.toString())
      }
    }
  }

  init {
    // Overwrites any observer set earlier.
    NativeLiveService.observer = observer
    webView.registerHandler("nativeLiveStart") { data, callback ->
      main.post {
        try {
          // Failed checks throw, and the catch below turns the message into the error reply.
          check(!disposed && !requesting && !NativeLiveService.getActive()) { "Live 已在运行" }
          check((activity as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) { "请在前台开启 Live" }
          // Null data is read as an empty object; malformed JSON throws and is answered as an
          // error.
          val config = JSONObject(data?.toString() ?: "{}")
          require(config.optString("url").startsWith("https://") || config.optString("url").startsWith("http://")) { "Live 服务地址无效" }
          require(config.has("token") && config.optJSONObject("context") != null) { "Live 参数不完整" }
          requesting = true
          val currentRequest = ++generation
          PermissionRequester.requestPermissions(activity, listOf(Manifest.permission.RECORD_AUDIO), false).then { granted ->
            main.post {
              // A stop or close during the permission prompt makes the late grant answer with an
              // error instead of starting the service.
              if (disposed || currentRequest != generation) return@post response(callback, error = "Live 已结束")
              if (!granted) {
                requesting = false
                return@post response(callback, error = "麦克风权限未授权")
              }
              // Rechecked because the permission dialog may have taken the activity out of
              // RESUMED.
              if (!(activity as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                requesting = false
                return@post response(callback, error = "请在前台开启 Live")
              }
              // Clears leftover events from an earlier session before the new one starts.
              pendingEvents.clear()
              NativeLiveService.start(activity, config) { error ->
                requesting = false
                response(callback, error == null, error)
              }
            }
          }
        } catch (error: Exception) {
          requesting = false
          response(callback, error = error.message ?: "Live 启动失败")
        }
      }
    }
    webView.registerHandler("nativeLiveStop") { _, callback ->
      main.post { generation++; requesting = false; NativeLiveService.stop(activity) { response(callback, true) } }
    }
    webView.registerHandler("nativeLiveSetMuted") { data, callback ->
      main.post {
        val muted = data?.get("muted")
        // muted must be a boolean primitive, so a string "true" or the number 1 is rejected.
        if (muted == null || !muted.isJsonPrimitive || !muted.asJsonPrimitive.isBoolean) response(callback, error = "Missing muted parameter")
        else NativeLiveService.setMuted(muted.asBoolean) { response(callback, it) }
      }
    }
    webView.registerHandler("nativeLiveGetState") { _, callback ->
      main.post { response(callback, NativeLiveService.snapshot().put("events", JSONArray(pendingEvents)).also { pendingEvents.clear() }) }
    }
  }

  /**
   * Replies with {"result": result} or {"error": error}, never both; e.g. response(cb, true) gives
   * {"result":true}.
   */
  private fun response(callback: CallBackFunction?, result: Any = false, error: String? = null) {
    callback?.onCallBack((if (error == null) JSONObject().put("result", result) else JSONObject().put("error", error)).toString())
  }

  /**
   * Only flips the flag; returning to foreground does not flush the buffer, which the page must
   * pull through nativeLiveGetState.
   */
  fun setBackground(value: Boolean) {
    background = value
  }

  fun close() {
    disposed = true
    generation++
    pendingEvents.clear()
    // The observer is removed only if it is still this bridge's, so an observer installed by a
    // newer bridge stays in place.
    if (NativeLiveService.observer == observer) NativeLiveService.observer = null
    NativeLiveService.stop(activity)
  }
}
