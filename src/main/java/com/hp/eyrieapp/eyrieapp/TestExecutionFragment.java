/*
 * Runs one printer test, chosen by the "test" and "category" arguments, when the fragment's view
 * is created. Ethernet, Wi-Fi and variable-test runs start at once; every other run waits for the
 * user to confirm in a dialog. runTest works out the printer's IP address from the current Wi-Fi
 * connection for network tests and hands it to an Ethernet, fax or Wi-Fi task. USB and
 * variable-category tests go to a PrinterChannel, which onPause and onResume stop and start. The
 * host activity is always cast to BaseDrawerActivity, which receives the progress views, start
 * hooks, dialogs and log lines.
 */
package com.hp.eyrieapp.eyrieapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.eyrieapp.storage.StorageState;
import com.hp.eyrieapp.ui.DialogHelper;
import com.hp.eyrieapp.usb.PrinterChannel;
import com.hp.eyrieapp.wifi.WifiAddressFinder;
import com.hp.eyrieapp.wifi.WifiException;
import com.hp.quorra.eyrieapp.unsecure.R;

/**
 * A fragment that executes the selected test.
 */

public class TestExecutionFragment extends Fragment {

    /* USB printer channel, kept so its state follows the fragment lifecycle */
    private PrinterChannel usbPrinter;

    /**
     * Each run*Test call replaces these task fields with a new instance, so they hold only the
     * most recently started task of each kind.
     */
    public AppEthernetTask ethernetTask;    //reference to the async task that executes the test
    public WifiTestTask wifiTask;
    public AppFaxTask faxTask;

    private ProgressBar progressBar;
    private TextView percentageView;

