/*
 * Checks that WeChatImage.createWeChatImage picks a reader for each schema and that each reads
 * back the expected bytes, or null. It backs the readers with a temporary folder for files and
 * assets and a MockWebServer for URLs.
 */
package com.galrenor.fluwx.io

import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class WeChatImageTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun eachSchemaReadsItsSourcesBytes() {
        val file = folder.newFile("a.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val asset = { name: String ->
            val descriptor = ParcelFileDescriptor.open(File(folder.root, name), ParcelFileDescriptor.MODE_READ_ONLY)
            AssetFileDescriptor(descriptor, 1, 2)
        }
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("net"))
        // The server answers in queue order: the first request gets "net" and the second gets the
        // 404.
        server.enqueue(MockResponse().setResponseCode(404))
        server.start()
        try {
            val fromAsset = WeChatImage.createWeChatImage(mapOf("schema" to 1, "source" to "a.png", "suffix" to ".png"), asset)
            assertEquals(".png", fromAsset.suffix)
            assertArrayEquals(byteArrayOf(2, 3), read(fromAsset))
            val fromFile = WeChatImage.createWeChatImage(mapOf("schema" to 2, "source" to file.path), asset)
            // With no suffix in the params the suffix is ".jpeg".
            assertEquals(".jpeg", fromFile.suffix)
            assertArrayEquals(byteArrayOf(1, 2, 3), read(fromFile))
            assertArrayEquals(byteArrayOf(9), read(WeChatImage.createWeChatImage(mapOf("schema" to 3, "source" to byteArrayOf(9)), asset)))
            val url = server.url("/a.png").toString()
            // With no schema a URL source is fetched, taking the first queued reply.
            assertArrayEquals("net".toByteArray(), read(WeChatImage.createWeChatImage(mapOf("source" to url), asset)))
            // The server's next reply is the 404, and a non-2xx answer reads as null.
            assertNull(read(WeChatImage.createWeChatImage(mapOf("schema" to 4, "source" to url), asset)))
            // A path that does not exist cannot be read, so the file reader gives null.
            assertNull(read(WeChatImage.createWeChatImage(mapOf("schema" to 2, "source" to "missing.png"), asset)))
        } finally {
            server.shutdown()
        }
    }

    private fun read(image: WeChatImage): ByteArray? {
        var result: Result<ByteArray?>? = null
        // With EmptyCoroutineContext the body runs on this thread until it first suspends. None of
        // the readers suspends, since each blocks instead, so result is set before startCoroutine
        // returns and the !! below holds.
        suspend { image.readByteArray() }.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        return result!!.getOrThrow()
    }
}
