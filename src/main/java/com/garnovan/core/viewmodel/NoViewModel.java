package com.garnovan.core.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

/**
 * Marks an activity that has no view model of its own; ClassUtil.getViewModel returns null for it.
 */
public class NoViewModel extends AndroidViewModel {
    public NoViewModel(@NonNull Application application) {
        super(application);
    }
}
