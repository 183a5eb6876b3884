/*
 * Makes and reads 8-symbol session codes drawn only from ALPHABET. Every reader (format,
 * isComplete, qrPayload, fromScan) first passes input through normalize, so hyphens, spaces and
 * case never matter.
 */
package app.zalvoro.finder.logic

import java.security.SecureRandom

/**
 * Human-entry session codes: generation, normalization, formatting, and QR payloads.
 */
object SessionCodes {
    /** Unambiguous digits and letters (excludes 0, 1, I, O). */
    const val ALPHABET: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun generate(random: SecureRandom = SecureRandom()): String {
        val out = StringBuilder(8)
        repeat(8) {
            out.append(ALPHABET[random.nextInt(ALPHABET.length)])
        }
        return out.toString()
    }

    /**
     * Uppercases, drops any character outside ALPHABET, then keeps at most 8, e.g. "ab-cd 12ef"
     * becomes "ABCD2EF" (the 1, hyphen and space are dropped).
     */
    fun normalize(raw: String): String =
        raw.uppercase()
            .filter { it in ALPHABET }
            .take(8)

    fun format(code: String): String {
        val normalized = normalize(code)
        // Short input comes back unhyphenated, so "ABCD2EF" stays as is.
        if (normalized.length != 8) return normalized
        return "${normalized.substring(0, 4)}-${normalized.substring(4)}"
    }

    fun isComplete(raw: String): Boolean =
        normalize(raw).length == 8

    fun qrPayload(code: String): String = "zalvoro:${normalize(code)}"

    fun fromScan(raw: String): String? {
        val trimmed = raw.trim()
        // The prefix is matched ignoring case, so "ZALVORO:abcd2345" also yields "ABCD2345".
        val body = if (trimmed.startsWith("zalvoro:", ignoreCase = true)) {
            trimmed.substring("zalvoro:".length)
        } else {
            trimmed
        }
        val normalized = normalize(body)
        return normalized.takeIf { it.length == 8 }
    }
}
