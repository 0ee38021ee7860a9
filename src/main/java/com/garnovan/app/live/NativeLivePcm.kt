/*
 * Resamples 16-bit PCM and packs it into 100 ms packets, keeping position and the last sample
 * across append calls so separate blocks resample as one stream.
 */
package com.garnovan.app.live

import kotlin.math.roundToInt

// Linearly resamples 16-bit PCM from inputRate to outputRate and emits 100 ms little-endian packets.
internal class NativeLivePcm(private val inputRate: Int, private val outputRate: Int = 24_000) {
  private var samplePosition = -1L
  private var outputPosition = 0L
  private var previous = 0
  private var packet = ByteArray(outputRate / 10 * 2)
  private var packetSize = 0

  fun append(samples: ShortArray, count: Int, emit: (ByteArray) -> Unit) {
    for (index in 0 until count) {
      val sample = samples[index].toInt()
      samplePosition += 1
      // Positions share a scale of inputRate*outputRate: each input sample moves outputRate and
      // each output moves inputRate. At 16000→24000, sample 1 gives one output at ratio
      // 16000/24000, and sample 2 gives two outputs at 1/3 and 1.0.
      while (outputPosition <= samplePosition * outputRate.toLong()) {
        val ratio =
          if (samplePosition == 0L) {
            // The very first output copies the first sample, since there is no earlier sample to
            // blend from.
            1.0
          } else {
            (outputPosition - (samplePosition - 1) * outputRate).toDouble() / outputRate
          }
        val value =
          (previous + (sample - previous) * ratio)
            .roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        packet[packetSize++] = value.toByte()
        packet[packetSize++] = (value shr 8).toByte()
        outputPosition += inputRate
        if (packetSize == packet.size) {
          emit(packet)
          // A new array is allocated so an emitted packet is never overwritten afterwards.
          packet = ByteArray(packet.size)
          packetSize = 0
        }
      }
      previous = sample
    }
  }
}
