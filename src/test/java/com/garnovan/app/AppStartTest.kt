/*
 * Launches HomeActivity and checks in one pass what its start sets up: the page loaded from
 * assets, the WebView's settings and clients, the mybStorage listener, the first permission
 * request and the keep-alive service.
 */
package com.garnovan.app

import android.Manifest
import android.webkit.WebSettings
import androidx.lifecycle.Lifecycle
import com.garnovan.app.component.webview.WebViewChromeClient
import com.garnovan.app.component.webview.WebViewClient
import com.garnovan.app.service.AppKeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : HostTest() {
    @Test
    fun launcherStartsHomeWithThePageAndItsNativeParts() {
        val activity = launch().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val webView = webView(activity)
        val shadow = shadowOf(webView)
        assertEquals("file:///android_asset/web/index.html", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // Neither file-URL access setting may be on, even though the page itself loads from a file
        // URL.
        assertFalse(webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertTrue(webView.settings.userAgentString.endsWith("MYB_NativeLive/1"))
        assertTrue(shadow.webViewClient is WebViewClient)
        assertTrue(shadow.webChromeClient is WebViewChromeClient)
        assertTrue(ShadowWebViewCompat.LISTENERS.containsKey("mybStorage"))
        // lastRequestedPermission holds only the latest request, so both permissions must be asked
        // for in that one request.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)))
        // nextStartedService takes the first service started, so the keep-alive service must be
        // the first one the start asks for.
        assertEquals(AppKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
