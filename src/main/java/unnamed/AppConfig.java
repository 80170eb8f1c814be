/*
 * Fixed build settings as compile-time constants: debug off, library package, release build type,
 * empty flavor, and version code and name.
 */
package unnamed;

/**
 * 构建配置信息。
 * 
 */
public final class AppConfig {
  /**
   * 是否Debug模式。
   */
  public final static boolean DEBUG           = false;
  public final static String  LIBRARY_PACKAGE = "net.example.communication";
  public final static String  BUILD_TYPE      = "release";
  public final static String  FLAVOR          = "";
  public final static int     VERSION_CODE    = 1;
  public final static String  VERSION_NAME    = "1.0";
}
