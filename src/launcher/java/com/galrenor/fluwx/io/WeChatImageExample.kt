package com.galrenor.fluwx.io

import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor
import im.weshine.haipei.Launcher
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Example of the share plug-in's image sources, under Robolectric (the host): each line of standard
 * input is a JSON object of the params a caller hands in (see README). Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class WeChatImageExample {
    @Test
    fun run() {
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            try {
                val json = JSONObject(line)
                val params = json.keys().asSequence().associateWith { json.get(it) }.toMutableMap()
                if (params["schema"] == 3) {
                    params["source"] = json.getString("source").toByteArray()
                }
                val image = WeChatImage.createWeChatImage(params, ::openAsset)
                val bytes = read(image)
                val summary = bytes?.let { "${it.size} ${it.take(8).joinToString("") { b -> "%02x".format(b) }}" }
                println("${image.javaClass.simpleName} ${image.suffix} ${summary ?: "null"}")
            } catch (e: Exception) {
                println("bad line: $e")
            }
        }
    }

    /** The caller's part: opens the named asset, here a file, as a descriptor. */
    private fun openAsset(name: String): AssetFileDescriptor = AssetFileDescriptor(
        ParcelFileDescriptor.open(File(name), ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH
    )

    private fun read(image: WeChatImage): ByteArray? {
        var result: Result<ByteArray?>? = null
        suspend { image.readByteArray() }.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        return result!!.getOrThrow()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            Launcher.runUnderHost(WeChatImageExample::class.java)
        }
    }
}
