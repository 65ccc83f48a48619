/*
 * Activity opened from a push notification that forwards the payload to the Flutter side and
 * finishes inside onCreate. The payload comes from the intent's data URI or the "JMessageExtra"
 * extra. If Flutter is not running, it launches MainActivity with the payload. Otherwise it sends
 * the local broadcast that MainActivity listens for. It then reports the open to JPush.
 */
package im.weshine.haipei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import io.flutter.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushActivity extends Activity {

  private static final String KEY_TITLE = "n_title";
  private static final String KEY_CONTENT = "n_content";
  private static final String KEY_EXTRAS = "n_extras";
  private static final String KEY_MSGID = "msg_id";
  private static final String KEY_WHICH_PUSH_SDK = "";


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_jpush);
    handleOpenClick();
    finish();
  }

  /**
   * The data URI takes priority; the extra is read only when there is no data URI.
   */
  private void handleOpenClick() {
    String data = null;
    if (getIntent().getData() != null) {
      data = getIntent().getData().toString();
    }
    if(TextUtils.isEmpty(data)){
      if (getIntent().getExtras() != null) {
        data = getIntent().getExtras().getString("JMessageExtra");
      }
    }
    if(TextUtils.isEmpty(data)){
      // Nothing is forwarded or reported when neither source has a payload.
      return;
    }
    // MainActivity sets this flag in onCreate and clears it in onDestroy. While it is false no
    // receiver is registered, so a broadcast would be lost, and MainActivity is started with the
    // payload instead.
    if (!Helper.getHelper().isInitFlutter()) {
      MainActivity.invokeForRegister(this, "", data);
    } else {
      sendMessage(data);
    }
    try {
      // The payload is forwarded before parsing. Non-JSON data only logs a warning and skips the
      // JPush report.
      JSONObject bundle = new JSONObject(data);
      JPushInterface.reportNotificationOpened(this, bundle.optString(KEY_MSGID), (byte)bundle.optInt(KEY_WHICH_PUSH_SDK));
    }
    catch (JSONException e) {
      Log.w("JPush", "parse notification error");
    }
  }


  private void sendMessage(String data) {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // The action string must match the IntentFilter in MainActivity.onCreate.
    Intent intent = new Intent("im.weshine.haipei.push");
    intent.putExtra("data", data);
    localBroadcastManager.sendBroadcast(intent);
  }
}
