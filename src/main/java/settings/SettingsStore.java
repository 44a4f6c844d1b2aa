/*
 * Key-value settings access; SearchTask reads the profile through it via Settings.
 */
package settings;

public interface SettingsStore {

    String getString(String key, String defaultValue);

    void putString(String key, String value);

    boolean getBoolean(String key, boolean defaultValue);
}
