/*
 * The app's home screen: it hosts the category list and the test list and starts the chosen test.
 * With a fragment_container, the layout is single-pane: the categories fragment is added there,
 * and choosing a category swaps in an AppTestFragment tagged "testFragment". Otherwise a
 * tests_fragment is present and is filled in place. startTest reads the chosen test and category,
 * and either starts the test or first asks for confirmation. The options menu switches debug mode
 * and the language; a language change restarts the activity.
 */
package com.hp.eyrieapp.eyrieapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.QuorraGlobalClass;
import com.hp.eyrieapp.navigation.NavigationActions;
import com.hp.quorra.eyrieapp.unsecure.R;

/**
 * The main activity of the Eyrie App, from which the user can navigate into the different
 * options that the app provides
 */

public class AppMainActivity extends BaseDrawerActivity implements AppCategoriesFragment.CategoriesListener {

    /**
     * Stays -1 until onCategorySelected runs. After recreation startTest recovers it from the test
     * fragment's "position" argument.
     */
    private int selectedCategory = -1;
    private EyrieTestCatalog constants = new EyrieTestCatalog();

    private void disableDebugMode() {
        app.setDebugMode(false);
        Toast.makeText(this, com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.debug_mode_disabled), Toast.LENGTH_SHORT).show();
    }

    private void enableDebugMode() {
        app.setDebugMode(true);
        Toast.makeText(this, com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.debug_mode_enabled), Toast.LENGTH_SHORT).show();
    }

    /**
     * Launches another installed app by package name. A null launch intent means it is not
     * installed, and a failed start also ends in the same toast.
     */
    private void openQrScanner() {
        PackageManager manager = getPackageManager();
        Intent i = manager.getLaunchIntentForPackage("me.scan.android.client");
        if (i == null) {
            Toast.makeText(getApplicationContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The activity restarts after the language is stored, so the screen is built again under the
     * new setting.
     */
    private void switchToEnglish() {
        app.setLanguage(QuorraGlobalClass.defaultLanguage);
        restartActivity();
    }

    private void switchToSpanish() {
        app.setLanguage(QuorraGlobalClass.spanishLanguage);
        restartActivity();
    }

    /**
     * The activity restarts with its own intent, so the original extras carry over.
     */
    private void restartActivity() {
        finish();
        startActivity(getIntent());
    }

    /**
     * In two-pane mode the existing test list is refilled in place. In single-pane mode, picking
     * for example position 2 builds a new AppTestFragment with "position"=2 and replaces the
     * category list with it.
     */
    @Override
    public void onCategorySelected(int position) {
        selectedCategory = position;
        String tag;
        AppTestFragment testFragment;

        if ((testFragment = (AppTestFragment) getSupportFragmentManager().findFragmentById(R.id.tests_fragment)) != null) {
            testFragment.populateTests(position);
        } else {
            // This tag is how startTest finds the single-pane test list.
            tag = "testFragment";
            AppTestFragment newFragment = new AppTestFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            newFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, newFragment, tag);
            // With the back stack entry, Back returns to the category list instead of leaving the
            // activity.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * The requestCode is not checked, so any RESULT_OK starts AppTestActivity with the "test" and
     * "category" values in this activity's private preferences. Each is empty when it was never
     * stored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, AppTestActivity.class);
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            String testName = preferences.getString("test", "");
            String category = preferences.getString("category", "");
            Bundle extras = new Bundle();
            extras.putString("test", testName);
            extras.putString("category", category);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Only the single-pane layout has this container. On recreation the fragment manager
        // restores the existing fragment, so adding one again would give a duplicate.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }

            AppCategoriesFragment firstFragment = new AppCategoriesFragment();

            // The fragment receives this activity's intent extras as its arguments.
            firstFragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, firstFragment, "categoryFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each checkable item flips its own check mark before acting. The debug and language pairs
        // are kept in step by onPrepareOptionsMenu.
        switch (item.getItemId()) {
            case R.id.debug_disable:
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                disableDebugMode();
                return true;
            case R.id.debug_enable:
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                enableDebugMode();
                return true;
            case R.id.english:
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                switchToEnglish();
                return true;
            case R.id.spanish:
                if (item.isChecked()) item.setChecked(false);
                else item.setChecked(true);
                switchToSpanish();
                return true;
            case R.id.action_qrcode:
                openQrScanner();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item that matches the current state is checked when unchecked and unchecked when
        // already checked, so each call flips it.
        if (app.getDebugMode()) {
            if (!menu.findItem(R.id.debug_enable).isChecked())
                menu.findItem(R.id.debug_enable).setChecked(true);
            else menu.findItem(R.id.debug_enable).setChecked(false);
        } else {
            if (!menu.findItem(R.id.debug_disable).isChecked())
                menu.findItem(R.id.debug_disable).setChecked(true);
            else menu.findItem(R.id.debug_disable).setChecked(false);
        }

        // The language is compared to defaultLanguage with ==, and any other value marks the
        // Spanish item.
        if (app.getLanguage() == QuorraGlobalClass.defaultLanguage) {
            if (!menu.findItem(R.id.english).isChecked())
                menu.findItem(R.id.english).setChecked(true);
            else menu.findItem(R.id.english).setChecked(false);
        } else {
            if (!menu.findItem(R.id.spanish).isChecked())
                menu.findItem(R.id.spanish).setChecked(true);
            else menu.findItem(R.id.spanish).setChecked(false);
        }

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Invoked from the xml layout
    public void startTest(View v) {
        String testName;
        AppTestFragment testFragment = null;

        if ((testFragment = (AppTestFragment) getSupportFragmentManager().findFragmentById(R.id.tests_fragment)) != null) {
        } else
            testFragment = (AppTestFragment) getSupportFragmentManager().findFragmentByTag("testFragment");

        testName = testFragment.getSelectedTestName();
        // A recreated activity starts with no category; the restored list keeps it in its arguments.
        if (selectedCategory == -1) selectedCategory = testFragment.getArguments().getInt("position");

        // selectedCategory indexes the same interfaceNames array the category list is built from.
        final String category = constants.interfaceNames[selectedCategory];

        // USB and fax categories and the Ethernet test show an OK/Cancel dialog before anything
        // starts. All other tests start at once in the else branch.
        if (category.equals(constants.usbLabel) || category.equals(constants.faxLabel)
                || testName.equals(constants.testEthernet)) {

            AlertDialog dialog = new AlertDialog.Builder(this).create();

            if (category.equals(constants.usbLabel)) {
                dialog.setTitle(com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.usb_connection_dialog));
                dialog.setMessage(com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.usb_connection_dialog_1));
            } else if (category.equals(constants.faxLabel)) {
                dialog.setTitle(com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.fax_connection_dialog));
                dialog.setMessage(com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.fax_connection_dialog_1));
            } else if (testName.equals(constants.testEthernet)) {
                dialog.setTitle(com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.ethernet_connection_dialog));
                dialog.setMessage(com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.connection_dialog_1));
            }

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On OK, USB tests and the fax control-panel test open AppTestActivity with
                    // the test and category as extras. The fax test and the Ethernet test go
                    // through NavigationActions. Any other fax test starts nothing.
                    if (category.equals(constants.usbLabel) || testName.equals(constants.faxTestControlPanel)) {
                        Intent intent = new Intent(AppMainActivity.this, AppTestActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("test", testName);
                        extras.putString("category", category);
                        intent.putExtras(extras);
                        startActivity(intent);
                    } else if (testName.equals(constants.faxTest) || testName.equals(constants.testEthernet)) {
                        NavigationActions.startTest(AppMainActivity.this, testName, category, null, false, null);
                    }

                }
            });

            // Cancel only closes the dialog, and no test is started.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //De nada
                }
            });

            dialog.show();
        } else {
            NavigationActions.startTest(this, testName, category, null, false, null);
        }
    }

}
