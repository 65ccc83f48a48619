/*
 * Constants for the app's six custom permission names, each prefixed with the package name,
 * covering push messaging and push providers.
 */
package im.weshine.haipei;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "im.weshine.haipei.permission.C2D_MESSAGE";
    public static final String JPUSH_MESSAGE = "im.weshine.haipei.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE = "im.weshine.haipei.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG = "im.weshine.haipei.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER = "im.weshine.haipei.permission.PUSH_PROVIDER";
    public static final String PUSH_WRITE_PROVIDER = "im.weshine.haipei.permission.PUSH_WRITE_PROVIDER";
  }
}
