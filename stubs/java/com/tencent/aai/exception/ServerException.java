// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.exception;

public class ServerException extends Exception {
  public ServerException(String message) {
    super(message);
  }
}
