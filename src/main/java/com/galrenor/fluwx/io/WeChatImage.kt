/*
 * Models an image that can be read asynchronously as bytes and has a file suffix. The factory
 * picks the concrete kind from the integer "schema" entry of a parameter map and passes the
 * "suffix" entry along, defaulting it to ".jpeg".
 */
package com.galrenor.fluwx.io

import android.content.res.AssetFileDescriptor

import java.io.File

interface WeChatImage {
    val suffix: String
    val source: Any
    suspend fun readByteArray(): ByteArray?

    companion object {
        fun createWeChatImage(
            params: Map<String, Any?>,
            assetFileDescriptor: (value: String) -> AssetFileDescriptor
        ): WeChatImage {
            val suffix = (params["suffix"] as? String) ?: ".jpeg"
            // A missing or non-Int schema counts as 0, and any value other than 1, 2 or 3 takes
            // the network branch.
            return when (params["schema"] as? Int ?: 0) {
                1 -> WeChatAssetImage(assetFileDescriptor(params["source"] as? String ?: ""), suffix)
                2 -> WeChatFileImage(File(params["source"] as? String ?: ""), suffix)
                3 -> WeChatMemoryImage((params["source"] as? ByteArray) ?: byteArrayOf(), suffix)
                else -> WeChatNetworkImage(params["source"] as? String ?: "", suffix)
            }
        }
    }
}
