/*
 * Checks the page's setBackgroundKeepAlive bridge call. While keep-alive is on,
 * AppKeepAliveService runs, pausing the activity leaves the WebView running, and even a complete
 * memory trim keeps the hardware layer. While it is off, the service is stopped, pausing pauses
 * the WebView, and a moderate trim moves the WebView to a software layer. The service's foreground
 * type follows whether the page has been granted the microphone.
 */
package com.garnovan.app.service

import android.content.ComponentCallbacks2
import android.view.View
import android.webkit.PermissionRequest
import com.garnovan.app.HostTest
import com.garnovan.app.component.webview.WebViewChromeClient
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The page chooses whether the app keeps running in the background. */
class KeepAliveTest : HostTest() {
    /**
     * Drains every queued service start and returns the last keep-alive start, or null. Each call
     * consumes the queue, so a later call sees only newer starts.
     */
    private fun startedKeepAlive() = generateSequence { shadowOf(app).nextStartedService }
        .lastOrNull { it.component!!.className == AppKeepAliveService::class.java.name }

    @Test
    fun pageTurnsBackgroundKeepAliveOffAndOn() {
        val controller = launch()
        val activity = controller.get()
        val webView = webView(activity)
        assertTrue(runServices(AppKeepAliveService::class.java) != null)
        controller.pause()
        assertFalse(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        // Drains the starts from launch and resume so that the checks below see only new ones.
        startedKeepAlive()

        assertEquals("""{"result":true}""", answer(callBridge(activity, "setBackgroundKeepAlive", """{"enabled":false}""")))
        assertEquals(listOf(AppKeepAliveService::class.java.name), stoppedServices)
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE)
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.layerType)
        controller.resume()
        // Resuming while keep-alive is off does not start the service again.
        assertEquals(null, startedKeepAlive())

        callBridge(activity, "setBackgroundKeepAlive", """{"enabled":true}""")
        // Turning keep-alive back on resumes the WebView at once and starts the service again.
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        assertTrue(startedKeepAlive() != null)
        assertEquals("""{"error":"Missing enabled parameter"}""", answer(callBridge(activity, "setBackgroundKeepAlive", "{}")))
    }

    @Test
    fun keepAliveMemoryIsKeptWhileOn() {
        val activity = launch().get()
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        assertEquals(View.LAYER_TYPE_HARDWARE, webView(activity).layerType)
    }

    @Test
    fun microphoneGrantedToThePageTypesTheService() {
        grantAll()
        val activity = launch().get()
        // The type is read from the start intent. It is media playback until the page is given the
        // microphone.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, AppKeepAliveService.type(startedKeepAlive()))
        val request = object : PermissionRequest() {
            override fun getOrigin() = android.net.Uri.parse("file:///android_asset/web/index.html")
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>?) {}
            override fun deny() {}
        }
        (shadowOf(webView(activity)).webChromeClient as WebViewChromeClient).onPermissionRequest(request)
        idle()
        // Granting the page audio capture starts the service again with the microphone type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, AppKeepAliveService.type(startedKeepAlive()))
    }
}
