/*
 * Image bytes already in memory; reading returns the held array itself.
 */
package com.galrenor.fluwx.io

class WeChatMemoryImage(override val source: ByteArray, override val suffix: String) : WeChatImage {
    override suspend fun readByteArray(): ByteArray? = source
}
