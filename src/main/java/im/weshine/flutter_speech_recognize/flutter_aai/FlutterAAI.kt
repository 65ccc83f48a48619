/*
 * Connects Tencent AAI speech recognition to a Flutter MethodChannel. init builds the credentials,
 * the listeners, the request and the configuration, and creates the client once. startRecognize
 * asks for any missing permissions and then starts recognition on a background thread. The
 * listener callbacks turn results, volume and record start and stop into channel calls posted to
 * the UI thread. stopRecognize stops the request whose id was captured in onStartRecord, and
 * release drops the client so that a later init builds a new one; init must run before
 * startRecognize, since otherwise aaiClient is null and nothing starts.
 */
package im.weshine.flutter_speech_recognize.flutter_aai

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.tencent.aai.AAIClient
import com.tencent.aai.audio.data.AudioRecordDataSource
import com.tencent.aai.auth.AbsCredentialProvider
import com.tencent.aai.auth.LocalCredentialProvider
import com.tencent.aai.config.ClientConfiguration
import com.tencent.aai.exception.ClientException
import com.tencent.aai.exception.ServerException
import com.tencent.aai.listener.AudioRecognizeResultListener
import com.tencent.aai.listener.AudioRecognizeStateListener
import com.tencent.aai.listener.AudioRecognizeTimeoutListener
import com.tencent.aai.log.AAILogger
import com.tencent.aai.model.AudioRecognizeRequest
import com.tencent.aai.model.AudioRecognizeResult
import com.tencent.aai.model.type.AudioRecognizeConfiguration
import com.tencent.aai.model.type.AudioRecognizeTemplate
import com.tencent.aai.model.type.EngineModelType

import io.flutter.plugin.common.MethodChannel

/**
 * activity serves both for permission requests and for moving channel calls onto the UI thread;
 * mContext serves permission checks and client creation.
 */
class FlutterAAI(val mContext: Context, val activity: Activity, val channel: MethodChannel) {
    private val PERMISSIONS_REQUEST_CODE = 1
    private val TAG = "FLUTTER_AAI_PLUGIN"


    var aaiClient: AAIClient? = null

    /**
     * This is set from request.requestId in onStartRecord and stays 0 until a recording has
     * started, which is the id stopRecognize would pass before that.
     */
    private var currentRequestId: Int = 0

    var credentialProvider: AbsCredentialProvider? = null
    var audioRecognizeResultListener: AudioRecognizeResultListener? = null
    var audioRecognizeRequest: AudioRecognizeRequest? = null
    var audioRecognizeStateListener: AudioRecognizeStateListener? = null
    var audioRecognizeTimeoutListener: AudioRecognizeTimeoutListener? = null
    var audioRecognizeConfiguration: AudioRecognizeConfiguration? = null

