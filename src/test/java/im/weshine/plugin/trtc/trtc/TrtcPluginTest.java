/*
 * Drives the im.weshine.plugin/trtc channel through MainActivity, and inspects the TRTCCloud
 * instance that sharedInstance returns for the activity to see what each channel method did to it.
 * Direct replies are strings starting with "TRTC_Plugin:". Asynchronous results reach the Dart
 * recorder as calls such as EnterSuccess, EnterFail, ExitRoom and onSpeedTest. The last test calls
 * the listener the plugin registered on the cloud directly, to check how each SDK callback becomes
 * a Dart call.
 */
package im.weshine.plugin.trtc.trtc;

import static im.weshine.haipei.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import im.weshine.haipei.Dart;
import im.weshine.haipei.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrtcPluginTest {

  private final Dart dart = new Dart();
  private MainActivity activity;
  private TRTCCloud cloud;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Tests read this instance's public fields, such as scene, role, localAudio, room and
    // listener, after each channel call.
    cloud = TRTCCloud.sharedInstance(activity);
  }

  @Test
  public void joinRoomInTheRoomSceneSetsTheSampleRateOfEnable() {
    // The room scene with enable true uses a 48000 sample rate, the voice chatroom scene, and the
    // anchor role with local audio on.
    assertEquals("TRTC_Plugin:  开始进入房间", join("room", true, "anchor"));
    assertEquals(0, ((Map<?, ?>) dart.await("EnterSuccess").arguments).get("code"));
    assertTrue(cloud.experimentalApi.contains("\"sampleRate\":48000"));
    assertEquals(TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM, cloud.scene);
    assertEquals(TRTCCloudDef.TRTCRoleAnchor, cloud.role);
    assertTrue(cloud.localAudio);
    // Joining again with enable false and no role switches to 16000, the audience role and local
    // audio off.
    join("room", false, null);
    assertTrue(cloud.experimentalApi.contains("\"sampleRate\":16000"));
    assertEquals(TRTCCloudDef.TRTCRoleAudience, cloud.role);
    assertFalse(cloud.localAudio);
  }

  @Test
  public void joinRoomInTheAudioSceneCarriesTheGroup() {
    join("audio", false, "audience");
    assertEquals(TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL, cloud.scene);
    // In the audio scene the string roomId r1 becomes the group id in businessInfo, while the
    // numeric chatId 12 becomes the room id.
    assertEquals("{\"strGroupId\":\"r1\"}", cloud.room.businessInfo);
    assertEquals(12, cloud.room.roomId);
    assertTrue(dart.await("EnterSuccess") != null);
  }

  @Test
  public void joinRoomRepliesWhatIsMissing() {
    // Each case removes one key from otherwise valid arguments and expects its reply; the key is
    // the assertion message, so a failure names it.
    String[][] cases = {
        {"chatId", "TRTC_Plugin:  请检查您的chat id是否设置正确"},
        {"roomId", "TRTC_Plugin:  请检查您的房间id是否设置正确"},
        {"appId", "TRTC_Plugin:  请检查您的appid是否正确"},
        {"userSig", "TRTC_Plugin:  userSig"},
        {"scene", "TRTC_Plugin:  请检查房间参数"}};
    for (String[] c : cases) {
      Map<String, Object> arguments = joinArgs("room", true, "anchor");
      arguments.remove(c[0]);
      assertEquals(c[0], c[1], trtc("joinRoom", arguments));
    }
    // A scene other than room or audio is refused.
    assertEquals("TRTC_Plugin:   进房场景错误", join("video", true, "anchor"));
    Map<String, Object> badApp = joinArgs("audio", true, "anchor");
    // appId 0 is not caught by the checks above; the failure comes later as EnterFail with
    // ERR_ENTER_ROOM_PARAM.
    badApp.put("appId", 0);
    trtc("joinRoom", badApp);
    assertEquals(TRTCCloud.ERR_ENTER_ROOM_PARAM, ((Map<?, ?>) dart.await("EnterFail").arguments).get("code"));
  }

  @Test
  public void inRoomControls() {
    // Joins as audience, so local audio starts off and enableMic is what turns it on.
    join("room", true, "audience");
    assertEquals("TRTC_Plugin:  麦克风", trtc("enableMic", args("enable", true)));
    assertTrue(cloud.localAudio);
    // enableHandfree false routes audio to the earpiece, and true routes it to the speaker.
    trtc("enableHandfree", args("enable", false));
    assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud.audioRoute);
    trtc("enableHandfree", args("enable", true));
    assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud.audioRoute);
    // enableAudio false mutes all remote audio, and true unmutes it.
    trtc("enableAudio", args("enable", false));
    assertTrue(cloud.allRemoteAudioMuted);
    trtc("enableAudio", args("enable", true));
    assertFalse(cloud.allRemoteAudioMuted);
    assertEquals("TRTC_Plugin:  muteRemoteAudio success", trtc("muteRemoteAudio", args("userId", "u2", "enable", true)));
    assertTrue(cloud.mutedUsers.contains("u2"));
    // Without enable, muteRemoteAudio fails with the null-param message.
    assertEquals("TRTC_Plugin:  muteRemoteAudio fail param can not be null", trtc("muteRemoteAudio", args("userId", "u2")));
    // Switching to anchor turns local audio on, and switching to audience turns it off.
    assertEquals("TRTC_Plugin:  身份切换成功", trtc("switchRole", args("role", "anchor")));
    assertEquals(TRTCCloudDef.TRTCRoleAnchor, cloud.role);
    assertTrue(cloud.localAudio);
    trtc("switchRole", args("role", "audience"));
    assertEquals(TRTCCloudDef.TRTCRoleAudience, cloud.role);
    assertFalse(cloud.localAudio);
    // An unknown or missing role is refused and leaves the role as it was.
    assertEquals("TRTC_Plugin:  身份Id错误", trtc("switchRole", args("role", "host")));
    assertEquals("TRTC_Plugin:  身份Id错误", trtc("switchRole", args()));
    assertEquals(TRTCCloudDef.TRTCRoleAudience, cloud.role);
    // exitRoom reports ExitRoom with code 0 and leaves the cloud without a room.
    assertEquals("TRTC_Plugin:  退出房间成功", trtc("exitRoom", null));
    assertEquals(0, ((Map<?, ?>) dart.await("ExitRoom").arguments).get("code"));
    assertNull(cloud.room);
  }

  @Test
  public void speedTestResultsReachDartUntilStopped() {
    join("room", true, "anchor");
    // startSpeed needs appId and userSig besides userId.
    assertEquals("TRTC_Plugin:  startSpeed fail param can not be null", trtc("startSpeed", args("userId", "u1")));
    assertEquals("TRTC_Plugin:  startSpeed success", trtc("startSpeed", args("userId", "u1", "appId", 1400, "userSig", "s")));
    Map<?, ?> first = (Map<?, ?>) dart.await("onSpeedTest").arguments;
    // The first result reports 1 finished of 3.
    assertEquals("1 3", first.get("finishedCount") + " " + first.get("totalCount"));
    // After stopSpeed, fifty pumps pass without the other two results arriving.
    trtc("stopSpeed", null);
    for (int i = 0; i < 50; i++) {
      Dart.pump();
    }
    assertEquals(1, dart.calls.stream().filter(c -> c.method.equals("onSpeedTest")).count());
  }

  @Test
  public void consoleLogDisablesTheConsole() {
    assertEquals("TRTC_Plugin:  Console disabled", trtc("consoleLog", args("enable", true)));
    assertFalse(TRTCCloud.consoleEnabled);
  }

  @Test
  public void sdkEventsReachDartAsMapped() {
    join("room", true, "anchor");
    // The listener the plugin registered; calling it directly plays SDK events without a real
    // room.
    TRTCCloudListener listener = cloud.listener;
    listener.onRemoteUserEnterRoom("u2");
    // A null userId on enter sends nothing, so only one RemoteEnter arrives.
    listener.onRemoteUserEnterRoom(null);
    listener.onRemoteUserLeaveRoom("u2", 0);
    listener.onWarning(1101, "weak", null);
    // A warning with a null message is dropped as well.
    listener.onWarning(1102, null, null);
    // onError becomes EnterError with code and message joined, giving "-100x".
    listener.onError(-100, "x", null);
    TRTCCloudDef.TRTCVolumeInfo volume = new TRTCCloudDef.TRTCVolumeInfo();
    volume.userId = "u2";
    volume.volume = 30;
    // Volumes become "userId#volume" strings, here "u2#30".
    listener.onUserVoiceVolume(new ArrayList<>(List.of(volume)), 30);
    // A null speed result still sends onSpeedTest, with an empty resultIp.
    listener.onSpeedTest(null, 0, 0);
    // A negative exit reason is reported as ExitRoomFail with that code.
    listener.onExitRoom(-3325);
    assertEquals("u2", ((Map<?, ?>) dart.last("RemoteEnter").arguments).get("userId"));
    assertEquals(1, dart.calls.stream().filter(c -> c.method.equals("RemoteEnter")).count());
    assertEquals("u2", ((Map<?, ?>) dart.last("RemoteExit").arguments).get("userId"));
    // The warning code reaches Dart as a string.
    assertEquals(Map.of("warningMsg", "weak", "warningCode", "1101"), dart.last("Warning").arguments);
    assertEquals(1, dart.calls.stream().filter(c -> c.method.equals("Warning")).count());
    assertEquals("-100x", ((Map<?, ?>) dart.last("EnterError").arguments).get("error"));
    assertEquals(List.of("u2#30"), ((Map<?, ?>) dart.last("volumes").arguments).get("users"));
    assertEquals(Map.of("resultIp", ""), dart.last("onSpeedTest").arguments);
    assertEquals(-3325, ((Map<?, ?>) dart.last("ExitRoomFail").arguments).get("code"));
  }

  private Object join(String scene, boolean enable, String role) {
    return trtc("joinRoom", joinArgs(scene, enable, role));
  }

  private static Map<String, Object> joinArgs(String scene, boolean enable, String role) {
    // roomId is the string r1 and chatId the number 12, with appId 1400 and a userSig.
    Map<String, Object> arguments = args("roomId", "r1", "userId", "u1", "appId", 1400, "scene", scene,
        "userSig", "sig", "enable", enable, "chatId", 12);
    // With no role the key is left out entirely rather than set to null.
    if (role != null) {
      arguments.put("role", role);
    }
    return arguments;
  }

  private Object trtc(String method, Object arguments) {
    return Dart.call(activity, "im.weshine.plugin/trtc", method, arguments);
  }
}
