/*
 * Asks the user to confirm one printer test named in the launching intent, then routes that test
 * to the code that runs it. onCreate reads the "test" and "category" extras and shows a dialog
 * whose OK button calls runTest. runTest starts USB and control-panel fax tests without a printer
 * address. For every other test it first finds the printer IP from the current Wi-Fi connection,
 * then dispatches on category to one run method. Each task-based run method builds a new task for
 * this activity, passes it the IP and test name, and reports a failed start through showDialog and
 * appendLog.
 */
package com.hp.eyrieapp.eyrieapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.eyrieapp.storage.StorageState;
import com.hp.eyrieapp.ui.DialogHelper;
import com.hp.eyrieapp.usb.PrinterChannel;
import com.hp.eyrieapp.util.logging.QuorraTestLogView;
import com.hp.eyrieapp.wifi.WifiAddressFinder;
import com.hp.eyrieapp.wifi.WifiException;
import com.hp.quorra.eyrieapp.unsecure.R;

public class AppTestActivity extends BaseDrawerActivity {

    /**
     * Holds the label and test-name constants that runTest and the run methods compare against the
     * intent extras with equals.
     */
    EyrieTestCatalog testConstants = new EyrieTestCatalog();
    /**
     * Each task field holds the task most recently started for its category; every call of the
     * matching run method replaces it with a new instance.
     */
    public WifiTestTask wifiTestTask;
    public AppEthernetTask ethernetTestTask;
    public AppFaxTask faxTestTask;
    public NvmWritesTask nvmWritesTestTask;
    public AppQueriesTask queriesTestTask;
    public SpecialtyTask specialtyTestTask;
    public AppFirmwareTask firmwareTestTask;
    /**
     * Stays null until a USB test runs; onStart and onStop check for null before using it.
     */
    private PrinterChannel usbPrinter;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_test_execution);
        setTitle(R.string.title_activity_tests);

        // * * * * * * * * * * * * * Initializations * * * * * * * * * * * * * * * *

        logView = (QuorraTestLogView) findViewById(R.id.appTestslog);
        // These views must be looked up before the dialog is shown, because a test can only start
        // from the dialog's OK button.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.percentageExecuted);

        // Either extra may be null; runTest then returns without running anything.
        Bundle extras = getIntent().getExtras();
        final String test = extras.getString("test");
        final String category = extras.getString("category");

        // * Dialog for canceling or accepting test

        final AlertDialog confirmExecution = new AlertDialog.Builder(this).create();
        confirmExecution.setTitle(R.string.start_test_dialog);
        confirmExecution.setMessage(ResourceStrings.getString2(R.string.start) + " \"" + test + "\"?");
        // Touching outside the dialog does not close it, so only the OK button, the Cancel button
        // or the back key can close it, and each is handled below.
        confirmExecution.setCanceledOnTouchOutside(false);
        confirmExecution.setButton(DialogInterface.BUTTON_POSITIVE, ResourceStrings.getString2(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                runTest(test, category);
            }
        });

        confirmExecution.setButton(DialogInterface.BUTTON_NEGATIVE, ResourceStrings.getString2(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.showMessage(AppTestActivity.this, messageDialogTitle, ResourceStrings.getString2(R.string.test_canceled), "monitor");
                appendLog("Test was canceled (cancel button)");
            }
        });

        // Fires when the dialog is cancelled with the back key, and logs a different message from
        // the Cancel button.
        confirmExecution.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogHelper.showMessage(AppTestActivity.this, messageDialogTitle, ResourceStrings.getString2(R.string.test_canceled), "monitor");
                appendLog("Test was canceled (back button)");
            }
        });

        confirmExecution.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns silently if either extra is missing; otherwise picks how to reach the printer before
     * dispatching the test.
     */
    private void runTest(String test, String category) {
        if (test == null || category == null) {
            return;
        }

        // USB tests and control panel fax tests do not need the printer IP address
        if (category.equals(testConstants.usbLabel) || test.equals(testConstants.faxTestControlPanel)) {
            if (category.equals(testConstants.usbLabel)) {
                runUSBTest(test);
            } else if (test.equals(testConstants.faxTestControlPanel)) {
                runFaxTest(null, test);
            }
            return;
        }

        try {
            // The application context is used for the Wi-Fi service, and only the current
            // connection info is read from it.
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                String printerIPAddress = "";
                // The Ethernet test finds the printer by ping; every other network test uses
                // getPrinterIp.
                if (test.equals(testConstants.testEthernet)) {
                    printerIPAddress = WifiAddressFinder.findPrinterIpByPing(wifiInfo, AppTestActivity.this);
                } else {
                    printerIPAddress = WifiAddressFinder.getPrinterIp(wifiInfo, AppTestActivity.this);
                }

                // An empty address stops the test here, so no task is ever started without a
                // printer IP.
                if (!printerIPAddress.isEmpty()) {
                    appendLog("\nPrinter IP Address: " + printerIPAddress);
                } else {
                    showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.ip_address_unavailable));
                    appendLog("EXCEPTION: printerIPAddress was empty In method: AppTestActivity.runTest()\n");
                    return;
                }

                // Each category label maps to one run method; testsLabel goes to runSpecialtyTest,
                // and an unknown category only shows a not-implemented dialog.
                if (category.equals(testConstants.ethernetLabel)) {
                    runEthernetTest(printerIPAddress, test);
                } else if (category.equals(testConstants.faxLabel)) {
                    runFaxTest(printerIPAddress, test);
                } else if (category.equals(testConstants.nvmWritesLabel)) {
                    runNVMWritesTest(printerIPAddress, test);
                } else if (category.equals(testConstants.queriesLabel)) {
                    runQueriesTest(printerIPAddress, test);
                } else if (category.equals(testConstants.firmwareLabel)) {
                    runFirmwareTest(printerIPAddress, test);
                } else if (category.equals(testConstants.wifiLabel)) {
                    runWiFiTest(printerIPAddress, test);
                } else if (category.equals(testConstants.testsLabel)) {
                    runSpecialtyTest(printerIPAddress, test);
                } else {
                    showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.test_not_implemented));
                }
            } else {
                showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.wifi_info_unavailable));
                appendLog("EXCEPTION: wifiInfo was null In method: AppTestActivity.runTest()\n");
            }

        } catch (WifiException wifiException) {
            showDialog(messageDialogTitle, wifiException.getDetail());
            return;
        }
    }

    private void runWiFiTest(String printerIPAddress, String test) {
        // Only testWifi checks external storage first; every other Wi-Fi test starts its task
        // without the check.
        if (test.equals(testConstants.testWifi)) {
            // status 3: external storage not available
            if (StorageState.getStorageStatus() == 3) {
                showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.external_storage_error) + "\n>> " + test + " <<");
                appendLog("EXCEPTION: External storage not available. Cannot read print test file from memory. In method: AppTestActivity.runWiFiTest()\n");
            } else {
                wifiTestTask = new WifiTestTask(AppTestActivity.this);
                try {
                    // The IP and test name are passed to the task in that order. The catch only
                    // reports exceptions thrown by execute itself.
                    wifiTestTask.execute(printerIPAddress, test);
                } catch (Exception e) {
                    showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.wifi_task_thread_error)+" \n>> " + e.getMessage() + " <<");
                    appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runWiFiTest()\n");
                }
            }
        } else {
            wifiTestTask = new WifiTestTask(AppTestActivity.this);
            try {
                wifiTestTask.execute(printerIPAddress, test);
            } catch (Exception e) {
                showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.wifi_task_thread_error)+" \n>> " + e.getMessage() + " <<");
                appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runWiFiTest()\n");
            }
        }
    }

    /**
     * Starts the Ethernet task without any storage check.
     */
    private void runEthernetTest(String printerIPAddress, String test) {
        ethernetTestTask = new AppEthernetTask(AppTestActivity.this);
        try {
            ethernetTestTask.execute(printerIPAddress, test);
        } catch (Exception e) {
            showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.ethernet_task_thread_error)+" \n>> " + e.getMessage() + " <<");
            appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runEthernetTest()\n");
        }
    }

    /**
     * printerIPAddress is null when runTest sends the control-panel fax test here, and an address
     * otherwise.
     */
    private void runFaxTest(String printerIPAddress, String test) {
        faxTestTask = new AppFaxTask(AppTestActivity.this);
        try {
            faxTestTask.execute(printerIPAddress, test);
        } catch (Exception e) {
            showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.fax_task_thread_error)+" \n>> " + e.getMessage() + " <<");
            appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runFaxTest()\n");
        }
    }

    private void runFirmwareTest(String printerIPAddress, String test) {
        // Every firmware test except readFwVersion needs external storage before its task is
        // created.
        if (!test.equals(testConstants.readFwVersion)) {
            // status 3: external storage not available
            if (StorageState.getStorageStatus() == 3) {
                showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.external_storage_error) + "\n>> " + test + " <<");
                appendLog("EXCEPTION: External storage not available. Cannot read reflash file from memory. In method: AppTestActivity.runFirmwareTest()\n");
            } else {// after here the external storage exists

                firmwareTestTask = new AppFirmwareTask(AppTestActivity.this);

                try {
                    firmwareTestTask.execute(printerIPAddress, test);
                } catch (Exception e) {
                    showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.firmware_task_thread_error)+" \n>> " + e.getMessage() + " <<");
                    appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runFirmwareTest()\n");
                }
            }
        } else {// READ FW VERSION DOESN'T NEED EXTERNAL STORAGE
            firmwareTestTask = new AppFirmwareTask(AppTestActivity.this);
            try {
                firmwareTestTask.execute(printerIPAddress, test);
            } catch (Exception e) {
                showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.firmware_task_thread_error)+" \n>> " + e.getMessage() + " <<");
                appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runFirmwareTest()\n");
            }
        }
    }

    /**
     * Starts the NVM writes task with the resolved IP and no storage check.
     */
    private void runNVMWritesTest(String printerIPAddress, String test) {
        nvmWritesTestTask = new NvmWritesTask(AppTestActivity.this);
        try {
            nvmWritesTestTask.execute(printerIPAddress, test);
        } catch (Exception e) {
            showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.nvmwrites_task_thread_error)+" \n>> " + e.getMessage() + " <<");
            appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runNVMWritesTest()\n");
        }
    }

    /**
     * Starts the queries task with the resolved IP and no storage check.
     */
    private void runQueriesTest(String printerIPAddress, String test) {
        queriesTestTask = new AppQueriesTask(AppTestActivity.this);
        try {
            queriesTestTask.execute(printerIPAddress, test);
        } catch (Exception e) {
            showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.queries_task_thread_error)+" \n>> " + e.getMessage() + " <<");
            appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runQueriesTest()\n");
        }
    }

    private void runSpecialtyTest(String printerIPAddress, String test) {
        // Of the specialty tests, only test4x6 and skewTest check external storage; the rest start
        // straight away.
        if (!test.equals(testConstants.test4x6) && !test.equals(testConstants.skewTest)) {
            specialtyTestTask = new SpecialtyTask(AppTestActivity.this);

            try {
                specialtyTestTask.execute(printerIPAddress, test);
            } catch (Exception e) {
                showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.tests_task_thread_error)+" \n>> " + e.getMessage() + " <<");
                appendLog("EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppTestActivity.runSpecialtyTest()\n");
            }
        } else { // test is test4x6 or skewTest
            // TEST REQUIRE EXTERNAL STORAGE
            // status 3: external storage not available
            if (StorageState.getStorageStatus() == 3) {
                showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.external_storage_error) + "\n>> " + test + " <<");
                appendLog("EXCEPTION: External storage not available. Cannot read print test file from memory. In method: AppTestActivity.runSpecialtyTest()\n");
            } else {// external storage exist
                specialtyTestTask = new SpecialtyTask(AppTestActivity.this);
                try {
                    specialtyTestTask.execute(printerIPAddress, test);
                } catch (Exception e) {
                    showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.tests_task_thread_error)+" \n>> " + e.getMessage() + " <<");
                    appendLog("EXCEPTION: " + e.getMessage() + " ;  ; " + e.getClass() + " ; In method: AppTestActivity.runSpecialtyTest()\n");
                }
            }
        }
    }

    /**
     * Does not use a network address. It creates a PrinterChannel for this activity and test, and
     * runs the test only if findConnectedPrinter(1) reports a printer.
     */
    private void runUSBTest(String test) {

        try {

            // Keeping the channel in usbPrinter lets onStart and onStop start and stop it with the
            // activity.
            usbPrinter = new PrinterChannel(this, test);

            if (usbPrinter.findConnectedPrinter(1)) {
                appendLog("AppTestActivity.java -> runUSBTest(): A connected printer was found ");
                usbPrinter.runTest();
            } else {
                appendLog("AppTestActivity.java -> runUSBTest(): No connected printer was found ");
                showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.no_usb_printer_connected));
            }
        } catch (Exception e) {
            showDialog(messageDialogTitle, ResourceStrings.getString2(R.string.usb_test_error)+" \n>> " + e.getMessage() + " <<");
            // Only the first stack frame of the exception is logged, together with its class.
            appendLog("EXCEPTION: " + e.getStackTrace()[0] + " ; " + e.getClass() + " ; In method: AppTestActivity.runUSBTest()\n");
        }

    }

    /**
     * usbPrinter is set only after the dialog's OK button, which comes after the first onStart, so
     * start() runs only on later starts after a USB test.
     */
    protected void onStart() {
        super.onStart();
        if (usbPrinter != null)
            usbPrinter.start();
    }

    /**
     * Stops the USB channel whenever the activity is no longer visible, if a USB test has created
     * one.
     */
    protected void onStop() {
        super.onStop();
        if (usbPrinter != null)
            usbPrinter.stop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onRestart() {
        super.onRestart();

    }

    protected void onResume() {
        super.onResume();
    }
}
