// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.listener;

import com.tencent.aai.model.AudioRecognizeRequest;

public interface AudioRecognizeStateListener {
  void onStartRecord(AudioRecognizeRequest request);

  void onStopRecord(AudioRecognizeRequest request);

  void onVoiceFlowStart(AudioRecognizeRequest request, int seq);

  void onVoiceFlowStartRecognize(AudioRecognizeRequest request, int seq);

  void onVoiceFlowFinishRecognize(AudioRecognizeRequest request, int seq);

  void onVoiceFlowFinish(AudioRecognizeRequest request, int seq);

  void onVoiceVolume(AudioRecognizeRequest request, int volume);
}
