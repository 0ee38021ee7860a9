/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no package registry serves:
 * asks Android for the permissions through the activity's result registry and emits once, true
 * only when every one of them is granted.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

public class RxPermissions {
    private static final AtomicInteger NEXT = new AtomicInteger();
    private final ComponentActivity activity;

    /**
     * This stub casts to ComponentActivity, so any other Activity throws ClassCastException here,
     * unlike the library, whose constructors take a FragmentActivity or Fragment by declared type.
     */
    public RxPermissions(Activity activity) {
        this.activity = (ComponentActivity) activity;
    }

    @SuppressWarnings("unchecked")
    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> {
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = activity.getActivityResultRegistry().register(
                    "rxpermissions#" + NEXT.getAndIncrement(),
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        launcher[0].unregister();
                        boolean granted = true;
                        for (String permission : permissions) {
                            granted &= Boolean.TRUE.equals(result.get(permission));
                        }
                        emitter.onNext(granted);
                        emitter.onComplete();
                    });
            launcher[0].launch(permissions);
        });
    }
}
