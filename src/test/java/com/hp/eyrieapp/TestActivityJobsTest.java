/*
 * Runs AppTestActivity for one category and test at a time, on the printers and phone from
 * PrintersAttached. start builds the activity from the "test" and "category" extras, and run then
 * lets phone answer every dialog until one with the expected text appears. Files that tests read
 * are first written to external storage with Phone.putFile. Results are checked on the dialogs
 * phone recorded, on what the USB printer printed or was asked, and on the network printer's jobs
 * and fax count. The catalog supplies category labels, test names and file paths.
 */
package com.hp.eyrieapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.hp.eyrieapp.eyrieapp.AppTestActivity;
import com.hp.eyrieapp.eyrieapp.EyrieTestCatalog;
import com.hp.quorra.eyrieapp.unsecure.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

import standin.UsbPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AppTestActivity, started with the "test" and "category" extras, on the stand-in printers. */
public class TestActivityJobsTest extends PrintersAttached {

    /**
     * Fresh per test; its label and test-name fields choose what each run launches.
     */
    private EyrieTestCatalog catalog;
    /**
     * The activity started last, so tests can read its log buffer, views and assets.
     */
    private AppTestActivity activity;

    @Before
    public void catalog() {
        catalog = new EyrieTestCatalog();
    }

    private AppTestActivity start(String category, String test) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppTestActivity.class)
                .putExtra("test", test).putExtra("category", category);
        activity = Robolectric.buildActivity(AppTestActivity.class, intent).setup().get();
        return activity;
    }

    private void run(String category, String test, String lastDialog) throws Exception {
        start(category, test);
        // Waits at most forty seconds, answering earlier dialogs on the way.
        phone.untilDialog(lastDialog, 40);
    }

    @Test
    public void cancelAndBackAreLogged() {
        start(catalog.usbLabel, catalog.getPrinterInfo);
        // Nothing answers dialogs here, so the test presses the confirmation's buttons itself.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Start \"Get printer info\"?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        // The cancel button leads to a canceled dialog and logs the cancel button; cancel() below
        // stands for Back and logs the back button.
        assertEquals("The test was canceled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(activity.logBuffer.contains("Test was canceled (cancel button)"));
        start(catalog.usbLabel, catalog.getPrinterInfo);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Phone.idle();
        assertTrue(activity.logBuffer.contains("Test was canceled (back button)"));
        // Neither way sends a request to the USB printer.
        assertEquals(0, usb.requests.size());
    }

    @Test
    public void usbTestsRunOnTheUsbPrinter() throws Exception {
        run(catalog.usbLabel, catalog.dispPageCount, "Display page count: 1234");
    }

    @Test
    public void theOtherUsbTestsRunByName() throws Exception {
        // With the latest revision written here, the firmware test reports it as up to date.
        Phone.putFile(EyrieTestCatalog.latestTgFwRevFile, "TG_0300");
        run(catalog.usbLabel, catalog.tonerGaugeFw, "The firmware is up to date: TG_0300");
        Phone.putFile(EyrieTestCatalog.latestCpFwRevFile, "CP_0300");
        // The control panel file reaches the printer byte for byte, and at that point printed
        // holds only these bytes.
        byte[] controlPanel = Phone.putFile(EyrieTestCatalog.colossusFile, "control panel firmware");
        run(catalog.usbLabel, catalog.ctrlPanelFw, "Wait for the printer to initialize.");
        assertArrayEquals(controlPanel, usb.printed.toByteArray());
        Phone.putFile(EyrieTestCatalog.latestDccFwRevFile, "DCC_0102");
        run(catalog.usbLabel, catalog.dccFw, "The firmware is up to date: DCC_0102");
        run(catalog.usbLabel, catalog.clrCtdgProt, "Turn the printer off and on again.");
        // Clearing cartridge protection ends with a request containing resetToFactoryDefaults.
        assertTrue(usb.requests.get(usb.requests.size() - 1).contains("resetToFactoryDefaults"));
        // The control panel test reads this display text from the printer and needs it to
        // complete.
        usb.display = "Setup ServiceNetworkSetup HelpMenu Ready";
        run(catalog.usbLabel, catalog.magicFrame, "Control panel test complete.");
        Phone.putFile(EyrieTestCatalog.pickKickFile, "pick kick;");
        Phone.putFile(EyrieTestCatalog.dropBoggyFile, "drop boggy;");
        run(catalog.usbLabel, catalog.pickKickTest, "Test complete");
        run(catalog.usbLabel, catalog.dropBoggy, "Test complete");
        // The two files are printed in run order, each appended to printed.
        assertTrue(usb.printed.toString().endsWith("pick kick;drop boggy;"));
        Phone.putFile(EyrieTestCatalog.resetNvramFile, "<mcdyn:PrinterGeneralReset>resetToNVRAM</mcdyn:PrinterGeneralReset>");
        // The NVRAM reset body is read from its file, and the printer's HTTP status is shown in
        // the result.
        run(catalog.usbLabel, catalog.clearLogs, "resetToNVRAM Result:: HTTP/1.1 200 OK");
        // The USB printer has no fax, so the fax panel test stops with a message.
        run(catalog.usbLabel, catalog.faxTestPanel, "This printer has no fax.");
        Phone.putFile(EyrieTestCatalog.enableWifiDirectFile, "PUT /DevMgmt/ProductConfigDyn.xml HTTP/1.1\r\n\r\n<dd:WifiDirect>on</dd:WifiDirect>");
        run(catalog.usbLabel, catalog.enableWifiDirect, "Enable Wifi Direct Result:: HTTP/1.1 200 OK");
    }

    @Test
    public void scannerCalibrationChecksTheScanlineLimits() throws Exception {
        // A red maximum of 255 is over the top limit; the calibration still completes, and the
        // error text is recorded in dialogs.
        usb.scanlineStatistics[0] = 255;
        run(catalog.usbLabel, catalog.scannerCal, "Scanner calibration complete.");
        assertTrue(phone.dialogs.toString(), phone.shown("Error: MaxRedValue 255 is above the top limit"));
        // Splitting on the value gives one piece more than there are matches, so length - 1 counts
        // three dialogs.
        assertEquals(3, phone.dialogs.toString().split("MaxRedValue 255").length - 1);
    }

    @Test
    public void withoutAUsbPrinterTheTestSaysSo() throws Exception {
        // Both the UsbPrinter reference and the shadow USB device are removed, so the app sees no
        // printer.
        UsbPrinter.attached = null;
        shadowOf((android.hardware.usb.UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE))
                .removeUsbDevice(((android.hardware.usb.UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE)).getDeviceList().values().iterator().next());
        run(catalog.usbLabel, catalog.getPrinterInfo, "No USB printer connected.");
    }

    @Test
    public void faxTestsGoToThePrinterOrTheControlPanel() throws Exception {
        // The direct fax test makes the network printer count one fax; the control panel variant
        // only asks the user, so the count stays 1.
        run(catalog.faxLabel, catalog.faxTest, "The fax test finished.");
        // Waits, answering dialogs, until the network printer has counted the fax.
        phone.until(() -> network.faxTests == 1, 10);
        assertTrue(phone.shown("The fax test was sent."));
        run(catalog.faxLabel, catalog.faxTestControlPanel, "The fax test finished.");
        assertTrue(phone.shown("Start the fax test from the printer control panel."));
        assertEquals(1, network.faxTests);
    }

    @Test
    public void queriesShowThePrintersValues() throws Exception {
        // Each query shows the value read from the printer as "Name: value".
        run(catalog.queriesLabel, catalog.readModelNumber, "Model number: 6GW62F");
        run(catalog.queriesLabel, catalog.readSerialNumber, "Serial number: SN00000001");
        run(catalog.queriesLabel, catalog.totalPageCount, "Total page count: 1234");
        run(catalog.queriesLabel, catalog.getLtvg, "LTVG: 5678");
    }

    @Test
    public void firmwareVersionAndReflash() throws Exception {
        run(catalog.firmwareLabel, catalog.readFwVersion, "Firmware version: FDP1CP1416AR");
        // The base reflash sends the bundled asset to the network printer, compared below with the
        // asset's bytes.
        run(catalog.firmwareLabel, catalog.baseFw, "Firmware sent. Wait for the printer to restart.");
        phone.until(() -> network.jobs.size() == 1, 10);
        byte[] asset = new byte[8192];
        // One read of up to 8192 bytes; n is the count actually read, and the job must equal those
        // n bytes.
        int n = activity.getAssets().open("FirmwareFiles/base_FDP1CN1416AR.gif").read(asset);
        assertArrayEquals(Arrays.copyOf(asset, n), network.jobs.get(0));
        // The text may read "100% " or "Test completed."; replace maps the latter to "100% ", so
        // either passes.
        assertEquals("100% ", ((TextView) activity.findViewById(R.id.percentageExecuted)).getText().toString().replace("Test completed.", "100% "));
    }

    @Test
    public void specialtyTestsPrintTheirFilesAndNvmWritesAreNotImplemented() throws Exception {
        byte[] print4x6 = Phone.putFile(EyrieTestCatalog.print4x6File, "4x6 job");
        byte[] skew = Phone.putFile(EyrieTestCatalog.skewPrintFile, "skew job");
        // These print tests await no dialog, so the wait is on the network job count, and jobs
        // arrive in launch order.
        start(catalog.testsLabel, catalog.test4x6);
        phone.until(() -> network.jobs.size() == 1, 20);
        start(catalog.testsLabel, catalog.skewTest);
        phone.until(() -> network.jobs.size() == 2, 20);
        assertArrayEquals(print4x6, network.jobs.get(0));
        assertArrayEquals(skew, network.jobs.get(1));
        run(catalog.testsLabel, catalog.packShip, "This test is not implemented.");
        run(catalog.nvmWritesLabel, catalog.alterVerifySn, "This test is not implemented.");
    }

    @Test
    public void testsNeedingStorageStopWithoutIt() throws Exception {
        // With storage removed, each file-based test stops with a dialog naming the test, and no
        // job reaches the network printer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        run(catalog.testsLabel, catalog.test4x6, "External storage is not available.\n>> 4x6 print test <<");
        run(catalog.firmwareLabel, catalog.baseFw, "External storage is not available.\n>> Base firmware reflash <<");
        run(catalog.wifiLabel, catalog.testWifi, "External storage is not available.\n>> Wi-Fi file print test <<");
        assertEquals(0, network.jobs.size());
    }

    @Test
    public void unknownTestsAndCategoriesAreNotImplemented() throws Exception {
        // An unknown test, an unknown category and an unknown USB test all end in "not
        // implemented".
        run(catalog.queriesLabel, "No such query", "This test is not implemented.");
        run("No such category", catalog.readModelNumber, "This test is not implemented.");
        run(catalog.usbLabel, "No such USB test", "This test is not implemented.");
    }
}
