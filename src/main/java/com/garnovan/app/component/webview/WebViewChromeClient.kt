/*
 * Replaces the WebView's JavaScript alert, confirm and prompt with AlertUtil dialogs. It routes
 * file inputs to JSFilePicker and camera or microphone requests through PermissionRequester. Each
 * dialog override returns true, so the WebView shows no dialog of its own and the page waits until
 * the JsResult is confirmed or cancelled here.
 */
package com.garnovan.app.component.webview

import android.Manifest
import android.content.Context
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.garnovan.app.common.PermissionRequester
import com.garnovan.core.utils.AlertUtil
import com.garnovan.core.utils.ToastUtil

/**
 * onMediaPermission receives the full requested resource array just before it is granted.
 */
class WebViewChromeClient(
    private val context: Context,
    private val filePicker: JSFilePicker,
    private val onMediaPermission: (Array<String>) -> Unit = {}
) : WebChromeClient() {
    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        // The alert has a single button, so the result can only be confirmed.
        AlertUtil.show(context,"提示",message,
            AlertUtil.Btn("确定"){_,_ ->
                result.confirm()
            }
        )
        return true
    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        // 确定 confirms the result and 取消 cancels it.
        AlertUtil.showAsk(context,message,{_,_ ->
            result.confirm()
        },{_,_ -> result.cancel()})
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String,
        result: JsPromptResult
    ): Boolean {
        // The prompt result is confirmed with the entered text once the input promise resolves,
        // and cancelled when it rejects on 取消.
        AlertUtil.showInput(context,"请输入",message, defaultValue).then {
            // Returns the entered text to the page's prompt() call.
            result.confirm(it)
        }.catched { result.cancel() }
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        filePicker.onChooseFile(
            fileChooserParams.acceptTypes.joinToString()
        ).then { uris ->
            filePathCallback.onReceiveValue(uris?.toTypedArray())
        }?.catched {
            // On failure the error message is toasted and null is passed back, which ends the file
            // chooser with no files.
            ToastUtil.showToast(it.message)
            filePathCallback.onReceiveValue(null)
        }
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val permissions = when {
            // Video wins when both video and audio are requested, and it also asks for the audio
            // permissions. So even a video-only request needs RECORD_AUDIO.
            request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) -> listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
            )
            request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) -> listOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
            )
            else -> {
                // Any other resource goes to the default handler, which denies it.
                super.onPermissionRequest(request)
                return
            }
        }

        PermissionRequester.requestPermissions(context, permissions).then { granted ->
            if (granted) {
                onMediaPermission(request.resources)
                // Grants every resource the page asked for, not only the ones mapped to
                // permissions above.
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }
    }
}
