package com.garnovan.app.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.garnovan.app.R

/**
 * Foreground service that keeps the app, and so the page, running in the background. Its
 * foreground types follow what the page was granted: microphone, camera, or neither.
 */
class AppKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = ongoingNotification(CHANNEL, R.string.keep_alive_channel, R.string.keep_alive_running)
        startForeground(ID, notification, type(intent))
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "app_keep_alive"
        private const val ID = 1005
        private const val MICROPHONE = "microphone"
        private const val CAMERA = "camera"

        /** Starts the service, or updates the running one's foreground types. */
        fun start(context: Context, microphone: Boolean, camera: Boolean) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, AppKeepAliveService::class.java)
                    .putExtra(MICROPHONE, microphone)
                    .putExtra(CAMERA, camera)
            )
        }

        internal fun type(intent: Intent?): Int {
            var type = 0
            if (intent?.getBooleanExtra(MICROPHONE, false) == true) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (intent?.getBooleanExtra(CAMERA, false) == true) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            return if (type == 0) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else type
        }
    }
}
