/*
 * Hosts a WebView that loads a bundled web page and connects it to native features: the JS
 * bridges, a storage channel, file picking, screen capture and a keep-alive service. Lifecycle
 * callbacks tell the page about foreground and background through window events, and they pause
 * the WebView only when keep-alive is off and no screen capture is live. The chrome client stores
 * which capture resources were granted, and refreshKeepAlive passes them on when it starts the
 * keep-alive service. Screen sharing runs from startBroadcast through the consent launcher to
 * stopBroadcast, with one pending callback shared among them.
 */
package com.garnovan.app.activity

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.google.gson.Gson
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.lzyzsd.jsbridge.CallBackFunction
import com.garnovan.app.R
import com.garnovan.app.common.PermissionRequester
import com.garnovan.app.component.webview.JSFilePicker
import com.garnovan.app.component.webview.SQLiteStorageChannel
import com.garnovan.app.component.webview.WebViewBridge
import com.garnovan.app.component.webview.WebViewChromeClient
import com.garnovan.app.component.webview.WebViewManager
import com.garnovan.app.databinding.ActivityHomeBinding
import com.garnovan.app.live.NativeLiveBridge
import com.garnovan.app.service.AppKeepAliveService
import com.garnovan.app.service.ScreenCaptureService
import com.garnovan.app.viewmodel.HomeViewModel
import com.garnovan.core.base.BaseActivity
import com.garnovan.core.engine.GlideEngine
import com.garnovan.core.utils.AlertUtil
import com.garnovan.core.utils.Promise
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

class HomeActivity : BaseActivity<HomeViewModel, ActivityHomeBinding>(), JSFilePicker {
    /**
     * Null before any sheet has been shown, set to false when a sheet opens and to true once an
     * item is tapped; the sheet's dismiss listener uses it to decide whether to resolve the
     * promise with null.
     */
    private var isChoose: Boolean? = null
    /**
     * Set only by the "choose file" sheet item and read by chooseFileLauncher; cleared each time a
     * new sheet opens.
     */
    private var chooseFileCallback: Promise.Consumer<List<Uri>>? = null

    /**
     * Callback of the single outstanding consent request; while it is non-null, startBroadcast
     * rejects new requests.
     */
    private var broadcastCallback: CallBackFunction? = null
    /**
     * Changed only through setBackgroundKeepAlive. It decides whether the keep-alive service runs,
     * whether onPause pauses the WebView and whether onTrimMemory releases WebView resources.
     */
    private var keepAliveEnabled = true
    private var microphoneEnabled = false
    private var cameraEnabled = false
    private var webViewBridge: WebViewBridge? = null
    private var nativeLiveBridge: NativeLiveBridge? = null
    private var storageChannel: SQLiteStorageChannel? = null
    /**
     * The callback is taken and cleared first so that a later startBroadcast is not blocked. If
     * stopBroadcast already cleared it, callback is null, so no service starts and nobody is
     * answered. The capture service starts only with RESULT_OK and non-null data.
     */
    private val broadcastLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = broadcastCallback
        broadcastCallback = null
        if (callback != null && result.resultCode == RESULT_OK && result.data != null) {
            ScreenCaptureService.reset()
            val service = Intent(this, ScreenCaptureService::class.java)
                .putExtra("result_code", result.resultCode)
                .putExtra("projection_data", result.data!!)
            ContextCompat.startForegroundService(this, service)
            callback.onCallBack(Gson().toJson(mapOf("result" to true)))
        } else {
            callback?.onCallBack(Gson().toJson(mapOf("error" to getString(R.string.screen_share_denied))))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        setContentView(R.layout.activity_home)
        PermissionRequester.requestPermissions(
            this,
            buildList {
                add(Manifest.permission.RECORD_AUDIO)
                add(Manifest.permission.CAMERA)
                add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            },
            false,
        )
    }

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the activity is started; the returned list goes to whichever chooseFileCallback is
     * currently set and is dropped if none is.
     */
    private val chooseFileLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { chooseFileCallback?.accept(it) }

