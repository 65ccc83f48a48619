/*
 * A process-wide singleton holding one volatile flag on whether Flutter is initialised, so a flag
 * set on one thread is seen by others.
 */
package im.weshine.haipei;

public class Helper {

  private static final Helper helper = new Helper();
  private volatile boolean initFlutter;

  private Helper() {
  }

  public static Helper getHelper() {
    return helper;
  }

  public boolean isInitFlutter() {
    return initFlutter;
  }

  public void setInitFlutter(boolean initFlutter) {
    this.initFlutter = initFlutter;
  }
}
