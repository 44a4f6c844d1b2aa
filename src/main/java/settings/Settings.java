package settings;

/**
 * Holds the app's settings store, which sets itself here when it is created.
 */
public class Settings {

    private static SettingsStore store;

    /**
     * Null until a store has called set().
     */
    public static SettingsStore get() {
        return store;
    }

    public static void set(SettingsStore settingsStore) {
        store = settingsStore;
    }
}
