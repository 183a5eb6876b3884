package app.zalvoro.finder.logic

import java.util.UUID

/**
 * Extracts the service UUIDs and the manufacturer payloads from the raw AD
 * structure bytes of a BLE advertisement.
 */
object AdvertisingParser {

    /** First payload byte that tags a packet as ZalvoRo traffic (self-filtering). */
    const val MAGIC: Byte = 0x01

    /** Manufacturer Specific Data company ID used as a marker (20050). */
    const val MANUFACTURER_ID: Int = 0x4E52

    data class Parsed(
        val serviceUuids: List<UUID>,
        val manufacturerPayloads: Map<Int, ByteArray>
    )

    fun parse(bytes: ByteArray): Parsed {
        val uuids = ArrayList<UUID>()
        val payloads = LinkedHashMap<Int, ByteArray>()

        var index = 0
        while (index < bytes.size) {
            val length = bytes[index].toInt() and 0xFF
            // A zero length ends the significant part; a structure whose declared length runs past
            // the buffer is dropped rather than read out of bounds.
            if (length == 0 || index + length >= bytes.size) break
            val type = bytes[index + 1].toInt() and 0xFF
            val start = index + 2
            // Exclusive end: length counts the type byte plus data, so length 3 at index 0 gives
            // data bytes 2..3 and end 4.
            val end = index + 1 + length
            when (type) {
                // 0x06 = Incomplete List of 128-bit Service UUIDs, 0x07 = Complete list.
                0x06, 0x07 -> {
                    var cursor = start
                    // Trailing bytes shorter than a full 16-byte UUID are ignored.
                    while (cursor + 16 <= end) {
                        uuids.add(readUuidLe(bytes, cursor))
                        cursor += 16
                    }
                }
                // 0xFF = Manufacturer Specific Data; first two bytes are the LE company ID.
                0xFF -> if (end - start >= 2) {
                    val companyId = (bytes[start].toInt() and 0xFF) or
                        ((bytes[start + 1].toInt() and 0xFF) shl 8)
                    // A later structure with the same company ID replaces the earlier payload.
                    payloads[companyId] = bytes.copyOfRange(start + 2, end)
                }
            }
            // Skip the length byte itself plus the length it declares.
            index += length + 1
        }
        return Parsed(uuids, payloads)
    }

    /** Reads 16 bytes starting at [offset] as a little-endian UUID. */
    fun readUuidLe(bytes: ByteArray, offset: Int): UUID {
        var msb = 0L
        var lsb = 0L
        // Byte 15 is most significant, so bytes 15..8 fill msb and 7..0 fill lsb.
        for (i in 0 until 8) msb = (msb shl 8) or (bytes[offset + 15 - i].toLong() and 0xFF)
        for (i in 0 until 8) lsb = (lsb shl 8) or (bytes[offset + 7 - i].toLong() and 0xFF)
        return UUID(msb, lsb)
    }

    /** Convenience: true if [payload] looks like one of our packets for [nonce]. */
    fun isOwnNonce(payload: ByteArray?, nonce: Byte): Boolean =
        payload != null && payload.size >= 2 && payload[0] == MAGIC && payload[1] == nonce
}
