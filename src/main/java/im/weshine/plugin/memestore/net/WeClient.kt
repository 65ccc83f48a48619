/*
 * Bridges Flutter method-channel calls to an HTTP API and to local storage. Each network method
 * builds a GET URL that carries WeSign.id as appid and a millisecond timestamp, sends it
 * asynchronously through one shared OkHttpClient, and answers the channel's Result with a string
 * map holding "code" and "data". The OkHttp callbacks hand that answer back through runOnUiThread
 * of the Activity stored by init, so init has to run first. A parsed reply passes the server's own
 * code and the JSON text of its "data" straight through; a transport failure sets "104", a non-2xx
 * status sets "105" (every network method checks this except addAdComplete), and an unparsable
 * body sets "107". reportEmoji and getRecentByType work through WeDao and PingClient instead and
 * answer synchronously.
 */
package im.weshine.plugin.memestore.net

import android.app.Activity
import android.net.Uri
import im.weshine.plugin.memestore.core.WeSign
import im.weshine.plugin.memestore.database.WeDao
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.HashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * One shared instance. Callbacks read activity when they fire rather than when the request is
 * made, so a later init call changes where answers to requests still in flight are posted.
 */
object WeClient {
    /**
     * Every request goes through this one client, and so through SignInterceptor. Building the
     * client once lets OkHttp reuse its connection pool and dispatcher across all calls.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(SignInterceptor()).build()

    /**
     * Set only by init. Answers are posted through its UI thread, and reportEmoji and
     * addAdComplete dereference it with !!, so both require init to have been called first.
     */
    private var activity: Activity? = null

    /** The API's base address; the system property "memestore.api" points it elsewhere. */
    val base: String get() = System.getProperty("memestore.api", "https://sdk-api.weshine.im")

    /**
     * Keeps a reference to the activity. Call it before any other method here so that answers can
     * be posted.
     */
    fun init(activity: Activity) {
        this.activity = activity
    }

