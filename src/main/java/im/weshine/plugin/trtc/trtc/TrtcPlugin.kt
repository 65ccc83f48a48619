/*
 * Bridges a Flutter method channel to the TRTC audio SDK: Dart calls arrive in onMethodCall, which
 * dispatches to private helpers acting on one TRTCCloud instance, and SDK callbacks flow back
 * through mChatRoomTRTCListener as channel.invokeMethod events carrying string-keyed maps.
 * registerWith must run first, since it fills the shared channel and activity in the companion.
 * joinRoom must come before the other calls, because it is the only place mTRTCCloud is set; until
 * then they act on null through safe calls yet still reply with success. Every reply, including
 * argument errors, goes through result.success with a text message, and only unknown method names
 * get notImplemented.
 */
package im.weshine.plugin.trtc.trtc

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class TrtcPlugin : MethodCallHandler {

    companion object {
        private const val TAG = "TRTC_Plugin: "
        /**
         * Shared by every handler instance and by the listener, which sends all SDK events over
         * it; each run of registerWith replaces it.
         */
        lateinit var channel: MethodChannel
        /**
         * Only joinRoom reads it, as the context for the shared TRTCCloud instance.
         */
        private lateinit var mActivity: Activity

        @JvmStatic
        fun registerWith(registrar: Registrar) {
            channel = MethodChannel(registrar.messenger(), "im.weshine.plugin/trtc")
            mActivity = registrar.activity()
            channel.setMethodCallHandler(TrtcPlugin())
        }
    }

    /**
     * Null until joinRoom runs; the class reaches the SDK through it with safe calls, except for
     * the room-scene sample-rate call.
     */
    private var mTRTCCloud: TRTCCloud? = null

    /**
     * Arguments are read as nullable, so a missing or wrongly named key yields null, and each
     * branch decides whether to skip the action or report an error text.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "joinRoom" -> {
                val roomId: String? = call.argument("roomId")
                val userId: String? = call.argument("userId")
                val appId: Int? = call.argument("appId")
                val scene: String? = call.argument("scene")
                val userSig: String? = call.argument("userSig")
                val enable: Boolean? = call.argument("enable")
                val chatId: Int? = call.argument("chatId")
                val role: String? = call.argument("role")
                // A missing "enable" is treated as false, which picks the 16000 sample rate in the
                // "room" scene.
                joinRoom(roomId, userId, appId, userSig, scene, enable
                        ?: false, role, chatId, result)
            }
            "enableMic" -> {
                val enable: Boolean? = call.argument("enable")
                // A missing flag skips the change but still replies with success; the same holds
                // for enableHandfree and enableAudio below.
                if (enable != null) {
                    enableMic(enable)
                }
                result.success("TRTC_Plugin:  麦克风")
            }
            "enableHandfree" -> {
                val enable: Boolean? = call.argument("enable")
                if (enable != null) {
                    enableHandfree(enable)
                }
                result.success("TRTC_Plugin:  扬声器")
            }
            "enableAudio" -> {
                val enable: Boolean? = call.argument("enable")
                if (enable != null) {
                    enableAudio(enable)
                }
                result.success("TRTC_Plugin:  静音")
            }
            "switchRole" -> {
                val role: String? = call.argument("role")
                if (role == null) {
                    result.success("TRTC_Plugin:  身份Id错误")
                    return
                }
                // Only the exact strings anchor and audience switch roles; anchor also starts
                // local audio and audience stops it, while any other string gets the same error
                // text as a missing role.
                if (role == "anchor") {
                    mTRTCCloud?.switchRole(TRTCCloudDef.TRTCRoleAnchor)
                    enableMic(true)
                    result.success("TRTC_Plugin:  身份切换成功")
                } else if (role == "audience") {
                    mTRTCCloud?.switchRole(TRTCCloudDef.TRTCRoleAudience)
                    enableMic(false)
                    result.success("TRTC_Plugin:  身份切换成功")
                } else {
                    result.success("TRTC_Plugin:  身份Id错误")
                }
            }
            "startSpeed" -> {
                val userId: String? = call.argument("userId")
                val appId: Int? = call.argument("appId")
                val userSig: String? = call.argument("userSig")
                // All three values are required; when they are present, the test starts only if
                // joinRoom has already created the instance, and results arrive later through
                // onSpeedTest.
                if (userId != null && appId != null && userSig != null) {
                    mTRTCCloud?.startSpeedTest(appId, userId, userSig)
                    result.success("TRTC_Plugin:  startSpeed success")
                } else {
                    result.success("TRTC_Plugin:  startSpeed fail param can not be null")
                }
            }
            "stopSpeed" -> {
                mTRTCCloud?.stopSpeedTest()
                result.success("TRTC_Plugin:  stopSpeed success")
            }
            "muteRemoteAudio" -> {
                val userId: String? = call.argument("userId")
                val enable: Boolean? = call.argument("enable")
                if (userId != null && enable != null) {
                    muteRemoteAudio(userId, enable)
                    result.success("TRTC_Plugin:  muteRemoteAudio success")
                } else {
                    result.success("TRTC_Plugin:  muteRemoteAudio fail param can not be null")
                }
            }
            "consoleLog" -> {
                // Ignores any arguments and always turns the SDK console log off.
                TRTCCloud.setConsoleEnabled(false)
                result.success("TRTC_Plugin:  Console disabled")
            }
            "exitRoom" -> {
                exitRoom()
                result.success("TRTC_Plugin:  退出房间成功")
            }
            else -> {
                result.notImplemented()
            }

        }
    }

    /**
     * Validates arguments, fixes the role and starts or stops local audio, then enters the room
     * with a scene picked by the scene string. Arguments are checked in the order chatId, roomId
     * and userId, appId, userSig, scene, and the first missing one ends the call with its own
     * message.
     */
    private fun joinRoom(roomId: String?, userId: String?, appId: Int?, userSig: String?,
                         scene: String?, enable: Boolean, role: String?, chatId: Int?, result: Result) {
        // The instance and listener are set before any argument check, so they stay in place for
        // later calls even when this join returns early.
        mTRTCCloud = TRTCCloud.sharedInstance(mActivity)
        // 设置  TRTC  的本地音量大小回调
        mTRTCCloud?.enableAudioVolumeEvaluation(800)
        mTRTCCloud?.setListener(mChatRoomTRTCListener)
        if (chatId == null) {
            result.success("TRTC_Plugin:  请检查您的chat id是否设置正确")
            return
        }
        if (roomId == null || userId == null) {
            result.success("TRTC_Plugin:  请检查您的房间id是否设置正确")
            return
        } else if (appId == null) {
            result.success("TRTC_Plugin:  请检查您的appid是否正确")
            return
        } else if (userSig == null) {
            result.success("TRTC_Plugin:  userSig")
            return
        } else if (scene == null) {
            result.success("TRTC_Plugin:  请检查房间参数")
            return
        }
        val trtcParams = TRTCCloudDef.TRTCParams()
        trtcParams.userSig = userSig
        trtcParams.sdkAppId = appId
        // A null role or any value other than anchor joins as audience with local audio stopped;
        // only anchor starts it, so for example role "host" ends up as audience.
        if (role == null) {
            trtcParams.role = TRTCCloudDef.TRTCRoleAudience
            enableMic(false)
        } else {
            if (role == "anchor") {
                enableMic(true)
                trtcParams.role = TRTCCloudDef.TRTCRoleAnchor
            } else {
                enableMic(false)
                trtcParams.role = TRTCCloudDef.TRTCRoleAudience
            }
        }
        trtcParams.userId = userId
        // The numeric chatId is the room the SDK enters, while the string roomId is used only
        // inside businessInfo in the audio scene.
        trtcParams.roomId = chatId
        // audio enters with the audio-call scene and room with the voice-chatroom scene.
        if (scene == "audio") {
            // For roomId abc this builds {"strGroupId":"abc"}; the value is inserted as is,
            // without JSON escaping.
            trtcParams.businessInfo = "{\"strGroupId\":\"$roomId\"}"
            mTRTCCloud?.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL)
            result.success("TRTC_Plugin:  开始进入房间")
        } else if (scene == "room") {
            // The sample rate is set through the SDK's experimental JSON API, which is called
            // before enterRoom.
            val paramsObj = JSONObject()
            try {
                paramsObj.put("api", "setAudioSampleRate")
                val dataObj = JSONObject()
                // A true "enable" (high quality) picks 48000, and a false or missing one picks 16000.
                dataObj.put("sampleRate", if (enable) 48000 else 16000)
                paramsObj.put("params", dataObj)
                mTRTCCloud!!.callExperimentalAPI(paramsObj.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
                result.success("TRTC_Plugin:  开启高品质错误")
            }
            mTRTCCloud?.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM)
            result.success("TRTC_Plugin:  开始进入房间")
        } else {
            // Any other scene leaves the room unentered, though the instance, listener and
            // microphone state were already changed above.
            result.success("TRTC_Plugin:   进房场景错误")
        }
    }

    /**
     * Starts or stops capture of the local microphone; it does nothing before joinRoom.
     */
    private fun enableMic(enable: Boolean) {
        if (enable) {
            mTRTCCloud?.startLocalAudio()
        } else {
            mTRTCCloud?.stopLocalAudio()
        }
    }

    /**
     * True routes playback to the speaker and false to the earpiece.
     */
    private fun enableHandfree(isUseHandsfree: Boolean) {
        Log.e(TAG, mTRTCCloud.toString())
        mTRTCCloud?.setAudioRoute(if (isUseHandsfree) TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER else TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE)
    }

    /**
     * The flag is inverted: enable true unmutes every remote user and false mutes them all.
     */
    private fun enableAudio(enable: Boolean) {
        mTRTCCloud?.muteAllRemoteAudio(!enable)
    }

    private fun exitRoom() {
        mTRTCCloud?.exitRoom()
    }

    /**
     * Mutes or unmutes one remote user by id; true means muted, which is the reverse of the
     * enableAudio flag.
     */
    private fun muteRemoteAudio(userId: String, mute: Boolean) {
        mTRTCCloud?.muteRemoteAudio(userId, mute)
    }

    /**
     * Translates SDK callbacks into channel events whose maps use string keys; some events are
     * dropped when their user id or message is null.
     */
    private val mChatRoomTRTCListener: TRTCCloudListener = object : TRTCCloudListener() {

        // Numeric results are sent as strings, so Dart receives for example an rtt of 45 as "45".
        override fun onSpeedTest(currentResult: TRTCCloudDef.TRTCSpeedTestResult?, finishedCount: Int, totalCount: Int) {
            super.onSpeedTest(currentResult, finishedCount, totalCount)
            val map = HashMap<String, Any>()
            currentResult?.run {
                map["resultIp"] = ip
                map["resultDownLostRate"] = downLostRate.toString()
                map["resultQuality"] = quality.toString()
                map["resultRtt"] = rtt.toString()
                map["resultUpLostRate"] = upLostRate.toString()
                map["finishedCount"] = finishedCount.toString()
                map["totalCount"] = totalCount.toString()
                channel.invokeMethod("onSpeedTest", map)
            } ?: run {
                map["resultIp"] = ""
                channel.invokeMethod("onSpeedTest", map)
            }
        }

        override fun onWarning(warnCode: Int, warningMsg: String?, extInfo: Bundle?) {
            super.onWarning(warnCode, warningMsg, extInfo)
            // Warnings with a null message are not forwarded at all.
            warningMsg?.let {
                val map = HashMap<String, Any>()
                map["warningMsg"] = it
                map["warningCode"] = warnCode.toString()
                channel.invokeMethod("Warning", map)
            }
        }

        override fun onEnterRoom(result: Long) {
            super.onEnterRoom(result)
            val map = HashMap<String, Any>()
            map["code"] = result.toInt()
            // Zero or a positive value counts as success and a negative one as failure; the Long
            // is narrowed to Int before sending.
            if (result >= 0) {
                channel.invokeMethod("EnterSuccess", map)
            } else {
                channel.invokeMethod("EnterFail", map)
            }
        }

        override fun onExitRoom(reason: Int) {
            super.onExitRoom(reason)
            val map = HashMap<String, Any>()
            map["code"] = reason
            // Only reason -3325 is reported as ExitRoomFail; every other reason becomes ExitRoom.
            if (reason == -3325) {
                channel.invokeMethod("ExitRoomFail", map)
            } else {
                channel.invokeMethod("ExitRoom", map)
            }
        }

        override fun onRemoteUserEnterRoom(userId: String?) {
            super.onRemoteUserEnterRoom(userId)
            // Events with a null user id are dropped here and in onRemoteUserLeaveRoom.
            if (userId == null) return
            val map = HashMap<String, Any>()
            map["userId"] = userId
            channel.invokeMethod("RemoteEnter", map)
        }

        override fun onRemoteUserLeaveRoom(userId: String?, reason: Int) {
            super.onRemoteUserLeaveRoom(userId, reason)
            // The leave reason is not forwarded to Dart.
            if (userId == null) return
            val map = HashMap<String, Any>()
            map["userId"] = userId
            channel.invokeMethod("RemoteExit", map)
        }

        override fun onError(errCode: Int, errMsg: String?, extra: Bundle?) {
            super.onError(errCode, errMsg, extra)
            val map = HashMap<String, Any>()
            // Code and message are joined with no separator, so code 10 with message "bad" becomes
            // "10bad", and a null message appears as the text null.
            map["error"] = "$errCode$errMsg"
            channel.invokeMethod("EnterError", map)
        }

        override fun onUserVoiceVolume(userVolumes: ArrayList<TRTCCloudDef.TRTCVolumeInfo>?, totalVolume: Int) {
            super.onUserVoiceVolume(userVolumes, totalVolume)
            val list: ArrayList<String> = ArrayList()
            // Each user becomes "userId#volume", for example "u1#35"; a null list sends no event,
            // and the total volume is not forwarded. With the 800 ms interval set in joinRoom,
            // these arrive about every 800 ms.
            userVolumes?.let {
                it.forEach { trtcVolumeInfo ->
                    list.add("${trtcVolumeInfo.userId}#${trtcVolumeInfo.volume}")
                }
                val map = HashMap<String, Any>()
                map["users"] = list
                channel.invokeMethod("volumes", map)
            }
        }
    }

}
