package com.garnovan.app.live

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Hands the live socket's frames to the session's worker; a socket that fails or closes under a
 * running session ends it with an error.
 */
internal class SocketListener(private val session: NativeLiveSession) : WebSocketListener() {
  override fun onMessage(webSocket: WebSocket, text: String) {
    session.post { session.packet(text) }
  }

  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    session.post { session.fail("Live 连接已断开") }
  }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
    session.post { session.fail("Live 网络连接失败") }
  }
}
