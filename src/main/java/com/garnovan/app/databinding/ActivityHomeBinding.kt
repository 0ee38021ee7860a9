package com.garnovan.app.databinding

import android.view.View
import com.garnovan.app.R
import com.lzyzsd.jsbridge.BridgeWebView

/**
 * The view binding of layout activity_home, in the shape the view binding generator gives it.
 */
class ActivityHomeBinding private constructor(val root: View, val webView: BridgeWebView) {
    companion object {
        @JvmStatic
        fun bind(root: View) = ActivityHomeBinding(root, root.findViewById(R.id.webView))
    }
}
