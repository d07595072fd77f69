/*
 * Shows the tests of one category in a spinner and passes each choice to the host activity by
 * clicking its submit button. The category position comes from the fragment arguments or, after
 * recreation, from saved state. populateTests fills the spinner from the catalog, installs the
 * selection listener and opens the dropdown. selectedPosition and selectedTest are written in
 * onSaveInstanceState and read back in onCreateView.
 */
package com.hp.eyrieapp.eyrieapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.eyrieapp.ui.CustomSpinnerTests;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.util.ArrayList;
import java.util.Arrays;

public class AppTestFragment extends Fragment {

    private Spinner testSpinner;
    private Button submitButton;
    private int selectedPosition; // current category position
    private int selectedTest; // current test position
    /**
     * Supplies the test names for a category position through getTestList.
     */
    private EyrieTestCatalog testCatalog;

    /**
     * -1 in both fields means no category and no test chosen yet.
     */
    public AppTestFragment() {
        selectedPosition = -1;
        selectedTest = -1;
        testCatalog = new EyrieTestCatalog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // If activity recreated (such as from screen rotate), restore
        // the previous category position selection set
        if (savedInstanceState != null) {
            // The keys checked here are the ones onSaveInstanceState writes.
            if (savedInstanceState.containsKey("position")) {
                selectedPosition = savedInstanceState.getInt("position");
            }
            if (savedInstanceState.containsKey("selected_test")) {
                selectedTest = savedInstanceState.getInt("selected_test");
            }
        }

        return inflater.inflate(R.layout.tests_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Both widgets are looked up in the host activity's layout, not in this fragment's view,
        // so the host must contain them.
        submitButton = (Button) getActivity().findViewById(R.id.btnSubmit);

        testSpinner = (CustomSpinnerTests) getActivity().findViewById(R.id.spinnerTests);

        Bundle args = getArguments();
        // Arguments take priority over the restored selectedPosition. If the "position" key is
        // missing, getInt returns 0, so the first category is used.
        if (args != null) {
            // Set test based on argument passed in
            int position = args.getInt("position");
            populateTests(position);

        } else if (selectedPosition != -1) {
            // Set test accordingly to local variable
            populateTests(selectedPosition);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    public String getSelectedTestName(){

        // String.valueOf turns an empty selection into the text "null" instead of throwing.
        return String.valueOf(testSpinner.getSelectedItem());
    }

    public int getSelectedTestPosition(){

        // Returns -1 (AdapterView.INVALID_POSITION) when nothing is selected.
        return testSpinner.getSelectedItemPosition();
    }

    /**
     * Remembers the category first, so the listener and the final check below see the new
     * position.
     */
    public void populateTests(final int position) {
        //First lets get values for the spinner
        selectedPosition = position;

        ArrayList<String> spinnerList = this.testCatalog.getTestList(position);

        // When the catalog has no list for this position, a toast is shown and an empty list is
        // used, so the adapter is never given null.
        if (spinnerList == null) {
            Toast.makeText(getActivity(), ResourceStrings.getString2(R.string.test_fragment_error), Toast.LENGTH_SHORT).show();
            String[] temp = new String[0];
            spinnerList = new ArrayList<String>(Arrays.asList(temp));
        }

        final ArrayAdapter<String> spinnerAdapter;
        spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.custom_main_entry_spinner_item, spinnerList);

        spinnerAdapter.setDropDownViewResource(R.layout.custom_main_entry_drop_down_item);

        testSpinner.setAdapter(spinnerAdapter);
        // Selects the first test without animation before the listener is installed.
        testSpinner.setSelection(0, false);

        testSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This position is the index of the test within the list, not the category
                // position passed to populateTests.
                selectedTest = position;

                // Notify activity that test has changed.
                if ((selectedTest != -1) && (selectedPosition != -1)) {
                    // Clicking the submit button is how the host activity learns that the test
                    // changed.
                    submitButton.performClick();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        // Open the test list once a category is set
        if (selectedPosition != -1) {
            // Opens the dropdown at once; this is skipped only when populateTests was called with
            // -1.
            testSpinner.performClick();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Store the current position, which corresponds to the test list.
        outState.putInt("position", selectedPosition);
        // Store the currently selected test within the test list.
        outState.putInt("selected_test", selectedTest);
    }
}
