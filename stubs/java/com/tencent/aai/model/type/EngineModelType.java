// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.model.type;

public enum EngineModelType {
  EngineModelType16K("16k");

  private final String type;

  EngineModelType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
