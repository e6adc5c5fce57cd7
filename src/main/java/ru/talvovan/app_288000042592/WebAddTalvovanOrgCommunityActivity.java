package ru.talvovan.app_288000042592;

/**
 * The server's page for creating a new channel (ManageForumsActivity's "+ add"), shown as a web
 * app with the extras that screen gives.
 */
public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {
    @Override
    public String getScreenName() {
        return "WebAddTalvovanOrgCommunityActivity";
    }
}
