/*
 * Starts activities for a result and tags each intent with the launching activity's class name, so
 * the target can tell which screen opened it.
 */
package com.garnovan.app.common

import android.app.Activity

object Intent {
    const val SOURCE_PAGE_KEY: String = "SOURCE_CLASS_NAME"

    fun toActivity(activity: Activity?, intent: android.content.Intent, code: Int) {
        // A null activity is ignored without starting anything.
        if (activity == null) return
        intent.putExtra(SOURCE_PAGE_KEY, activity.javaClass.name)
        activity.startActivityForResult(intent, code)
    }

    fun toActivity(activity: Activity?, cls: Class<*>, code: Int) {
        toActivity(activity, android.content.Intent(activity, cls), code)
    }
}
