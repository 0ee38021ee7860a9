/*
 * Runs a live voice session: it captures microphone PCM through NativeLiveAudio, streams it to a
 * Socket.IO server over an Engine.IO v4 WebSocket, and plays back the audio the server sends.
 * Session state is changed on one worker thread, which the audio callbacks and public calls reach
 * through post, while completions and events go back to the main looper. The order is start, then
 * the Engine.IO handshake, the namespace connect with the token, "authenticated", live.start,
 * "ready", and finally PCM streaming. A once-a-second watchdog checks capture, the heartbeat and
 * the idle or time-limit countdown, and fail and finish end the session only once.
 */
package com.garnovan.app.live

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.util.ArrayDeque
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * The configuration must hold "url", "token" and "context", and eventHandler is always invoked on
 * the main thread.
 */
class NativeLiveSession(
  context: Context,
  private val configuration: JSONObject,
  private val eventHandler: (JSONObject) -> Unit
) {
  private val main = Handler(Looper.getMainLooper())
  /**
   * With a single thread, work runs in order, and the shutdown policies stop the connect timeout
   * and the watchdog from firing once finish calls shutdown.
   */
  private val worker = ScheduledThreadPoolExecutor(1) { Thread(it, "NativeLive-session") }.apply {
    removeOnCancelPolicy = true
    executeExistingDelayedTasksAfterShutdownPolicy = false
  }
  @Volatile internal var closed = false
  @Volatile private var muted = false
  @Volatile private var interrupted = false
  /**
   * A read timeout of 0 turns off OkHttp's read timeout, so liveness rests on heartbeatTimeout in
   * watchdog.
   */
  private val client = OkHttpClient.Builder()
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .connectTimeout(20, TimeUnit.SECONDS)
    .build()
  private var socket: WebSocket? = null
  private var ready = false
  private var serverReady = false
  private var pendingReady: JSONObject? = null
  private var authenticated = false
  private var connected = false
  private var chunks = 0L
  private var lastLog = 0L
  private val namespace = configuration.getString("url").toHttpUrl().encodedPath
    .trimEnd('/')
    .ifEmpty { "/" }
  /**
   * For example, "/live" becomes the packet prefix "/live,", and the root namespace gets no
   * prefix.
   */
  private val prefix = if (namespace == "/") "" else "$namespace,"
  /**
   * Counts captured frames that have been posted to the worker but not yet processed.
   */
  internal val pendingCapture = AtomicInteger()
  /**
   * Holds at most the 3 newest frames captured before the server is ready.
   */
  private val preRoll = ArrayDeque<ByteArray>()
  @Volatile private var mode = "turn"
  private var startedAt = 0L
  private var lastActivity = 0L
  /**
   * Starting at construction time lets the heartbeat check work before any packet arrives.
   */
  private var lastPacket = SystemClock.elapsedRealtime()
  private var heartbeatTimeout = 65_000L
  @Volatile private var countdown: Int? = null
  @Volatile private var countdownReason = "idle"
  private val audio = NativeLiveAudio(
    context,
    { pcm, level ->
      // At most 20 captured frames may wait on the worker at once
      if (pendingCapture.incrementAndGet() > 20) {
        pendingCapture.decrementAndGet()
        post { fail("Live 音频队列积压") }
      } else post {
        pendingCapture.decrementAndGet()
        captured(pcm, level)
      }
    },
    { message -> post { fail(message) } },
    { focus -> post { focusChanged(focus) } }
  )

  /**
   * Once the worker has shut down, the work is dropped silently.
   */
  internal fun post(work: () -> Unit) {
    try { worker.execute(work) } catch (_: RejectedExecutionException) {}
  }

  fun start(completion: (String?) -> Unit) {
    post {
      try {
        audio.start()
        val url = configuration.getString("url").toHttpUrl()
          .newBuilder()
          .encodedPath("/socket.io/")
          .query(null)
          .fragment(null)
          .addQueryParameter("EIO", "4")
          .addQueryParameter("transport", "websocket")
          .build()
        socket = client.newWebSocket(Request.Builder().url(url).build(), SocketListener(this))
        // ready becomes true only after the first PCM frame is sent, so this also catches a server
        // that never reaches that stage.
        worker.schedule({ if (!closed && !ready) fail("Live 连接超时") }, 30, TimeUnit.SECONDS)
        worker.scheduleAtFixedRate({
          if (!closed) {
            try { watchdog() } catch (_: Exception) { fail("Live 音频状态异常") }
          }
        }, 1, 1, TimeUnit.SECONDS)
        // Success is reported once audio runs, before the socket is connected.
        main.post { completion(null) }
        Log.i("NativeLive", "audio running; connecting socket namespace=$namespace")
      } catch (error: Exception) {
        val message = error.message ?: "Live 音频初始化失败"
        main.post { completion(message) }
        // finish(false) is used because no namespace exists yet to send live.close to.
        finish(false)
      }
    }
  }

  // Handles Engine.IO frames and the Socket.IO packets carried in them
  internal fun packet(text: String) {
    if (text.isEmpty()) return
    lastPacket = SystemClock.elapsedRealtime()
    // Engine.IO types: '0' open, '1' close, '2' ping answered by a '3' pong with the same payload,
    // '4' message.
    when (text[0]) {
      '0' -> {
        val handshake = JSONObject(text.substring(1))
        // With the defaults, 25000+20000+10000 gives 55000 ms, while a pingInterval of 100000 with
        // a pingTimeout of 50000 gives 160000, which is clamped to 120000.
        heartbeatTimeout = (handshake.optLong("pingInterval", 25_000) +
          handshake.optLong("pingTimeout", 20_000) + 10_000)
          .coerceIn(10_000, 120_000)
        // This is a Socket.IO CONNECT to the namespace, carrying the token as auth data.
        send("40$prefix${JSONObject().put("Authorization", configuration.getString("token"))}")
      }
      '1' -> finish(false)
      '2' -> send("3${text.substring(1)}")
      '4' -> {
        if (text.length < 2) return
        val type = text[1]
        val payload = text.substring(2)
        // These two checks drop packets for other namespaces, whether the prefix is missing or a
        // namespaced packet arrives on the root.
        if (prefix.isNotEmpty() && !payload.startsWith(prefix)) return
        if (prefix.isEmpty() && payload.startsWith('/')) return
        val body = payload.removePrefix(prefix)
        // Socket.IO types: '0' connect, '1' disconnect, '4' connect error, '2' event.
        when (type) {
          '0' -> {
            connected = true
            Log.i("NativeLive", "socket namespace connected")
          }
          '1' -> finish(false)
          '4' -> fail("Live 登录失败")
          '2' -> {
            // The search skips any ack id digits before the JSON array, and a body with no '[' is
            // ignored.
            val json = body.indexOf('[').takeIf { it >= 0 }?.let { body.substring(it) } ?: return
            val array = JSONArray(json)
            if (array.optString(0) == "live.event") liveEvent(array.getJSONObject(1))
          }
        }
      }
    }
  }

  private fun liveEvent(event: JSONObject) {
    when (event.optString("type")) {
      "authenticated" -> {
        // The flag keeps live.start from being sent twice if the server repeats "authenticated".
        if (!authenticated) {
          authenticated = true
          sendEvent("live.start", configuration.getJSONObject("context"))
        }
      }
      "ready" -> {
        if (!serverReady) {
          serverReady = true
          // The ready event is held back and reaches the UI only when sendPcm first succeeds.
          pendingReady = event
          mode = event.optString("mode", "turn")
          startedAt = SystemClock.elapsedRealtime()
          lastActivity = startedAt
          // Buffered frames are flushed oldest first, unless muting or an interruption has begun.
          while (preRoll.isNotEmpty() && !closed && !muted && !interrupted) sendPcm(preRoll.removeFirst())
          preRoll.clear()
        }
      }
      "speech.started" -> {
        // Local playback stops, and in "turn" mode each played item is truncated on the server at
        // the milliseconds actually heard.
        val played = audio.interrupt()
        if (mode == "turn") played.forEach {
          sendEvent("live.truncate", JSONObject()
            .put("itemId", it.item)
            .put("contentIndex", it.content)
            .put("milliseconds", it.milliseconds))
        }
        lastActivity = SystemClock.elapsedRealtime()
        emit(event)
      }
      "audio" -> if (!interrupted) {
        val audio = event.optString("audio")
        // A string over 2,000,000 characters throws IllegalStateException here.
        check(audio.length <= 2_000_000) { "Audio packet too large" }
        this.audio.play(
          Base64.decode(audio, Base64.DEFAULT),
          event.optString("itemId"),
          event.optInt("contentIndex")
        )
        lastActivity = SystemClock.elapsedRealtime()
      }
      "closed" -> finish(false)
      "error" -> {
        emit(event)
        finish(false)
      }
      else -> {
        // Only transcripts count as activity for the idle timer, and every other unknown type is
        // just forwarded.
        if (event.optString("type") == "transcript") lastActivity = SystemClock.elapsedRealtime()
        emit(event)
      }
    }
  }

  internal fun captured(pcm: ByteArray, level: Float) {
    // The first value is whether playback is active and the second is the output level, which the
    // meter compares with the mic level.
    val audioState = audio.meter()
    if (audioState.first) lastActivity = SystemClock.elapsedRealtime()
    emit(JSONObject()
      .put("type", "meter")
      .put("level", max(level, audioState.second))
      .put("playing", audioState.first)
      .put("native", true))
    if (muted || interrupted) {
      preRoll.clear()
      return
    }
    if (serverReady) sendPcm(pcm) else {
      preRoll.add(pcm)
      // Before ready, the oldest frames are dropped to keep 3, so a fourth frame evicts the first.
      while (preRoll.size > 3) preRoll.removeFirst()
    }
    val now = SystemClock.elapsedRealtime()
    // Logs at most once every 5 seconds.
    if (now - lastLog >= 5_000) {
      lastLog = now
      Log.i("NativeLive", "capture frames=${audio.capturedFrames} pcmQueued=$chunks " +
        "ready=$ready playing=${audioState.first}")
    }
  }

  private fun sendPcm(pcm: ByteArray) {
    val active = socket ?: return
    if (closed || !serverReady || muted || interrupted) return
    // If OkHttp's outgoing queue holds more than 240000 bytes, the session fails instead of
    // buffering more.
    if (active.queueSize() > 240_000) {
      fail("Live 网络发送积压，请重新连接")
      return
    }
    // Socket.IO binary event: text header followed by the PCM attachment
    val header = JSONArray()
      .put("live.audio")
      .put(JSONObject().put("_placeholder", true).put("num", 0))
    // "451-" marks a binary event with one attachment, so the text header must go first and the
    // PCM frame second, matching placeholder num 0.
    if (active.send("451-$prefix$header") && active.send(pcm.toByteString())) {
      chunks++
      pendingReady?.let {
        pendingReady = null
        ready = true
        Log.i("NativeLive", "capture ready; real PCM queued to socket")
        emit(it)
      }
    } else fail("Live 音频发送失败")
  }

  private fun send(text: String) {
    // Send failures while closed are ignored, because fail returns early.
    if (closed || socket?.send(text) != true) fail("Live 网络发送失败")
  }

  private fun sendEvent(name: String, data: JSONObject? = null) {
    val array = JSONArray().put(name)
    if (data != null) array.put(data)
    send("42$prefix$array")
  }

  /**
   * The change runs on the worker, and completion gets false if the session is closed or the
   * worker has shut down.
   */
  fun setMuted(value: Boolean, completion: (Boolean) -> Unit) {
    try {
      worker.execute {
        if (closed) main.post { completion(false) } else {
          muted = value
          audio.setMuted(value)
          preRoll.clear()
          main.post { completion(true) }
        }
      }
    } catch (_: RejectedExecutionException) { main.post { completion(false) } }
  }

  internal fun focusChanged(focus: Int) {
    if (closed) return
    try {
      // Permanent loss ends the session, transient loss pauses capture and playback, and a regain
      // resumes them only after a transient loss, restarting the idle timer.
      when (focus) {
        AudioManager.AUDIOFOCUS_LOSS -> fail("Live 已被其他通话中断，请重新开启")
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
          interrupted = true
          preRoll.clear()
          audio.setInterrupted(true)
          emit(JSONObject().put("type", "interrupted").put("active", true).put("native", true))
        }
        AudioManager.AUDIOFOCUS_GAIN -> if (interrupted) {
          audio.setInterrupted(false)
          interrupted = false
          lastActivity = SystemClock.elapsedRealtime()
          emit(JSONObject().put("type", "interrupted").put("active", false).put("native", true))
        }
      }
    } catch (_: Exception) { fail("Live 音频恢复失败，请重新开启") }
  }

  private fun watchdog() {
    val now = SystemClock.elapsedRealtime()
    // No mic sample for over 3 seconds fails the session unless focus is interrupted.
    if (!interrupted && now - audio.lastCaptureAt > 3_000) {
      fail("Live 麦克风未收到采样，请重新开启")
      return
    }
    if (now - lastPacket > heartbeatTimeout) {
      fail("Live 网络连接超时")
      return
    }
    if (!serverReady) return
    if (audio.meter().first) lastActivity = now
    // If the last activity was 20 s ago, idleMs is 10000, and while interrupted only the 30-minute
    // limit counts.
    val idleMs = if (interrupted) Long.MAX_VALUE else 30_000 - (now - lastActivity)
    val limitMs = 30 * 60_000 - (now - startedAt)
    val remainingMs = min(idleMs, limitMs)
    val reason = if (limitMs <= idleMs) "limit" else "idle"
    // Whole seconds round up, so 14001 ms gives 15 and zero or negative gives 0, while anything
    // above 15000 gives null, which hides the countdown.
    val seconds = if (remainingMs <= 15_000) max(0, ((remainingMs + 999) / 1_000).toInt()) else null
    // A countdown event is emitted only when the value or the reason changes.
    if (countdown != seconds || countdownReason != reason) {
      countdown = seconds
      countdownReason = reason
      emit(JSONObject()
        .put("type", "countdown")
        .put("seconds", seconds ?: JSONObject.NULL)
        .put("reason", reason))
    }
    // When time runs out, finish(true) tells the server with live.close.
    if (remainingMs <= 0) finish(true)
  }

  /**
   * It reads fields directly instead of posting to the worker.
   */
  fun snapshot(): JSONObject = JSONObject()
    .put("active", !closed)
    .put("ready", ready)
    .put("muted", muted)
    .put("interrupted", interrupted)
    .put("playing", if (closed) false else audio.meter().first)
    .put("mode", mode)
    .put("countdown", countdown ?: JSONObject.NULL)
    .put("reason", countdownReason)

  /**
   * After finish, completion runs on the main thread, and it still runs if the worker has already
   * shut down.
   */
  fun stop(completion: () -> Unit = {}) {
    try {
      worker.execute {
        finish(true)
        main.post(completion)
      }
    } catch (_: RejectedExecutionException) { main.post(completion) }
  }

  /**
   * The error is emitted before the closed event, and only for the first failure.
   */
  internal fun fail(message: String) {
    if (closed) return
    Log.w("NativeLive", "session failure: $message")
    emit(JSONObject().put("type", "error").put("message", message).put("native", true))
    finish(false)
  }

  /**
   * The closed flag lets this run once, and live.close is sent only when asked and the namespace
   * had connected.
   */
  internal fun finish(sendClose: Boolean) {
    if (closed) return
    closed = true
    if (sendClose && connected) socket?.send("42$prefix${JSONArray().put("live.close")}")
    ready = false
    preRoll.clear()
    runCatching { audio.close() }.onFailure { Log.w("NativeLive", "audio cleanup failed", it) }
    val active = socket
    socket = null
    active?.close(1000, "Live ended")
    // A 1-second delay gives the close frame time to go out before the socket is cancelled and
    // OkHttp's pool and dispatcher are shut down.
    main.postDelayed({
      active?.cancel()
      client.connectionPool.evictAll()
      client.dispatcher.executorService.shutdown()
    }, 1_000)
    emit(JSONObject().put("type", "closed").put("native", true))
    // shutdown lets the current task finish, while the delayed tasks are discarded by the policies
    // set on the worker.
    worker.shutdown()
  }

  private fun emit(event: JSONObject) = main.post { eventHandler(event) }
}
