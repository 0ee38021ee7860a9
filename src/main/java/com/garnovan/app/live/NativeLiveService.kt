/*
 * Foreground service that runs at most one NativeLiveSession. The companion start() bumps
 * generation, sets starting, keeps the caller's callback and launches the service. onStartCommand
 * then goes foreground, checks that generation, takes a wake lock and starts the session, whose
 * result reaches the caller through completeStart. Session events go to observer and refresh the
 * notification. A "closed" event or a stop request runs stopLive, which waits for session.stop
 * before it releases the wake lock and runs every queued completion.
 */
package com.garnovan.app.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garnovan.app.R
import com.garnovan.app.activity.HomeActivity
import org.json.JSONObject

internal class NativeLiveService : Service() {
  /**
   * Set only after the session's start call has been made, and cleared on a "closed" event or when
   * stopping finishes.
   */
  private var session: NativeLiveSession? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Never reset on this instance: once finish runs, stopping is true with session null, so later
   * stopLive calls complete at once.
   */
  private var stopping = false
  /**
   * Completions gathered while one stop is in progress; all of them run once finish ends.
   */
  private val stopCallbacks = mutableListOf<() -> Unit>()
  /**
   * The last text posted, so identical states do not re-post the notification.
   */
  private var notificationText = ""

  override fun onCreate() {
    super.onCreate()
    instance = this
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      manager.createNotificationChannel(
        NotificationChannel(
          CHANNEL,
          getString(R.string.native_live_channel),
          NotificationManager.IMPORTANCE_LOW
        )
      )
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopLive()
      return START_NOT_STICKY
    }
    try {
      val text = getString(R.string.native_live_connecting)
      val notification = notification(text)
      // startForeground comes before any early return because a service launched with
      // startForegroundService must call it promptly. On API 30+, the microphone and media
      // playback types are declared.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        startForeground(
          ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
      } else {
        startForeground(ID, notification)
      }
      // Ignore stale or unrequested start intents
      if (intent?.getLongExtra("generation", -1L) != generation || !starting) {
        // Only a stale intent with no running session stops the service, so an active call
        // survives it.
        if (session == null) stopSelf()
        return START_NOT_STICKY
      }
      if (session != null) return START_NOT_STICKY
      val configuration =
        JSONObject(intent?.getStringExtra("configuration") ?: error("Live 参数不完整"))
      wakeLock =
        (getSystemService(POWER_SERVICE) as PowerManager)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:NativeLive")
          .apply {
            setReferenceCounted(false)
            // Not reference counted, so the single release in finish or onDestroy frees it; the
            // timeout is 31 minutes.
            acquire(31 * 60 * 1000L)
          }
      val nextSession =
        NativeLiveSession(applicationContext, configuration) { event ->
          observer?.invoke(event)
          if (event.optString("type") == "closed") {
            // Clearing session first makes stopLive call finish directly rather than stopping a
            // session that is already closed.
            session = null
            stopLive()
          } else {
            updateNotification()
          }
        }
      // A null error means success; either way the pending caller is answered once.
      nextSession.start { error ->
        completeStart(error)
        if (error != null) stopLive()
      }
      session = nextSession
    } catch (error: Exception) {
      completeStart(error.message ?: "Live 后台通话启动失败")
      stopLive()
      return START_NOT_STICKY
    }
    return START_NOT_STICKY
  }

  private fun notification(text: String): Notification {
    val open =
      PendingIntent.getActivity(
        this,
        ID,
        Intent(this, HomeActivity::class.java).addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    // The hang-up action sends ACTION_STOP back into onStartCommand.
    val stop =
      PendingIntent.getService(
        this,
        ID,
        Intent(this, NativeLiveService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    return NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_conversation_service)
      .setContentTitle(getString(R.string.native_live_channel))
      .setContentText(text)
      .setContentIntent(open)
      .setOngoing(true)
      .setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .addAction(0, getString(R.string.native_live_hangup), stop)
      .build()
  }

  private fun updateNotification() {
    val snapshot = session?.snapshot() ?: return
    val text =
      when {
        snapshot.optBoolean("interrupted") -> R.string.native_live_interrupted
        !snapshot.optBoolean("ready") -> R.string.native_live_connecting
        snapshot.optBoolean("muted") -> R.string.native_live_muted
        snapshot.optBoolean("playing") -> R.string.native_live_speaking
        else -> R.string.native_live_listening
      }.let(::getString)
    if (text == notificationText) return
    notificationText = text
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID, notification(text))
  }

  private fun stopLive(completion: () -> Unit = {}) {
    // A stop has already finished, so the completion runs immediately.
    if (stopping && session == null) {
      completion()
      return
    }
    stopCallbacks.add(completion)
    if (stopping) return
    stopping = true
    // A start still waiting for its result gets this message instead.
    completeStart("Live 已结束")
    val finish =
      fun() {
        session = null
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        wakeLock = null
        stopForeground(true)
        stopSelf()
        val callbacks = stopCallbacks.toList()
        stopCallbacks.clear()
        callbacks.forEach { callback -> callback() }
      }
    // With a session, finish runs when the session reports it has stopped; otherwise it runs now.
    session?.stop(finish) ?: finish()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    stopLive()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    session?.stop()
    session = null
    wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
    // Cleared only if no newer service instance has registered itself.
    if (instance === this) instance = null
    completeStart("Live 已结束")
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL = "native_live"
    private const val ID = 1003
    private const val ACTION_STOP = "com.garnovan.app.live.STOP"
    /**
     * Set in onCreate, so companion calls reach the running service.
     */
    private var instance: NativeLiveService? = null
    private var generation = 0L
    /**
     * True from start() until completeStart, so a connection still in flight counts as active.
     */
    private var starting = false
    private var startCallback: ((String?) -> Unit)? = null
    var observer: ((JSONObject) -> Unit)? = null

    fun getActive() = starting || instance?.session != null

    fun start(context: Context, configuration: JSONObject, completion: (String?) -> Unit) {
      // A new start is refused while connecting, running or still ending.
      if (getActive() || instance?.stopping == true) {
        completion("Live 正在连接或结束，请稍后重试")
        return
      }
      generation += 1
      starting = true
      startCallback = completion
      try {
        ContextCompat.startForegroundService(
          context,
          Intent(context, NativeLiveService::class.java)
            .putExtra("generation", generation)
            .putExtra("configuration", configuration.toString())
        )
      } catch (error: Exception) {
        // If the launch itself fails, the caller is answered at once and starting is reset.
        completeStart(error.message ?: "Live 后台通话启动失败")
      }
    }

    private fun completeStart(error: String?) {
      starting = false
      val callback = startCallback
      // Cleared before invoking, so each callback runs at most once.
      startCallback = null
      callback?.invoke(error)
    }

    fun stop(context: Context, completion: () -> Unit = {}) {
      // Incrementing makes any start intent still in flight stale.
      generation += 1
      completeStart("Live 已结束")
      val service = instance
      if (service == null) {
        // With no instance yet, stopService covers a service that may still be launching.
        context.stopService(Intent(context, NativeLiveService::class.java))
        completion()
      } else service.stopLive(completion)
    }

    fun setMuted(value: Boolean, completion: (Boolean) -> Unit) {
      val service = instance
      val active = service?.session
      // Muting is refused with false when there is no session or it is stopping.
      if (service == null || active == null || service.stopping) {
        completion(false)
        return
      }
      active.setMuted(value) { muted ->
        service.updateNotification()
        completion(muted)
      }
    }

    /**
     * Idle default; "active" still reports true while a start is pending.
     */
    fun snapshot() =
      instance?.session?.snapshot()
        ?: JSONObject()
          .put("active", starting)
          .put("ready", false)
          .put("muted", false)
          .put("interrupted", false)
          .put("playing", false)
          .put("mode", "turn")
          .put("countdown", JSONObject.NULL)
          .put("reason", "idle")
  }
}
