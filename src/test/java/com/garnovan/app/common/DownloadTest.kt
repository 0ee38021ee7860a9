/*
 * Drives each way a file leaves the page: blob chunks over the downloadBase64Chuck handler, data
 * URLs and web links through the WebView's download listener, and the downloadAPK update with its
 * install. Saved files are read back from MediaStoreStandIn, and the page's answers from the
 * scripts HostTest records.
 */
package com.garnovan.app.common

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.garnovan.app.HostTest
import com.garnovan.app.MediaStoreStandIn
import com.garnovan.app.activity.HomeActivity
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Files the page hands to the download listener or the bridge, and the app update. */
class DownloadTest : HostTest() {
    /**
     * Registered under MediaStore.AUTHORITY before each test, so the app's inserts land here; rows
     * maps each inserted Uri to its values.
     */
    private lateinit var media: MediaStoreStandIn

    @Before
    fun mediaStore() {
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Calls the listener as the WebView would on a download; the content length passed is the
     * URL's length, and idle runs what the listener posts.
     */
    private fun download(activity: HomeActivity, url: String, mime: String) {
        shadowOf(webView(activity)).downloadListener.onDownloadStart(url, "agent", "", mime, url.length.toLong())
        idle()
    }

    /**
     * The one row whose Uri lies under the collection; single fails on none or several, so each
     * test saves at most once per collection.
     */
    private fun saved(collection: Uri) = media.rows.entries.single { it.key.toString().startsWith(collection.toString()) }

    private fun alert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    @Test
    fun pageBlobDownloadIsSavedToDownloads() {
        grantAll()
        val activity = launch().get()
        val bytes = ByteArray(3_000) { (it * 7).toByte() }
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // 3,000 bytes encode to 4,000 Base64 characters, which chunked(1_024) splits into four
        // chunks: three of 1,024 and one of 928.
        val chunks = base64.chunked(1_024)
        // Sent as WebViewManager's page script sends them, each after the last was answered.
        chunks.forEachIndexed { index, chunk ->
            val data = Gson().toJson(mapOf("id" to 77, "chunk" to chunk, "index" to index, "total" to chunks.size, "mime" to "application/pdf"))
            // Each chunk, the last included, is answered with result true; the file is written
            // only once every chunk has arrived.
            assertEquals("""{"result":true}""", answer(callBridge(activity, "downloadBase64Chuck", data)))
        }
        val (uri, values) = saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        assertTrue(values.getAsString(MediaStore.Downloads.DISPLAY_NAME).matches(Regex("garnovan_download_\\d+_pdf\\.pdf")))
        assertEquals("application/pdf", values.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals(Environment.DIRECTORY_DOWNLOADS + "/", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertArrayEquals(bytes, media.file(uri).readBytes())
        assertEquals("保存成功", alert().title)
    }

    @Test
    fun dataImagesAndVideosAreSavedToTheGallery() {
        grantAll()
        val activity = launch().get()
        // A real 6 by 4 PNG, so the saved file can be decoded and its width checked.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        download(activity, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "image/png")
        val (image, imageValues) = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        assertTrue(imageValues.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME).endsWith(".png"))
        assertEquals(6, BitmapFactory.decodeFile(media.file(image).path).width)
        assertEquals("保存成功", alert().message)

        // The second download lands in the Video collection, so saved() on Images still finds a
        // single row.
        val video = ByteArray(500) { it.toByte() }
        download(activity, "data:video/mp4;base64," + Base64.encodeToString(video, Base64.NO_WRAP), "video/mp4")
        val (clip, clipValues) = saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        assertTrue(clipValues.getAsString(MediaStore.Video.VideoColumns.DISPLAY_NAME).endsWith(".mp4"))
        assertArrayEquals(video, media.file(clip).readBytes())
    }

    @Test
    fun savingWithoutStoragePermissionIsRefused() {
        grantAll()
        // With READ_MEDIA_VIDEO denied, saving a video asks for it; refusing that request shows
        // the refusal message and inserts no row.
        deny(Manifest.permission.READ_MEDIA_VIDEO)
        val activity = launch().get()
        download(activity, "data:video/mp4;base64,AAAA", "video/mp4")
        answerPermissions(activity, false)
        assertEquals("没有权限保存", alert().message)
        assertTrue(media.rows.isEmpty())
    }

    @Test
    fun webLinksGoToTheDownloadManager() {
        // Nothing is granted here, and the link still reaches DownloadManager.
        val activity = launch().get()
        download(activity, "https://example.com/files/report.pdf", "application/pdf")
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse("https://example.com/files/report.pdf"), request.uri)
        assertEquals("application/pdf", request.mimeType)
        // The title is the last path segment of the URL.
        assertEquals("report.pdf", request.title)
    }

    @Test
    fun pageUpdatesTheApp() {
        grantAll()
        // The app may request installs, so the update goes on to the install intent without
        // asking.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Values 0 to 250 repeat, so the saved file can be compared byte for byte.
        val apk = ByteArray(2_048) { (it % 251).toByte() }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(apk)))
            val activity = launch().get()
            val id = callBridge(activity, "downloadAPK", Gson().toJson(mapOf("url" to server.url("/app.apk").toString(), "name" to "new.apk")))
            // The download runs off the main thread, so await keeps idling the looper until the
            // answer script is recorded.
            await("the update answer") { answer(id) != null }
            assertEquals("""{"result":true}""", answer(id))
            val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "new.apk")
            assertArrayEquals(apk, file.readBytes())
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://com.garnovan.app.fileprovider/download/new.apk", install.data.toString())
        }
    }

    @Test
    fun updateErrorsReachThePage() {
        grantAll()
        // Install permission is both denied and not requestable, so the update has to ask and is
        // refused.
        deny(Manifest.permission.REQUEST_INSTALL_PACKAGES)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            server.enqueue(MockResponse().setBody("apk"))
            val activity = launch().get()
            // An empty url and JSON null fields get the same error at once; no request reaches the
            // server, since the 500 is still left for a.apk.
            assertEquals("""{"error":"url错误"}""", answer(callBridge(activity, "downloadAPK", """{"url":""}""")))
            assertEquals("""{"error":"url错误"}""", answer(callBridge(activity, "downloadAPK", """{"url":null,"name":null}""")))
            val failed = callBridge(activity, "downloadAPK", Gson().toJson(mapOf("url" to server.url("/a.apk").toString())))
            await("the failure") { answer(failed) != null }
            assertEquals("""{"error":"下载失败:Failed to connect: Server Error"}""", answer(failed))

            val refused = callBridge(activity, "downloadAPK", Gson().toJson(mapOf("url" to server.url("/b.apk").toString())))
            // The second download succeeds and then asks for the install permission; await polls
            // until that request is recorded.
            await("the install permission request") { shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true }
            answerPermissions(activity, false)
            // Pressing the dialog's positive button after the refusal answers the page with the
            // refusal and opens this package's unknown-sources settings.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("""{"error":"没有权限安装，请打开app安装权限"}""", answer(refused))
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:com.garnovan.app", settings.dataString)
        }
    }
}
