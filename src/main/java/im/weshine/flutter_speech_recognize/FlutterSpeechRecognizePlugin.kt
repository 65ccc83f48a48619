/*
 * Maps method calls on the flutter_speech_recognize channel onto one FlutterAAI. registerWith
 * builds that FlutterAAI from the registrar's context and activity and from the same channel. init
 * needs four arguments, while the other three methods take none and answer null once the
 * FlutterAAI call returns. Unknown method names answer notImplemented.
 */
package im.weshine.flutter_speech_recognize

import im.weshine.flutter_speech_recognize.flutter_aai.FlutterAAI
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

/**
 * Handles calls on the "flutter_speech_recognize" channel; recognition events reach Flutter
 * through FlutterAAI.
 */
class FlutterSpeechRecognizePlugin(private val flutterAAI: FlutterAAI) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> {
                val appId = call.argument<Int>("appId")
                val projectId = call.argument<Int>("projectId")
                val secretId = call.argument<String>("secretId")
                val secretKey = call.argument<String>("secretKey")
                // A missing argument is answered with a successful reply carrying a map, code
                // "101" with a text, not through result.error. The Dart side must therefore look
                // at init's result to tell it from the null success.
                if (appId == null || projectId == null || secretId == null || secretKey == null) {
                    val errMap = HashMap<String, String>()
                    errMap["code"] = "101"
                    errMap["data"] = "Param can not be null"
                    result.success(errMap)
                    return
                }
                flutterAAI.init(appId, projectId, secretId, secretKey)
                // Null is the success reply for every method here; only the missing-argument case
                // returns a value.
                result.success(null)
            }
            "startRecognize" -> {
                flutterAAI.startRecognize()
                result.success(null)
            }
            "stopRecognize" -> {
                flutterAAI.stopRecognize()
                result.success(null)
            }
            "release" -> {
                flutterAAI.release()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val channel = MethodChannel(registrar.messenger(), "flutter_speech_recognize")
            // Each registration builds a new handler and FlutterAAI, and setting a handler again
            // on the channel replaces the earlier one.
            channel.setMethodCallHandler(
                FlutterSpeechRecognizePlugin(FlutterAAI(registrar.context(), registrar.activity(), channel))
            )
        }
    }
}
