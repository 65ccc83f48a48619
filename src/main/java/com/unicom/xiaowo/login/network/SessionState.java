package com.unicom.xiaowo.login.network;

/**
 * The state of the current login session; the callbacks reset it when a result is delivered.
 */
public final class SessionState {

  private static volatile int status;
  private static volatile int step;
  private static volatile int count;

  private SessionState() {
  }

  public static void setStatus(int status) {
    SessionState.status = status;
  }

  public static void setStep(int step) {
    SessionState.step = step;
  }

  public static void setCount(int count) {
    SessionState.count = count;
  }
}
