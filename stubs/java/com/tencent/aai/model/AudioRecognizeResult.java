// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.model;

public class AudioRecognizeResult {
  private final int seq;
  private final String text;
  private final String voiceId;

  public AudioRecognizeResult(int seq, String text, String voiceId) {
    this.seq = seq;
    this.text = text;
    this.voiceId = voiceId;
  }

  public int getSeq() {
    return seq;
  }

  public String getText() {
    return text;
  }

  public String getVoiceId() {
    return voiceId;
  }
}