    /**
     * Each call replaces the credential provider, listeners, request and configuration, but the
     * client is built only while aaiClient is null. A second init with other keys therefore keeps
     * the first client, built with the first provider, until release.
     */
    fun init(appId: Int, projectId: Int, secretId: String, secretKey: String) {
        //开关控制
        AAILogger.disableDebug()
        AAILogger.disableInfo()
        //参数初始化
        //本地签名
        credentialProvider = LocalCredentialProvider(secretKey)
        // 设置最大并发数
        ClientConfiguration.setMaxAudioRecognizeConcurrentNumber(1)
        ClientConfiguration.setMaxRecognizeSliceConcurrentNumber(1)

        /**
         * 注册音频服务返回录音结果的监听
         * startAudioRecognize接口的参数中包含了AudioRecognizeResultListener, 需要创建一个回调来接收录音的结果
         */
        audioRecognizeResultListener = object : AudioRecognizeResultListener {
            override fun onSuccess(request: AudioRecognizeRequest?, result: String?) {
                /**
                 * onSuccess 返回的是最终的累积结果
                 */
                val resultMap = HashMap<String, Any?>()
                resultMap["text"] = result
                // The final accumulated text, possibly null, reaches Dart under the key "text".
                invokeMethod("recognizeResultSuccess", resultMap)
            }

            override fun onFailure(
                request: AudioRecognizeRequest?,
                clientException: ClientException?,
                serverException: ServerException?
            ) {
                // When both exceptions are present, two recognizeResultFail calls go out. The
                // first gets a copy because invokeMethod reads the map later on the UI thread, and
                // the server message overwriting resultMap would otherwise show up in both calls.
                val resultMap = HashMap<String, Any?>()
                if (clientException != null) {
                    resultMap["message"] = clientException.toString()
                    invokeMethod("recognizeResultFail", HashMap(resultMap))
                }
                if (serverException != null) {
                    resultMap["message"] = serverException.toString()
                    invokeMethod("recognizeResultFail", resultMap)
                }
            }

            override fun onSliceSuccess(
                request: AudioRecognizeRequest?,
                result: AudioRecognizeResult?,
                order: Int
            ) {
                // Each partial slice is forwarded with its order as "seq", so Dart can tell
                // successive slices apart.
                Log.d(TAG, "slice result = " + result?.text + " " + order)
                val sliceResultMap = HashMap<String, Any?>()
                sliceResultMap["seq"] = order
                sliceResultMap["text"] = result?.text
                invokeMethod("recognizePerResult", sliceResultMap)
            }

            override fun onSegmentSuccess(
                request: AudioRecognizeRequest?,
                result: AudioRecognizeResult?,
                order: Int
            ) {
                // Segment results are only logged, and nothing is sent over the channel for them.
                Log.d(TAG, "segment result = " + result?.text + " " + order)
            }
        }

        /**
         * 注册音频服务的状态监听，需要创建一个回调来接收录音的状态
         * startAudioRecognize接口的参数中包含了AudioRecognizeStateListener
         */
        audioRecognizeStateListener = object : AudioRecognizeStateListener {
            override fun onVoiceFlowStart(request: AudioRecognizeRequest?, seq: Int) {
                Log.d(TAG, "onVoiceFlowStart.. seq = $seq}")
            }

            override fun onVoiceFlowFinish(request: AudioRecognizeRequest?, seq: Int) {
                Log.d(TAG, "onVoiceFlowFinish.. seq = $seq}")
            }

            override fun onVoiceFlowStartRecognize(request: AudioRecognizeRequest?, seq: Int) {
                Log.d(TAG, "onVoiceFlowStartRecognize.. seq = $seq")
            }

            override fun onVoiceFlowFinishRecognize(request: AudioRecognizeRequest?, seq: Int) {
                Log.d(TAG, "onVoiceFlowFinishRecognize.. seq = $seq")
            }

            override fun onVoiceVolume(request: AudioRecognizeRequest?, volume: Int) {
                val result = HashMap<String, Any?>()
                result["volume"] = volume
                // This fires at the pace set by minVolumeCallbackTime in the configuration, at
                // most about every 80 ms.
                invokeMethod("volumeChange",result)
            }

            override fun onStartRecord(request: AudioRecognizeRequest?) {
                // The id is kept so that stopRecognize can target this recording, and a null
                // request leaves the previous id in place.
                if (request != null) {
                    currentRequestId = request.requestId
                }
                invokeMethod("onStartRecord",null)
            }

            override fun onStopRecord(request: AudioRecognizeRequest?) {
                invokeMethod("onStopRecord",null)
            }
        }

        // 注册silence超时监听
        audioRecognizeTimeoutListener = object : AudioRecognizeTimeoutListener {
            // Both timeout callbacks only write to the log, so Dart receives no event for a
            // silence timeout.
            override fun onNextVoiceFlowTimeout(request: AudioRecognizeRequest?) {
                Log.d(TAG, "开始说话超时")
            }

            override fun onFirstVoiceFlowTimeout(request: AudioRecognizeRequest?) {
                Log.d(TAG, "结束说话超时")
            }
        }

        // 是否过滤脏话
        val filter_dirty = 0
        // 设置需要过滤的语气词类型
        val filter_modal = 0
        // 是否进行标点断句的处理
        val filter_punc = 1
        // 是否进行阿拉伯数字智能转换
        val convert_num_mode = 1

        /**
         * 录音识别请求类，通过此类设置录音的来源，音频格式，引擎类型
         * 示例中为默认的pcm格式，引擎类型为16k
         */
        audioRecognizeRequest = AudioRecognizeRequest.Builder()
            // 使用SDK内部预置的pcm录音机
            .pcmAudioDataSource(AudioRecordDataSource(false))
            // 设置 AudioRecognizeTemplate，此处为模板初始化方式
            .template(
                AudioRecognizeTemplate(
                    EngineModelType.EngineModelType16K.type,
                    filter_dirty,
                    filter_modal
                )
            )
            // 设置AudioRecognizeTemplate的其他参数
            .setFilterDirty(filter_dirty) // 0 ：默认状态 不过滤脏话 1：过滤脏话
            .setFilterModal(filter_modal) // 0 ：默认状态 不过滤语气词  1：过滤部分语气词 2:严格过滤
            .setFilterPunc(filter_punc) // 0 ：默认状态 将句子末尾的句号去掉  1：末尾标点符号
            .setConvert_num_mode(convert_num_mode) // 1：默认状态 根据场景智能转换为阿拉伯数字；0：全部转为中文数字。
            .build()

        // This configuration is handed to startAudioRecognize together with the request and the
        // three listeners on every start.
        audioRecognizeConfiguration = AudioRecognizeConfiguration.Builder()
            // 录音超时检测
            .setSilentDetectTimeOut(true)
            // 未检测到说话时，回调AudioRecognizeTimeoutListener.onFirstVoiceFlowTimeout的静音超时时间，单位ms
            .audioFlowSilenceTimeOut(600)
            // 分段间静音时长，单位ms
            .minAudioFlowSilenceTime(2000)
            // 音量回调时间间隔，单位ms
            .minVolumeCallbackTime(80)
            // 敏感阈值，静音检测采样门限
            .sensitive(2.5f)
            .build()
        // If the constructor throws ClientException, aaiClient stays null, and startRecognize and
        // stopRecognize then do nothing apart from the stop log line.
        if (aaiClient == null) {
            try {
                aaiClient = AAIClient(
                    mContext,
                    appId,
                    projectId,
                    secretId,
                    secretKey,
                    credentialProvider
                )
            } catch (e: ClientException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * checkPermissions only shows the system request and does not wait for the answer, so
     * recognition starts at once even while RECORD_AUDIO is still ungranted.
     */
    fun startRecognize() {
        checkPermissions()

        if (aaiClient != null) {
            /**
             * startAudioRecognize请求放在单独的线程中进行
             */
            Thread { aaiClient?.startAudioRecognize( audioRecognizeRequest,audioRecognizeResultListener, audioRecognizeStateListener, audioRecognizeTimeoutListener, audioRecognizeConfiguration)}
                .start()
        }
    }

    /**
     * The stop runs on a new thread. A null client and a false return from stopAudioRecognize both
     * end in the same "task not found" log line.
     */
    fun stopRecognize() {
        Thread {
            val stopped = aaiClient?.stopAudioRecognize(currentRequestId) ?: false
            if (!stopped) {
                Log.d(TAG, "识别状态：不存在该任务，无法停止")
            }
        }.start()
    }

    /**
     * Only the client is cleared, and the listeners, request and configuration stay for reuse. The
     * next init creates a fresh client because the null check then passes.
     */
    fun release() {
        aaiClient?.release()
        aaiClient = null
    }


    /**
     * Only permissions not yet granted are collected, and they are asked for in a single request
     * tagged with code 1. When all are granted, no request is made.
     */
    private fun checkPermissions() {
        val permissions = ArrayList<String>()

        // write external
        addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // record_audio 必须权限(音频)
        addPermission(permissions, Manifest.permission.RECORD_AUDIO)

        // read_phone_state (手机信息)
        addPermission(permissions, Manifest.permission.READ_PHONE_STATE)

        if (permissions.size > 0) {
            ActivityCompat.requestPermissions(
                activity,
                permissions.toTypedArray(),
                PERMISSIONS_REQUEST_CODE
            )
        }
    }

    /**
     * A permission counts as missing for any result other than PERMISSION_GRANTED.
     */
    private fun addPermission(permissionsList: MutableList<String>, permission: String) {
        if (ContextCompat.checkSelfPermission(
                mContext,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionsList.add(permission)
        }
    }

    /**
     * Flutter requires MethodChannel calls on the platform main thread, and the SDK callbacks may
     * arrive on other threads, so every call is posted through runOnUiThread. The arguments map is
     * read when the runnable executes, not at posting time.
     */
    private fun invokeMethod(method: String, arguments: HashMap<String, Any?>?) {
        activity.runOnUiThread {
            channel.invokeMethod(method, arguments)
        }

    }

    private fun invokeMethodWithResult(method: String, result: AudioRecognizeResult?) {
        val recognizeResultMap = HashMap<String, Any?>()
        recognizeResultMap["text"] = result?.text
        recognizeResultMap["seq"] = result?.seq
        recognizeResultMap["voiceId"] = result?.voiceId

        invokeMethod(method, recognizeResultMap)

    }


}
