/*
 * Checks NativeLivePcm on its own. It converts 16-bit mono input at a given rate to 24 kHz by
 * linear interpolation and keeps its position across append calls. Each time 100 ms of output is
 * complete, it passes a new 4800-byte little-endian packet to the callback.
 */
package com.garnovan.app.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class NativeLivePcmTest {
    /**
     * Decodes little-endian pairs. toShort restores the sign before widening back to Int.
     */
    private fun samples(packet: ByteArray) = (packet.indices step 2).map { (packet[it].toInt() and 0xff or (packet[it + 1].toInt() shl 8)).toShort().toInt() }

    @Test
    fun resamplesLinearlyAcrossAppendsInto100msPackets() {
        val packets = mutableListOf<ByteArray>()
        val pcm = NativeLivePcm(16_000)
        // 100 ms at 16 kHz in two blocks: a ramp of 0, 300, 600, ...
        val ramp = ShortArray(1_600) { (it * 300 % 30_000).toShort() }
        // Splitting off a single sample checks that the interpolation position carries across
        // appends.
        pcm.append(ramp.copyOfRange(0, 1), 1, packets::add)
        pcm.append(ramp.copyOfRange(1, 1_600), 1_599, packets::add)
        // Output 2399 sits at input position 1599.33, between the last ramp sample and the next
        // one. These extra samples let the first packet complete.
        pcm.append(ShortArray(2) { 30_000 }, 2, packets::add)
        assertEquals(1, packets.size)
        assertEquals(4_800, packets[0].size)
        // Output k stands at input position k * 2/3: 0, 200, 400, 600, ...
        assertEquals(listOf(0, 200, 400, 600, 800, 1000), samples(packets[0]).take(6))
    }

    @Test
    fun downsamplingKeepsEverySecondSampleInNewPackets() {
        val packets = mutableListOf<ByteArray>()
        val input = ShortArray(9_600) { (it % 1_000).toShort() }
        NativeLivePcm(48_000).append(input, input.size, packets::add)
        assertEquals(2, packets.size)
        // Each packet is a new array, so a packet already emitted is not overwritten by the next
        // one.
        assertNotSame(packets[0], packets[1])
        // At 48 kHz, output k falls exactly on input 2k, so no samples are blended. 9600 inputs
        // give 4800 outputs, which is two packets.
        assertEquals((0 until 2_400).map { input[it * 2].toInt() }, samples(packets[0]))
    }
}
