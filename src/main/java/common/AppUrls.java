package common;

/** Addresses of the app's server pages, as paths under its address (app.core.Common.prepareUrl makes them whole). */
public class AppUrls {
    /** The page for creating a new channel. */
    public static String getNewChannelUrl() {
        return "/channels/new";
    }
}
