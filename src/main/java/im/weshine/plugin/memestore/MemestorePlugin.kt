/*
 * Bridges a Flutter method channel named "memestore" to the native WeSdk, WeClient and PingClient
 * helpers. registerWith must run first: it opens the channel, stores the host Activity in
 * companion fields, initializes WeClient with that Activity, and installs a fresh handler.
 * onMethodCall then dispatches on the method name and reads arguments by their snake_case keys.
 * When a required argument is absent, it replies with a map whose "code" is "101". Otherwise it
 * passes the Result, together with a prepared error map, on to WeClient. Channels that only send
 * pings (loadAd, clickFee, switch, showFunc) reply with null.
 */
package im.weshine.plugin.memestore

import android.app.Activity
import im.weshine.plugin.memestore.core.WeSdk
import im.weshine.plugin.memestore.net.PingClient
import im.weshine.plugin.memestore.net.WeClient
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

/**
 * The handler keeps no state of its own, so each instance reads the Activity and channel from the
 * companion object.
 */
class MemestorePlugin : MethodCallHandler {


  /**
   * Validation failures are sent through result.success rather than result.error, so the Dart
   * caller must inspect "code" to tell "101" (missing argument) from "200" (success).
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "init" -> {
        val appId = call.argument<String>("appId")
        val appKey = call.argument<String>("appKey")
        val appSecret = call.argument<String>("appSecret")
        // uid is optional here and falls back to an empty string before reaching WeSdk.
        val uid = call.argument<String>("uid") ?: ""
        val errMap = HashMap<String, String>()
        if (appId == null || appKey == null || appSecret == null) {
          errMap["code"] = "101"
          errMap["data"] = "Param can not be null"
          result.success(errMap)
          return
        }
        // The "200" reply is built only after init returns, and init dereferences the stored
        // Activity with !!. If registerWith has not set it, a NullPointerException is thrown and
        // no reply is sent.
        init(appId, appKey, appSecret, uid)
        errMap["code"] = "200"
        errMap["data"] = "Init success"
        result.success(errMap)
      }
      "getAllSort" -> {
        WeClient.getEmojiSort(result)
      }
      "getAllEmoji" -> {
        val limit = call.argument<Int>("limit")
        val offset = call.argument<Int>("offset")
        val type = call.argument<String>("type")
        val uid = call.argument<String>("uid")
        // data_layer defaults to 1 when absent. uid is not in the required check below and becomes
        // "" when missing.
        val datalayer = call.argument<Int>("data_layer") ?: 1
        val uniqId = call.argument<String>("uniqid")
        val errMap = HashMap<String, String?>()
        if (type == null || limit == null || uniqId == null || offset == null) {
          errMap["code"] = "101"
          errMap["data"] = "Param can not be null"
          result.success(errMap)
          return
        }
        WeClient.getEmojiById(type, uniqId, datalayer, uid ?: "", limit, offset, result, errMap)
      }
      "getRecent" -> {
        val type = call.argument<String>("type")
        // The map is prefilled with code "101" before validation, and it is passed to WeClient
        // with those entries still in place.
        val errMap = HashMap<String, String?>()
        errMap["code"] = "101"
        errMap["data"] = "Param can not be null"
        if (type == null) {
          errMap["data"] = "type can not be null"
          result.success(errMap)
          return
        }
        WeClient.getRecentByType(type, result, errMap)
      }
      "emojiSearch" -> {
        val limit = call.argument<Int>("limit")
        val offset = call.argument<Int>("offset")
        val keyword = call.argument<String>("keyword")
        val errMap = HashMap<String, String?>()
        errMap["code"] = "101"
        errMap["data"] = "Param can not be null"
        if (keyword == null) {
          errMap["data"] = "Keyword can not be null"
          result.success(errMap)
          return
        }
        // A missing keyword gets its own message, but a missing limit or offset sends the generic
        // one. For example, {keyword:"cat"} without limit replies {"code":"101","data":"Param can
        // not be null"}.
        if (limit == null || offset == null) {
          result.success(errMap)
          return
        }
        WeClient.getEmojiSearchList(limit, offset, keyword, result, errMap)
      }
      "addCollection" -> {
        val uid = call.argument<String>("uid")
        val collectType = call.argument<String>("collect_type")
        val sourceId = call.argument<String>("source_id")
        // content is not validated and may reach WeClient as null.
        val content = call.argument<String>("content")
        val errMap = HashMap<String, String?>()
        if (uid == null || collectType == null || sourceId == null) {
          errMap["code"] = "101"
          errMap["data"] = "Param can not be null"
          result.success(errMap)
          return
        }
        WeClient.addCollection(uid, collectType, sourceId, content, result, errMap)
      }
      "removeCollection" -> {
        val uid = call.argument<String>("uid")
        val collectType = call.argument<String>("collect_type")
        val sourceId = call.argument<String>("source_id")
        val errMap = HashMap<String, String?>()
        if (uid == null || collectType == null || sourceId == null) {
          errMap["code"] = "101"
          errMap["data"] = "Param can not be null"
          result.success(errMap)
          return
        }
        WeClient.removeCollection(uid, collectType, sourceId, result, errMap)
      }
      "listCollection" -> {
        val uid = call.argument<String>("uid")
        val limit = call.argument<Int>("limit")
        val offset = call.argument<Int>("offset")
        val errMap = HashMap<String, String?>()
        if (uid == null) {
          errMap["code"] = "101"
          errMap["data"] = "Param can not be null"
          result.success(errMap)
          return
        }
        // Only uid is required. A call with just uid requests a page with limit 20 and offset 0.
        WeClient.listCollection(uid, limit ?: 20, offset ?: 0, result, errMap)
      }
      "reportEmoji" -> {
        val type = call.argument<String>("type")
        val emojiId = call.argument<String>("emoji_id")
        val count = call.argument<Int>("count")
        val content = call.argument<String>("content")
        val name = call.argument<String>("name")
        val msgType = call.argument<Int>("msgType")
        val secondId = call.argument<String>("second_id")
        val secondName = call.argument<String>("second_name")
        // kw is the only optional argument for this report and becomes "" when absent.
        val kw = call.argument<String>("kw")
        val errMap = HashMap<String, String?>()
        if (emojiId == null || type == null || count == null || content == null || name == null
          || msgType == null || secondName == null || secondId == null) {
          errMap["code"] = "101"
          errMap["data"] = "Param can not be null"
          result.success(errMap)
          return
        }
        // The arguments are positional: type, name, emojiId, content, count, msgType, cover,
        // videoUrl, title, secondId, secondName, kw. A plain emoji report fills the three video
        // slots with empty strings.
        WeClient.reportEmoji(
          type, name,
          emojiId, content, count, msgType, "", "", "",
          secondId, secondName, kw ?: "", result, errMap
        )
      }
      "reportRoutine" -> {
        val type = call.argument<String>("type")
        val emojiId = call.argument<String>("emoji_id")
        val count = call.argument<Int>("count")
        val content = call.argument<String>("content")
        val name = call.argument<String>("name")
        val cover = call.argument<String>("video_cover")
        val videoUrl = call.argument<String>("video_url")
        val title = call.argument<String>("title")
        val msgType = call.argument<Int>("msgType")
        val secondId = call.argument<String>("second_id")
        val secondName = call.argument<String>("second_name")
        val errMap = HashMap<String, String?>()
        if (emojiId == null || type == null || count == null || content == null || name == null
          || msgType == null || videoUrl == null || cover == null || title == null
          || secondName == null || secondId == null) {
          errMap["code"] = "101"
          errMap["data"] = "Param can not be null"
          result.success(errMap)
          return
        }
        // This uses the same WeClient call as reportEmoji, but with real cover, URL and title
        // values and an empty kw.
        WeClient.reportEmoji(
          type, name,
          emojiId, content, count, msgType, cover, videoUrl, title, secondId, secondName, "", result, errMap
        )
      }
      "loadAd" -> {
        val firstId = call.argument<String>("first_id") ?: ""
        // The stored Activity must be non-null here. Unlike clickFee and switch, this branch does
        // not check it, and a null Activity throws before result.success is reached.
        PingClient.launchAd(firstId, activity!!.applicationContext)
        // The reply is sent immediately after launchAd returns.
        result.success(null)
      }
      "clickFee" -> {
        val firstId = call.argument<String>("first_id") ?: ""
        // When no Activity is stored, the ping is skipped, but the call still completes with null.
        if (activity != null) {
          PingClient.clickFeeEmoji(firstId, activity!!.applicationContext)
        }
        result.success(null)
      }
      "switch" -> {
        val switch = call.argument<Int>("switch")
        // A missing switch value is answered with null, not with an error map, so the caller
        // cannot tell it was ignored.
        if (switch == null) {
          result.success(null)
          return
        }
        if (activity != null) {
          PingClient.searchToggle(switch, activity!!.applicationContext)
        }
        result.success(null)
      }
      "showFunc" -> {
        val switch = call.argument<Int>("switch")
        val curtab = call.argument<String>("curtab")
        if (switch == null || curtab == null) {
          result.success(null)
          return
        }
        // showFunc takes no Context, so this branch does not depend on the stored Activity.
        PingClient.showFunc(switch, curtab)
        result.success(null)
      }
      "adComplete" -> {
        val type = call.argument<String>("type")
        val sourceId = call.argument<String>("source_id")
        val uid = call.argument<String>("uid")
        val errMap = HashMap<String, String?>()
        if (type == null || sourceId == null || uid == null) {
          errMap["code"] = "101"
          errMap["data"] = "Param can not be null"
          result.success(errMap)
          return
        }
        // Note the argument order: uid comes first here, before type and sourceId.
        WeClient.addAdComplete(uid, type, sourceId, result, errMap)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * WeSdk receives the application Context rather than the Activity itself.
   */
  private fun init(appId: String, appKey: String, appSecret: String, uid: String) {
    WeSdk.init(activity!!.applicationContext, appId, appKey, appSecret, uid)
  }

  companion object {

    /**
     * These static fields are shared by every handler instance, and each call to registerWith
     * overwrites them.
     */
    private var activity: Activity? = null
    private var channel: MethodChannel? = null

    /** Plugin registration. */
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      // The channel name must match the one used on the Dart side, or calls will never reach this
      // handler.
      channel = MethodChannel(registrar.messenger(), "memestore")
      activity = registrar.activity()
      // WeClient is given the Activity before the handler is installed, so it has already been
      // initialized when the first call arrives.
      WeClient.init(registrar.activity())
      channel?.setMethodCallHandler(MemestorePlugin())
    }
  }
}
