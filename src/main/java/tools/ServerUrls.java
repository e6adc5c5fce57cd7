package tools;

/**
 * Addresses of the community requests on the app's server, as paths that Common.prepareUrl joins
 * to the server address (the base_url setting).
 */
public class ServerUrls {
    /** Creates a community or channel: multipart POST of its fields and logo. */
    public static String getCreateCommunityUrl() {
        return "/community/create";
    }

    /** Gives a community its unique name: __COMMUNITY_ID__ and __NAME__ are filled in by the caller. */
    public static String getCreateOrganizationUrl() {
        return "/community/__COMMUNITY_ID__/unique_name/__NAME__";
    }

    /** Invites users to a community: multipart POST of to, from and users. */
    public static String getCreateChannelUrl() {
        return "/community/invite";
    }
}
