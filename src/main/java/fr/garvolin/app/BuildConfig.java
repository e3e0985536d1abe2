package fr.garvolin.app;

/**
 * Codegen BuildConfig pour l'application.
 * The server base URLs are settings: a system property (garvolin.*) overrides the default.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fr.garvolin.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "1.0.0-rc25";
  public static final String GRAPHHOPPER_API_KEY = "";
  public static final String STRAVA_CLIENT_ID = "";
  public static final String STRAVA_CLIENT_SECRET = "";
  public static final String ROUTING_ENGINE = "brouter";
  public static final String BROUTER_BASE_URL = System.getProperty("garvolin.brouterBaseUrl", "http://192.168.91.50/brouter");
  public static final String BROUTER_SEGMENTS_URL = System.getProperty("garvolin.brouterSegmentsUrl", "http://192.168.91.50/segments4");
  public static final String LIVE_SHARE_URL = System.getProperty("garvolin.liveShareUrl", "http://192.168.91.50");
  public static final String DEV_SERVER_URL = System.getProperty("garvolin.devServerUrl", "http://192.168.91.48:8080");
  public static final String MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty";
  public static final String ROUTING_BASE_URL = "https://graphhopper.com/api/1/";
  public static final String PRIVACY_URL = "";
  // Base URLs of the geocoders and the weather service: settings like the ones above.
  public static final String BAN_BASE_URL = System.getProperty("garvolin.banBaseUrl", "https://data.geopf.fr/geocodage/search");
  public static final String PHOTON_BASE_URL = System.getProperty("garvolin.photonBaseUrl", "https://photon.komoot.io/");
  public static final String WEATHER_BASE_URL = System.getProperty("garvolin.weatherBaseUrl", "https://api.met.no/weatherapi/locationforecast/2.0");
  public static final String PREMIUM_PRODUCT_ID = "garvolin_premium";
  public static final boolean MONETIZATION_ENABLED = false;
}
