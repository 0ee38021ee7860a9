/*
 * Checks screen sharing through the startBroadcast and stopBroadcast bridge calls. startBroadcast
 * opens a consent activity for a result and leaves the page's call unanswered until that result
 * arrives. Consent starts ScreenCaptureService, and refusal or a stop while consent is pending
 * answers with an error string. A second start while consent is pending is refused at once.
 */
package com.garnovan.app.service

import android.app.Activity
import android.content.Intent
import com.garnovan.app.HostTest
import com.garnovan.app.R
import com.garnovan.app.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The page shares the screen through the bridge: consent, capture service, stop. */
class ScreenShareTest : HostTest() {
    /**
     * Answers the most recently started activity-for-result. Only a granted consent carries a data
     * intent.
     */
    private fun consent(activity: HomeActivity, resultCode: Int) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, if (resultCode == Activity.RESULT_OK) Intent("consent") else null)
        idle()
    }

    @Test
    fun pageSharesTheScreenAndStopsSharing() {
        val activity = launch().get()
        val start = callBridge(activity, "startBroadcast")
        // The page's call stays unanswered until consent comes back.
        assertNull(answer(start))
        consent(activity, Activity.RESULT_OK)
        assertEquals("""{"result":true}""", answer(start))
        runServices(ScreenCaptureService::class.java)
        assertTrue(ScreenCaptureService.live)
        // Starting again while already live answers true without asking for consent a second time.
        assertEquals("""{"result":true}""", answer(callBridge(activity, "startBroadcast")))
        assertEquals("""{"result":true}""", answer(callBridge(activity, "stopBroadcast")))
        assertFalse(ScreenCaptureService.live)
        // After the stop there is no capture service left to run.
        assertEquals(null, runServices(ScreenCaptureService::class.java))
    }

    @Test
    fun consentPendingDeniedAndCancelled() {
        val activity = launch().get()
        val first = callBridge(activity, "startBroadcast")
        assertEquals("""{"error":"Screen sharing consent is pending"}""", answer(callBridge(activity, "startBroadcast")))
        consent(activity, Activity.RESULT_CANCELED)
        assertEquals("""{"error":"${activity.getString(R.string.screen_share_denied)}"}""", answer(first))
        val second = callBridge(activity, "startBroadcast")
        // Stopping while consent is pending cancels the pending start with the cancelled message.
        callBridge(activity, "stopBroadcast")
        assertEquals("""{"error":"${activity.getString(R.string.screen_share_cancelled)}"}""", answer(second))
    }

    @Test
    fun captureEndsWhenTheSystemStopsTheProjection() {
        val activity = launch().get()
        callBridge(activity, "startBroadcast")
        consent(activity, Activity.RESULT_OK)
        val service = runServices(ScreenCaptureService::class.java)!!
        assertTrue(ScreenCaptureService.live)
        // A new consent first clears what the earlier capture left.
        ScreenCaptureService.reset()
        assertFalse(ScreenCaptureService.live)
        idle()
        // Once live is cleared, the running service stops itself when the main looper runs.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
