package com.garnovan.app.component.webview

import com.garnovan.app.activity.HomeActivity
import com.garnovan.app.common.ApkInstaller
import com.garnovan.app.common.FileDownloadManager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.lzyzsd.jsbridge.BridgeWebView
import com.lzyzsd.jsbridge.CallBackFunction

/**
 * Registers the page's bridge handlers for HomeActivity's screen share and keep-alive calls, the
 * page's chunked blob downloads and the app update.
 */
class WebViewBridge(private val activity: HomeActivity, webView: BridgeWebView) {
    /** Chunks of each blob download by id, kept until all of them have come. */
    private val downloads = mutableMapOf<String, Array<String?>>()

    init {
        webView.registerHandler("startBroadcast") { _, callback -> activity.startBroadcast(callback) }
        webView.registerHandler("stopBroadcast") { _, callback ->
            activity.stopBroadcast()
            answer(callback, "result", true)
        }
        webView.registerHandler("setBackgroundKeepAlive") { data, callback ->
            val enabled = data?.get("enabled")
            if (enabled == null || !enabled.isJsonPrimitive || !enabled.asJsonPrimitive.isBoolean) {
                answer(callback, "error", "Missing enabled parameter")
            } else {
                activity.setBackgroundKeepAlive(enabled.asBoolean)
                answer(callback, "result", true)
            }
        }
        // Sent by WebViewManager's blob script: {id, chunk, index, total, mime}, the next chunk
        // only once this one is answered.
        webView.registerHandler("downloadBase64Chuck") { data, callback ->
            val id = data!!.get("id").asString
            val total = data.get("total").asInt
            val chunks = downloads.getOrPut(id) { arrayOfNulls(total) }
            chunks[data.get("index").asInt] = data.get("chunk").asString
            answer(callback, "result", true)
            if (chunks.all { it != null }) {
                downloads.remove(id)
                FileDownloadManager.saveFileByBase64(activity, chunks.joinToString(""), data.get("mime").asString)
            }
        }
        webView.registerHandler("downloadAPK") { data, callback ->
            FileDownloadManager.downloadAPK(activity, text(data?.get("url")), text(data?.get("name")))
                .then<Boolean> { file -> ApkInstaller.installApk(activity, file.absolutePath) }
                .then { installed -> answer(callback, "result", installed) }
                .catched { answer(callback, "error", it.message) }
        }
    }

    /** A missing or JSON null value is null. */
    private fun text(value: JsonElement?) = value?.takeUnless { it.isJsonNull }?.asString

    private fun answer(callback: CallBackFunction?, key: String, value: Any?) {
        callback?.onCallBack(Gson().toJson(mapOf(key to value)))
    }
}
