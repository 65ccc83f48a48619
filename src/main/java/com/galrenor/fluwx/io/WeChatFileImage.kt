/*
 * Reads the whole file into memory; an unreadable file gives null, not an exception.
 */
package com.galrenor.fluwx.io

import java.io.File
import java.io.IOException

class WeChatFileImage(override val source: File, override val suffix: String) : WeChatImage {
    override suspend fun readByteArray(): ByteArray? = try {
        source.readBytes()
    } catch (e: IOException) {
        null
    }
}