    override fun initView() {
        setToolBarVisible(false)
        // Both bridges wrap the same WebView and are created before settings are applied and the
        // page is loaded.
        webViewBridge = WebViewBridge(this, bindingView!!.webView)
        nativeLiveBridge = NativeLiveBridge(this, bindingView!!.webView)
        WebViewManager.configureWebSettings(bindingView!!.webView.settings)
        bindingView!!.webView.settings.let {
            // Appends identification tokens to the existing user agent instead of replacing it.
            it.userAgentString = it.userAgentString + " MYB_Android_Client_WV/3.8.2 MYB_NativeLive/1"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The false argument means this priority is not waived when the view is invisible, so
            // the renderer keeps important priority in the background.
            bindingView!!.webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        // Installed before loadUrl below, so the channel is in place when the page first loads.
        storageChannel = SQLiteStorageChannel(bindingView!!.webView).also { it.install() }
        WebViewManager.enableHardwareAcceleration(bindingView!!.webView)
        WebViewManager.configureDownloadEvent(this, bindingView!!.webView)

        bindingView!!.webView.webViewClient =
            com.garnovan.app.component.webview.WebViewClient(this, bindingView!!.webView)
        // Track which capture resources the page was granted so the keep-alive service matches them
        bindingView!!.webView.webChromeClient = WebViewChromeClient(this, this) { permissions ->
            microphoneEnabled = permissions.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            cameraEnabled = permissions.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            refreshKeepAlive()
        }
        // Loading comes last, after every client, setting and bridge has been attached.
        bindingView!!.webView.loadUrl("file:///android_asset/web/index.html")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // 只在用户关闭后台保活时，遇到系统压力才销毁资源；默认不切断后台。
        if (!keepAliveEnabled && level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            // Only levels 60 (MODERATE) and 80 (COMPLETE) pass the check; UI_HIDDEN (20), for
            // example, releases nothing.
            WebViewManager.onLowMemory(bindingView!!.webView)
        }
    }

    override fun onResume() {
        super.onResume()
        nativeLiveBridge?.setBackground(false)
        // Resumes unconditionally, even if onPause left the WebView running.
        bindingView!!.webView.onResume()
        bindingView!!.webView.resumeTimers()
        bindingView!!.webView.evaluateJavascript("window.dispatchEvent(new Event('app:foreground'))", null)
        // Now that the activity is at least STARTED, refreshKeepAlive is able to start the
        // service.
        refreshKeepAlive()
    }

    override fun onPause() {
        nativeLiveBridge?.setBackground(true)
        bindingView!!.webView.evaluateJavascript("window.dispatchEvent(new Event('app:background'))", null)
        // Example: with keep-alive off but a screen capture live, the page keeps running;
        // pauseTimers also affects every WebView in the process.
        if (!keepAliveEnabled && !ScreenCaptureService.live) {
            bindingView!!.webView.onPause()
            bindingView!!.webView.pauseTimers()
        }
        super.onPause()
    }

    fun setBackgroundKeepAlive(enabled: Boolean) {
        keepAliveEnabled = enabled
        refreshKeepAlive()
        // Enabling also resumes the WebView, because an earlier onPause may have paused it while
        // keep-alive was off.
        if (enabled) {
            bindingView!!.webView.onResume()
            bindingView!!.webView.resumeTimers()
        }
    }

    fun refreshKeepAlive() {
        if (keepAliveEnabled) {
            // The service is started only while the activity is visible, because newer Android
            // versions restrict starting foreground services from the background; otherwise the
            // next onResume retries.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                AppKeepAliveService.start(this, microphoneEnabled, cameraEnabled)
            }
        } else {
            stopService(Intent(this, AppKeepAliveService::class.java))
        }
    }

    /**
     * There are three outcomes: success right away if capture is already live, an error while
     * another consent request is pending, or else the callback is stored and the system consent
     * screen is shown, with the answer arriving in broadcastLauncher.
     */
    fun startBroadcast(callback: CallBackFunction?) {
        if (ScreenCaptureService.live) {
            callback?.onCallBack(Gson().toJson(mapOf("result" to true)))
            return
        }
        if (broadcastCallback != null) {
            callback?.onCallBack(Gson().toJson(mapOf("error" to "Screen sharing consent is pending")))
            return
        }
        broadcastCallback = callback
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        broadcastLauncher.launch(manager.createScreenCaptureIntent())
    }

