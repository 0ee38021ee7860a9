/*
 * Saves base64 images, videos and other files into shared storage, and downloads an APK over HTTP
 * into the app's external downloads folder. Each save method first asks PermissionRequester for
 * one media or storage permission and turns a denial into a thrown exception. A chained Promise
 * step then decodes the data and writes it through MediaStore, or, for generic files before
 * Android 10, straight into the public Downloads directory. Save methods return nothing and report
 * success or failure to the user through AlertUtil. The APK path wraps a suspend download that
 * runs on the IO dispatcher in a Promise that resolves with the written file.
 */
package com.garnovan.app.common

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64

import com.garnovan.core.utils.AlertUtil
import com.garnovan.core.utils.Promise

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object FileDownloadManager {
    /**
     * Runs the blocking HTTP GET and file copy on Dispatchers.IO and folds thrown exceptions into
     * Result.failure, so the caller inspects a Result instead of catching; any status other than
     * 200, such as 201 or 404, fails with the server's response message.
     */
    private suspend fun downloadFile(context: Context, downloadURL:String, filename: String): Result<File> {
        return withContext(Dispatchers.IO) {
            try {
                val url = URL(downloadURL)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()

                // 检查响应码
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    return@withContext Result.failure(Exception("Failed to connect: ${connection.responseMessage}"))
                }

                // 获取输入流
                val inputStream: InputStream = connection.inputStream

                // 创建输出文件
                val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                val file = File(downloadDir, filename)
                // When getExternalFilesDir returns null because storage is unavailable, an empty
                // File stands in as the base so the containment check below still has a path to
                // compare against.
                val basePath = (downloadDir ?: File("")).canonicalPath
                // Canonicalizing resolves ".." segments and symlinks, so a name like "../x.apk"
                // lands outside downloadDir and is rejected; the appended separator stops a
                // sibling such as "Download2" from passing the prefix test.
                if (!file.canonicalPath.startsWith(basePath + File.separator)) {
                    connection.disconnect()
                    return@withContext Result.failure(Exception("Invalid file name: $filename"))
                }
                // FileOutputStream without append truncates, so an existing file with the same
                // name is overwritten.
                val outputStream: OutputStream = FileOutputStream(file)

                // 写入文件
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // The finally closes both streams even when a read or write throws; that exception
                // still reaches the outer catch and becomes a failure.
                try {
                    // read returns -1 at end of stream, and each chunk's size is kept so only the
                    // filled part of the buffer is written; reads of 1024, 1024 and 452 bytes copy
                    // a 2500-byte body exactly.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                } finally {
                    // 关闭流
                    outputStream.close()
                    inputStream.close()
                }

                Result.success(file)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /***
     * 保存base64图片
     */
    fun saveImageByBase64(context: Context, base64Data: String, mimeType: String) {
        // Android 13 (TIRAMISU) and later use the granular media permission; older versions ask
        // for WRITE_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        // A false grant result becomes an exception, whose message the catched handler shows
        // instead of the save step running.
        PermissionRequester.requestPermissions(context, listOf(permission)).then {
            if (!it) {
                throw Exception("没有权限保存")
            }
            Promise.RESOLVE(true)
        }.then {
            // A random UUID keeps names from colliding in DCIM; the .png suffix matches the PNG
            // re-encoding below, while MIME_TYPE stores whatever the caller passed.
            val name = "${UUID.randomUUID()}.png"
            // Base64.DEFAULT tolerates line breaks; malformed input throws
            // IllegalArgumentException here, before any MediaStore row exists.
            val buffer = Base64.decode(base64Data, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
            val path = "${Environment.DIRECTORY_DCIM}${File.separator}"
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.ImageColumns.TITLE, name)
                put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name)
                put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType)
                put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
                // RELATIVE_PATH exists only from Android 10 (Q), so earlier versions insert
                // without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, path)
                }
            }
            // insert returns null when no row can be created; that case and a null stream both
            // surface as the output stream error.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues)
            val outputStream = if (uri != null) {
                context.contentResolver.openOutputStream(uri)
            } else null
            try {
                if (outputStream == null) {
                    throw Exception("输出流错误")
                }
                // The image is re-encoded as PNG; the quality value 100 has no effect on this
                // lossless format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                AlertUtil.show(context, "保存成功")
            } catch (e: Exception) {
                // The failed entry is deleted so an empty or partial image is not left in the
                // gallery.
                uri?.run {
                    context.contentResolver.delete(this, null, null)
                }
                AlertUtil.show(context, e.message)
            } finally {
                // Runs after both the success and the failure paths; the safe calls skip it when
                // no stream was opened.
                outputStream?.flush()
                outputStream?.close()
            }
        }.catched {e->
            AlertUtil.show(context, e.message)
        }
    }

    /**
     * Same flow as the image saver, but the decoded bytes are written unchanged instead of
     * re-encoded, the name always ends in .mp4, and Android 13+ asks for READ_MEDIA_VIDEO.
     */
    fun saveVideoByBase64(context: Context, base64Data: String, mimeType: String) {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_VIDEO
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        PermissionRequester.requestPermissions(context, listOf(permission)).then {
            if (!it) {
                throw Exception("没有权限保存")
            }
            Promise.RESOLVE(true)
        }.then {
            val name = UUID.randomUUID().toString()+".mp4"

            // 将Base64字节码转换为byte[]
            val videoByte  = Base64.decode(base64Data, Base64.DEFAULT)
            val path = "${Environment.DIRECTORY_DCIM}${File.separator}"
            val contentValues = ContentValues().apply {
                put(MediaStore.Video.VideoColumns.TITLE, name)
                put(MediaStore.Video.VideoColumns.DISPLAY_NAME, name)
                put(MediaStore.Video.VideoColumns.MIME_TYPE, mimeType)
                put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, path)
                }
            }
            val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                contentValues)
            val os = if (uri != null) {
                context.contentResolver.openOutputStream(uri)
            } else null
            try {
                if (os == null) {
                    throw Exception("输出流错误")
                }
                // The whole decoded video sits in memory and is written in one call.
                os.write(videoByte)
                AlertUtil.show(context, "保存成功")
            } catch (e: Exception) {
                uri?.run {
                    context.contentResolver.delete(this, null, null)
                }
                AlertUtil.show(context, e.message)
            } finally {
                os?.flush()
                os?.close()
            }
        }.catched {e->
            AlertUtil.show(context, e.message)
        }
    }

    /**
     * Derives a file name from mimeType and stores the decoded bytes under Downloads, through
     * MediaStore from Android 10 or by a direct file write before it; unlike the other savers,
     * write errors reach the catched handler.
     */
    fun saveFileByBase64(context: Context, base64Data: String, mimeType: String){
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        PermissionRequester.requestPermissions(context, listOf(permission)).then {
            if (!it) {
                throw Exception("没有权限保存")
            }
            Promise.RESOLVE(true)
        }.then {
            // contains rather than equality lets a value such as "application/json; charset=utf-8"
            // still map to json; anything unmatched becomes "file".
            val type = if (mimeType.contains("image/")) {
                "image"
            } else if (mimeType.contains("video/")) {
                "video"
            } else if (mimeType.contains("application/pdf")) {
                "pdf"
            } else if(mimeType.contains("application/vnd.ms-powerpoint")) {
                "ppt"
            } else if(mimeType.contains("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                "pptx"
            } else if (mimeType.contains("application/msword")) {
                "doc"
            } else if (
                mimeType.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            ){
                "docx"
            } else if(mimeType.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")){
                "xlsx"
            } else if (mimeType.contains("application/json")) {
                "json"
            } else if (mimeType.contains("application/vnd.android.package-archive")) {
                "apk"
            }  else {
                "file"
            }
            // Every image becomes .png and every video .mp4 whatever the subtype, and "file" gets
            // no extension.
            val ext = when(type) {
                "image" -> { ".png" }
                "video" -> { ".mp4" }
                "pdf" -> { ".pdf" }
                "ppt" -> ".ppt"
                "pptx" -> ".pptx"
                "doc" -> ".doc"
                "docx" -> {".docx"}
                "xlsx" -> {".xlsx"}
                "json" -> {".json"}
                "apk" -> {".apk"}
                else -> ""
            }

            // With Date().time equal to 123, a PDF is named garnovan_download_123_pdf.pdf and an
            // unknown type garnovan_download_123_file.
            val name = "garnovan_download_${Date().time}_${type}${ext}"

            // 将Base64字节码转换为byte[]
            val data = Base64.decode(base64Data, Base64.DEFAULT)
            // Ends up as the location shown in the success alert: the relative "Download/" folder
            // plus the name from Q on, or the absolute file path before Q.
            var path: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = "${Environment.DIRECTORY_DOWNLOADS}${File.separator}"
                val contentValues = ContentValues().apply {
                    put(MediaStore.Downloads.TITLE, name)
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mimeType)
                    put(MediaStore.Downloads.DATE_TAKEN, System.currentTimeMillis())
                    put(MediaStore.Downloads.RELATIVE_PATH, path)
                }
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    contentValues)
                var os = if (uri != null) {
                    context.contentResolver.openOutputStream(uri)
                } else null
                try {
                    if (os == null) {
                        throw Exception("输出流错误")
                    }
                    os.write(data)
                    os.flush()
                    // Closing inside the try means path gains the name only after the write has
                    // fully succeeded.
                    os.close()
                    path = path + name
                } catch (e: Exception) {
                    uri?.run {
                        context.contentResolver.delete(this, null, null)
                    }
                    os?.flush()
                    os?.close()
                    // Rethrowing after cleanup routes the error to catched, which shows the "save
                    // failed" alert.
                    throw e
                }
            } else {
                // Before Q the public Downloads folder is written directly; use closes the stream
                // even if the write throws.
                val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val f = File(directory, name)
                path = f.absolutePath
                FileOutputStream(path).use {
                    it.write(data)
                    it.flush()
                }
            }
            AlertUtil.show(context, "保存成功" , "文件已保存到您的下载目录，保存位置 $path")
        }.catched {e->
            AlertUtil.show(context, "保存失败", e.message)
        }
    }

    /***
     * 下载安卓客户端package
     */
    fun downloadAPK(context: Context, url: String?, name: String?): Promise<File> {
        // An empty or null url throws inside the executor, and an empty or null name falls back to
        // a default APK file name.
        return Promise<File> { promise ->
            if (url == null || url.isEmpty()) {
                throw Exception("url错误")
            }
            val filename = if (name == null || name.isEmpty()) {
                "android_garnovan.apk"
            } else name
            // Launched on Main so resolve and reject run on the main thread while downloadFile
            // switches to IO itself; being in GlobalScope, the job is not cancelled along with the
            // calling screen.
            GlobalScope.launch(Dispatchers.Main) {
                val downloadResult = downloadFile(context, url, filename)
                // onSuccess and onFailure are mutually exclusive, so exactly one of resolve or
                // reject is called.
                downloadResult.onSuccess { file ->
                    promise.resolve(file)
                    println("File downloaded successfully: ${file.absolutePath}")
                }
                downloadResult.onFailure { error ->
                    println("Download failed: ${error.message}")
                    promise.reject(Exception("下载失败:${error.message}"))
                }
            }
        }
    }

}
