/*
 * Centralizes setup and teardown of BridgeWebView instances: one settings pass, layer-type
 * switches for hardware acceleration and low memory, a destroy sequence, and a download listener.
 * The download listener sorts each URL by prefix. data:image and data:video payloads lose their
 * header and go to FileDownloadManager as Base64. http(s) links go to the system DownloadManager.
 * blob links are fetched inside the page by injected JavaScript, which sends Base64 chunks back
 * through the bridge handler downloadBase64Chuck and sends each next chunk only after the native
 * side answers the previous one.
 */
package com.garnovan.app.component.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebSettings
import com.lzyzsd.jsbridge.BridgeWebView
import com.garnovan.app.common.FileDownloadManager

/**
 * Has no fields, so every method acts only on the settings or WebView passed in and can be shared
 * across screens.
 */
object WebViewManager {

    /**
     * 统一管理 WebView 的配置，这里的配置主要是对 WebView 的功能的设置
     * */
    fun configureWebSettings(settings: WebSettings) {
        // 设置 WebView 支持 JavaScript
        settings.javaScriptEnabled = true

        //设置 js 可以自动打开窗口
        settings.javaScriptCanOpenWindowsAutomatically = true
        // 设置 WebView 默认的编码格式
        settings.defaultTextEncodingName = "utf-8"

        // 允许 WebView 访问本地文件
        settings.allowFileAccess = true

        // 允许 WebView 访问 Content Provider
        settings.allowContentAccess = true

        // 自动加载图片
        settings.loadsImagesAutomatically = true

        //允许播放媒体的控制
        settings.mediaPlaybackRequiresUserGesture = false;

        // 启用 DOM 存储 API
        settings.setDomStorageEnabled(true)

        // 启用数据库
        settings.setDatabaseEnabled(true)

        // 设置 WebView 缓存模式，这里使用默认的缓存策略
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // 禁止从文件 URL 访问文件 URL
        settings.allowFileAccessFromFileURLs = false

        // 禁止从文件 URL 访问任意来源
        settings.allowUniversalAccessFromFileURLs = false

        // 禁用表单数据的自动填充功能
        settings.saveFormData = false

        // 启用插件
        settings.pluginState = WebSettings.PluginState.ON

        // 设置高优先级的渲染线程
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        // 启用数据库
        settings.setDatabaseEnabled(true)

        // 启用本地存储 API
        settings.setDomStorageEnabled(true)

        // 禁用安全浏览功能
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setSafeBrowsingEnabled exists only from API 26 (Android O), so older devices skip
            // the call instead of failing at runtime.
            settings.setSafeBrowsingEnabled(false)
        }

        // 禁用缩放及缩放控件
        settings.setSupportZoom(false)
        // With built-in controls off, the displayZoomControls setting on the next line has no
        // visible effect; both are set so neither default applies.
        settings.builtInZoomControls = false
        settings.displayZoomControls = false

        // 使用宽视口并按概览模式加载页面
        settings.useWideViewPort = true
        // Together with useWideViewPort, pages laid out wider than the screen are zoomed out to
        // fit its width on first load.
        settings.loadWithOverviewMode = true;