    /**
     * Holds the category labels and test names that the "test" and "category" arguments are
     * compared against with equals.
     */
    EyrieTestCatalog constants = new EyrieTestCatalog();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // usbPrinter is assigned only in runUSBTest, so this is a no-op until a USB test has been
        // attempted.
        if (usbPrinter != null) usbPrinter.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the counterpart of the stop in onPause; it resumes the channel only if
        // runUSBTest has created one.
        if (usbPrinter != null) usbPrinter.start();
    }


    /**
     * printerIPAddress is null when this is called for the control-panel fax test. The activity's
     * fax hook runs before the task is built. An exception thrown by execute is shown in a dialog
     * and logged, not passed up to the caller.
     */
    private void runFaxTest(String printerIPAddress, String selectedTest) {

        ((BaseDrawerActivity)getActivity()).onFaxTestStartHook();

        faxTask = new AppFaxTask((BaseDrawerActivity)getActivity());
        try {
            faxTask.execute(printerIPAddress, selectedTest);
        } catch (Exception e) {
            ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.fax_task_thread_error) + " \n>> " + e.getMessage() + " <<");
            ((BaseDrawerActivity)getActivity()).appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runFaxTest()\n");
        }

    }

    /**
     * Only the test named testWifi reads a print file, so only it checks external storage first.
     * Every other Wi-Fi test goes straight to the else branch, which starts the task the same way.
     */
    private void runWiFiTest(String printerIPAddress, String selectedTest) {

        ((BaseDrawerActivity)getActivity()).onWifiTestStartHook();

        // For example, a testWifi run while StorageState reports 3 shows the storage error and
        // returns before any WifiTestTask is created.
        if (selectedTest.equals(constants.testWifi)) {
            /* check first to see if external storage is available
             * it is needed to read the print test file */
            if (StorageState.getStorageStatus() == 3) {    //return value 3 = external storage not available
                //print an error message and return
                ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.external_storage_error) + "\n>> " + selectedTest + " <<");
                ((BaseDrawerActivity)getActivity()).appendLog("EXCEPTION: External storage not available. Cannot read print test file from memory. In method: AppTestActivity.runWiFiTest()\n");
                return;
            }

            wifiTask = new WifiTestTask((BaseDrawerActivity)getActivity());
            try {
                wifiTask.execute(printerIPAddress, selectedTest);
            } catch (Exception e) {
                ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.wifi_task_thread_error) + " \n>> " + e.getMessage() + " <<");
                ((BaseDrawerActivity)getActivity()).appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runWiFiTest()\n");
            }
        } else {
            /* The selected test does not need to read print files from external storage.
             * Continue with task execution */
            wifiTask = new WifiTestTask((BaseDrawerActivity)getActivity());
            try {
                wifiTask.execute(printerIPAddress, selectedTest);
            } catch (Exception e) {
                ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.wifi_task_thread_error) + " \n>> " + e.getMessage() + " <<");
                ((BaseDrawerActivity)getActivity()).appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runWiFiTest()\n");
            }
        }

    }

    /**
     * The activity's Ethernet hook runs first. Then a fresh AppEthernetTask gets the resolved IP
     * and the test name, and an error from execute becomes a dialog plus a log line.
     */
    private void runEthernetTest(String printerIPAddress, String selectedTest) {
        ((BaseDrawerActivity)getActivity()).onEthernetTestStartHook();

        ethernetTask = new AppEthernetTask((BaseDrawerActivity)getActivity());
        try {
            ethernetTask.execute(printerIPAddress, selectedTest);
        } catch (Exception e) {
            ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.ethernet_task_thread_error) + " \n>> " + e.getMessage() + " <<");
            ((BaseDrawerActivity)getActivity()).appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runEthernetTest()\n");
        }
    }

    /**
     * The hook, the PrinterChannel constructor, the printer search and runTest are all inside the
     * try, so an exception from any of them ends in the usb_test_error dialog.
     */
    private void runUSBTest(String selectedTest) {
        try {
            ((BaseDrawerActivity)getActivity()).onUsbTestStartHook();
            // The channel is stored before the printer search, so onPause and onResume will stop
            // and start it even when no printer is found.
            usbPrinter = new PrinterChannel((BaseDrawerActivity)getActivity(), selectedTest);

            if (!usbPrinter.findConnectedPrinter(1)) {     //returns false if no connected printer was found
                ((BaseDrawerActivity)getActivity()).appendLog("AppTestActivity.java -> runUSBTest(): No connected printer was found ");
                ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.no_usb_printer_connected));

                //reset animation view, if within main entry point activity
                if (getActivity() instanceof AppMainEntryPointActivity) {
                    ((AppMainEntryPointActivity) getActivity()).resetAnimations();
                }
            } else {
                ((BaseDrawerActivity)getActivity()).appendLog("AppTestActivity.java -> runUSBTest(): A connected printer was found ");

                // This is reached only after findConnectedPrinter returns true.
                usbPrinter.runTest();
            }
        }  catch (Exception e) {
            ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.usb_test_error) + " \n>> " + e.getMessage() + " <<");
            ((BaseDrawerActivity)getActivity()).appendLog("EXCEPTION: " + e.getStackTrace()[0] + " ; " + e.getClass() + " ; In method: AppTestActivity.runUSBTest()\n");
        }

    }

    /**
     * runTest() passes the selected test to the corresponding category-specific method.
     */
    private void runTest(String test, String category) {
        ((BaseDrawerActivity)getActivity()).resetDebugData();

        // resetDebugData has already run at this point, so debug data is cleared even when a null
        // argument ends the call here.
        if (test == null || category == null) {
            return;
        }

        // everything except USB tests and the no-network fax test needs the printer's IP address
        if (!category.equals(constants.usbLabel) && !test.equals(constants.faxTestControlPanel) && !category.equals(constants.variableLabel)) {
            // By the end of the try block this is either replaced with a non-empty address or the
            // method has returned.
            String printerIPAddress = "";

            //retrieve the connected wifi network's info
            try {
                // The WifiManager is taken from the application context, not from the activity.
                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // abort if this information is unavailable
                if (wifiInfo == null) {
                    ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.wifi_info_unavailable));
                    ((BaseDrawerActivity)getActivity()).appendLog("EXCEPTION: wifiInfo was null In method: AppTestActivity.runTest()\n");
                    return;
                }
                // The Ethernet test finds the printer through the ping-based lookup, and every
                // other network test uses getPrinterIp. The choice goes by test name, while the
                // dispatch below goes by category.
                if (test.equals(constants.testEthernet)) {
                    printerIPAddress = WifiAddressFinder.findPrinterIpByPing(wifiInfo, (BaseDrawerActivity)getActivity());

                } else {
                    printerIPAddress = WifiAddressFinder.getPrinterIp(wifiInfo, (BaseDrawerActivity)getActivity());
                }
                // An empty result means no printer address was found, so no task is started. A
                // WifiException thrown by either lookup only shows its detail in a dialog and is
                // not logged.
                if (printerIPAddress.isEmpty()) {
                    ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.ip_address_unavailable));
                    ((BaseDrawerActivity)getActivity()).appendLog("EXCEPTION: printerIPAddress was empty In method: AppTestActivity.runTest()\n");

                    return;
                }

                ((BaseDrawerActivity)getActivity()).appendLog("\nPrinter IP Address: " + printerIPAddress);

                // A category that needs an IP but is not Ethernet, fax or Wi-Fi gets the "not
                // implemented" dialog after the address has already been resolved.
                if (category.equals(constants.ethernetLabel)) {
                    runEthernetTest(printerIPAddress, test);
                } else if (category.equals(constants.faxLabel)){
                    runFaxTest(printerIPAddress, test);
                } else if (category.equals(constants.wifiLabel)) {
                    runWiFiTest(printerIPAddress, test);
                } else {
                    ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.test_not_implemented));
                }
            } catch (WifiException e) {
                ((BaseDrawerActivity)getActivity()).showDialog(BaseDrawerActivity.messageDialogTitle, e.getDetail());
            }
            // This return keeps network tests from falling through to the USB and control-panel
            // fax dispatch below.
            return;
        }

        // Only USB or variable categories, or the control-panel fax test, reach this point. If the
        // category is usbLabel and the test is faxTestControlPanel, the USB branch wins because it
        // is checked first.
        if (category.equals(constants.usbLabel) || category.equals(constants.variableLabel)) {
            runUSBTest(test);
        } else if (test.equals(constants.faxTestControlPanel)) {  // not a USB test
            // This fax test needs no network, so no address is resolved and null is passed.
            runFaxTest(null, test);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedState) {
        // Passing false means the container does not attach the view here; the fragment manager
        // attaches the returned view.
        final View view = inflater.inflate(R.layout.fragment_test_execution, group, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Both views are handed to the activity before any test starts, so they are in place when
        // a test starts immediately below.
        percentageView = (TextView) view.findViewById(R.id.percentageExecuted);
        ((BaseDrawerActivity)getActivity()).setProgressViews(progressBar, percentageView);

        // Without arguments no test runs and the layout is shown as it is.
        Bundle extras = getArguments();
        if (extras != null) {
            final String test = extras.getString("test");
            final String category = extras.getString("category");

            /* Ethernet and wireless tests, and the auto-start test,
             * run without asking the user for confirmation first */
            if ((category.equals(constants.ethernetLabel) || test.equals(constants.variableTest) || category.equals(constants.wifiLabel))) {
                // The immediate path returns early, so no confirmation dialog is built.
                runTest(test, category);
                return view;
            }

            // Every other combination of category and test is started only when the user presses
            // OK.
            AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
            dialog.setTitle(R.string.start_test_dialog);
            dialog.setMessage(ResourceStrings.getString2(R.string.start) + " \"" + test + "\"?");
            // A touch outside the dialog does nothing, but the Back button still cancels it, and
            // the cancel listener below handles that.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, ResourceStrings.getString2(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The click runs on the UI thread, so runTest, including the IP lookup, runs
                    // there too.
                    runTest(test, category);
                }
            });

            // CANCEL button and Back button both report that the test was canceled
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ResourceStrings.getString2(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogHelper.showMessage(getActivity(), BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.test_canceled), "monitor");
                    ((BaseDrawerActivity)getActivity()).appendLog("Test was canceled (cancel button)");
                }
            });

            // An AlertDialog button click dismisses the dialog without cancelling it, so this
            // listener fires for the Back button and not for CANCEL. That is why the two log lines
            // name different causes.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogHelper.showMessage(getActivity(), BaseDrawerActivity.messageDialogTitle, ResourceStrings.getString2(R.string.test_canceled), "monitor");
                    ((BaseDrawerActivity)getActivity()).appendLog("Test was canceled (back button)");
                }
            });

            // show returns at once, and the view is returned while the dialog waits for a choice.
            dialog.show();
        }

        // This return is reached after the dialog is shown, or directly when there were no
        // arguments.
        return view;
    }
}
