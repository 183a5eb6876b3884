package app.zalvoro.finder.logic

import java.security.MessageDigest
import java.util.UUID

/**
 * Derives the BLE service UUID for a session.
 *
 * The UUID is the first 16 bytes of the SHA-256 hash of "zalvoro-session-v1:{code}",
 * with the version 5 and RFC 4122 variant bits set. This is deterministic.
 */
object SessionIdentity {

    /** Derives the service UUID for [code], which must normalize to 8 characters. */
    fun uuidForCode(code: String): UUID {
        val normalized = SessionCodes.normalize(code)
        require(normalized.length == 8) {
            "Session code must be 8 characters"
        }
        val name = "zalvoro-session-v1:$normalized"
        val hash = MessageDigest.getInstance("SHA-256").digest(name.toByteArray(Charsets.UTF_8))
        val bytes = hash.copyOfRange(0, 16)
        // Sets the high nibble of byte 6 to 5, the version field.
        bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x50).toByte()
        // Forces the top two bits of byte 8 to 10, the RFC 4122 variant.
        bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()

        var msb = 0L
        var lsb = 0L
        // Big-endian: bytes[0] becomes the top byte of msb, unlike readUuidLe.
        for (i in 0 until 8) msb = (msb shl 8) or (bytes[i].toLong() and 0xFF)
        for (i in 8 until 16) lsb = (lsb shl 8) or (bytes[i].toLong() and 0xFF)
        return UUID(msb, lsb)
    }
}