    fun stopBroadcast() {
        // A pending consent is answered as cancelled and cleared, so a late consent result finds
        // no callback and starts nothing.
        broadcastCallback?.onCallBack(
            Gson().toJson(mapOf("error" to getString(R.string.screen_share_cancelled)))
        )
        broadcastCallback = null
        // Sent whether or not the capture service is running.
        stopService(Intent(this, ScreenCaptureService::class.java))
    }

    /**
     * Native resources and services are released before the WebView is destroyed, and super runs
     * last.
     */
    override fun onDestroy() {
        nativeLiveBridge?.close()
        stopBroadcast()
        stopService(Intent(this, AppKeepAliveService::class.java))
        storageChannel?.close()
        WebViewManager.destroyWebView(bindingView?.webView)
        super.onDestroy()
    }

    override fun onChooseFile(accept: String): Promise<List<Uri>> {
        // On Android 13+ this asks for granular media permissions plus camera; on older versions
        // it asks for storage plus camera.
        return PermissionRequester.requestPermissions(this, mutableListOf<String>().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.READ_MEDIA_IMAGES)
                add(Manifest.permission.READ_MEDIA_VIDEO)
                add(Manifest.permission.READ_MEDIA_AUDIO)
                add(Manifest.permission.CAMERA)
            } else {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
                add(Manifest.permission.CAMERA)
            }
        }).then<List<Uri>> {
            if (!it) {
                AlertUtil.show(this, "没有权限，请打开app文件选择权限")
                // On refusal the promise resolves with null instead of failing.
                Promise.RESOLVE<List<Uri>>(null)
            } else {
                // Resetting both fields here keeps state from an earlier sheet out of this one.
                isChoose = false
                chooseFileCallback = null
                Promise<List<Uri>> { promise ->
                    QMUIBottomSheet.BottomListSheetBuilder(this)
                        .setTitle("请选择")
                        .addItem("拍照")
                        .addItem("选择相册")
                        .addItem("选择文件")
                        .setOnSheetItemClickListener { dialog, itemView, position, tag ->
                            isChoose = true
                            when (position) {
                                // Position 0 opens the camera for images, 1 opens the gallery for
                                // up to 9 items of any type, and 2 opens the system content
                                // picker.
                                0 -> PictureSelector.create(this)
                                    .openCamera(SelectMimeType.ofImage())
                                    .forResultActivity(object : OnResultCallbackListener<LocalMedia> {
                                        override fun onResult(result: java.util.ArrayList<LocalMedia>?) {
                                            // Each LocalMedia path is parsed as a Uri; a null
                                            // result list resolves the promise with null.
                                            promise.resolve(result?.filterNotNull()?.map { Uri.parse(it.path) })
                                        }

                                        override fun onCancel() {
                                            promise.resolve(null)
                                        }
                                    })


                                1 -> PictureSelector.create(this)
                                    .openGallery(SelectMimeType.ofAll())
                                    .setImageEngine(GlideEngine.createGlideEngine())
                                    .setMaxSelectNum(9)
                                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                                        override fun onResult(result: java.util.ArrayList<LocalMedia>?) {
                                            promise.resolve(result?.filterNotNull()?.map { Uri.parse(it.path) })
                                        }

                                        override fun onCancel() {
                                            promise.resolve(null)
                                        }
                                    })

                                2 -> {
                                    // The consumer is stored before launching so that
                                    // chooseFileLauncher can forward the picked Uris to this
                                    // promise.
                                    chooseFileCallback = Promise.Consumer { promise.resolve(it) }
                                    chooseFileLauncher.launch("*/*")
                                }
                            }
                            dialog.dismiss()
                        }.setAddCancelBtn(true)
                        .setOnBottomDialogDismissListener {
                            // Dismissed without picking an item: settle the promise empty
                            if (isChoose == null || !isChoose!!) {
                                promise.resolve(null)
                            }
                        }.build().show()

                }
            }
        }
    }

}
