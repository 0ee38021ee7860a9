/*
 * Stand-in for the outside live voice server, which is not rebuilt. It listens on 127.0.0.1 at a
 * free port and speaks what NativeLiveSession speaks: Engine.IO v4 and Socket.IO v4 over a
 * WebSocket, the namespace taken from the URL path. A connect with the right Authorization token
 * is answered with live.event "authenticated" (a wrong one with the connect error), live.start
 * with "ready". Each live.audio PCM attachment is kept and sent back as an "audio" event, with a
 * "transcript" of the turn so far computed from the PCM; every turnPackets packets end a turn.
 * live.truncate and live.close are kept; pings go out every pingInterval and pongs are counted.
 */
package com.garnovan.app

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class LiveServer(
  private val token: String,
  private val turnPackets: Int = 5,
  private val pingInterval: Long = 25_000,
) : Closeable {
  private val server = MockWebServer()
  private val pinger = Executors.newSingleThreadScheduledExecutor()
  private val gson = Gson()

  /** The PCM packets received, in order. */
  val audio = CopyOnWriteArrayList<ByteArray>()
  /** The client's events other than live.audio: [name, data or null]. */
  val events = CopyOnWriteArrayList<JsonArray>()
  val pongs = AtomicInteger()

  init {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Connection())
    }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  /** The URL a client is given for this namespace. */
  fun url(namespace: String = "/live") = "http://127.0.0.1:${server.port}$namespace"

  override fun close() {
    pinger.shutdownNow()
    server.shutdown()
  }

  private inner class Connection : WebSocketListener() {
    private var namespace = ""
    private var attachment = false
    private var turn = 1
    private var turnCount = 0
    private var turnBytes = 0
    private var turnPeak = 0

    override fun onOpen(webSocket: WebSocket, response: Response) {
      val open = JsonObject()
      open.addProperty("sid", "s${System.nanoTime()}")
      open.add("upgrades", JsonArray())
      open.addProperty("pingInterval", pingInterval)
      open.addProperty("pingTimeout", 20_000)
      webSocket.send("0$open")
      pinger.scheduleAtFixedRate({ webSocket.send("2") }, pingInterval, pingInterval, TimeUnit.MILLISECONDS)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      when {
        text == "3" -> pongs.incrementAndGet()
        text.startsWith("40") -> {
          val body = text.substring(2)
          namespace = if (body.startsWith("/")) body.substringBefore(',') else ""
          val auth = JsonParser.parseString(body.removePrefix(namespace).removePrefix(",")).asJsonObject
          if (auth.get("Authorization")?.asString == token) {
            webSocket.send("40${prefix()}{\"sid\":\"n${System.nanoTime()}\"}")
            sendEvent(webSocket, event("authenticated"))
          } else {
            webSocket.send("44${prefix()}{\"message\":\"unauthorized\"}")
          }
        }
        text.startsWith("451-") -> attachment = true
        text.startsWith("42") -> {
          val array = JsonParser.parseString(text.substring(2).removePrefix(prefix())).asJsonArray
          events.add(array)
          if (array[0].asString == "live.start") {
            sendEvent(webSocket, event("ready").apply { addProperty("mode", "turn") })
          }
        }
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(code, null)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      if (!attachment) return
      attachment = false
      val pcm = bytes.toByteArray()
      audio.add(pcm)
      turnCount++
      turnBytes += pcm.size
      for (i in pcm.indices step 2) {
        turnPeak = maxOf(turnPeak, abs(((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)).toShort().toInt()))
      }
      sendEvent(webSocket, event("audio").apply {
        addProperty("audio", Base64.getEncoder().encodeToString(pcm))
        addProperty("itemId", "item-$turn")
        addProperty("contentIndex", 0)
      })
      sendEvent(webSocket, event("transcript").apply {
        addProperty("message_id", "turn-$turn")
        addProperty("full_text", "$turnCount packets, $turnBytes bytes, peak $turnPeak")
      })
      if (turnCount == turnPackets) {
        sendEvent(webSocket, event("turn.completed").apply { addProperty("message_id", "turn-$turn") })
        turn++
        turnCount = 0
        turnBytes = 0
        turnPeak = 0
      }
    }

    private fun prefix() = if (namespace.isEmpty()) "" else "$namespace,"

    private fun event(type: String) = JsonObject().apply { addProperty("type", type) }

    private fun sendEvent(webSocket: WebSocket, event: JsonObject) {
      webSocket.send("42${prefix()}${gson.toJson(listOf("live.event", event))}")
    }
  }
}
