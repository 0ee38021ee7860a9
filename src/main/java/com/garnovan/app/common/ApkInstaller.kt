/*
 * Opens the system installer for an APK at a given path. A Promise first checks that a path was
 * given and, on Android O and later, that the app may request package installs, asking through
 * PermissionRequester if not. If that request fails, an alert's button opens the unknown-sources
 * settings screen and rejects. Only after that promise resolves does the chained step build the
 * file's URI and start the installer.
 */
package com.garnovan.app.common

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.garnovan.core.utils.AlertUtil
import com.garnovan.core.utils.Promise

import java.io.File

object ApkInstaller {
    fun installApk(context: Context, file: String?): Promise<Boolean> {
       return Promise<Boolean>{
           pr->
           if (file.isNullOrEmpty()) {
               throw Exception("apk文件错误")
           }
           // Below O the install permission is not checked here, so it resolves at once.
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
               pr.resolve(true)
           } else {
               val hasInstallPermission = context.packageManager.canRequestPackageInstalls()
               if (hasInstallPermission) {
                   pr.resolve(true)
               } else {
                   PermissionRequester.requestPermissions(context, listOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), false).then { result ->
                       if(!result) {
                           throw Exception("没有权限安装，请打开app安装权限")
                       }
                       pr.resolve(true)
                   }.catched {
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                           AlertUtil.show(context, "为了安装应用，请在设置中开启允许安装来自未知来源的应用。") { _, _ ->
                               val uri = Uri.parse("package:${context.packageName}")
                               val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                               context.startActivity(intent)
                               // The rejection comes only after the user taps the alert, so
                               // granting access in settings still needs a new call.
                               pr.reject(Exception("没有权限安装，请打开app安装权限"))
                           }
                       } else {
                           AlertUtil.show(context, "为了安装应用，请在设置中开启允许安装来自未知来源的应用。") { _, _ ->
                               pr.reject(Exception("没有权限安装，请打开app安装权限"))
                           }
                       }
                   }
               }
           }
       }.then {

           val uri: Uri
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               // From N on, a content URI is built; the authority must match a FileProvider
               // declared with this package name plus ".fileprovider".
               uri = FileProvider.getUriForFile(context,context.packageName+".fileprovider", File(file!!))
           } else {
               uri = Uri.fromFile(File(file))
           }
           val intent = Intent(Intent.ACTION_VIEW)
           intent.setDataAndType(uri, "application/vnd.android.package-archive")
           // NEW_TASK allows starting from a non-Activity context, and the read grant lets the
           // installer open the content URI.
           intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
           context.startActivity(intent)
           Promise.RESOLVE(true)
       }
    }
}
