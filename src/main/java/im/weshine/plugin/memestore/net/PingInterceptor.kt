/*
 * Rewrites each outgoing OkHttp request by appending fixed device and session query parameters
 * before passing it down the chain. The platform tag, OS release, device model, default-locale
 * language, WeSign.uid, current epoch millis and WeSign.id are added on every call, even when the
 * URL already has them.
 */
package im.weshine.plugin.memestore.net

import android.os.Build
import im.weshine.plugin.memestore.core.WeSign
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

class PingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.url().newBuilder()
        builder.addQueryParameter("s", "android")
        builder.addQueryParameter("sv", Build.VERSION.RELEASE)
        builder.addQueryParameter("m", Build.MODEL)
        val locale = Locale.getDefault()
        builder.addQueryParameter("lan", locale.language)
        builder.addQueryParameter("uid", WeSign.uid)
        builder.addQueryParameter("timestamp", System.currentTimeMillis().toString())
        builder.addQueryParameter("appid", WeSign.id)
        val appRequest = request.newBuilder().url(builder.build()).build()
        return chain.proceed(appRequest)
    }
}
