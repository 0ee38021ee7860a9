/*
 * Connects page JavaScript to a SQLiteStorage database through a web message listener named
 * "mybStorage". install registers the listener. Each message is checked against the bundled asset
 * page, split into an id and a payload, and passed to storage.execute. The answer goes back on the
 * main thread as a JSON header line followed by the data. close marks the channel closed, closes
 * the storage and removes the listener, and replies still queued after that are dropped.
 */
package com.garnovan.app.component.webview

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.gson.Gson
import com.garnovan.app.storage.SQLiteStorage

class SQLiteStorageChannel(
    private val webView: WebView,
    databaseName: String = "garnovan.sqlite3"
) {
    private val storage = SQLiteStorage(webView.context.applicationContext, databaseName)
    /**
     * The storage callback is posted through this handler, so the closed check and
     * reply.postMessage run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only by close. It is checked both when a request arrives and again just before each
     * reply is sent.
     */
    private var closed = false

    fun install() {
        // install throws when the WebView lacks the feature, so the caller must handle the
        // IllegalStateException.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw IllegalStateException("Update Android System WebView to enable local storage")
        }
        // Every origin may post to the listener, so access is limited only by the page check
        // inside it.
        WebViewCompat.addWebMessageListener(
            webView,
            "mybStorage",
            setOf("*")
        ) { view, message, sourceOrigin, mainFrame, reply ->
            // Only the bundled local page in the main frame may access storage
            val trustedPage = Uri.parse(view.url ?: "")
            // The sender must be the main frame of a file: URL whose path is exactly
            // /android_asset/web/index.html. Its origin must print as "null", and the channel must
            // not be closed.
            if (!mainFrame ||
                trustedPage.scheme != "file" ||
                trustedPage.path != "/android_asset/web/index.html" ||
                sourceOrigin.toString() != "null" || closed
            ) {
                Log.w(
                    "SQLiteStorage",
                    "Rejected origin=$sourceOrigin mainFrame=$mainFrame page=$trustedPage"
                )
                // The rejection reply has the same header-line-plus-newline shape but carries no
                // id, so it cannot be matched to a request.
                reply.postMessage(Gson().toJson(mapOf("error" to "storage access denied")) + "\n")
                return@addWebMessageListener
            }

            try {
                // Request format: "<id>\n<payload>"
                val packet = message.data ?: throw IllegalStateException("Missing storage request")
                val separator = packet.indexOf('\n')
                // The newline must sit at index 1 to 32, so ids are 1 to 32 characters long.
                // "7\nSELECT 1" gives id "7" and payload "SELECT 1". "\nx" (index 0) or a packet
                // with no newline (index -1) fails require, which the catch below answers.
                require(separator in 1..32) { "Invalid storage request ID" }
                val id = packet.substring(0, separator)
                val payload = packet.substring(separator + 1)
                storage.execute(payload) { data, error ->
                    main.post {
                        if (!closed) {
                            // The header is the JSON of id and error, followed by a newline and
                            // the data. Null data becomes an empty body.
                            reply.postMessage("${Gson().toJson(mapOf("id" to id, "error" to error))}\n${data ?: ""}")
                        }
                    }
                }
            } catch (e: Exception) {
                // Covers a missing message body, a bad id, and anything storage.execute throws
                // synchronously. The reply has no id.
                reply.postMessage(Gson().toJson(mapOf("error" to (e.message ?: "Invalid storage request"))) + "\n")
            }
        }
    }

    fun close() {
        // The flag is raised before the storage closes, so replies already posted to the main
        // handler are suppressed.
        closed = true
        storage.close()
        WebViewCompat.removeWebMessageListener(webView, "mybStorage")
    }
}
