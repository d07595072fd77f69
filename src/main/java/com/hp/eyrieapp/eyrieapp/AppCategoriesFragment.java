/*
 * Shows the category names from EyrieTestCatalog.interfaceNames in a list and reports each pick to
 * the host activity, which must implement CategoriesListener. onAttach sets that listener before
 * onCreateView wires up the clicks. In a two-pane layout, detected by the activity having
 * printer_tests_container, the list keeps one checked row. The picked position survives recreation
 * under the "category_selected" key.
 */
package com.hp.eyrieapp.eyrieapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.hp.quorra.eyrieapp.unsecure.R;

/**
 * A Fragment that will display a list of the testing categories available, so that the user can select one and view
 * the different tests available for that category
 */

public class AppCategoriesFragment extends android.support.v4.app.Fragment {

    private ArrayAdapter<String> adapter;
    private EyrieTestCatalog categoryConstants = new EyrieTestCatalog();
    private ListView listView;
    /**
     * Stays -1 until a row is tapped or a saved position is restored. onSaveInstanceState skips
     * the save while it is -1.
     */
    private int selectedPosition = -1;
    private CategoriesListener listener;

    public interface CategoriesListener {
        void onCategorySelected(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

        try {
            adapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_category, R.id.list_item_category_textview, categoryConstants.interfaceNames);
            listView = (ListView) rootView.findViewById(R.id.listview_categories);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is recorded before the listener is told, so a later save keeps
                    // it even if the listener replaces this fragment.
                    selectedPosition = position;
                    listener.onCategorySelected(position);
                    listView.setItemChecked(position, true);
                }
            });

            // The tests container exists only in the two-pane layout, so its presence marks
            // dual-pane mode.
            Boolean dualPane = getActivity().findViewById(R.id.printer_tests_container) != null;

            if (dualPane & listView != null)
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // The saved key is absent when no row was picked before recreation, and then the
            // position stays -1.
            if (savedInstanceState != null && savedInstanceState.containsKey("category_selected"))
                selectedPosition = savedInstanceState.getInt("category_selected");

            if (dualPane & listView != null) {
                if (selectedPosition != -1)
                    listView.setItemChecked(selectedPosition, true);

                // This runs only on a first creation, so it reports the current position, still -1
                // there. After recreation the listener is not called again.
                if (savedInstanceState == null)
                    listener.onCategorySelected(selectedPosition);
            }
        } catch (Exception e) {
            // Setup errors are shown as a toast with the first stack frame, and the inflated view
            // is still returned, possibly with an empty list.
            Toast.makeText(getActivity(), com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.error_categories_fragment) + e.getStackTrace()[0], Toast.LENGTH_LONG).show();
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement CategoriesListener fails here at attach time, with a
            // message that names the activity.
            listener = (CategoriesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCategorySelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (selectedPosition != -1)
            outState.putInt("category_selected", selectedPosition);

        super.onSaveInstanceState(outState);
    }

}
