/*
 * Hosts the diagnostics app's main screen: a navigation drawer, a list of test categories, the
 * tests in the chosen category, and a test execution area. The layout decides the mode: if it has
 * a printer tests container, the tests list and execution fragment sit side by side; otherwise
 * each fragment replaces the previous one in one container. Selecting a category stores its index
 * and shows the tests; the Start button reads the selected test and either builds a
 * TestExecutionFragment or hands off to NavigationActions. Results returned from other activities
 * are staged in onActivityResult and committed in onPostResume. Test start hooks set
 * animationState, and onWindowFocusChanged draws the matching port animation from that shared
 * state.
 */
package com.hp.eyrieapp.eyrieapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.NavigationAdapter;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.eyrieapp.util.logging.QuorraTestLogView;
import com.hp.eyrieapp.navigation.NavigationActions;
import com.hp.quorra.eyrieapp.unsecure.R;

/**
 * Drawer activity that receives category clicks from AppCategoriesFragment and owns the fragment
 * swaps and connection animations for running a test.
 */
public class AppMainEntryPointActivity extends BaseDrawerActivity implements
        AppCategoriesFragment.CategoriesListener
{
    //Variables
    private ImageView portAnimationView;
    /**
     * The icon and layout fields are looked up again on every onWindowFocusChanged call, so
     * resetAnimations only works after that method has run at least once.
     */
    private ImageView usbIcon;
    private ImageView routerIcon;
    private ImageView ethernetIcon;
    private LinearLayout ethLayout;
    private LinearLayout faxLayout;
    /**
     * True when the layout contains the printer tests container, chosen in onCreate; it picks both
     * the fragment container ids and the printer or phone animation drawables.
     */
    private boolean printerMode;
    /**
     * Current tests list, set by onCategorySelected or found again by its "tests" tag in
     * startTest.
     */
    private AppTestFragment testFragment;
    /**
     * Execution fragment built in onActivityResult and kept until onPostResume adds it.
     */
    private TestExecutionFragment executionFragment;
    /**
     * 0 means no animation, 1 is the Ethernet test, 2 the fax test, 3 the USB test and 4 the Wi-Fi
     * test. The hooks below set it and onWindowFocusChanged draws it.
     */
    private int animationState = 0;
    /**
     * Begun in onActivityResult but committed only in onPostResume, when pendingTestResult is set.
     */
    private FragmentTransaction pendingTransaction;
    /**
     * Maps the selected category index to its interface name and supplies the labels that steer
     * startTest and launchTestExecution.
     */
    private EyrieTestCatalog testCatalog = new EyrieTestCatalog();
    /**
     * Set by a successful activity result and always cleared at the end of onPostResume, so a
     * staged result is applied at most once.
     */
    private boolean pendingTestResult = false;


    /**
     * Handles the USB, fax and variableLabel paths that startTest routes here. The fax
     * control-panel test is matched before the plain fax test. Any other category and test pair
     * leaves the transaction untouched.
     */
    private void launchTestExecution(String category, String test, int position, FragmentTransaction transaction) {
        // Each branch removes whatever fragment is in the execution container and adds a fresh one
        // with the same tag, so later tag lookups find the new fragment.
        if(category.equals(testCatalog.usbLabel) || test.equals(testCatalog.faxTestControlPanel) || category.equals(testCatalog.variableLabel)){
            Bundle bundle = new Bundle();
            bundle.putString("test", test);
            bundle.putString("category", category);
            bundle.putInt("testPosition", position);
            // This local variable shadows the field, so the fragment staged by onActivityResult is
            // not replaced here.
            TestExecutionFragment executionFragment = new TestExecutionFragment();
            executionFragment.setArguments(bundle);
            // In printer mode the execution area is a separate container beside the tests list; on
            // a phone the single fragment container is reused.
            if(printerMode) {
                transaction.remove(getSupportFragmentManager().findFragmentById(R.id.test_execution_container));
                transaction.add(R.id.test_execution_container, executionFragment, "TEST_EXECUTION_FRAGMENT_TAG");
            }
            else {
                transaction.remove(getSupportFragmentManager().findFragmentById(R.id.fragment_container));
                transaction.add(R.id.fragment_container, executionFragment, "TEST_EXECUTION_FRAGMENT_TAG");
            }
            transaction.commit();
        }
        else if((test.equals(testCatalog.faxTest)) || (category.equals(testCatalog.ethernetLabel))) {
            // Fax and Ethernet tests are run by NavigationActions, which gets the fragment
            // currently shown in the execution area.
            android.support.v4.app.Fragment fragment = null;
            if(printerMode) {
                fragment = getSupportFragmentManager().findFragmentById(R.id.test_execution_container);
            }
            else {
                fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            }
            NavigationActions.startTest(this, test, category, transaction, printerMode, fragment);
        }
    }

    @Override
    public void onCategorySelected(int position){
        // selectedIndex is read later by startTest to find the category name in testCatalog.
        selectedIndex = position;
        testFragment = new AppTestFragment();

        FragmentTransaction transaction;
        Bundle arguments = new Bundle();
        // The position is stored in the arguments so startTest can recover the category after the
        // activity is recreated and this field is lost.
        arguments.putInt("position", position);
        testFragment.setArguments(arguments);

        if(printerMode) {
            // In printer mode the tests list lives inside PrinterTestsFragment, so its child
            // fragment manager is used when that fragment exists; otherwise the activity's manager
            // is used.
            android.support.v4.app.Fragment mfrag = getSupportFragmentManager().findFragmentByTag("PRINTER_TESTS_FRAGMENT_TAG");

            if(mfrag == null)
                transaction = getSupportFragmentManager().beginTransaction();
            else
                transaction = mfrag.getChildFragmentManager().beginTransaction();

            // The "tests" tag is the key startTest uses to find this fragment again.
            transaction.replace(R.id.tests_fragment_container, testFragment, "tests");
        }
        else {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, testFragment, "tests");
        }

        transaction.commit();
    }

    @Override
    protected void logDebug(String message) {
        // Keeps the latest message in debugData, which buildReport returns.
        debugData = message;
        super.logDebug(message);
    }

    @Override
    public void onEthernetTestStartHook() {
        // Ethernet animation; calling onWindowFocusChanged with the current focus starts it at
        // once if the window is focused.
        animationState = 1;
        onWindowFocusChanged(hasWindowFocus());
    }

    @Override
    public void onFaxTestStartHook() {
        // Fax animation, which also animates the secondary USB port view.
        animationState = 2;
        onWindowFocusChanged(hasWindowFocus());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // These request codes only clear the drawer selection
        boolean clearsSelection = requestCode == 10 || requestCode == 11
                || requestCode == 12 || requestCode == 13 || requestCode == 15;

        // For example, requestCode 14 with RESULT_OK stages an execution fragment, requestCode 12
        // only clears the drawer selection, and requestCode 1 shows the Wi-Fi address instead.
        if (resultCode == RESULT_OK && requestCode != 1 && !clearsSelection) {

            // Test and category names come from this activity's private preferences and default to
            // empty strings when they are missing.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            String testName = settings.getString("test", "");
            String categoryName = settings.getString("category", "");

            Bundle bundle = new Bundle();
            bundle.putString("test", testName);

            bundle.putString("category", categoryName);
            executionFragment = new TestExecutionFragment();
            executionFragment.setArguments(bundle);
            // The transaction is only begun here; onPostResume commits it after the activity has
            // resumed and its fragment state has been restored.
            pendingTransaction = getSupportFragmentManager().beginTransaction();
            pendingTestResult = true;
        }

        // Clear selection
        if (clearsSelection) {
            ((NavigationAdapter) recyclerAdapter).clearSelection();
        }

        // getPreferences(0) reads the same private preferences as above, because MODE_PRIVATE is
        // 0; networkType defaults to 0 when unset.
        if(requestCode == 1) {
            if (resultCode == RESULT_OK) {
                SharedPreferences preferences = getPreferences(0);
                int networkType = preferences.getInt("networkType", 0);
                showWifiAddress(this,networkType,null);
            }
            // The selection is cleared for request code 1 whatever the result code.
            if(recyclerAdapter!=null)
                ((NavigationAdapter) recyclerAdapter).clearSelection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the activity view
        setContentView(R.layout.activity_main_entry_point);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        logView = (QuorraTestLogView)findViewById(R.id.appTestslog);

        recyclerView= (RecyclerView) findViewById(R.id.recycler_view);
        /**Recycler View has a fixed size */
        if(recyclerView!=null) {
            recyclerView.setHasFixedSize(true);
        }

        /**Initializing the recycler view so that
         it can be shown in the drawer */
        recyclerAdapter = new NavigationAdapter(this,navigationTitles, navigationIcons,
                getString(R.string.app_name), R.drawable.navigation_icon);

        recyclerView.setAdapter(recyclerAdapter);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        //Drawer Toggle is made so that the state of drawer open and close can be checked
        drawerLayout=(DrawerLayout)findViewById(R.id.drawer_layout);

        // Both callbacks only defer to the base toggle; syncState below aligns the toolbar icon
        // with the drawer state.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.open_drawer,R.string.close_drawer){
            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(final View drawerView){
                super.onDrawerClosed(drawerView);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The layout variant chooses the mode. printerMode is set before the early return, so a
        // recreated activity still knows its mode while the fragment manager restores the
        // fragments.
        if (findViewById(R.id.printer_tests_container) == null) {
            printerMode = false;
            if (savedInstanceState != null) {
                // A restored activity skips the adds, which would otherwise put duplicate
                // fragments on top of the restored ones.
                return;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            AppCategoriesFragment categoriesFragment = new AppCategoriesFragment();
            transaction.replace(R.id.fragment_container, categoriesFragment, "CATEGORIES_FRAGMENT_TAG");
            transaction.commit();

        } else {
            printerMode = true;
            if (savedInstanceState != null) {
                return;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            PrinterTestsFragment testsFragment = new PrinterTestsFragment();
            transaction.replace(R.id.printer_tests_container, testsFragment, "PRINTER_TESTS_FRAGMENT_TAG");
            transaction.commit();

            // A second transaction places an initial execution fragment, so the later remove calls
            // in launchTestExecution and onPostResume find a fragment in this container.
            transaction = getSupportFragmentManager().beginTransaction();
            TestExecutionFragment executionFragment = new TestExecutionFragment();
            transaction.replace(R.id.test_execution_container, executionFragment, "TEST_EXECUTION_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Completes the work staged in onActivityResult by swapping the shown fragment for the
        // staged execution fragment under the shared tag.
        if (pendingTestResult) {
            int containerId;
            android.support.v4.app.FragmentManager fragmentManager;
            if(printerMode) {
                fragmentManager = getSupportFragmentManager();
                containerId = R.id.test_execution_container;
            }
            else {
                fragmentManager = getSupportFragmentManager();
                containerId = R.id.fragment_container;
            }
            android.support.v4.app.Fragment oldFragment = fragmentManager.findFragmentById(containerId);
            pendingTransaction.remove(oldFragment);
            pendingTransaction.add(containerId, executionFragment, "TEST_EXECUTION_FRAGMENT_TAG");
            pendingTransaction.commit();
        }
        pendingTestResult = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Views are looked up on each call because the visible layout may have changed since the
        // last focus change.
        usbIcon = (ImageView)findViewById(R.id.usb);
        routerIcon = (ImageView)findViewById(R.id.router);
        ethernetIcon = (ImageView)findViewById(R.id.ethernet);
        ethLayout = (LinearLayout)findViewById(R.id.eth_animation_layout);
        faxLayout = (LinearLayout)findViewById(R.id.fax_animation_layout);
        try {
            // State 0 skips everything, so a reset activity only refreshes the cached views.
            if(animationState != 0){
                ImageView secondaryImageView = null;
                View view;
                // States 1 and 2 have their own animation views, and fax also has a secondary USB
                // port view; states 3 and 4 share port_animation.
                if (animationState == 1 || animationState == 2) {
                    if (animationState == 1) {
                        view = findViewById(R.id.eth_animation);
                        portAnimationView = (ImageView) view;
                    }
                    else{
                        view = findViewById(R.id.fax_animation);
                        portAnimationView = (ImageView) view;
                        secondaryImageView = (ImageView)findViewById(R.id.fax_usb_port_animation);
                    }
                }
                else{
                    view = findViewById(R.id.port_animation);
                    portAnimationView = (ImageView) view;
                }

                portAnimationView.setAdjustViewBounds(true);
                portAnimationView.setScaleType(ImageView.ScaleType.CENTER);
                if(secondaryImageView != null) {
                    secondaryImageView.setAdjustViewBounds(true);
                    secondaryImageView.setScaleType(ImageView.ScaleType.CENTER);
                }

                // For example, state 3 in printer mode gives port_animation the cable_animation
                // background, shows only the USB icon, and hides the Ethernet and fax layouts.
                if(animationState == 3){ //usb
                    if(printerMode) {
                        portAnimationView.setBackgroundResource(R.drawable.cable_animation);
                    }
                    else{
                        portAnimationView.setBackgroundResource(R.drawable.cable_animation_phone);
                    }
                    usbIcon.setVisibility(View.VISIBLE);
                    routerIcon.setVisibility(View.GONE);
                    ethernetIcon.setVisibility(View.GONE);
                    ethLayout.setVisibility(View.GONE);
                    faxLayout.setVisibility(View.GONE);
                }
                else if(animationState == 4){ //wifi
                    portAnimationView.setBackgroundResource(R.drawable.wifi_animation);
                    usbIcon.setVisibility(View.GONE);
                    routerIcon.setVisibility(View.GONE);
                    ethernetIcon.setVisibility(View.GONE);
                    ethLayout.setVisibility(View.GONE);
                    faxLayout.setVisibility(View.GONE);
                }
                else {
                    if (animationState == 1) { //ethernet
                        if(printerMode) {
                            portAnimationView.setBackgroundResource(R.drawable.eth_animation);
                        }
                        else{
                            portAnimationView.setBackgroundResource(R.drawable.eth_animation_phone);
                        }
                        usbIcon.setVisibility(View.GONE);
                        routerIcon.setVisibility(View.VISIBLE);
                        ethernetIcon.setVisibility(View.VISIBLE);
                        ethLayout.setVisibility(View.VISIBLE);
                        faxLayout.setVisibility(View.GONE);
                    }
                    else if (animationState == 2){ //fax
                        if(printerMode) {
                            portAnimationView.setBackgroundResource(R.drawable.fax_animation);
                        }
                        else{
                            portAnimationView.setBackgroundResource(R.drawable.fax_animation_phone);
                        }
                        // secondaryImageView is non-null here because state 2 set it above; a view
                        // missing from the layout instead raises the NullPointerException handled
                        // below.
                        if(printerMode) {
                            secondaryImageView.setBackgroundResource(R.drawable.cable_animation);
                        }
                        else{
                            secondaryImageView.setBackgroundResource(R.drawable.cable_animation_phone);
                        }
                        usbIcon.setVisibility(View.GONE);
                        routerIcon.setVisibility(View.GONE);
                        ethernetIcon.setVisibility(View.GONE);
                        ethLayout.setVisibility(View.GONE);
                        faxLayout.setVisibility(View.VISIBLE);
                    }
                }
                // The background must be an AnimationDrawable; this cast is what lets the frames
                // be started or stopped.
                AnimationDrawable frameAnimation = (AnimationDrawable) portAnimationView.getBackground();
                AnimationDrawable secondaryFrameAnimation = null;

                if(secondaryImageView != null)
                    secondaryFrameAnimation = (AnimationDrawable) secondaryImageView.getBackground();

                // Focus starts the frames and shows the state's icons again; losing focus stops
                // the frames but leaves the views visible.
                if (hasFocus) {
                    portAnimationView.setVisibility(View.VISIBLE);
                    if(secondaryImageView != null) {
                        secondaryImageView.setVisibility(View.VISIBLE);
                    }
                    if(animationState == 3){
                        usbIcon.setVisibility(View.VISIBLE);
                    }
                    else if(animationState == 1){
                        ethLayout.setVisibility(View.VISIBLE);
                        routerIcon.setVisibility(View.VISIBLE);
                        ethernetIcon.setVisibility(View.VISIBLE);
                    }
                    else if(animationState == 2){
                        faxLayout.setVisibility(View.VISIBLE);
                    }

                    frameAnimation.start();
                    if(secondaryFrameAnimation != null)
                        secondaryFrameAnimation.start();
                } else {
                    frameAnimation.stop();
                    if(secondaryFrameAnimation != null)
                        secondaryFrameAnimation.stop();
                }
            }
        }
        catch (NullPointerException e){
            // A view or background missing from the current layout ends up here, and the user sees
            // an error dialog instead of a crash.
            showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.error_loading_animation));
        }
    }

    @Override
    public void onUsbTestStartHook(){
        // USB cable animation.
        animationState = 3;
        onWindowFocusChanged(hasWindowFocus());
    }

    @Override
    public void onWifiTestStartHook() {
        // Wi-Fi animation, which hides all connection icons.
        animationState = 4;
        onWindowFocusChanged(hasWindowFocus());
    }

    public void resetAnimations() {
        // With state 0, later focus changes do not restart any animation; resource 0 removes the
        // background drawable.
        animationState = 0;
        usbIcon.setVisibility(View.GONE);
        routerIcon.setVisibility(View.GONE);
        ethernetIcon.setVisibility(View.GONE);
        ethLayout.setVisibility(View.GONE);
        faxLayout.setVisibility(View.GONE);
        portAnimationView.setBackgroundResource(0);
    }

    public String buildReport() {
        // Only when debugDataCleared is set are the buffered log lines prepended. For example,
        // logBuffer "A" and debugData "B" give "A\nB". The flag is then cleared so a second call
        // does not prepend them again.
        if(debugDataCleared)
            debugData = logBuffer + "\n" + debugData;
        debugDataCleared = false;
        return debugData;
    }

    /** called when the user clicks Start button **/
    public void startTest(View view) {
        // testFragment is set by onCategorySelected. A recreated activity finds the restored list
        // by its tag, and the category in the list's arguments.
        if (testFragment == null) {
            android.support.v4.app.Fragment printerTests = getSupportFragmentManager().findFragmentByTag("PRINTER_TESTS_FRAGMENT_TAG");
            testFragment = (AppTestFragment) (printerTests == null ? getSupportFragmentManager() : printerTests.getChildFragmentManager()).findFragmentByTag("tests");
            // The category index comes from the "position" argument that onCategorySelected
            // stored.
            selectedIndex = testFragment.getArguments().getInt("position");
        }
        String testName = testFragment.getSelectedTestName();
        int position = testFragment.getSelectedTestPosition();
        // The name comes from testCatalog for selectedIndex, and it decides which path below
        // handles the test.
        final String category = testCatalog.getInterfaceName(selectedIndex);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Categories other than USB, fax, ethernet and variableLabel go straight to
        // NavigationActions with the current execution fragment.
        if(!category.equals(testCatalog.usbLabel)
                && !category.equals(testCatalog.faxLabel)
                && !category.equals(testCatalog.ethernetLabel)
                && !category.equals(testCatalog.variableLabel)) {
            android.support.v4.app.Fragment fragment = null;
            if(printerMode) {
                fragment = getSupportFragmentManager().findFragmentById(R.id.test_execution_container);
            }
            else {
                fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            }
            // Every other category is run by NavigationActions, with the fragment currently in the
            // execution area.
            NavigationActions.startTest(this, testName, category, transaction, printerMode, fragment);
        }
        else{
            // The dialog's OK button runs launchTestExecution with the captured test, position and
            // transaction; Cancel does nothing.
            AlertDialog alert = new AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(this, R.style.CustomDialog)).create();
            final String test = testName;
            final int testPosition = position;
            alert.setButton(AlertDialog.BUTTON_POSITIVE, ResourceStrings.getString2(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    launchTestExecution(category, test, testPosition, transaction);
                }
            });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, ResourceStrings.getString2(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // This condition lists the same four categories that sent control into this branch.
            if(category.equals(testCatalog.usbLabel) || category.equals(testCatalog.ethernetLabel) ||
                    category.equals(testCatalog.faxLabel) || category.equals(testCatalog.variableLabel))
                launchTestExecution(category, test, testPosition, transaction);
            else
                alert.show();
        }
    }
}
