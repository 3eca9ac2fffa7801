package info.tbz.webapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "info.tbz.energienetzemittelrhein";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "enm";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "3.0";
  public static final boolean PRODUCTION = true;
  public static final boolean LOGGING = false;
}
