/*
 * The activity only hosts SettingsFragment. The fragment builds the storage location choices from
 * two folder paths, sets the selection from AppPrefs and writes changes back through it. It shows
 * the cache size as the clearcache summary and redraws it after the location changes or the cache
 * is cleared. While the fragment exists it hears every shared preference change, so it can send
 * push opt-in changes to the server.
 */
package ui.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.thebestyou.bestyou.R;

import push.PushRegistrar;

/**
 * The settings AppPrefs reads, kept in the default shared preferences under AppPrefs' keys, and
 * the storage: its location (the folders CacheDirectory knows), its size and clearing it.
 */
public class SettingsActivity extends BaseActivity {

    public static void open(FragmentActivity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on first creation; after recreation the framework restores
        // it, and replacing it again would swap in a new instance.
        if (savedInstanceState == null) {
            // This is the platform fragment manager, because PreferenceFragment is a platform
            // fragment.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
            Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // This registration is undone in onDestroy; without that, the listener would outlive
            // the fragment.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // The default storage folder (external when there is one) and the app's own folder
            String standard = CacheDirectory.getDefaultStorageDir(getActivity()).getPath();
            String device = getActivity().getFilesDir().getPath();
            ListPreference location = (ListPreference) findPreference("prefsstoragelocation");
            // When the default folder is the app's own folder, only one entry is offered, so the
            // same path is not listed twice.
            if (standard.equals(device)) {
                location.setEntries(new CharSequence[]{getString(R.string.settings_storage_device)});
                location.setEntryValues(new CharSequence[]{device});
            } else {
                location.setEntries(new CharSequence[]{getString(R.string.settings_storage_external), getString(R.string.settings_storage_device)});
                location.setEntryValues(new CharSequence[]{standard, device});
            }
            // The selection shown comes from AppPrefs rather than from the preference's own stored
            // value; a path that matches no entry leaves nothing selected.
            location.setValue(AppPrefs.getStorageLocation(getActivity()));
            location.setOnPreferenceChangeListener(this);
            findPreference("clearcache").setOnPreferenceClickListener(this);
            showCacheSize();
        }

        private void showCacheSize() {
            findPreference("clearcache").setSummary(getString(R.string.settings_cache_size, IssueFiles.getCacheSizeMb(getActivity())));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true also lets the ListPreference keep the new value; the size is shown
            // again because the location has changed.
            AppPrefs.setStorageLocation(getActivity(), (String) newValue);
            showCacheSize();
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The summary is refreshed after clearing, so it shows the size that is left.
            IssueFiles.clearCache(getActivity());
            showCacheSize();
            return true;
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        /** A changed push opt-in reaches the server with this device's registration. */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            String registrationId = AppPrefs.getRegistrationId(getActivity());
            // Only keys starting with "optin" count, and nothing is sent while the device has no
            // registration id.
            if (key.startsWith("optin") && !registrationId.isEmpty()) {
                PushRegistrar.register(getActivity(), registrationId);
            }
        }
    }
}
