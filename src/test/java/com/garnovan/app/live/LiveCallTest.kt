/*
 * Runs a voice call end to end: the page starts it through the bridge, and NativeLiveService
 * streams microphone PCM to a local LiveServer. The service plays the audio it receives through
 * AudioTrack and reports events back to the page. Setup feeds the shadowed microphone a constant
 * level of 1000 and gathers every byte written to any AudioTrack into played, so both directions
 * can be checked sample by sample. Answers, events and audio arrive on other threads, so the tests
 * poll with await or sleep in real time. Teardown stops the service and waits for it before
 * closing the server.
 */
package com.garnovan.app.live

import android.Manifest
import android.os.Looper
import java.time.Duration
import com.garnovan.app.HostTest
import com.garnovan.app.LiveServer
import com.garnovan.app.ShadowRealSleepClock
import com.garnovan.app.activity.HomeActivity
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** A live voice call started, driven and stopped by the page through the native bridge. */
@Config(shadows = [ShadowRealSleepClock::class])
class LiveCallTest : HostTest() {
    /**
     * A fresh server for each test, accepting the token "secret" and pinging at the given
     * interval.
     */
    private lateinit var server: LiveServer
    /**
     * Written from audio callback threads and read on the test thread, hence the synchronized
     * blocks around it.
     */
    private val played = java.io.ByteArrayOutputStream()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played.write(data) } }

    @Before
    fun microphoneAndServer() {
        grantAll()
        // The microphone gives 10 ms of a steady level every 10 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every requested short is filled, so each read reports its full size and no read
            // comes up short.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                audioData.fill(1000, offsetInShorts, offsetInShorts + sizeInShorts)
                return sizeInShorts
            }
        })
        server = LiveServer("secret", pingInterval = 300)
        ShadowAudioTrack.addAudioDataListener(speaker)
    }

    @After
    fun stopAll() {
        // The call must be seen to end before the server and the audio shadows it uses are torn
        // down.
        NativeLiveService.stop(app)
        await("the call to end") { !NativeLiveService.getActive() }
        // Lets the ended session cancel its socket, a second after it closed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        server.close()
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.removeAudioDataListener(speaker)
    }

    /**
     * The context object is passed through to the server's live.start event, where the first test
     * finds lesson 7.
     */
    private fun config(url: String = server.url(), token: String = "secret") =
        Gson().toJson(mapOf("url" to url, "token" to token, "context" to mapOf("lesson" to 7)))

    private fun events(type: String) = pageCalls("nativeLiveEvent").map(::JSONObject).filter { it.optString("type") == type }

    /**
     * Started services do not run by themselves under Robolectric, so runServices drives them. The
     * returned call id is answered later, on another thread.
     */
    private fun start(activity: HomeActivity, url: String = server.url(), token: String = "secret"): String {
        val id = callBridge(activity, "nativeLiveStart", config(url, token))
        runServices(NativeLiveService::class.java)
        return id
    }

    @Test
    fun pageRunsALiveCall() {
        val activity = launch().get()
        val id = start(activity)
        await("the start answer") { answer(id) != null }
        assertEquals("""{"result":true}""", answer(id))
        // Waits for three packets so the one at index 1 exists before it is checked.
        await("PCM and the ready event") { server.audio.size >= 3 && events("ready").isNotEmpty() }
        assertEquals(7, server.events.first { it[0].asString == "live.start" }[1].asJsonObject["lesson"].asInt)
        // 10 ms frames at the microphone's rate reach the server as 100 ms of 24 kHz PCM.
        val packet = server.audio[1]
        // 100 ms at 24 kHz is 2400 samples of 16 bits, which is 4800 bytes.
        assertEquals(4800, packet.size)
        // Decodes each little-endian pair with the low byte unsigned. A constant input must stay
        // exactly 1000 after resampling.
        assertTrue((packet.indices step 2).all { packet[it].toInt() and 0xff or (packet[it + 1].toInt() shl 8) == 1000 })
        // Waits for two packets' worth of playback, 9600 bytes, before checking every played
        // sample.
        await("played-back audio") { synchronized(played) { played.size() } >= 2 * 4800 }
        val sound = synchronized(played) { played.toByteArray() }
        assertTrue((sound.indices step 2).all { sound[it].toInt() and 0xff or (sound[it + 1].toInt() shl 8) == 1000 })
        assertTrue(events("meter").all { it.has("playing") } && events("meter").any { it.getDouble("level") > 0 })
        await("a ping answered") { server.pongs.get() > 0 }
        // Returns the running service so that its self-stop can be checked after the bridge stop.
        val service = runServices(NativeLiveService::class.java)!!
        val stop = callBridge(activity, "nativeLiveStop")
        await("the stop answer") { answer(stop) != null }
        assertEquals("""{"result":true}""", answer(stop))
        // Stopping reports exactly one closed event.
        assertEquals(1, events("closed").size)
        await("live.close") { server.events.any { it[0].asString == "live.close" } }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(NativeLiveService.getActive())
    }

    @Test
    fun muteStopsAndResumesWhatReachesTheServer() {
        val activity = launch().get()
        start(activity)
        await("PCM") { server.audio.size >= 2 }
        val mute = callBridge(activity, "nativeLiveSetMuted", """{"muted":true}""")
        await("the mute answer") { answer(mute) != null }
        assertEquals("""{"result":true}""", answer(mute))
        // What was sent before the mute may still be on its way.
        Thread.sleep(300)
        val muted = server.audio.size
        Thread.sleep(400)
        // While muted, the packet count must not grow at all over the next 400 ms.
        assertEquals(muted, server.audio.size)
        assertTrue(JSONObject(answer(callBridge(activity, "nativeLiveGetState"))!!).getJSONObject("result").getBoolean("muted"))
        callBridge(activity, "nativeLiveSetMuted", """{"muted":false}""")
        // More than one new packet is required, so a single packet still in flight at the switch
        // cannot pass the check.
        await("PCM again") { server.audio.size > muted + 1 }
        // The string "yes" is refused just like a missing key, so muted has to be a JSON boolean.
        assertEquals("""{"error":"Missing muted parameter"}""", answer(callBridge(activity, "nativeLiveSetMuted", """{"muted":"yes"}""")))
        assertEquals("""{"error":"Missing muted parameter"}""", answer(callBridge(activity, "nativeLiveSetMuted", "{}")))
    }

    @Test
    fun inTheBackgroundOnlyTerminalEventsAndTheLatestTranscriptWait() {
        val controller = launch()
        val activity = controller.get()
        start(activity)
        await("the first PCM") { server.audio.isNotEmpty() }
        // Once paused, events are held in the state rather than delivered to the page.
        controller.pause()
        val shown = pageCalls("nativeLiveEvent").size
        // The server closes a turn every 5 packets, so 8 packets make one full turn plus 3.
        await("a turn and a half") { server.audio.size >= 8 }
        Thread.sleep(100)
        idle()
        val state = JSONObject(answer(callBridge(activity, "nativeLiveGetState"))!!).getJSONObject("result")
        assertTrue(state.getBoolean("active"))
        assertTrue(state.getBoolean("ready"))
        val buffered = state.getJSONArray("events").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        // Meter, audio and ready events are not kept while in the background.
        assertTrue(buffered.none { it.getString("type") in listOf("meter", "audio", "ready") })
        val transcripts = buffered.filter { it.getString("type") == "transcript" }
        // Each message id appears only once among the buffered transcripts.
        assertEquals(transcripts.map { it.getString("message_id") }.distinct(), transcripts.map { it.getString("message_id") })
        // 5 packets of 4800 bytes make 24000, and the peak equals the microphone level.
        assertEquals("5 packets, 24000 bytes, peak 1000", transcripts.first { it.getString("message_id") == "turn-1" }.getString("full_text"))
        assertTrue(buffered.any { it.getString("type") == "turn.completed" })
        // At most one event reaches the page after the pause, one that may already have been on
        // its way.
        assertTrue(pageCalls("nativeLiveEvent").size - shown <= 1)
    }

    @Test
    fun startRefusalsLeaveNothingRunning() {
        val controller = launch()
        val activity = controller.get()
        // A URL with a scheme other than the call's own is refused before anything starts.
        assertEquals("""{"error":"Live 服务地址无效"}""", answer(callBridge(activity, "nativeLiveStart", config(url = "ftp://127.0.0.1"))))
        // A missing token and a missing context both give the same incomplete-parameters error.
        assertEquals("""{"error":"Live 参数不完整"}""",
            answer(callBridge(activity, "nativeLiveStart", """{"url":"${server.url()}","context":{}}""")))
        assertEquals("""{"error":"Live 参数不完整"}""",
            answer(callBridge(activity, "nativeLiveStart", """{"url":"${server.url()}","token":"secret"}""")))
        deny(Manifest.permission.RECORD_AUDIO)
        // A denied microphone is answered only after the prompt is refused, so this answer comes
        // asynchronously.
        val denied = callBridge(activity, "nativeLiveStart", config())
        answerPermissions(activity, false)
        await("the denial") { answer(denied) != null }
        assertEquals("""{"error":"麦克风权限未授权"}""", answer(denied))
        grant(Manifest.permission.RECORD_AUDIO)
        controller.pause()
        assertEquals("""{"error":"请在前台开启 Live"}""", answer(callBridge(activity, "nativeLiveStart", config())))
        controller.resume()
        // None of the refusals above left the service running.
        assertFalse(NativeLiveService.getActive())
        start(activity)
        // A second start while a call is running is refused at once.
        assertEquals("""{"error":"Live 已在运行"}""", answer(callBridge(activity, "nativeLiveStart", config())))
    }

    @Test
    fun aWrongTokenEndsTheCallWithTheLoginFailure() {
        val activity = launch().get()
        start(activity, url = server.url(""), token = "wrong")
        await("the closed event") { events("closed").isNotEmpty() }
        assertEquals("Live 登录失败", events("error").single().getString("message"))
        await("the service to stop") { !NativeLiveService.getActive() }
        // No audio was sent, because the login failed first.
        assertTrue(server.audio.isEmpty())
    }
}
