// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.model.type;

public class AudioRecognizeTemplate {
  private final String engineModelType;
  private final int filterDirty;
  private final int filterModal;

  public AudioRecognizeTemplate(String engineModelType, int filterDirty, int filterModal) {
    this.engineModelType = engineModelType;
    this.filterDirty = filterDirty;
    this.filterModal = filterModal;
  }
}
