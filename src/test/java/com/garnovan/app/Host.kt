package com.garnovan.app

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garnovan.app.activity.HomeActivity
import com.google.gson.Gson
import com.lzyzsd.jsbridge.BridgeWebView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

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

    private val activities = mutableListOf<ActivityController<HomeActivity>>()

    fun launch(): ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup().also { activities += it }

    /** Runs what the main looper has due; services that were stopped are destroyed, as Android does. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()
        stoppedServices += stopped
        services.entries.removeAll { (name, controller) ->
            (name in stopped || shadowOf(controller.get()).isStoppedBySelf).also { if (it) controller.destroy() }
        }
    }

    @Before
    fun clearHost() {
        ShadowScriptWebView.clear()
        ShadowWebViewCompat.reset()
    }

    @After
    fun destroyServices() {
        activities.filter { !it.get().isDestroyed }.forEach { it.close() }
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** Idles the main looper until the condition holds, for what other threads post to it. */
    fun await(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** The classes of the services the app stopped, in order. */
    val stoppedServices = mutableListOf<String>()

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Starts the services the app asked for, as Android would; gives the one of that class. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> runServices(type: Class<T>): T? {
        var startId = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services[name]?.withIntent(intent)
                ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { services[name] = it }
            controller.startCommand(0, ++startId)
        }
        return services[type.name]?.get() as T?
    }

    /** Answers the activity's last runtime permission request as the user would. */
    fun answerPermissions(activity: HomeActivity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    fun views(view: View): Sequence<View> =
        sequenceOf(view) + if (view is ViewGroup) (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) } else emptySequence()

    /** Clicks what reads text in the latest dialog, as the user would. */
    fun clickText(text: String) {
        var row: View = views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is TextView && it.text == text }
        while (!row.isClickable) row = row.parent as View
        row.performClick()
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
