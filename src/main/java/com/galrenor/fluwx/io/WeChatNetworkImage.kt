package com.galrenor.fluwx.io

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The body of a GET of the URL; null when the request fails, is not 2xx or the URL is not valid.
 */
class WeChatNetworkImage(override val source: String, override val suffix: String) : WeChatImage {
    override suspend fun readByteArray(): ByteArray? = try {
        val request = Request.Builder().url(source).build()
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) response.body()?.bytes() else null
        }
    } catch (e: IOException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    private companion object {
        val client = OkHttpClient()
    }
}
