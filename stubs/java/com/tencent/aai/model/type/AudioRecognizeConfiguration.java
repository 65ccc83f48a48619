// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.model.type;

public class AudioRecognizeConfiguration {
  private final int audioFlowSilenceTimeOut;
  private final int minVolumeCallbackTime;

  private AudioRecognizeConfiguration(Builder builder) {
    audioFlowSilenceTimeOut = builder.audioFlowSilenceTimeOut;
    minVolumeCallbackTime = builder.minVolumeCallbackTime;
  }

  /** Milliseconds without voice before the first-voice time-out. */
  public int getAudioFlowSilenceTimeOut() {
    return audioFlowSilenceTimeOut;
  }

  /** Milliseconds between volume reports, the pace at which speech is heard. */
  public int getMinVolumeCallbackTime() {
    return minVolumeCallbackTime;
  }

  /** Silence detection and sensitivity change nothing in what a text is heard as. */
  public static class Builder {
    private int audioFlowSilenceTimeOut = 5000;
    private int minVolumeCallbackTime = 80;

    public Builder setSilentDetectTimeOut(boolean silentDetectTimeOut) {
      return this;
    }

    public Builder audioFlowSilenceTimeOut(int millis) {
      audioFlowSilenceTimeOut = millis;
      return this;
    }

    public Builder minAudioFlowSilenceTime(int millis) {
      return this;
    }

    public Builder minVolumeCallbackTime(int millis) {
      minVolumeCallbackTime = millis;
      return this;
    }

    public Builder sensitive(float sensitive) {
      return this;
    }

    public AudioRecognizeConfiguration build() {
      return new AudioRecognizeConfiguration(this);
    }
  }
}