    /**
     * 获取分类
     */
    fun getEmojiSort(result: MethodChannel.Result) {
        // getEmojiSort builds its own answer map; the other network methods fill the map their
        // caller passes in.
        val data = HashMap<String, String?>()
        val id = WeSign.id
        // Milliseconds since the epoch. This is sent as the timestamp parameter on every request.
        val time = System.currentTimeMillis()
        val request = Request.Builder()
                .url("$base/v1.0/category?appid=$id&timestamp=$time")
                .build()
        // enqueue returns at once. The answer reaches result later from one of the two callbacks
        // below, and each path in them ends in a single result.success.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                data.put("code", "104")
                data.put("data", e.message)
                // A MethodChannel.Result must be answered on the platform main thread, but OkHttp
                // runs its callbacks on a worker thread, hence the hop.
                activity?.runOnUiThread { result.success(data) }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads and closes the body, and it can be read only once, so the text is
                // kept in ans for every branch below.
                val ans = response.body()?.string()
                if (!response.isSuccessful) {
                    data["code"] = "105"
                    // Here data carries the HTTP status number, for example "404", rather than the
                    // body text that the other methods return.
                    data["data"] = response.code().toString()
                    activity?.runOnUiThread { result.success(data) }
                    return
                }
                try {
                    // Example: {"code":200,"data":[...]} sets data to the array's JSON text and
                    // code to "200". A "data" object is stored the same way, as its own JSON text.
                    val obj = JSONObject(ans)
                    val code = obj.getInt("code")
                    // obj["data"] throws JSONException when the key is missing. A "data" value
                    // that is neither an object nor an array makes getJSONArray throw. Both cases
                    // end in the "107" branch, as does a missing or non-numeric "code".
                    if (obj["data"] is JSONObject) {
                        val dataObj = obj.getJSONObject("data")
                        data["data"] = dataObj.toString()
                    } else {
                        val dataArray = obj.getJSONArray("data")
                        data["data"] = dataArray.toString()
                    }
                    // Code is stored only after data has parsed, so a failure anywhere above never
                    // leaves a server code in the map.
                    data["code"] = code.toString()
                    activity?.runOnUiThread { result.success(data) }
                } catch (e: org.json.JSONException) {
                    data["code"] = "107"
                    data["data"] = "json parse exception"
                    activity?.runOnUiThread { result.success(data) }
                }
            }
        })
    }

    /**
     * 获取表情列表
     */
    fun getEmojiById(type: String, uniqid: String, data_layer: Int,
                     uid: String, limit: Int, offset: Int,
                     result: MethodChannel.Result,
                     map: HashMap<String, String?>) {
        val id = WeSign.id
        val time = System.currentTimeMillis()
        // Values are placed into the query as given. Request.Builder.url throws
        // IllegalArgumentException if the resulting string is not a valid http or https URL.
        val request = Request.Builder()
                .url("$base/v1.0/categorydata?appid=$id&type=" +
                        "$type&uid=$uid&uniqid=$uniqid&data_layer=$data_layer" +
                        "&limit=$limit&offset=$offset&timestamp=$time")
                .build()
        // Results are written into the caller's map, so any entries the caller put there
        // beforehand are sent along with code and data.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                map.put("code", "104")
                map.put("data", e.message)
                activity?.runOnUiThread { result.success(map) }
            }

            override fun onResponse(call: Call, response: Response) {
                val ans = response.body()?.string()
                if (!response.isSuccessful) {
                    map["code"] = "105"
                    // The raw error body is returned as data, not the status number that
                    // getEmojiSort uses.
                    map["data"] = ans
                    activity?.runOnUiThread { result.success(map) }
                    return
                }
                try {
                    val obj = JSONObject(ans)
                    val code = obj.getInt("code")
                    if (obj["data"] is JSONObject) {
                        val dataObj = obj.getJSONObject("data")
                        map["data"] = dataObj.toString()
                    } else {
                        val dataArray = obj.getJSONArray("data")
                        map["data"] = dataArray.toString()
                    }
                    map["code"] = code.toString()
                    activity?.runOnUiThread { result.success(map) }
                } catch (e: org.json.JSONException) {
                    map["code"] = "107"
                    // On a parse failure, data holds the unparsed body text rather than a fixed
                    // message.
                    map["data"] = ans
                    activity?.runOnUiThread { result.success(map) }
                }
            }
        })
    }

    /**
     * 统计 点击数
     */
    fun reportEmoji(type: String, name: String, emojiId: String,
                    content: String, count: Int, msgType: Int,
                    videoCover: String, videoUrl: String,
                    title: String, secondId: String,
                    secondName: String, kw: String,
                    result: MethodChannel.Result,
                    map: HashMap<String, String?>) {
        // 数据统计
        // 表情-动图-热门 统一上报: moduleType=emoji
        when {
            // Local recording happens only when type is not "emoji" and name is not "我的". For
            // example, type "emoji-hot" with any other name is recorded, while type "emoji" never
            // is.
            type != "emoji" && name != "我的" -> {
                when(msgType) {
                    // With msgType 4 nothing is written to map here, so the reply carries only
                    // what the caller already put into it.
                    4 -> {
                        // msgType 4 is not recorded locally
                    }
                    else -> {
                        // The string returned by WeDao.updateExpression becomes the reply's data.
                        val recent = WeDao.updateExpression(type, emojiId, content, count, videoCover, videoUrl, title)
                        map["code"] = "200"
                        map["data"] = recent
                    }
                }
            }
            else -> {
                // Skipped cases still answer "200", with an empty data string.
                map["code"] = "200"
                map["data"] = ""
            }
        }

        // 上报
        val moduleType = when (type) {
            "emoji-hot" -> "emoji"
            else -> type
        }
        // Runs in every case, msgType 4 included. "emoji-hot" is reported as moduleType "emoji",
        // and any other type is passed unchanged. activity!! requires init first.
        PingClient.clickEmoji(msgType, moduleType, secondId, secondName, emojiId, content, kw,activity!!.applicationContext)

        // Answered synchronously on the calling thread, with no runOnUiThread hop. The map
        // therefore holds exactly what the branches above left in it.
        result.success(map)
    }

    /**
     * 根据 type 获取最近使用列表
     */
    fun getRecentByType(type: String, result: MethodChannel.Result, map: HashMap<String, String?>) {
        // Queries WeDao on the calling thread and answers at once. data is whatever string
        // queryExpressionByType returns for this type.
        val resp = WeDao.queryExpressionByType(type)
        map["code"] = "200"
        map["data"] = resp
        result.success(map)
    }

    /**
     * 表情包搜索
     */
    fun getEmojiSearchList(limit: Int, offset: Int, keyword: String, result: MethodChannel.Result, map: HashMap<String, String?>) {
        val id = WeSign.id
        val time = System.currentTimeMillis()
        // Uri.encode percent-escapes the keyword, so "a b&c" becomes "a%20b%26c". This keeps
        // spaces or an ampersand in the keyword from breaking the query or splitting it into extra
        // parameters.
        val request = Request.Builder()
                .url("$base/v1.0/emojipackage/search?limit=$limit&offset=$offset&keyword=${Uri.encode(keyword)}&appid=$id&timestamp=$time")
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                map.put("code", "104")
                map.put("data", e.message)
                activity?.runOnUiThread { result.success(map) }
            }

            override fun onResponse(call: Call, response: Response) {
                val ans = response.body()!!.string()
                if (!response.isSuccessful) {
                    // Here the map is filled inside the UI-thread block rather than before
                    // posting, unlike the 104 and 107 branches.
                    activity?.runOnUiThread {
                        map["code"] = "105"
                        map["data"] = ans
                        result.success(map)
                    }
                    return
                }
                try {
                    val obj = JSONObject(ans)
                    val code = obj.getInt("code")
                    if (obj["data"] is JSONObject) {
                        val dataObj = obj.getJSONObject("data")
                        map["data"] = dataObj.toString()
                    } else {
                        val dataArray = obj.getJSONArray("data")
                        map["data"] = dataArray.toString()
                    }
                    map["code"] = code.toString()
                    activity?.runOnUiThread { result.success(map) }
                } catch (e: org.json.JSONException) {
                    map["code"] = "107"
                    map["data"] = ans
                    activity?.runOnUiThread { result.success(map) }
                }
            }
        })
    }

    /**
     * 收藏
     */
    fun addCollection(uid: String, collect_type: String,
                      source_id: String, content: String?,
                      result: MethodChannel.Result,
                      map: HashMap<String, String?>) {
        val appid = WeSign.id
        val time = System.currentTimeMillis()
        // Adding, removing and listing collections share this GET shape and differ only in path
        // and parameters.
        val request = Request.Builder()
                .url("$base/v1.0/collect/add?uid=$uid" +
                        "&collect_type=$collect_type&source_id=$source_id&appid=$appid" +
                        "&timestamp=$time")
                .build()
        // Reply handling matches getEmojiSearchList. A failure gives "104" with the exception
        // message, "105" or "107" give the raw body, and otherwise the server's code and data are
        // passed through.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                map.put("code", "104")
                map.put("data", e.message)
                activity?.runOnUiThread { result.success(map) }
            }

            override fun onResponse(call: Call, response: Response) {
                val ans = response.body()!!.string()
                if (!response.isSuccessful) {
                    activity?.runOnUiThread {
                        map["code"] = "105"
                        map["data"] = ans
                        result.success(map)
                    }
                    return
                }

                try {
                    val obj = JSONObject(ans)
                    val code = obj.getInt("code")
                    if (obj["data"] is JSONObject) {
                        val dataObj = obj.getJSONObject("data")
                        map["data"] = dataObj.toString()
                    } else {
                        val dataArray = obj.getJSONArray("data")
                        map["data"] = dataArray.toString()
                    }
                    map["code"] = code.toString()
                    activity?.runOnUiThread { result.success(map) }
                } catch (e: org.json.JSONException) {
                    map["code"] = "107"
                    map["data"] = ans
                    activity?.runOnUiThread { result.success(map) }
                }
            }
        })
    }

    /**
     * 取消收藏
     */
    fun removeCollection(uid: String, collect_type: String,
                         source_id: String, result: MethodChannel.Result,
                         map: HashMap<String, String?>) {
        val appid = WeSign.id
        val time = System.currentTimeMillis()
        val request = Request.Builder()
                .url("$base/v1.0/collect/del?uid=$uid" +
                        "&collect_type=$collect_type&source_id=$source_id&appid=$appid" +
                        "&timestamp=$time")
                .build()
        // Same callback flow as addCollection, writing into the caller's map.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                map.put("code", "104")
                map.put("data", e.message)
                activity?.runOnUiThread { result.success(map) }
            }

            override fun onResponse(call: Call, response: Response) {
                val ans = response.body()!!.string()
                if (!response.isSuccessful) {
                    activity?.runOnUiThread {
                        map["code"] = "105"
                        map["data"] = ans
                        result.success(map)
                    }
                    return
                }

                try {
                    val obj = JSONObject(ans)
                    val code = obj.getInt("code")
                    if (obj["data"] is JSONObject) {
                        val dataObj = obj.getJSONObject("data")
                        map["data"] = dataObj.toString()
                    } else {
                        val dataArray = obj.getJSONArray("data")
                        map["data"] = dataArray.toString()
                    }
                    map["code"] = code.toString()
                    activity?.runOnUiThread { result.success(map) }
                } catch (e: org.json.JSONException) {
                    map["code"] = "107"
                    map["data"] = ans
                    activity?.runOnUiThread { result.success(map) }
                }
            }
        })
    }

    /**
     * 收藏列表
     */
    fun listCollection(uid: String, limit: Int, offset: Int,
                       result: MethodChannel.Result,
                       map: HashMap<String, String?>) {
        val appid = WeSign.id
        val time = System.currentTimeMillis()
        val request = Request.Builder()
                .url("$base/v1.0/collect/lists?" +
                        "appid=$appid&uid=$uid&limit=$limit" +
                        "&offset=$offset&timestamp=$time")
                .build()
        // Same callback flow as addCollection. A paged reply is passed through as the JSON text of
        // whatever "data" holds.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                map.put("code", "104")
                map.put("data", e.message)
                activity?.runOnUiThread { result.success(map) }
            }

            override fun onResponse(call: Call, response: Response) {
                val ans = response.body()!!.string()
                if (!response.isSuccessful) {
                    activity?.runOnUiThread {
                        map["code"] = "105"
                        map["data"] = ans
                        result.success(map)
                    }
                    return
                }

                try {
                    val obj = JSONObject(ans)
                    val code = obj.getInt("code")
                    if (obj["data"] is JSONObject) {
                        val dataObj = obj.getJSONObject("data")
                        map["data"] = dataObj.toString()
                    } else {
                        val dataArray = obj.getJSONArray("data")
                        map["data"] = dataArray.toString()
                    }
                    map["code"] = code.toString()
                    activity?.runOnUiThread { result.success(map) }
                } catch (e: org.json.JSONException) {
                    map["code"] = "107"
                    map["data"] = ans
                    activity?.runOnUiThread { result.success(map) }
                }
            }
        })
    }

    /**
     * 广告点击完成
     */
    fun addAdComplete(uid: String, type: String, source_id: String,
                      result: MethodChannel.Result,
                      map: HashMap<String, String?>) {
        val appid = WeSign.id
        val time = System.currentTimeMillis()
        val request = Request.Builder()
                .url("$base/v1.0/advert/add?" +
                        "appid=$appid&uid=$uid" +
                        "&type=$type&source_id=$source_id" +
                        "&timestamp=$time")
                .build()
        // PingClient.adComplete runs before the HTTP call and independently of it, so it fires
        // even if the request later fails. activity!! requires init first.
        PingClient.adComplete(type, activity!!.applicationContext)
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                map.put("code", "104")
                map.put("data", e.message)
                activity?.runOnUiThread { result.success(map) }
            }

            // There is no status check here. An error response whose body still carries "code" and
            // "data" is passed through like a success, and any other error body lands in the "107"
            // branch.
            override fun onResponse(call: Call, response: Response) {
                val ans = response.body()!!.string()
                try {
                    val obj = JSONObject(ans)
                    val code = obj.getInt("code")
                    if (obj["data"] is JSONObject) {
                        val dataObj = obj.getJSONObject("data")
                        map["data"] = dataObj.toString()
                    } else {
                        val dataArray = obj.getJSONArray("data")
                        map["data"] = dataArray.toString()
                    }
                    map["code"] = code.toString()
                    activity?.runOnUiThread { result.success(map) }
                } catch (e: org.json.JSONException) {
                    map["code"] = "107"
                    map["data"] = ans
                    activity?.runOnUiThread { result.success(map) }
                }
            }
        })
    }
}
