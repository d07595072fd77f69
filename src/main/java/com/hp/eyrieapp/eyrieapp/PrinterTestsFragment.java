package com.hp.eyrieapp.eyrieapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.quorra.eyrieapp.unsecure.R;

/**
 * The printer-mode pane: the category list above tests_fragment_container, where the activity
 * puts the tests of the chosen category through this fragment's child fragment manager.
 */
public class PrinterTestsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_tests, container, false);
    }
}
