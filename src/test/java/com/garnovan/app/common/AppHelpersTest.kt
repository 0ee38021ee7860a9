/*
 * Checks Intent.toActivity's request code and source-page extra, and MimeType.acceptToMimeTypes.
 */
package com.garnovan.app.common

import com.garnovan.app.HostTest
import com.garnovan.app.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppHelpersTest : HostTest() {
    @Test
    fun toActivityNamesTheSourcePage() {
        val activity = launch().get()
        // Intent here is this package's helper, not android.content.Intent.
        Intent.toActivity(activity, HomeActivity::class.java, 5)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(5, started.requestCode)
        assertEquals(HomeActivity::class.java.name, started.intent.getStringExtra(Intent.SOURCE_PAGE_KEY))
    }

    @Test
    fun acceptTypesBecomeMimeTypes() {
        // Extensions match regardless of case, .jpg and .jpeg give image/jpeg only once, and
        // unknown entries are dropped.
        assertEquals("image/png,image/jpeg,application/pdf", MimeType.acceptToMimeTypes(".PNG, .jpg,.jpeg, application/pdf, .unknown"))
        assertEquals("", MimeType.acceptToMimeTypes(""))
    }
}
