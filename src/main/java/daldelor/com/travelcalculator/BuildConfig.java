package daldelor.com.travelcalculator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "daldelor.com.travelcalculator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "main";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.3";
  // Fields from build type: release
  public static final boolean NO_AD = false;
  public static final String MY_DEVICE_ID = "YOUR_TEST_DEVICE_ID";
  public static final String ADMOD_ID = "YOUR_ADMOB_APP_ID";
  public static final String CURRENCY_URL = "https://www.apilayer.net/api/live?format=1&access_key=";
  public static final String CURRENCY_API_KEY = "YOUR_CURRENCY_API_KEY";
}
