/*
 * Builds the settings screen in code: one text preference for the download folder, stored as
 * "folder" in the "app" preferences that Audio.folder reads. The summary shows the current folder
 * and changes along with each edit.
 */
package my.music;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * The one setting the app has: the folder that downloads go to and that "Загруженные" lists. It is
 * kept as "folder" in the "app" preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the preference is added, so its value is kept in "app" rather than in
        // the activity's default preferences.
        getPreferenceManager().setSharedPreferencesName("app");
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        EditTextPreference folder = new EditTextPreference(this);
        folder.setKey("folder");
        folder.setTitle("Папка загрузок");
        // Audio.folder returns the stored folder or the shared music default, so the field opens
        // on the folder actually in use.
        folder.setDefaultValue(Audio.folder(this));
        screen.addPreference(folder);
        // Read after addPreference, by which time the stored or default value has been loaded into
        // the preference.
        folder.setSummary(folder.getText());
        folder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                preference.setSummary((String) value);
                // Returning true lets the new value be saved.
                return true;
            }
        });
        setPreferenceScreen(screen);
    }
}
