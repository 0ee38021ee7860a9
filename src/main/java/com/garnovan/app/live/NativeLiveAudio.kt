/*
 * Runs a two-way voice session. It takes transient audio focus and communication mode, then opens
 * a mono 16-bit microphone at the first rate that initializes and a 24 kHz streaming player. One
 * capture thread reads 10 ms blocks, tracks a peak level and passes batches to onPcm through
 * NativeLivePcm's append callback. play() queues caller PCM together with per-call segment
 * records, which meter() and interrupt() read against the track's playback head. playbackLock
 * guards the queue, segments, queuedFrames, playbackEpoch and track, while epoch counters
 * invalidate work already in flight. start() must succeed before the other calls matter, and
 * close() reverses what start() acquired.
 */
package com.garnovan.app.live

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.ArrayDeque

/**
 * onFailure and onPcm are invoked on the worker threads, not the caller's thread; onFocus receives
 * the raw focus-change code from the listener.
 */
internal class NativeLiveAudio(
    context: Context,
    private val onPcm: (ByteArray, Float) -> Unit,
    private val onFailure: (String) -> Unit,
    private val onFocus: (Int) -> Unit,
) {
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    private val focusListener = AudioManager.OnAudioFocusChangeListener { onFocus(it) }

    private var focusRequest: AudioFocusRequest? = null
    /**
     * These snapshots are retaken by start(); close() restores them only when routeOwned is set.
     */
    private var oldMode = manager.mode
    private var oldSpeaker = manager.isSpeakerphoneOn
    private var oldDevice: AudioDeviceInfo? = null
    /**
     * These flags let close() release focus and route only if start() got that far, even after
     * start() threw part way.
     */
    private var focusOwned = false
    private var routeOwned = false
    private var recorder: AudioRecord? = null
    private var track: AudioTrack? = null
    private var aec: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var captureThread: Thread? = null
    private var playbackThread: Thread? = null
    /**
     * Set to whichever rate produced an initialized recorder; the capture block size is derived
     * from it.
     */
    private var inputRate = 48_000

    private val playbackLock = Any()
    /**
     * segments records where each play() call begins in the cumulative frame count; queuedFrames
     * is that running total and is zeroed together with the track flush.
     */
    private val queue = ArrayDeque<Chunk>()
    private val segments = ArrayList<Segment>()
    private var queuedFrames = 0L
    /**
     * Each chunk carries the epoch it was queued under; interrupt() bumps this so the playback
     * thread abandons stale data.
     */
    private var playbackEpoch = 0

    @Volatile private var running = false
    @Volatile private var muted = false
    @Volatile private var paused = false
    /**
     * Bumped on pause or mute changes; the capture loop then drops its current block and starts a
     * fresh NativeLivePcm.
     */
    @Volatile private var captureEpoch = 0
    @Volatile var capturedFrames = 0L
        private set
    /**
     * Milliseconds of elapsedRealtime, refreshed at start, on resume and after every non-empty
     * read.
     */
    @Volatile var lastCaptureAt = 0L
        private set

    fun getMuted(): Boolean = muted

    fun start() {
        oldMode = manager.mode
        oldSpeaker = manager.isSpeakerphoneOn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) oldDevice = manager.communicationDevice
        focusRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
        } else null
        val focus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested before the mode is changed; a refusal throws, leaving focusOwned
            // false.
            manager.requestAudioFocus(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            manager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
        if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) error("无法获取通话音频，请结束其他通话后重试")
        focusOwned = true
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        routeOwned = true

        // Rates are tried from highest to lowest. The buffer is the larger of twice the minimum
        // and rate/5 bytes: at 48 kHz, a 3,840-byte minimum gives max(7,680, 9,600) = 9,600 bytes,
        // which is 100 ms of mono 16-bit audio.
        for (rate in intArrayOf(48_000, 44_100, 24_000, 16_000)) {
            val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) continue
            val candidate = try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min * 2, rate / 5),
                )
            } catch (_: IllegalArgumentException) { continue }
            if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                recorder = candidate
                inputRate = rate
                break
            }
            // Uninitialized candidates are released before the next rate is tried.
            candidate.release()
        }
        val record = recorder ?: error("麦克风初始化失败")
        // Both effects are optional; a failed or null create leaves the field null, and whether an
        // echo canceler exists decides the output route.
        if (AcousticEchoCanceler.isAvailable()) {
            aec = runCatching { AcousticEchoCanceler.create(record.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
        }
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = runCatching { NoiseSuppressor.create(record.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
        }
        configureOutputRoute(aec != null)

        val outMin = AudioTrack.getMinBufferSize(24_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (outMin <= 0) error("播放格式不可用")
        // Buffer is max(2 × minimum, 9,600) bytes, at least 200 ms at 24 kHz mono 16-bit.
        track = AudioTrack(
            attributes,
            AudioFormat.Builder()
                .setSampleRate(24_000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build(),
            maxOf(outMin * 2, 9_600),
            AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE,
        )
        if (track?.state != AudioTrack.STATE_INITIALIZED) error("播放器初始化失败")
        track?.setVolume(1f)
        record.startRecording()
        // startRecording can return without error yet not record, so the state is checked
        // explicitly.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) error("麦克风未开始录音")
        track?.play()

        // running must be true before the threads start, or both loops would exit at once.
        running = true
        lastCaptureAt = SystemClock.elapsedRealtime()
        captureThread = Thread({ captureLoop(record) }, "NativeLive-capture").also { it.start() }
        playbackThread = Thread({ playbackLoop() }, "NativeLive-playback").also { it.start() }
        Log.i("NativeLive", "audio started inputRate=$inputRate aec=${aec?.enabled == true} ns=${noiseSuppressor?.enabled == true} route=${if (aec != null) "speaker-or-headset" else "echo-safe-earpiece"} source=VOICE_COMMUNICATION")
    }

    /**
     * On S and later, any headset type wins, taken in device-list order. Without one, the speaker
     * is used when echo cancellation exists; otherwise the earpiece is used, falling back to the
     * speaker. Older versions only toggle speakerphone, and only when no wired or SCO headset is
     * active.
     */
    private fun configureOutputRoute(hasAec: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = manager.availableCommunicationDevices
            val selected = devices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
            } ?: if (hasAec) {
                devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            } else {
                devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            }
            if (selected != null) manager.communicationDevice = selected
            return
        }
        @Suppress("DEPRECATION")
        if (!manager.isWiredHeadsetOn && !manager.isBluetoothScoOn) {
            @Suppress("DEPRECATION") manager.isSpeakerphoneOn = hasAec
        }
    }

    private fun captureLoop(input: AudioRecord) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        // 10 ms blocks, e.g. 480 samples at 48 kHz.
        val frameSamples = inputRate / 100
        val samples = ShortArray(frameSamples)
        var localEpoch = captureEpoch
        var pcm = NativeLivePcm(inputRate)
        var level = 0f
        try {
            while (running) {
                // While paused the recorder is stopped, so the loop only polls every 10 ms.
                if (paused) {
                    SystemClock.sleep(10)
                    continue
                }
                val read = input.read(samples, 0, samples.size)
                // State can change during the blocking read; a block that straddles close, pause
                // or a mute change is discarded and the framer rebuilt.
                if (!running) break
                if (paused || localEpoch != captureEpoch) {
                    localEpoch = captureEpoch
                    pcm = NativeLivePcm(inputRate)
                    continue
                }
                // Negative counts are error codes; the catch reports them only if the session is
                // still active and not paused.
                if (read < 0) error("麦克风读取失败 ($read)")
                if (read == 0) continue
                lastCaptureAt = SystemClock.elapsedRealtime()
                capturedFrames += read
                var power = 0.0
                for (i in 0 until read) { val v = samples[i] / 32768.0; power += v * v }
                // RMS scaled by 4 and capped at 1, e.g. an RMS of 0.1 gives 0.4; level keeps the
                // peak across blocks until a batch is emitted, then resets.
                level = maxOf(level, (kotlin.math.sqrt(power / read) * 4).toFloat().coerceAtMost(1f))
                pcm.append(samples, read) {
                    // Muted audio is still delivered, only with a zero level.
                    onPcm(it, if (muted) 0f else level)
                    level = 0f
                }
            }
        } catch (error: Exception) {
            if (running && !paused) onFailure(error.message ?: "麦克风采集失败")
        }
    }

    fun play(pcm: ByteArray, item: String, content: Int) {
        // Bytes are little-endian 16-bit samples; the high byte is shifted without masking so
        // toShort() restores the sign.
        if (pcm.isEmpty() || pcm.size % 2 != 0) throw IllegalArgumentException("Live 播放音频格式错误")
        var power = 0.0
        for (i in pcm.indices step 2) {
            val value = (pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)
            val sample = value.toShort() / 32768.0
            power += sample * sample
        }
        synchronized(playbackLock) {
            // Audio arriving while closed or paused is dropped silently.
            if (!running || paused) return
            val played = headFrames()
            // Once the head has passed everything queued, old segments are cleared so the list
            // cannot grow without bound.
            if (played >= queuedFrames && queue.isEmpty()) segments.clear()
            // Caps the unplayed backlog at 1,440,000 frames, i.e. 60 s at 24 kHz.
            if (queuedFrames - played + pcm.size / 2 > 1_440_000L) error("Live 播放积压，请重新连接")
            segments.add(Segment(item, content, queuedFrames, pcm.size / 2, (kotlin.math.sqrt(power / (pcm.size / 2)) * 4).toFloat().coerceAtMost(1f)))
            queuedFrames += pcm.size / 2
            queue.add(Chunk(pcm, playbackEpoch))
        }
    }

    /**
     * Writes 480-byte slices (240 samples, 10 ms at 24 kHz) under the lock so interrupt() cannot
     * flush mid-write; a write count of 0 means the track buffer is full, so it backs off 5 ms.
     */
    private fun playbackLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        try {
            while (running) {
                val item = synchronized(playbackLock) { if (paused) null else queue.pollFirst() }
                if (item == null) { SystemClock.sleep(5); continue }
                var offset = 0
                while (running && offset < item.pcm.size) {
                    val written = synchronized(playbackLock) {
                        if (item.epoch == playbackEpoch && !paused) {
                            track?.let {
                                val count = minOf(480, item.pcm.size - offset)
                                val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    it.write(item.pcm, offset, count, AudioTrack.WRITE_NON_BLOCKING)
                                } else it.write(item.pcm, offset, count)
                                if (result < 0) error("Live 音频播放失败 ($result)")
                                result
                            } ?: -1
                        } else -1
                    }
                    // -1 marks a stale epoch, a pause or a released track; the rest of that chunk
                    // is dropped.
                    if (written < 0) break
                    offset += written
                    if (written == 0) SystemClock.sleep(5)
                }
            }
        } catch (error: Exception) {
            // Errors raised after close() has cleared running are not reported.
            if (running) onFailure(error.message ?: "Live 音频播放失败")
        }
    }

    // The playback head position is an unsigned 32-bit frame counter.
    private fun headFrames(): Long = (track?.playbackHeadPosition?.toLong() ?: 0L) and 0xffffffffL

    /**
     * Returns whether unplayed audio remains and the precomputed level of the segment under the
     * playback head.
     */
    fun meter(): Pair<Boolean, Float> = synchronized(playbackLock) {
        val played = headFrames()
        val segment = segments.firstOrNull { played in it.start until it.start + it.frames }
        (running && !paused && played < queuedFrames) to (segment?.level ?: 0f)
    }

    /**
     * Sums heard frames per item and content, clamping each segment to [0, frames]. A segment
     * starting at 24,000 with 12,000 frames and the head at 30,000 contributes 6,000 frames, which
     * is 250 ms. Items with empty ids are skipped.
     */
    fun interrupt(): List<Truncate> = synchronized(playbackLock) {
        val played = headFrames()
        val totals = LinkedHashMap<Pair<String, Int>, Long>()
        for (segment in segments) {
            if (segment.item.isEmpty()) continue
            val key = segment.item to segment.content
            totals[key] = (totals[key] ?: 0L) + (played - segment.start).coerceIn(0L, segment.frames.toLong())
        }
        // Bumping the epoch before clearing makes the playback thread abandon any chunk it already
        // took.
        playbackEpoch++
        queue.clear()
        segments.clear()
        track?.pause(); track?.flush(); queuedFrames = 0L
        // When called from setInterrupted(true), paused is already set, so the track stays paused.
        if (running && !paused) track?.play()
        totals.map { (key, frames) -> Truncate(key.first, key.second, (frames * 1000 / 24_000).toInt()) }
    }

    fun setInterrupted(value: Boolean) {
        if (paused == value) return
        // paused is set before the recorder stops so the capture loop discards the interrupted
        // read instead of reporting it.
        paused = value
        captureEpoch++
        if (value) {
            recorder?.stop()
            interrupt()
        } else {
            recorder?.startRecording()
            lastCaptureAt = SystemClock.elapsedRealtime()
            synchronized(playbackLock) { track?.play() }
        }
    }

    fun setMuted(value: Boolean) {
        muted = value
        // Bumping the epoch makes the capture loop drop the in-progress batch so muted and unmuted
        // audio are not mixed.
        captureEpoch++
    }

    @Throws(InterruptedException::class)
    fun close() {
        // Clearing running first lets both loops exit, and stopping the recorder unblocks a
        // pending read; each join waits at most 1 s.
        running = false
        runCatching { recorder?.stop() }
        captureThread?.join(1_000)
        playbackThread?.join(1_000)
        synchronized(playbackLock) {
            val current = track
            // Nulling track under the lock makes any later playback write return -1 rather than
            // touch a released track.
            track = null
            queue.clear(); segments.clear(); queuedFrames = 0L
            runCatching { current?.stop() }
            current?.release()
        }
        aec?.release()
        noiseSuppressor?.release()
        recorder?.release()
        recorder = null
        if (focusOwned) {
            focusOwned = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focusRequest?.let { manager.abandonAudioFocusRequest(it) }
            else @Suppress("DEPRECATION") manager.abandonAudioFocus(focusListener)
        }
        if (routeOwned) {
            routeOwned = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.clearCommunicationDevice()
                oldDevice?.let { manager.communicationDevice = it }
            } else @Suppress("DEPRECATION") manager.isSpeakerphoneOn = oldSpeaker
            // The mode is restored only if nothing else changed it since start().
            if (manager.mode == AudioManager.MODE_IN_COMMUNICATION) manager.mode = oldMode
        }
        Log.i("NativeLive", "audio closed capturedFrames=$capturedFrames")
    }

    /**
     * epoch is the playbackEpoch at enqueue time.
     */
    private data class Chunk(val pcm: ByteArray, val epoch: Int)
    /**
     * start and frames are in 24 kHz frames; level is the segment's scaled RMS.
     */
    private data class Segment(val item: String, val content: Int, val start: Long, val frames: Int, val level: Float)
    /**
     * milliseconds is the heard duration, truncated toward zero.
     */
    data class Truncate(val item: String, val content: Int, val milliseconds: Int)
}
