// Stand-in for the TRTC SDK's TRTCCloudListener (see TRTCCloud): the callbacks the code overrides.
package com.tencent.trtc;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Every callback has an empty default body, so a subclass overrides only the events it handles.
 */
public abstract class TRTCCloudListener {

  public void onEnterRoom(long result) {
  }

  public void onExitRoom(int reason) {
  }

  public void onRemoteUserEnterRoom(String userId) {
  }

  public void onRemoteUserLeaveRoom(String userId, int reason) {
  }

  public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
  }

  public void onError(int errCode, String errMsg, Bundle extraInfo) {
  }

  public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
  }

  public void onSpeedTest(TRTCCloudDef.TRTCSpeedTestResult currentResult, int finishedCount, int totalCount) {
  }
}
