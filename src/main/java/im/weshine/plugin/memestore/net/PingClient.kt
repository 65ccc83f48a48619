/*
 * Sends analytics events as GET requests and neither waits for nor reads the answer. Each public
 * method names an event and turns its arguments into query strings, then hands them to ping. Every
 * public method except showFunc passes a context, so only show_func goes out without the device
 * fields. All requests share one client and pass through its two interceptors.
 */
package im.weshine.plugin.memestore.net

import android.content.Context
import im.weshine.plugin.memestore.util.getAndroidId
import im.weshine.plugin.memestore.util.getImei
import im.weshine.plugin.memestore.util.getVersionName
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Usage pings, fire and forget: one GET of /v1.0/ping with the event and its arguments, plus the
 * device fields where a context is given. PingInterceptor runs before SignInterceptor so that the
 * fields it adds are signed too.
 */
object PingClient {
    /**
     * A single client for every ping, so its connection pool and dispatcher threads are shared.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(PingInterceptor())
        .addInterceptor(SignInterceptor())
        .build()

    fun launchAd(firstId: String, context: Context) {
        ping("launch_ad", mapOf("first_id" to firstId), context)
    }

    fun clickFeeEmoji(firstId: String, context: Context) {
        ping("click_fee_emoji", mapOf("first_id" to firstId), context)
    }

    fun searchToggle(switch: Int, context: Context) {
        // The int goes out as decimal text, so 1 becomes switch=1.
        ping("search_toggle", mapOf("switch" to switch.toString()), context)
    }

    fun showFunc(switch: Int, curtab: String) {
        ping("show_func", mapOf("switch" to switch.toString(), "curtab" to curtab), null)
    }

    fun clickEmoji(msgType: Int, moduleType: String, secondId: String, secondName: String,
                   emojiId: String, content: String, kw: String, context: Context) {
        ping("click_emoji", mapOf("msg_type" to msgType.toString(), "module_type" to moduleType,
            "second_id" to secondId, "second_name" to secondName, "emoji_id" to emojiId,
            "content" to content, "kw" to kw), context)
    }

    fun adComplete(type: String, context: Context) {
        ping("ad_complete", mapOf("type" to type), context)
    }

    private fun ping(event: String, params: Map<String, String>, context: Context?) {
        // An invalid base makes HttpUrl.get throw IllegalArgumentException on the caller's thread,
        // before anything is enqueued.
        val url = HttpUrl.get("${WeClient.base}/v1.0/ping").newBuilder()
        url.addQueryParameter("event", event)
        // Values are percent-encoded, so free text in content or kw such as "a b" goes out as
        // a%20b.
        params.forEach { (k, v) -> url.addQueryParameter(k, v) }
        if (context != null) {
            url.addQueryParameter("version", getVersionName(context))
            url.addQueryParameter("android_id", getAndroidId(context))
            url.addQueryParameter("imei", getImei(context))
        }
        // enqueue returns at once; the call runs on OkHttp's dispatcher threads.
        client.newCall(Request.Builder().url(url.build()).build()).enqueue(object : Callback {
            // Failures are dropped with no retry.
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing frees the connection for reuse; the body is never read.
                response.close()
            }
        })
    }
}
