/*
 * Shows short or long toasts, from a string or a resource id, through one shared Toast, so a new
 * message replaces whatever toast is on screen instead of queuing behind it. Null or empty strings
 * and resource ids of zero or below are ignored.
 */
package com.garnovan.core.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.garnovan.core.app.AIApplication;

/**
 * <pre>
 * 自定义吐司管理类
 * </pre>
 */
public class ToastUtil {
    /**
     * Every overload shares this field, which holds the last toast created, always built from an
     * application context.
     */
    private static Toast mToast;

    /**
     * 显示 Toast
     */
    public static void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (null == mToast) {
                mToast = Toast.makeText(AIApplication.getInstance(), msg, Toast.LENGTH_SHORT);
            }
            else {
                // Cancelling hides the previous toast at once, and a fresh Toast is then made for
                // the new text.
                mToast.cancel();
                mToast = Toast.makeText(AIApplication.getInstance(), msg, Toast.LENGTH_SHORT);
            }
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setText(msg);
            mToast.show();
        }
    }

    /**
     * 显示 Toast
     */
    public static void showToast(String msg,Activity activity) {
        // Works like showToast(String), except that the toast is built from the given activity,
        // which must be non-null whenever msg is non-empty.
        if (!TextUtils.isEmpty(msg)) {
            if (null == mToast) {
                // Uses the given activity's application context, so the shared Toast keeps no
                // destroyed activity.
                mToast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            }
            else {
                mToast.cancel();
                mToast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            }
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setText(msg);
            mToast.show();
        }
    }

    public static void showToast(int resId) {
        // Only a positive id is shown, and zero or a negative value is skipped without touching
        // the current toast.
        if (resId > 0) {
            if (null == mToast) {
                mToast = Toast.makeText(AIApplication.getInstance(), resId, Toast.LENGTH_SHORT);
            }
            else {
                mToast.cancel();
                mToast = Toast.makeText(AIApplication.getInstance(), resId, Toast.LENGTH_SHORT);
            }
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setText(resId);
            mToast.show();
        }
    }
    /**
     * Follows the same replacement flow as showToast, but uses LENGTH_LONG both when the toast is
     * created and for the duration set afterwards.
     */
    public static void showToastLong(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (null == mToast) {
                mToast = Toast.makeText(AIApplication.getInstance(), msg, Toast.LENGTH_LONG);
            }
            else {
                mToast.cancel();
                mToast = Toast.makeText(AIApplication.getInstance(), msg, Toast.LENGTH_LONG);
            }
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.setText(msg);
            mToast.show();
        }
    }
    public static void showToastLong(int resId) {
        if (resId > 0) {
            if (null == mToast) {
                mToast = Toast.makeText(AIApplication.getInstance(), resId, Toast.LENGTH_LONG);
            }
            else {
                mToast.cancel();
                mToast = Toast.makeText(AIApplication.getInstance(), resId, Toast.LENGTH_LONG);
            }
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.setText(resId);
            mToast.show();
        }
    }
}
