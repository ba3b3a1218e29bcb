package dev.zenrezo.lsp.impl

/**
 * Exception whose message falls back to a default text when none is given.
 */
internal class LanguageServerException(message: String? = null) : Exception(message ?: LanguageServerException.message) {
    private companion object {
        val message = decode("&+xrwxF\u00156|5~9[\u00171k7i>[R&y;o9K\u001d6q6;wG\u0006c\u007f7;xX\u0002/t7\u007f")

        // Reverses the XOR masking of an embedded string constant.
        private fun decode(encoded: String): String {
            val chars = encoded.toCharArray()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 50
                    1 -> 3
                    2 -> 93
                    3 -> 18
                    4 -> 91
                    5 -> 89
                    else -> 104
                }
                chars[index] = (chars[index].code xor (64 xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
