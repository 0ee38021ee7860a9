package com.garnovan.app.service

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.garnovan.app.R

/**
 * Foreground service of type mediaProjection that holds the screen capture the user consented to;
 * HomeActivity passes the consent as the extras result_code and projection_data.
 */
class ScreenCaptureService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = ongoingNotification(CHANNEL, R.string.screen_share_channel, R.string.screen_share_running)
        // The projection may only be taken once the service is in the foreground with this type.
        startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val data = intent?.getParcelableExtra<Intent>("projection_data")
        val resultCode = intent?.getIntExtra("result_code", Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        val projection = data?.let {
            (getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .getMediaProjection(resultCode, it)
        }
        if (projection == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                if (Companion.projection === projection) reset()
                stopSelf()
            }
        }, Handler(Looper.getMainLooper()))
        Companion.projection = projection
        live = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        reset()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "screen_capture"
        private const val ID = 1004
        private var projection: MediaProjection? = null

        /** True while the service holds a screen capture. */
        var live = false
            private set

        /** Stops and forgets what an earlier capture left, before a new one starts. */
        fun reset() {
            val old = projection
            projection = null
            live = false
            old?.stop()
        }
    }
}
