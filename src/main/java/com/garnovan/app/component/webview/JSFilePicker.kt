/*
 * Lets the chrome client hand the page's accept string to a picker and get back a Promise of the
 * chosen content Uris.
 */
package com.garnovan.app.component.webview

import android.net.Uri
import com.garnovan.core.utils.Promise

interface JSFilePicker {
    fun onChooseFile(accept: String): Promise<List<Uri>>
}
