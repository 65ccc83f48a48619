/*
 * Reads an asset descriptor's bytes through its stream, closing it; an I/O failure gives null.
 */
package com.galrenor.fluwx.io

import android.content.res.AssetFileDescriptor
import java.io.IOException

class WeChatAssetImage(override val source: AssetFileDescriptor, override val suffix: String) : WeChatImage {
    override suspend fun readByteArray(): ByteArray? = try {
        source.createInputStream().use { it.readBytes() }
    } catch (e: IOException) {
        null
    }
}
