package app.evravik;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.evravik";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
  public static final String API_BASE_URL = System.getProperty("evravik.api.base", "https://stones.example/api");
  public static final String UPDATE_BASE_URL = System.getProperty("evravik.update.base", "https://stones.example/updates");
  public static final String WEB_URL = System.getProperty("evravik.web.url", "https://stones.example");
  public static final String PAYMENTS = "stripe";
  public static final boolean SIMULATED_PURCHASES = false;
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.1.1";
}