        // 禁止 HTTPS 页面加载 HTTP 资源
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // 固定文字缩放比例为 100%
        settings.textZoom = 100
    }


    /**
     * 设置 WebView 启用硬件加速的方法
     *
     * @param webView 需要启用硬件加速的 WebView 对象
     */
    fun enableHardwareAcceleration(webView: BridgeWebView) {
        // 设置 WebView 的图层类型为硬件图层
        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
    }

    /**
     * 内存不足时，清理 WebView 内存的方法
     *
     * @param webView 需要清理内存的 WebView 对象
     */
    fun onLowMemory(webView: BridgeWebView) {
        // 关闭 WebView 的硬件加速
        webView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)

        // 释放 WebView 点内存
        webView.freeMemory()
    }

    /**
     * 当 WebView 退出时，调用此方法以释放 WebView 的资源。
     * 在 Activity 或 Fragment 的 onDestroy() 方法中调用。
     */
    fun destroyWebView(webView: BridgeWebView?) {
        // A null WebView is ignored, so callers may pass a field that was never set or was already
        // cleared.
        if (webView != null) {
            // Order matters: loading stops and an empty document replaces the page before history,
            // cache and child views are cleared, and destroy() comes last because the WebView must
            // not be used after it.
            webView.apply {
                // 停止加载任何正在进行的页面
                stopLoading()

                // 清除空白页，释放内存
                loadDataWithBaseURL(null, "", "text/html", "utf-8", null)

                // 清除浏览历史记录
                clearHistory()

                // 清除缓存数据
                clearCache(true)

                // 移除所有子 View，释放引用
                removeAllViews()

                // 最后销毁 WebView
                destroy()
            }
        }
    }

    /**
     * Replaces any download listener already set on this WebView; the context is held by the
     * listener and used both for saving files and for getting the DownloadManager service.
     */
    fun configureDownloadEvent(context: Context, webView: BridgeWebView) {
        // The prefix checks run in order and each matching branch returns, so a URL is handled at
        // most once; a URL matching none of the prefixes is ignored.
        webView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            //for Base64 URLs
            if (url.startsWith("data:image")) {
                // Everything after the first comma is the payload, e.g.
                // "data:image/png;base64,xyz" yields "xyz"; with no comma, indexOf gives -1 and
                // the whole URL is passed on.
                val base64Data = url.substring(url.indexOf(",") + 1)
                FileDownloadManager.saveImageByBase64(context, base64Data, mimetype)
                return@DownloadListener
            }
            if (url.startsWith("data:video")) {
                val base64Data = url.substring(url.indexOf(",") + 1)
                // The mimetype reported by the WebView is passed through unchanged for the saver
                // to use.
                FileDownloadManager.saveVideoByBase64(context, base64Data, mimetype)
                return@DownloadListener
            }

            //for http/https URLs,指定 URL 下载；
            if (url.startsWith("http") || url.startsWith("https")) {
                // Only http(s) URLs reach this branch, so the system service can fetch them
                // itself, independent of the page.
                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType(mimetype)
                // Sends the WebView's own User-Agent so the server sees the same client that
                // offered the download.
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading file...")
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                // The notification shows progress and stays after completion so the user can open
                // the file.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.allowScanningByMediaScanner()
                val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The download id returned by enqueue is not kept, so the app does not track this
                // download afterwards.
                dm.enqueue(request)
                return@DownloadListener
            }

            //for blob URLs
            if (url.startsWith("blob")) {
                // A blob URL is only readable inside the page, so the script fetches it there as
                // an arraybuffer, encodes it as Base64 and sends it in 1,048,576-character slices
                // tagged with a random id, index, total and mime. For example, 2,500,000
                // characters give ceil(2,500,000 / 1,048,576) = 3 chunks, indexed 0, 1 and 2. A
                // non-200 status shows an alert instead, and the script's evaluation result is
                // ignored.
                webView.evaluateJavascript(
                    """
                            var request = new XMLHttpRequest();
                            request.open('GET', '$url', true);
                            request.responseType = 'arraybuffer';
                            request.onerror = function(e){
                                console.log('Error details:', e);
                                alert('下载blob文件失败: ' + JSON.stringify(e));
                            };
                            request.onload = function (e) {
                                console.log('Status:', this.status);
                                console.log('Response:', this.response);
                                
                                function arrayBufferToBase64(buffer) {
                                    var binary = '';
                                    var bytes = new Uint8Array(buffer);
                                    var len = bytes.byteLength;
                                    for (var i = 0; i < len; i++) {
                                        binary += String.fromCharCode(bytes[i]);
                                    }
                                    return window.btoa(binary);
                                };
                                
                                function sendLargeBase64(id,base64, mime, chunkSize = 1024 * 1024) {
                                    var total = base64.length;
                                    var chunks = Math.ceil(total / chunkSize);
                                    
                                    function sendChunk(i) {
                                        if (i >= chunks) return; // 全部发完
                                        var start = i * chunkSize;
                                        var end = Math.min(start + chunkSize, total);
                                        var chunk = base64.substring(start, end);
                                        window.bridge.callHandler('downloadBase64Chuck', {
                                            id: id,
                                            chunk: chunk,
                                            index: i,
                                            total: chunks,
                                            mime: mime
                                        }, function(resp){
                                            sendChunk(i + 1);
                                        });
                                    }
                                    
                                    sendChunk(0)
                                };
                                
                                if (this.status === 200) {
                                    const base64 = arrayBufferToBase64(this.response)
                                    sendLargeBase64(Math.round(Math.random() * 10000000000),base64,"$mimetype")
                                } else {
                                    alert('HTTP错误: ' + this.status);
                                }
                            };
                            request.send();
                        """.trimIndent()
                ) { value -> }
            }

        })
    }
}
