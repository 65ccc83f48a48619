/*
 * Appends a sign query parameter computed by WeSign.getSign over the query parameters already on
 * the URL, so parameters added by interceptors that run later are not covered by it.
 */
package im.weshine.plugin.memestore.net

import im.weshine.plugin.memestore.core.WeSign
import okhttp3.Interceptor
import okhttp3.Response

class SignInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url()
        val newURLBuilder = url.newBuilder()

        val keys = url.queryParameterNames()
        val params = HashMap<String, Any>()
        //保存url中的所有参数到一个map里面
        keys.iterator().forEach { params[it] = url.queryParameter(it) as Any }
        val sign = WeSign.getSign(params)
        newURLBuilder.addQueryParameter("sign", sign)
        return chain.proceed(request.newBuilder().url(newURLBuilder.build()).build())
    }
}
