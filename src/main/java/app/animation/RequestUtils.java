package app.animation;

import java.util.ArrayList;

import system.AppSettings;
import text.StringUtils;

/** Addresses of the app's server. */
public class RequestUtils {
    /**
     * A folder address of the files server (WebDAV under "webdav/" of the app's base address):
     * the path segments added so far, each URL-encoded, and the session it is asked with.
     */
    public static class RequestBuilder {
        private final ArrayList<String> segments = new ArrayList<>();
        private String sessionId;

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void addPathSegment(String segment) {
            segments.add(segment);
        }

        /** The address of the folder the builder names, e.g. base + "webdav/users/17c/42/?sid=...". */
        public String build(RequestBuilder builder) {
            StringBuilder url = new StringBuilder(AppSettings.getBaseUrl()).append("webdav/");
            for (String segment : builder.segments) {
                url.append(StringUtils.encodeText(segment).replace("+", "%20")).append('/');
            }
            if (builder.sessionId != null && builder.sessionId.length() > 0) {
                url.append("?sid=").append(StringUtils.encodeText(builder.sessionId));
            }
            return url.toString();
        }
    }
}
