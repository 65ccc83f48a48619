// Stand-in for the push SDK's JPushInterface (the push service is not served here): the report of
// an opened notification is logged.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

  public static void reportNotificationOpened(Context context, String msgId, byte whichPushSdk) {
    Log.i("JPushInterface", "notification opened: msg_id=" + msgId + " sdk=" + whichPushSdk);
  }
}
