package app.zalvoro.finder.logic

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Raw advertisement bytes: a complete 128-bit service UUID list, then [MAGIC, nonce] under MANUFACTURER_ID. */
fun record(uuid: UUID, nonce: Byte): ByteArray {
    val le = ByteArray(16) { i ->
        val half = if (i < 8) uuid.leastSignificantBits else uuid.mostSignificantBits
        (half shr (8 * (i % 8))).toByte()
    }
    val id = AdvertisingParser.MANUFACTURER_ID
    return byteArrayOf(17, 0x07) + le + byteArrayOf(5, 0xFF.toByte(), id.toByte(), (id shr 8).toByte(), AdvertisingParser.MAGIC, nonce)
}

class LogicTest {

    @Test
    fun sessionCodes() {
        assertEquals("ABCDEFGH", SessionCodes.normalize("ab cd-ef0gh1xyz"))
        assertEquals("ABCD-EFGH", SessionCodes.format("abcdefgh"))
        assertEquals("ABC", SessionCodes.format("abc"))
        assertTrue(SessionCodes.isComplete("abcd-efgh"))
        assertFalse(SessionCodes.isComplete("abcd-efg"))
        assertEquals("ABCDEFGH", SessionCodes.fromScan(" zalvoro:abcd-efgh "))
        assertEquals("ABCDEFGH", SessionCodes.fromScan("ABCDEFGH"))
        assertNull(SessionCodes.fromScan("zalvoro:hello"))
        assertEquals("zalvoro:ABCDEFGH", SessionCodes.qrPayload("abcd-efgh"))
        val code = SessionCodes.generate()
        assertEquals(code, SessionCodes.normalize(code))
        assertEquals(8, code.length)
    }

    @Test
    fun sessionIdentity() {
        val uuid = SessionIdentity.uuidForCode("ABCDEFGH")
        assertEquals(uuid, SessionIdentity.uuidForCode("abcd-efgh"))
        assertNotEquals(uuid, SessionIdentity.uuidForCode("ABCDEFGJ"))
        assertEquals(5, uuid.version())
        assertEquals(2, uuid.variant())
    }

    @Test
    fun advertisingParser() {
        val uuid = SessionIdentity.uuidForCode("ABCDEFGH")
        val parsed = AdvertisingParser.parse(record(uuid, 7))
        assertEquals(listOf(uuid), parsed.serviceUuids)
        val payload = parsed.manufacturerPayloads[AdvertisingParser.MANUFACTURER_ID]
        assertTrue(AdvertisingParser.isOwnNonce(payload, 7))
        assertFalse(AdvertisingParser.isOwnNonce(payload, 8))
        assertFalse(AdvertisingParser.isOwnNonce(byteArrayOf(2, 7), 7))
        assertFalse(AdvertisingParser.isOwnNonce(null, 7))
        // The UUID structure claims 17 bytes but only 10 follow: dropped, not read out of bounds.
        val cut = AdvertisingParser.parse(record(uuid, 7).copyOf(12))
        assertTrue(cut.serviceUuids.isEmpty() && cut.manufacturerPayloads.isEmpty())
        // A structure that ends exactly at the buffer's end is read.
        assertEquals(listOf(uuid), AdvertisingParser.parse(record(uuid, 7).copyOf(18)).serviceUuids)
    }

    private fun processor(vararg samples: Pair<Long, Int>) =
        SignalProcessor().apply { samples.forEach { add(Sample(it.first, it.second)) } }

    @Test
    fun signalProcessorStates() {
        assertEquals(ProximityState.SEARCHING, processor(0L to -70).evaluate(100).state)
        val detected = processor(0L to -70, 100L to -72).evaluate(200)
        assertEquals(ProximityState.FRIEND_DETECTED, detected.state)
        assertEquals(-70, detected.smoothed)
        assertEquals(-72, detected.raw)
        val recent = longArrayOf(3000, 3200, 3400, 3600, 3800)
        val closer = processor(0L to -80, 500L to -80, *recent.map { it to -68 }.toTypedArray()).evaluate(4000)
        assertEquals(ProximityState.GETTING_CLOSER, closer.state)
        val farther = processor(0L to -60, 500L to -60, *recent.map { it to -75 }.toTypedArray()).evaluate(4000)
        assertEquals(ProximityState.GETTING_FARTHER, farther.state)
        // Steady gate: -55 with no spread; strong gate: median -40 despite a 20 dB spread.
        assertEquals(ProximityState.VERY_CLOSE, processor(0L to -55, 100L to -55).evaluate(200).state)
        assertEquals(ProximityState.VERY_CLOSE, processor(0L to -60, 100L to -40).evaluate(200).state)
        assertEquals(ProximityState.FRIEND_DETECTED, processor(0L to -70, 100L to -50).evaluate(200).state)
    }

    @Test
    fun signalProcessorAgesOut() {
        val p = processor(0L to -70, 100L to -70)
        val holding = p.evaluate(2700)
        assertEquals(ProximityState.HOLDING, holding.state)
        assertEquals(-70, holding.smoothed)
        assertEquals(2600L, holding.lastHeardMillisAgo)
        val lost = p.evaluate(8200)
        assertEquals(ProximityState.SIGNAL_LOST, lost.state)
        assertNull(lost.smoothed)
        assertEquals(ProximityState.SEARCHING, processor(0L to -70).evaluate(9000).state)
        assertEquals(9000L, processor(0L to -70).evaluate(9000).lastHeardMillisAgo)
    }
}
