// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.auth;

public class LocalCredentialProvider extends AbsCredentialProvider {
  private final String secretKey;

  public LocalCredentialProvider(String secretKey) {
    this.secretKey = secretKey;
  }
}
