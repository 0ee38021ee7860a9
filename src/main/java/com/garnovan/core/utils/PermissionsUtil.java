/*
 * Requests a list of Android runtime permissions through RxPermissions for one activity and
 * reports one granted-or-not result to an optional listener. The setters return the instance, so
 * the listener, the settings flag and the list can be chained before request() is called. When the
 * combined result is false and the settings flag is on, it also opens this app's page in system
 * settings so the user can grant permissions there.
 */
package com.garnovan.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {
    /**
     * This is the same list object passed to the constructor or setPermission, and addPermission
     * appends to it, so a caller-owned list changes too.
     */
    private List<String> permission;
    private OnListener listener;
    private RxPermissions rxPermissions;
    private Activity activity;
    /**
     * When true, a denied request also opens the app's settings page.
     */
    private boolean isOpenSetting;

    public OnListener getListener() {
        return listener;
    }

    public PermissionsUtil setListener(OnListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isOpenSetting() {
        return isOpenSetting;
    }

    public PermissionsUtil setOpenSetting(boolean openSetting) {
        isOpenSetting = openSetting;
        return this;
    }

    public List<String> getPermission() {
        return permission;
    }

    public PermissionsUtil setPermission(List<String> permission) {
        this.permission = permission;
        return this;
    }

    public PermissionsUtil addPermission(String permission) {
        this.permission.add(permission);
        return this;
    }

    public RxPermissions getRxPermissions() {
        return rxPermissions;
    }

    public PermissionsUtil setRxPermissions(RxPermissions rxPermissions) {
        this.rxPermissions = rxPermissions;
        return this;
    }

    public PermissionsUtil(Activity mainActivity, OnListener listener, boolean isOpenSetting, ArrayList<String> permission) {
        this.activity = mainActivity;
        this.listener = listener;
        this.isOpenSetting = isOpenSetting;
        this.permission = permission;
        // The RxPermissions helper is built from this activity, so every request goes through it.
        this.rxPermissions = new RxPermissions(mainActivity);
    }

    public PermissionsUtil(Activity mainActivity, OnListener listener, ArrayList<String> permission) {
        this(mainActivity, listener, false, permission);
    }

    public PermissionsUtil(Activity mainActivity, ArrayList<String> permission) {
        this(mainActivity, null, false, permission);
    }

    public PermissionsUtil(Activity mainActivity) {
        this(mainActivity, null, false, new ArrayList<String>());
    }

    private void openSetting(){
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a package: URI with the app's own package name, so the details screen opens for
        // this app.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public void request(){
        // RxPermissions.request takes String varargs, so the list is first copied into an array of
        // the same size.
        String[] permissions = new String[permission.size()];
        permission.toArray(permissions);
        rxPermissions.request(permissions).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean result) {
                // RxPermissions emits one Boolean that is true only when every requested
                // permission is granted. The listener hears it before any settings screen opens,
                // and it is null-checked because it is optional.
                if (listener != null)
                    listener.onComplete(result);
                if (!result && isOpenSetting){
                    openSetting();
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed request counts as denied.
                if (listener != null)
                    listener.onComplete(false);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public interface OnListener{
        void onComplete(Boolean result);
    }

}
