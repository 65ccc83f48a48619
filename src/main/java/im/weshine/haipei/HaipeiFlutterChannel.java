/*
 * Flutter method-channel handler on "haipeiflutterchannel" that answers two calls. getChannel
 * replies with a map holding the Walle distribution channel, or "debug" when none is found.
 * getSMDeviceId replies with the anti-fraud SDK's device id. registerWith builds the channel and
 * the handler, and every construction overwrites the static instance. Any other method name gets
 * notImplemented.
 */
package im.weshine.haipei;

import android.os.Handler;

import com.ishumei.smantifraud.SmAntiFraud;
import com.meituan.android.walle.WalleChannelReader;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class HaipeiFlutterChannel implements MethodChannel.MethodCallHandler {

  /**
   * Holds whichever handler was constructed last.
   */
  public static  HaipeiFlutterChannel instance;
  private static final String METHOD_GET_CHANNEL = "getChannel";
  private static final String METHOD_GET_SM_DEVICEID = "getSMDeviceId";


  private final MethodChannel channel;
  private final PluginRegistry.Registrar registrar;
  /**
   * A Handler built without a Looper binds to the constructing thread's looper. registerWith must
   * therefore run on a looper thread, as MainActivity.onCreate does.
   */
  final Handler handler = new Handler();
  public final Map<String,MethodChannel.Result> callbackMap;

  private HaipeiFlutterChannel(PluginRegistry.Registrar registrar, MethodChannel channel) {
    this(registrar, channel, null);
  }

  private HaipeiFlutterChannel(PluginRegistry.Registrar registrar, MethodChannel channel,String message) {
    this.registrar = registrar;
    this.channel = channel;
    this.callbackMap = new HashMap<>();
    instance = this;
  }

  /**
   * Posting lets the reply be sent from any thread. Exceptions from Result, such as replying
   * twice, are printed instead of thrown.
   */
  private void success(final MethodChannel.Result result, final Map<String,Object> value) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          result.success(value);
        }catch (Exception e){
          e.printStackTrace();
        }
      }
    });
  }

  private void error(final MethodChannel.Result result, final String code, final String msg, final Object obj) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          result.error(code,msg,obj);
        }catch (Exception e){
          e.printStackTrace();
        }
      }
    });
  }

  public static void registerWith(PluginRegistry.Registrar registrar) {
    registerWith(registrar,null);
  }

  public static void registerWith(PluginRegistry.Registrar registrar,String message) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "haipeiflutterchannel");
    HaipeiFlutterChannel haipeiFlutterChannel = new HaipeiFlutterChannel(registrar, channel,message);
    channel.setMethodCallHandler(haipeiFlutterChannel);
  }

  @Override
  public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    switch (methodCall.method) {
      case METHOD_GET_CHANNEL:
        getChannel(methodCall,result);
        break;
      case METHOD_GET_SM_DEVICEID:
        getSmDeviceID(methodCall,result);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  private void getSmDeviceID(MethodCall methodCall, MethodChannel.Result result){
    // Replies at once on the calling thread, unlike getChannel, which posts its reply through the
    // Handler.
    result.success(SmAntiFraud.getDeviceId());
  }

  private void getChannel(MethodCall methodCall, MethodChannel.Result result){
    String channel = WalleChannelReader.getChannel(registrar.context());
    if(channel==null){
      channel="debug";
    }
    Map<String,Object> ret = new HashMap<>();
    // Printed only when L debug logging is on.
    L.e("channel:",channel);
    ret.put("channel",channel);
    success(result,ret);
  }
}
