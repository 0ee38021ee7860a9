/*
 * Drives the chrome and view clients that HomeActivity installs on its WebView and checks what
 * each one hands back to the page. Each test reaches a client through the WebView shadow and calls
 * it the way the WebView would. It then answers the resulting sheet, dialog, permission prompt or
 * started activity, and asserts on the object it passed in. File choices end in a ValueCallback,
 * script dialogs in a JsResult, media requests in a PermissionRequest grant or deny, and links in
 * a started intent, a toast or a false return. Chosen, Answer and Request record what arrived so
 * the assertions can read it once the main looper is idled.
 */
package com.garnovan.app.component.webview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.TextView
import com.garnovan.app.HostTest
import com.garnovan.app.activity.HomeActivity
import com.garnovan.core.engine.GlideEngine
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the WebView hands to HomeActivity's clients: file choosers, JS dialogs, media requests, links. */
class PageClientsTest : HostTest() {
    /**
     * Records whether the chooser's callback ran and with what. Called with a null value means the
     * page was answered with no files, which differs from never being answered.
     */
    private class Chosen : ValueCallback<Array<Uri>> {
        var called = false
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) {
            called = true
            this.value = value
        }
    }

    /**
     * Asks for a multi-file chooser limited to png and pdf and asserts the client accepted it. It
     * then idles so the choice sheet is showing before the caller picks a row.
     */
    private fun chooseFile(activity: HomeActivity): Chosen {
        val chosen = Chosen()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(".png", ".pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // A true return means the client owns the callback and must answer it later.
        assertTrue(chrome(activity).onShowFileChooser(webView(activity), chosen, params))
        idle()
        return chosen
    }

    /**
     * The cast holds because the client the activity sets on the view extends WebChromeClient, and
     * the shadow hands back whatever client was set.
     */
    private fun chrome(activity: HomeActivity) = shadowOf(webView(activity)).webChromeClient as WebChromeClient

    /** Clicks the row of the shown sheet that reads text, as the user would, a while after the last click. */
    private fun pick(text: String) {
        // Time advances on the paused main looper's clock, so the test does not wait two real
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        clickText(text)
    }

    /**
     * Gathers the text of every TextView in the latest dialog's window, so the check does not
     * depend on the sheet's layout. It throws if no dialog has been shown.
     */
    private fun sheetRows() = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    @Test
    fun pageChoosesFiles() {
        grantAll()
        val activity = launch().get()
        val chosen = chooseFile(activity)
        // These are the three rows the tests below pick from: file, gallery and camera.
        assertTrue(sheetRows().containsAll(listOf("拍照", "选择相册", "选择文件")))
        pick("选择文件")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("*/*", picker.intent.type)
        val files = listOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))
        // Both files come back only as ClipData items and data is never set. The client must read
        // every item, in order, to hand the page both Uris.
        val result = Intent().apply { clipData = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        idle()
        assertArrayEquals(files.toTypedArray(), chosen.value)
    }

    @Test
    fun galleryAndCameraGoThroughPictureSelector() {
        grantAll()
        val activity = launch().get()
        val chosen = chooseFile(activity)
        pick("选择相册")
        assertEquals(PictureSelectorSupporterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // PictureSelector keeps its config in the SelectorProviders singleton. Calling its result
        // listener directly delivers a pick without going through the selector's own screens.
        val config = SelectorProviders.getInstance().selectorConfig
        assertTrue(config.imageEngine is GlideEngine)
        config.onResultCallListener.onResult(arrayListOf(LocalMedia().apply { path = "content://media/external/images/media/9" }))
        idle()
        // The LocalMedia path string must come back to the page parsed as a Uri.
        assertArrayEquals(arrayOf(Uri.parse("content://media/external/images/media/9")), chosen.value)

        // Opens a second chooser now that the first one has been answered.
        val camera = chooseFile(activity)
        pick("拍照")
        assertEquals(PictureSelectorTransparentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The camera row only launches the selector's transparent activity. With no result
        // delivered yet, the page's callback must still be pending rather than answered with null.
        assertFalse(camera.called)
    }

    @Test
    fun aDismissedSheetOrDeniedPermissionGivesNoFiles() {
        grantAll()
        val activity = launch().get()
        val dismissed = chooseFile(activity)
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        // Dismissing the sheet still answers the page, with a null value.
        assertTrue(dismissed.called)
        assertNull(dismissed.value)

        // With the camera denied, opening the chooser raises a permission request. Refusing it
        // shows the alert below and answers the page with null.
        deny(Manifest.permission.CAMERA)
        val denied = chooseFile(activity)
        answerPermissions(activity, false)
        assertEquals("没有权限，请打开app文件选择权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(denied.called)
        assertNull(denied.value)
    }

    /**
     * JsResult reports confirm or cancel to this receiver. Cancel paths are checked through the
     * shadow instead, as noted below.
     */
    private class Answer : JsResult.ResultReceiver {
        var done = false
        override fun onJsResultComplete(result: JsResult) {
            done = true
        }
    }

    /**
     * Idling after the click lets the button's listener and the result it sends run before the
     * caller asserts.
     */
    private fun press(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun pageDialogsAnswerTheScript() {
        val activity = launch().get()
        val alert = Answer()
        // A true return means the client shows its own dialog and will answer the result.
        assertTrue(chrome(activity).onJsAlert(webView(activity), "file:///", "hello", JsResult(alert)))
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(alert.done)

        val confirm = Answer()
        val confirmResult = JsResult(confirm)
        chrome(activity).onJsConfirm(webView(activity), "file:///", "sure?", confirmResult)
        press(AlertDialog.BUTTON_POSITIVE)
        // The result reads true only after confirm(), so this proves the positive button confirmed
        // rather than merely finished.
        assertTrue(confirm.done && confirmResult.result)
        // Robolectric's JsResult shadow records cancel() instead of waking the receiver.
        val cancelled = JsResult(Answer())
        chrome(activity).onJsConfirm(webView(activity), "file:///", "放弃未保存的修改？", cancelled)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(cancelled).wasCancelled())

        val prompt = JsPromptResult(Answer())
        chrome(activity).onJsPrompt(webView(activity), "file:///", "name?", "guest", prompt)
        // The prompt must hold exactly one EditText, prefilled with the script's default value.
        val field = views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).filterIsInstance<EditText>().single()
        assertEquals("guest", field.text.toString())
        field.setText("ada")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("ada", prompt.stringResult)
        val dismissed = JsPromptResult(Answer())
        chrome(activity).onJsPrompt(webView(activity), "file:///", "输入邀请码", "ABC", dismissed)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(dismissed).wasCancelled())
        val backed = JsPromptResult(Answer())
        chrome(activity).onJsPrompt(webView(activity), "file:///", "输入邀请码", "ABC", backed)
        // Cancelling the dialog, as the back key does, must cancel the prompt just as the negative
        // button does.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertTrue(shadowOf(backed).wasCancelled())
    }

    /**
     * Records what the chrome client grants, or whether it denies. The origin is the bundled
     * page's asset URL.
     */
    private class Request(private val resources: Array<String>) : PermissionRequest() {
        var granted: Array<out String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("file:///android_asset/web/index.html")
        override fun getResources() = resources
        override fun grant(resources: Array<out String>?) {
            granted = resources
        }
        override fun deny() {
            denied = true
        }
    }

    @Test
    fun pageCameraAndMicrophoneRequests() {
        grantAll()
        val activity = launch().get()
        val audio = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome(activity).onPermissionRequest(audio)
        idle()
        // With every runtime permission granted, the audio request is granted exactly the resource
        // it asked for.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), audio.granted)

        deny(Manifest.permission.CAMERA)
        val video = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome(activity).onPermissionRequest(video)
        idle()
        // Once the camera is denied, the client asks the system for camera, record-audio and
        // audio-settings permissions in this order, and the list comparison depends on that order.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity, false)
        // Refusing the prompt denies the whole request.
        assertTrue(video.denied)

        val midi = Request(arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX))
        chrome(activity).onPermissionRequest(midi)
        idle()
        // MIDI sysex is neither camera nor microphone, and it is denied with no permission prompt
        // to answer.
        assertTrue(midi.denied)
    }

    /**
     * Builds a main-frame GET made with a user gesture. A true return means the client handled the
     * URL itself and the WebView does not load it.
     */
    private fun open(activity: HomeActivity, url: String): Boolean {
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(webView(activity)).webViewClient.shouldOverrideUrlLoading(webView(activity), request)
    }

    @Test
    fun pageLinksOpenOutsideOrInPlace() {
        val activity = launch().get()
        assertTrue(open(activity, "https://example.com/a"))
        // External links are started from the application context rather than the activity, so the
        // test reads the app's shadow.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertTrue(open(activity, "weixin://wap/pay?id=1"))
        val pay = shadowOf(app).nextStartedActivity
        assertEquals("weixin://wap/pay?id=1", pay.dataString)
        // An intent started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(pay.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A page inside the bundled assets returns false, so it loads in place.
        assertFalse(open(activity, "file:///android_asset/web/next.html"))

        // With this set, starting an activity that no app resolves throws. That is how each app
        // scheme reaches its own "not installed" toast, while the client still returns true.
        shadowOf(app).checkActivities(true)
        assertTrue(open(activity, "weixin://dl/business"))
        assertEquals("未检测到微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast())
        assertTrue(open(activity, "alipays://platformapi/startapp"))
        assertEquals("未检测到支付宝，请先安装支付宝客户端", ShadowToast.getTextOfLatestToast())
    }
}
