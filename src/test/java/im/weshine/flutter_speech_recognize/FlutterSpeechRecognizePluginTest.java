/*
 * Runs the speech-recognition channel in a Robolectric MainActivity against a temporary text file
 * of two space-separated sentences, and checks the events the platform sends back to Dart. The
 * file's path reaches the plugin through the speech.file system property. Each test calls init and
 * then startRecognize, stopRecognize or release over the channel, and reads the calls recorded by
 * the dart field. setUp writes the file before the activity is built, and tearDown clears the
 * property so it does not carry over to other test classes.
 */
package im.weshine.flutter_speech_recognize;

import static im.weshine.haipei.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.weshine.haipei.Dart;
import im.weshine.haipei.MainActivity;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FlutterSpeechRecognizePluginTest {

  /**
   * Constructing Dart installs it as FlutterView's static receiver; as a field initializer this
   * happens before setUp builds the activity.
   */
  private final Dart dart = new Dart();
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    File speech = File.createTempFile("speech", ".txt");
    Files.write(speech.toPath(), List.of("今天 天气 很好。", "我们 走 吧。"), StandardCharsets.UTF_8);
    System.setProperty("speech.file", speech.getPath());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void tearDown() {
    System.clearProperty("speech.file");
  }

  @Test
  public void recognizesWhatIsHeard() {
    assertNull(init(1250000000));
    speech("startRecognize");
    assertEquals("今天 天气 很好。我们 走 吧。", text(dart.await("recognizeResultSuccess")));
    // The whole run in order: onStartRecord, then for each file line one volumeChange followed by
    // three recognizePerResult calls, then onStopRecord and the final result.
    assertEquals(List.of("onStartRecord", "volumeChange", "recognizePerResult", "recognizePerResult",
        "recognizePerResult", "volumeChange", "recognizePerResult", "recognizePerResult", "recognizePerResult",
        "onStopRecord", "recognizeResultSuccess"), dart.calls.stream().map(c -> c.method).collect(Collectors.toList()));
    // Index 8 is the third partial result of the second line (0 is the start, 1 and 5 are volume
    // changes, 2 to 4 and 6 to 8 are partials), so it carries seq 1 and that line's full text.
    Map<?, ?> last = (Map<?, ?>) dart.calls.get(8).arguments;
    assertEquals("1 我们 走 吧。", last.get("seq") + " " + last.get("text"));
  }

  @Test
  public void stopRecognizeStopsARun() {
    init(1250000000);
    speech("startRecognize");
    // Waiting for onStartRecord puts the stop inside a running recognition, so the final text
    // covers less than both lines.
    assertNotNull(dart.await("onStartRecord"));
    speech("stopRecognize");
    assertTrue(text(dart.await("recognizeResultSuccess")).length() < "今天 天气 很好。我们 走 吧。".length());
  }

  @Test
  public void nothingIsRecognizedAfterReleaseOrWithoutAUsableInit() {
    // init with only appId replies code "101" instead of null.
    assertEquals("101", ((Map<?, ?>) speech("init", args("appId", 1))).get("code"));
    // With appId 0 the following start must produce no calls; then a valid init is undone by
    // release before starting again.
    init(0);
    speech("startRecognize");
    init(1250000000);
    speech("release");
    speech("startRecognize");
    // Fifty pumps give the looper about half a second of clock for any late event before the empty
    // check.
    for (int i = 0; i < 50; i++) {
      Dart.pump();
    }
    assertTrue(dart.calls.isEmpty());
  }

  @Test
  public void nothingToListenToFails() {
    // With the property cleared there is no file to read, and the failure message names a
    // ClientException.
    System.clearProperty("speech.file");
    init(1250000000);
    speech("startRecognize");
    assertTrue(text(dart.await("recognizeResultFail"), "message").contains("ClientException"));
  }

  /**
   * Fixed projectId, secretId and secretKey with a chosen appId; the reply is null for a usable
   * init.
   */
  private Object init(int appId) {
    return speech("init", args("appId", appId, "projectId", 0, "secretId", "id", "secretKey", "key"));
  }

  private Object speech(String method) {
    return speech(method, null);
  }

  private Object speech(String method, Object arguments) {
    return Dart.call(activity, "flutter_speech_recognize", method, arguments);
  }

  private static String text(MethodCall call) {
    return text(call, "text");
  }

  /**
   * Reads a String entry from the map arguments of a recorded call; a missing key gives null.
   */
  private static String text(MethodCall call, String key) {
    return (String) ((Map<?, ?>) call.arguments).get(key);
  }
}
