package animation;

import system.AppSettings;

/**
 * The addresses of the app's server requests, built from the "base_url" setting. Markers in
 * upper case between double underscores are replaced by the caller. Without a base URL every
 * address is empty.
 */
public class ApiUrls {
    private static String build(String path) {
        String base = AppSettings.getBaseUrl();
        return base.isEmpty() ? "" : base + path;
    }

    /** The e-mail check; the caller appends the URL-encoded e-mail, then "&token=...&time=...". */
    public static String getEmailCheckBaseUrl() {
        return build("api/check_email?email=");
    }

    /** The registration form's POST, with the markers __TIME__, __KEY__ and __AREA__. */
    public static String getRegistrationUrlTemplate() {
        return build("api/register?time=__TIME__&key=__KEY__&area=__AREA__");
    }

    /** The page listing the regions of the country __COUNTRY_ID__. */
    public static String getRegionsUrl() {
        return build("geo/regions?country=__COUNTRY_ID__");
    }

    /**
     * The page listing what lies under the region __REGION_ID__: its provinces where the country
     * has them, else its cities.
     */
    public static String getProvincesUrl(boolean withProvinces) {
        return build(withProvinces ? "geo/region_parts?region=__REGION_ID__" : "geo/cities?region=__REGION_ID__");
    }

    /** The page listing the cities of the province __REGION_PART_ID__ of the region __REGION_ID__. */
    public static String getCitiesUrl() {
        return build("geo/cities?region=__REGION_ID__&region_part=__REGION_PART_ID__");
    }

    /** The registration page for the web registration screen. */
    public static String getWebRegistrationUrl() {
        return build("web/register");
    }
}
