// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.exception;

public class ClientException extends Exception {
  public ClientException(String message) {
    super(message);
  }
}
