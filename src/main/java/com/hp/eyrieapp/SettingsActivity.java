/*
 * Settings screen built on BaseToolbarActivity: onCreate adds a toolbar layout to the content
 * view, pads the preference list, loads the preferences from XML and listens for changes to
 * report_language. Each change updates that preference's summary through onPreferenceChange and is
 * accepted. Up navigation returns to the parent with CLEAR_TOP.
 */
package com.hp.eyrieapp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.hp.quorra.eyrieapp.unsecure.R;

public class SettingsActivity extends BaseToolbarActivity implements Preference.OnPreferenceChangeListener {

    /**
     * A list preference shows the entry label for the new value, for example value es at index 1
     * shows entries[1]; a value not in the list leaves the summary as it was. Other preferences
     * show the value's string.
     */
    private void updateSummary(Preference preference, Object newValue) {

        String newValueString = newValue.toString();
        CharSequence newSummary = newValueString;

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(newValueString);
            if (index < 0)
                return;
            newSummary = listPreference.getEntries()[index];
        }
        preference.setSummary(newSummary);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public Intent getParentActivityIntent() {
        // CLEAR_TOP finishes the activities above the parent instead of stacking a new copy on
        // top.
        return super.getParentActivityIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        getLayoutInflater().inflate(R.layout.tool_bar, content);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object

        int dpValue = 2;
        int pxValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                getResources().getDisplayMetrics());

        int vertical_dp = (int) (getResources().getDimension(R.dimen.activity_vertical_margin) / getResources().getDisplayMetrics().density); // get vertical padding from dimens.xml
        // Example: a 16dp margin at density 2 reads as 32px, divides back to 16dp, adds 40 for
        // 56dp and becomes 112px of top padding; the sides get 2dp, which is 4px at that density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, vertical_dp + 40, getResources().getDisplayMetrics()); // apply it as padding
        int balance_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()); // apply it as padding
        getListView().setPadding(pxValue, padding, pxValue, balance_padding); // apply the padding

        // Goes through the delegate, so the action bar exists and Up can be enabled on the next
        // line.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // add Prefs from XML
        addPreferencesFromResource(R.xml.pref_general);
        findPreference("report_language").setOnPreferenceChangeListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateSummary(preference, newValue);
        // Returning true accepts the value so the preference stores it.
        return true;
    }

}
