package com.garnovan.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import com.garnovan.app.activity.HomeActivity
import com.google.gson.Gson
import com.lzyzsd.jsbridge.BridgeWebView
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Runs a test under Robolectric with the host stand-ins that the app's start needs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowScriptWebView::class,
    ShadowMediaProjectionManager::class, ShadowMediaProjection::class])
abstract class HostTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun deny(vararg permissions: String) = shadowOf(app).denyPermissions(*permissions)

    /** Every permission the app asks for at start, when choosing files and for live calls. */
    fun grantAll() = grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.REQUEST_INSTALL_PACKAGES)

    fun launch(): ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers the activity's last runtime permission request as the user would. */
    fun answerPermissions(activity: HomeActivity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    fun webView(activity: HomeActivity): BridgeWebView = activity.findViewById(R.id.webView)

    private var sequence = 0

    /** Calls a native bridge handler as the page's window.bridge.callHandler does; gives the callback id. */
    fun callBridge(activity: HomeActivity, name: String, data: String? = null): String {
        val id = "cb${++sequence}"
        val receiver = shadowOf(webView(activity)).getJavascriptInterface(BridgeWebView.INTERFACE) as BridgeWebView.Receiver
        receiver.send(name, data, id)
        idle()
        return id
    }

    /** The native side's answer to the page's callback id, or null while there is none. */
    fun answer(id: String): String? = scripts("window.bridge._respond(").lastOrNull { it[0] == id }?.get(1)

    /** What the native side sent to the page's handler of that name, in order. */
    fun pageCalls(name: String): List<String> = scripts("window.bridge&&window.bridge._receive(").filter { it[0] == name }.map { it[1] }

    private fun scripts(prefix: String): List<Array<String>> = ShadowScriptWebView.SCRIPTS.toList()
        .filter { it.startsWith(prefix) }
        .map { Gson().fromJson("[" + it.removePrefix(prefix).removeSuffix(")") + "]", Array<String>::class.java) }
}
