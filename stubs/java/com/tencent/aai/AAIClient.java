// Stand-in for the speech recognition SDK's client (com.tencent.aai: a cloud service and the
// microphone, not served here). It "hears" the text of its data source, one utterance a line, and
// reports as the service would: the start of recording, per utterance the voice flow, a volume,
// growing slices and the segment, then the end of recording and the whole text. Nothing to listen
// to is a failure; nothing heard is the first-voice time-out.
package com.tencent.aai;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.listener.AudioRecognizeTimeoutListener;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;
import com.tencent.aai.model.type.AudioRecognizeConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AAIClient {

  private final Set<Integer> running = ConcurrentHashMap.newKeySet();

  public AAIClient(Context context, int appId, int projectId, String secretId, String secretKey,
      AbsCredentialProvider credentialProvider) throws ClientException {
    if (appId <= 0 || TextUtils.isEmpty(secretId) || TextUtils.isEmpty(secretKey)) {
      throw new ClientException("invalid appId or keys");
    }
  }

  /** Runs on the caller's thread until the text is heard or the request is stopped. */
  public void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
      AudioRecognizeStateListener stateListener, AudioRecognizeTimeoutListener timeoutListener,
      AudioRecognizeConfiguration configuration) {
    List<String> utterances;
    try {
      utterances = request.getDataSource().listen();
    } catch (IOException e) {
      resultListener.onFailure(request, new ClientException("audio source: " + e.getMessage()), null);
      return;
    }
    int id = request.getRequestId();
    String voiceId = UUID.randomUUID().toString();
    running.add(id);
    stateListener.onStartRecord(request);
    if (utterances.isEmpty()) {
      pause(configuration.getAudioFlowSilenceTimeOut());
      timeoutListener.onFirstVoiceFlowTimeout(request);
    }
    StringBuilder text = new StringBuilder();
    for (int seq = 0; seq < utterances.size() && running.contains(id); seq++) {
      String utterance = utterances.get(seq);
      stateListener.onVoiceFlowStart(request, seq);
      stateListener.onVoiceVolume(request, Math.min(100, utterance.length() * 10));
      stateListener.onVoiceFlowStartRecognize(request, seq);
      StringBuilder slice = new StringBuilder();
      for (String word : utterance.split(" ")) {
        if (!running.contains(id)) {
          break;
        }
        pause(configuration.getMinVolumeCallbackTime());
        slice.append(slice.length() == 0 ? "" : " ").append(word);
        resultListener.onSliceSuccess(request, new AudioRecognizeResult(seq, slice.toString(), voiceId), seq);
      }
      stateListener.onVoiceFlowFinishRecognize(request, seq);
      resultListener.onSegmentSuccess(request, new AudioRecognizeResult(seq, slice.toString(), voiceId), seq);
      stateListener.onVoiceFlowFinish(request, seq);
      text.append(slice);
    }
    running.remove(id);
    stateListener.onStopRecord(request);
    resultListener.onSuccess(request, text.toString());
  }

  /** Stops the request with this id; false when it is not running. */
  public boolean stopAudioRecognize(int requestId) {
    return running.remove(requestId);
  }

  public void release() {
    running.clear();
  }

  private static void pause(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
