/*
 * Wraps PermissionsUtil's listener callback in a Promise that resolves with the granted flag
 * passed to the listener, forwarding isOpenSetting unchanged.
 */
package com.garnovan.app.common

import android.app.Activity
import android.content.Context
import com.garnovan.core.utils.PermissionsUtil
import com.garnovan.core.utils.Promise

object PermissionRequester {
    fun requestPermissions(
        context: Context,
        permissions: List<String>,
        isOpenSetting: Boolean = true
    ): Promise<Boolean> = Promise {
        // The context is cast to Activity, so passing a non-Activity Context fails here with
        // ClassCastException.
        PermissionsUtil(context as Activity)
            .setOpenSetting(isOpenSetting)
            .setPermission(permissions)
            .setListener { granted ->
                it.resolve(granted)
            }
            .request()
    }
}
