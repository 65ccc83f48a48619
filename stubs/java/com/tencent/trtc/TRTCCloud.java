// Stand-in for the TRTC SDK's TRTCCloud (the served SDK needs Android's native libraries and lacks
// the calls this code makes). It keeps what the calls set and answers enterRoom, exitRoom and the
// speed test through the listener on the main thread. Remote users, warnings, errors and volumes
// reach the listener from whoever drives the stand-in, through the listener field.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class TRTCCloud {

  /** The onEnterRoom code for parameters that no room can be entered with. */
  public static final int ERR_ENTER_ROOM_PARAM = -1;
  static final int SPEED_TEST_SERVERS = 3;
  static final long SPEED_TEST_INTERVAL_MILLIS = 100;

  private static TRTCCloud instance;
  public static boolean consoleEnabled = true;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  public TRTCCloudListener listener;
  public TRTCCloudDef.TRTCParams room;
  public int scene;
  public int role;
  public int volumeIntervalMillis;
  public boolean localAudio;
  public int audioRoute;
  public boolean allRemoteAudioMuted;
  public final Set<String> mutedUsers = new HashSet<>();
  public String experimentalApi;
  private int speedTestRun;

  public static synchronized TRTCCloud sharedInstance(Context context) {
    if (instance == null) {
      instance = new TRTCCloud();
    }
    return instance;
  }

  public static void setConsoleEnabled(boolean enabled) {
    consoleEnabled = enabled;
  }

  public void setListener(TRTCCloudListener listener) {
    this.listener = listener;
  }

  public void enableAudioVolumeEvaluation(int intervalMillis) {
    volumeIntervalMillis = intervalMillis;
  }

  public void callExperimentalAPI(String json) {
    experimentalApi = json;
  }

  public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
    final long start = SystemClock.elapsedRealtime();
    final boolean valid = params.sdkAppId > 0 && params.roomId > 0
        && !TextUtils.isEmpty(params.userId) && !TextUtils.isEmpty(params.userSig);
    if (valid) {
      room = params;
      role = params.role;
      this.scene = scene;
    }
    mainHandler.post(() -> {
      if (listener != null) {
        listener.onEnterRoom(valid ? SystemClock.elapsedRealtime() - start : ERR_ENTER_ROOM_PARAM);
      }
    });
  }

  public void exitRoom() {
    room = null;
    mainHandler.post(() -> {
      if (listener != null) {
        listener.onExitRoom(0);
      }
    });
  }

  public void switchRole(int role) {
    this.role = role;
  }

  public void startLocalAudio() {
    localAudio = true;
  }

  public void stopLocalAudio() {
    localAudio = false;
  }

  public void setAudioRoute(int route) {
    audioRoute = route;
  }

  public void muteAllRemoteAudio(boolean mute) {
    allRemoteAudioMuted = mute;
  }

  public void muteRemoteAudio(String userId, boolean mute) {
    if (mute) {
      mutedUsers.add(userId);
    } else {
      mutedUsers.remove(userId);
    }
  }

  /** One result a server, SPEED_TEST_INTERVAL_MILLIS apart, until done or stopped. */
  public void startSpeedTest(int sdkAppId, String userId, String userSig) {
    final int run = ++speedTestRun;
    for (int i = 1; i <= SPEED_TEST_SERVERS; i++) {
      final int finished = i;
      mainHandler.postDelayed(() -> {
        if (run != speedTestRun || listener == null) {
          return;
        }
        TRTCCloudDef.TRTCSpeedTestResult result = new TRTCCloudDef.TRTCSpeedTestResult();
        result.ip = "127.0.0." + finished;
        result.quality = 1;
        listener.onSpeedTest(result, finished, SPEED_TEST_SERVERS);
      }, finished * SPEED_TEST_INTERVAL_MILLIS);
    }
  }

  public void stopSpeedTest() {
    speedTestRun++;
  }
}
