// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.config;

public class ClientConfiguration {
  private static int maxAudioRecognizeConcurrentNumber;
  private static int maxRecognizeSliceConcurrentNumber;

  public static void setMaxAudioRecognizeConcurrentNumber(int number) {
    maxAudioRecognizeConcurrentNumber = number;
  }

  public static void setMaxRecognizeSliceConcurrentNumber(int number) {
    maxRecognizeSliceConcurrentNumber = number;
  }
}
