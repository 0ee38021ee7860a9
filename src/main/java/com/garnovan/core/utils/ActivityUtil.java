/*
 * Static helpers for activity tasks: opening URLs or the dialer through implicit intents, loading
 * images with Glide, reading the app version name, showing date wheel dialogs and formatting
 * dates. pickerSDDate chains two pickerDate dialogs, opening the second from the first one's
 * confirm callback, and reports both dates to a listener. Cancellation is signalled by a null view
 * in the dialog callback.
 */
package com.garnovan.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.garnovan.core.utils.rapid.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jsc.kit.wheel.dialog.DateTimeWheelDialog;

public class ActivityUtil {
    /**
     * Does nothing for a null activity or an empty URL; the system picks the handler, and
     * startActivity throws if none exists.
     */
    public static void openUrl(Activity activity, String url){
        if(activity != null && url != null && url.length() > 0){
            final Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);
            activity.startActivity(intent);
        }
    }

    public static void openTel(Activity activity, String phone){
        if(activity != null && phone != null && phone.length() > 0){
            // ACTION_DIAL only pre-fills the dialer and places no call, so no call permission is
            // needed.
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    public static void loadUrlImage(Context context, String imgUrl, ImageView imageView, Integer defImgResourceId){
        if(context == null){
            return;
        }
        if(imageView == null){
            return;
        }
        RequestBuilder requestBuilder = Glide.with(context).load(imgUrl);
        // One resource serves both as loading placeholder and as failure image; null skips both.
        if(defImgResourceId != null){
            requestBuilder.placeholder(defImgResourceId).error(defImgResourceId);
        }
        requestBuilder.into(imageView);
    }

    public static void loadUrlImage(Context context, String imgUrl, ImageView imageView){
        loadUrlImage(context, imgUrl, imageView, null);
    }

    public static void loadUrlImage(Activity activity, Uri uri, ImageView imageView, Integer defImgResourceId){
        if(uri == null){
            return;
        }
        // A null uri returns early; otherwise the activity serves as the Context for the string
        // overload.
        loadUrlImage(activity, uri.toString(), imageView, defImgResourceId);
    }

    /**
     * Returns "" if the package lookup fails; versionName itself may be null.
     */
    public static String getVersion(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void pickerDate(Activity activity, String title, DateTimeWheelDialog.OnClickCallBack callBack){
        if(activity == null){
            return;
        }
        // The dialog is shown first and configured afterwards; a null or empty title falls back to
        // the default prompt.
        DateTimeWheelDialog dateTimeWheelDialog = new DateTimeWheelDialog(activity);
        dateTimeWheelDialog.show();
        dateTimeWheelDialog.setTitle(Util.isEmpty(title) ? "请选择时间" : title);
        dateTimeWheelDialog.configShowUI(2);
        // 取消时以 null 作为 view 回调，调用方据此区分取消
        dateTimeWheelDialog.setCancelButton("取消", (View view, Date date)->{
            callBack.callBack(null, date);
            return false;
        });
        dateTimeWheelDialog.setOKButton("确定", callBack);

        // The lower bound is the current moment moved to the year 2020, keeping today's month, day
        // and time; the upper bound and the initial selection are now.
        Calendar minCalendar = Calendar.getInstance();
        minCalendar.set(Calendar.YEAR, 2020);
        Calendar maxCalendar = Calendar.getInstance();

        dateTimeWheelDialog.setDateArea(minCalendar.getTime(), maxCalendar.getTime(), true);
        dateTimeWheelDialog.updateSelectedDate(maxCalendar.getTime());
    }

    public static void pickerSDDate(Activity activity, OnPickerSDDateListener listener){
        // Cancelling the start picker returns before the end picker opens, so the listener is
        // never called.
        pickerDate(activity, "请选择开始时间", (View btn, Date startDate)->{
            if(btn == null){
                return false;
            }
            // Cancelling the end picker still notifies the listener, with endDate set to null.
            pickerDate(activity, "请选择结束时间", (View btn1, Date endDate)->{
                if(btn1 == null){
                    endDate = null;
                }
                if(listener != null){
                    listener.onSelectedDateComplete(startDate, endDate);
                }
                return false;
            });
            return false;
        });
    }

    /**
     * 格式化日期
     */
    public static String formatDate(Date date){
        if(date == null){
            return "";
        }
        // Formats in the default locale and time zone as year-month-day; null gives an empty
        // string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }

    /**
     * No zero padding: month 3, day 5 of the current year gives "3.5"; any other year is prefixed
     * with the year and a dot.
     */
    public static String formatPickerDate(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        Calendar mCal = Calendar.getInstance();
        StringBuilder pickerDate = new StringBuilder();
        if(mCal.get(Calendar.YEAR) != c.get(Calendar.YEAR)){
            pickerDate.append(c.get(Calendar.YEAR));
            pickerDate.append(".");
        }
        pickerDate.append(c.get(Calendar.MONTH) + 1);
        pickerDate.append(".");
        pickerDate.append(c.get(Calendar.DAY_OF_MONTH));
        return pickerDate.toString();
    }

    public interface OnPickerSDDateListener{
        void onSelectedDateComplete(Date startDate, Date endDate);
    }


}
