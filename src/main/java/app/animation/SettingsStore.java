package app.animation;

/**
 * The state of the app's update: 1 when a newer version is required, 0 when one is offered,
 * -1 when the app is up to date.
 */
public class SettingsStore {
    public static int getUpdateState() {
        return config.AppFlags.isUpdateUrgent() ? 1 : config.AppFlags.hasUpdate() ? 0 : -1;
    }
}
