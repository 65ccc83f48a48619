// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.listener;

import com.tencent.aai.model.AudioRecognizeRequest;

public interface AudioRecognizeTimeoutListener {
  void onFirstVoiceFlowTimeout(AudioRecognizeRequest request);

  void onNextVoiceFlowTimeout(AudioRecognizeRequest request);
}
