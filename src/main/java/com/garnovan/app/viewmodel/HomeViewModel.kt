/*
 * An AndroidViewModel with no state or members of its own.
 */
package com.garnovan.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class HomeViewModel(application: Application) : AndroidViewModel(application)
