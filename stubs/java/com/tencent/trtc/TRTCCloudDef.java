// Stand-in for the TRTC SDK's TRTCCloudDef (the served SDK needs Android's native libraries and
// lacks the calls this code makes): the constants and parameter classes the code uses.
package com.tencent.trtc;

public class TRTCCloudDef {

  public static final int TRTCRoleAnchor = 1;
  public static final int TRTCRoleAudience = 2;

  public static final int TRTC_APP_SCENE_AUDIOCALL = 1;
  public static final int TRTC_APP_SCENE_VOICE_CHATROOM = 2;

  public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
  public static final int TRTC_AUDIO_ROUTE_EARPIECE = 1;

  public static class TRTCParams {
    public int sdkAppId;
    public String userId;
    public String userSig;
    public int roomId;
    public int role;
    public String businessInfo;
  }

  public static class TRTCSpeedTestResult {
    public String ip;
    public int quality;
    public float upLostRate;
    public float downLostRate;
    public int rtt;
  }

  public static class TRTCVolumeInfo {
    public String userId;
    public int volume;
  }
}
