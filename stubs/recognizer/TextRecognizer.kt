// Stand-in for an on-device text-recognition package (none is served here): it takes a camera
// frame's bytes as the text that the frame shows.
package com.fensafen.dicereader

object TextRecognizer {
    fun recognize(frame: ByteArray): String = String(frame, Charsets.UTF_8)
}
