/*
 * Drives the launcher activity under Robolectric through the user's own clicks, focus changes and
 * spinner picks, against the printers that PrintersAttached provides through its usb, network and
 * phone fields. The tests check the dialogs shown, the bytes the printers received and the HTTP
 * requests they logged. Each test starts from an activity that startApp builds and focuses. pick
 * chooses a category and a test the way a user does, and phone.until or untilDialog polls until
 * the completion text or the expected dialog appears. Phone.putFile supplies the test files the
 * app reads and returns their bytes, and phone.reply gives the answers that a test's dialogs ask
 * for.
 */
package com.hp.eyrieapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hp.eyrieapp.eyrieapp.AppMainEntryPointActivity;
import com.hp.eyrieapp.eyrieapp.EyrieTestCatalog;
import com.hp.quorra.eyrieapp.unsecure.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.NetworkPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the launcher activity, started as a user starts it, with the stand-in printers. */
public class EntryPointJobsTest extends PrintersAttached {

    /**
     * The controller is kept so that tests can change window focus and recreate the activity.
     */
    private ActivityController<AppMainEntryPointActivity> controller;
    private AppMainEntryPointActivity activity;

    @Before
    public void startApp() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible. Window
        // focus is then given as a real window would receive it.
        controller = Robolectric.buildActivity(AppMainEntryPointActivity.class).setup();
        controller.windowFocusChanged(true);
        phone.focus = controller;
        // rotateAndStart and a second call to startApp reassign this field, so helpers always read
        // views from the current activity.
        activity = controller.get();
    }

    /**
     * category indexes listview_categories (0 USB, 1 Ethernet, 2 Wi-Fi, as the start test shows),
     * and test indexes the spinner that the category fills.
     */
    private void pick(int category, int test) {
        ListView categories = activity.findViewById(R.id.listview_categories);
        shadowOf(categories).performItemClick(category);
        Phone.idle();
        // the tests' drop-down opens over the window, and closes on the pick
        controller.windowFocusChanged(false);
        Phone.idle();
        Spinner tests = activity.findViewById(R.id.spinnerTests);
        Phone.pick(tests, test);
        // Focus returns as the drop-down closes, and the idle lets the chosen test start.
        controller.windowFocusChanged(true);
        Phone.idle();
    }

    /**
     * Each check finds the view by id again, so it still works after a recreate. It is false while
     * the view is not inflated yet.
     */
    private Callable<Boolean> completed() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView percentage = activity.findViewById(R.id.percentageExecuted);
                return percentage != null && percentage.getText().toString().equals("Test completed.");
            }
        };
    }

    /**
     * Category 0 is USB. The wait ends only when the completion text and the final "Test complete:
     * " dialog have both appeared.
     */
    private void runUsb(int test) throws Exception {
        pick(0, test);
        phone.until(() -> completed().call() && phone.shown("Test complete: "), 40);
    }

    @Test
    public void startShowsTheCategoriesUnderTheToolbar() {
        ListView categories = activity.findViewById(R.id.listview_categories);
        // The order checked here fixes the category indexes that every pick call relies on.
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals("USB", categories.getAdapter().getItem(0));
        assertEquals("Ethernet", categories.getAdapter().getItem(1));
        assertEquals("Wi-Fi", categories.getAdapter().getItem(2));
        assertEquals("Eyrie App", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void tappingACategoryListsItsTestsInTheOpenSpinner() {
        // A tap alone, without pick's focus changes, is enough to fill the spinner for Wi-Fi.
        shadowOf((ListView) activity.findViewById(R.id.listview_categories)).performItemClick(2);
        Phone.idle();
        Spinner tests = activity.findViewById(R.id.spinnerTests);
        assertEquals(1, tests.getAdapter().getCount());
        assertEquals("Wi-Fi print test", tests.getAdapter().getItem(0));
    }

    @Test
    public void startAfterARotationRunsTheTestOfTheRestoredList() throws Exception {
        rotateAndStart();
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void startAfterARotationInPrinterModeRunsTheTestOfTheRestoredList() throws Exception {
        // The same rotation in the sw600dp-land layout, where the list lives in the printer-mode
        // pane.
        rotateAndStart();
    }

    private void rotateAndStart() throws Exception {
        // In printer mode the category list comes from a fragment, so the test waits until it is
        // inflated.
        phone.until(() -> activity.findViewById(R.id.listview_categories) != null, 10);
        shadowOf((ListView) activity.findViewById(R.id.listview_categories)).performItemClick(0);
        Phone.idle();
        // recreate() destroys and rebuilds the activity the way a rotation does. Spinner index 1
        // only means Display page count if the USB list was restored.
        activity = controller.recreate().get();
        Phone.idle();
        Phone.pick((Spinner) activity.findViewById(R.id.spinnerTests), 1);
        phone.until(completed(), 20);
        // The dialogs shown are the failure message, so a mismatch shows what the app actually
        // displayed.
        assertTrue(phone.dialogs.toString(), phone.shown("Display page count: 1234"));
    }

    @Test
    public void getPrinterInfoShowsTheStandInsValues() throws Exception {
        pick(0, 0);
        phone.until(completed(), 20);
        // The values are those the attached USB printer reports, joined by newlines in this fixed
        // order.
        assertTrue(phone.dialogs.toString(), phone.shown("Printer information: Product number: 6GW62F\nProduct model: Stand-in LaserJet M209dw\n"
                + "Serial number: SN00000001\nPrinter PIN: 12345678\nFirmware revision date: 20240115\nDCC firmware revision: DCC_0102\nSystem type: Standard"));
    }

    @Test
    public void displayPageCountShowsTheMonochromeImpressions() throws Exception {
        pick(0, 1);
        phone.until(completed(), 20);
        assertTrue(phone.dialogs.toString(), phone.shown("Display page count: 1234"));
    }

    @Test
    public void sendBoidSendsTheFileOfTheChosenModel() throws Exception {
        // The returned bytes are compared with what the printer received. The reply answers the
        // model choice.
        byte[] boid = Phone.putFile(EyrieTestCatalog.boidBFile, "BOID for 9YF82A");
        phone.reply("9YF82A - LJ M211d");
        runUsb(2);
        assertArrayEquals(boid, usb.printed.toByteArray());
    }

    @Test
    public void formatterFirmwareUpdateSendsTheNewerFirmware() throws Exception {
        // The revision file names the firmware date, and the dialog checked is the one that ends
        // the update rather than the completion text.
        Phone.putFile(EyrieTestCatalog.latestFwRevFile, "20250301\n");
        byte[] firmware = Phone.putFile(EyrieTestCatalog.apolloFile, "formatter firmware 20250301");
        pick(0, 3);
        phone.untilDialog("Wait for the printer to initialize.", 30);
        assertTrue(phone.dialogs.toString(), phone.shown("Updating firmware to: 20250301 filename: "));
        assertArrayEquals(firmware, usb.printed.toByteArray());
    }

    @Test
    public void usbTestChecksTheAuditCounterAndSendsTheImqsFileOfThePaper() throws Exception {
        // Both files must reach the printer, the audit file first, with nothing between them.
        byte[] audit = Phone.putFile(EyrieTestCatalog.auditManufFile, "audit;");
        byte[] imqs = Phone.putFile(EyrieTestCatalog.imqsA4MonoFile, "IMQS A4");
        phone.reply("A4");
        runUsb(4);
        assertTrue(phone.dialogs.toString(), phone.shown("Audit counter: 5"));
        assertEquals(new String(audit) + new String(imqs), usb.printed.toString());
    }

    @Test
    public void aFullAuditCounterStopsTheUsbTest() throws Exception {
        // A counter of 100 is over the limit, so the test must stop before printing anything.
        usb.auditCounter = 100;
        phone.reply("Letter");
        pick(0, 4);
        phone.untilDialog("The audit counter is over the limit.", 20);
        assertEquals(0, usb.printed.size());
    }

    @Test
    public void inputSerialNumberWritesAndReadsBackTheNewNumber() throws Exception {
        phone.reply("CN12345678");
        runUsb(5);
        assertEquals("CN12345678", usb.serialNumber);
        assertTrue(phone.dialogs.toString(), phone.shown("New serial number: CN12345678"));
    }

    @Test
    public void inputPinWritesAndReadsBackTheNewPin() throws Exception {
        phone.reply("87654321");
        runUsb(6);
        assertEquals("87654321", usb.pin);
        assertTrue(phone.dialogs.toString(), phone.shown("New PIN: 87654321"));
        // The request before the last is the write that carries the new PIN as its body.
        assertContentLengthIsTheBodys(usb.requests.get(usb.requests.size() - 2));
    }

    /**
     * The header value must equal the byte count of everything after the blank line. For example,
     * the body "abc" needs Content-Length: 3, and multi-byte characters count as more than one
     * byte.
     */
    private static void assertContentLengthIsTheBodys(String request) {
        java.util.regex.Matcher length = java.util.regex.Pattern.compile("Content-Length: (\\d+)\r\n").matcher(request);
        assertTrue(request, length.find());
        assertEquals(request, Integer.parseInt(length.group(1)), request.substring(request.indexOf("\r\n\r\n") + 4).getBytes().length);
    }

    @Test
    public void resetValuesSendsTheFactoryDefaultsFile() throws Exception {
        // The file's content becomes the body of the last request, a PUT to
        // ManufacturingConfigDyn.
        Phone.putFile(EyrieTestCatalog.resetFactoryDefaultsFile, "<mcdyn:PrinterGeneralReset>resetToFactoryDefaults</mcdyn:PrinterGeneralReset>");
        runUsb(7);
        String reset = usb.requests.get(usb.requests.size() - 1);
        assertTrue(reset, reset.startsWith("PUT /DevMgmt/ManufacturingConfigDyn.xml") && reset.endsWith("resetToFactoryDefaults</mcdyn:PrinterGeneralReset>"));
    }

    @Test
    public void aFailedUsbTestEndsAndReleasesThePrinter() throws Exception {
        // Test 7 fails here because no factory defaults file was put. After finish,
        // claimedInterfaces must be back to 0, so the failure path released the USB interface.
        pick(0, 7);
        phone.untilDialog("The test failed.", 20);
        phone.finish();
        assertEquals(0, usb.claimedInterfaces);
        phone.dialogs.clear(); // the failure, with no factory defaults file, was this test's own
    }

    @Test
    public void configureForCustomerPutsTheThreeSettings() throws Exception {
        // There are two answers, paper size and region. "Other region" must turn into
        // localeWorldWide, and A4 into iso_a4_210x297mm.
        phone.reply("A4", "Other region");
        runUsb(8);
        int n = usb.requests.size();
        assertTrue(usb.requests.get(n - 3).contains("<mcdyn:ColdResetPaperSize>A4</mcdyn:ColdResetPaperSize>"));
        assertTrue(usb.requests.get(n - 3).contains("<mcdyn:Locale>localeWorldWide</mcdyn:Locale>"));
        assertTrue(usb.requests.get(n - 2).contains("<dd:MediaSizeName>iso_a4_210x297mm</dd:MediaSizeName>"));
        assertTrue(usb.requests.get(n - 1).contains("<dd:PowerSaveTimeout>1minute</dd:PowerSaveTimeout>"));
        for (int i = n - 3; i < n; i++) assertContentLengthIsTheBodys(usb.requests.get(i));
        assertFalse(phone.dialogs.toString(), phone.shown("Reset unsuccessful"));
    }

    @Test
    public void withoutAUsbPrinterTheTestSaysSo() throws Exception {
        // Removing the only attached device leaves findConnectedPrinter with nothing to open.
        shadowOf((android.hardware.usb.UsbManager) activity.getSystemService(android.content.Context.USB_SERVICE))
                .removeUsbDevice(usbDevice());
        pick(0, 0);
        phone.untilDialog("No USB printer connected.", 10);
    }

    /**
     * This takes the first attached device, so at least one must be attached.
     */
    private android.hardware.usb.UsbDevice usbDevice() {
        android.hardware.usb.UsbManager manager = (android.hardware.usb.UsbManager) activity.getSystemService(android.content.Context.USB_SERVICE);
        return manager.getDeviceList().values().iterator().next();
    }

    @Test
    public void ethernetTestFindsThePrinterByProbingAndSendsLanprint() throws Exception {
        byte[] lanprint = Phone.putFile(EyrieTestCatalog.lanPrintFile, "lanprint job");
        pick(1, 0);
        // The job can arrive after the completion text, so the wait needs both.
        phone.until(() -> completed().call() && network.jobs.size() == 1, 20);
        assertEquals(1, network.jobs.size());
        assertArrayEquals(lanprint, network.jobs.get(0));
        assertTrue(activity.logBuffer.contains("Printer IP Address: " + NetworkPrinter.printerAddress));
    }

    @Test
    public void wifiTestSendsTheWifiPrintAssetToTheGateway() throws Exception {
        pick(2, 0);
        phone.until(() -> completed().call() && network.jobs.size() == 1, 30);
        // One read into 4096 bytes is taken to hold the whole asset, and only the n bytes read are
        // compared.
        byte[] asset = new byte[4096];
        int n = activity.getAssets().open("PrintFiles/wifi.prn.gif").read(asset);
        assertArrayEquals(Arrays.copyOf(asset, n), network.jobs.get(0));
    }

    @Test
    public void wifiWithoutGatewayOrOffIsReported() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        DhcpInfo noGateway = wifi.getDhcpInfo();
        noGateway.gateway = 0;
        shadowOf(wifi).setDhcpInfo(noGateway);
        pick(2, 0);
        phone.untilDialog("The printer address is not available.", 10);
        wifi.setWifiEnabled(false);
        // The second case, Wi-Fi switched off, runs on a freshly started activity, with Wi-Fi
        // switched off again after the restart.
        startApp();
        wifi.setWifiEnabled(false);
        pick(2, 0);
        phone.untilDialog("Wi-Fi is not connected.", 10);
        assertEquals(0, network.jobs.size());
    }

    @Test
    public void animationsRunBesideATestAndResetAfterIt() throws Exception {
        // The array lets the anonymous class write the flag. The results are ORed because the
        // animation runs only during the test, and one poll could miss it.
        final boolean[] polling = {false};
        pick(0, 1);
        phone.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                android.graphics.drawable.Drawable port = activity.findViewById(R.id.port_animation).getBackground();
                polling[0] |= port instanceof AnimationDrawable && ((AnimationDrawable) port).isRunning()
                        && activity.findViewById(R.id.usb).getVisibility() == View.VISIBLE;
                return completed().call();
            }
        }, 20);
        Phone.idle();
        assertTrue(polling[0]);
        // Once the test is done, the port animation is cleared and the USB view is hidden.
        assertEquals(null, activity.findViewById(R.id.port_animation).getBackground());
        assertEquals(View.GONE, activity.findViewById(R.id.usb).getVisibility());
        // Each hook hides the previous layout, so only the current connection's animation shows.
        activity.onEthernetTestStartHook();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eth_animation_layout).getVisibility());
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.eth_animation).getBackground()).isRunning());
        activity.onFaxTestStartHook();
        assertEquals(View.GONE, activity.findViewById(R.id.eth_animation_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fax_animation_layout).getVisibility());
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.fax_usb_port_animation).getBackground()).isRunning());
        activity.onWifiTestStartHook();
        assertEquals(View.GONE, activity.findViewById(R.id.fax_animation_layout).getVisibility());
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.port_animation).getBackground()).isRunning());
        activity.resetAnimations();
        assertEquals(null, activity.findViewById(R.id.port_animation).getBackground());
    }

    /**
     * Robolectric does not lay out the RecyclerView by itself. Without measure and layout there
     * are no view holders, and the 2000-pixel height fits rows up to position 8.
     */
    private void drawer(int position) {
        RecyclerView drawer = activity.findViewById(R.id.recycler_view);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 300, 2000);
        View row = drawer.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        Phone.idle();
    }

    @Test
    public void drawerEntriesDoTheirJobs() throws Exception {
        // Entry 1 only shows a toast; entries 2 and 3 open the printer's web page in a browser.
        drawer(1);
        assertEquals("Coming soon...", ShadowToast.getTextOfLatestToast());
        drawer(2);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // In this setup the Wi-Fi gateway and the probed host are both the printer's address, so
        // both entries open the same URL.
        assertEquals("http://" + NetworkPrinter.printerAddress, browser.getDataString());
        drawer(3);
        assertEquals("http://" + NetworkPrinter.printerAddress, shadowOf(activity).getNextStartedActivity().getDataString());
        drawer(4);
        Intent logs = shadowOf(activity).getNextStartedActivity();
        // The log screen is built from the intent the drawer started, and an empty log reads "No
        // debug data."
        QuorraLogActivity logActivity = Robolectric.buildActivity(QuorraLogActivity.class, logs).setup().get();
        assertEquals("No debug data.", ((TextView) logActivity.findViewById(R.id.appTestslog)).getText().toString());
        drawer(6);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer(7);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        drawer(8);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.btnOK).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void settingsSummaryFollowsTheChoiceAndUpReturns() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals((16 + 40) * 2, settings.getListView().getPaddingTop());
        android.preference.ListPreference language = (android.preference.ListPreference) settings.findPreference("report_language");
        // "es" is accepted and shown as Spanish. After "fr" the summary still reads Spanish.
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "es"));
        assertEquals("Spanish", language.getSummary());
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "fr");
        assertEquals("Spanish", language.getSummary());
        // The Up intent names the launcher with CLEAR_TOP, and the home item is handled.
        Intent up = settings.getParentActivityIntent();
        assertEquals(AppMainEntryPointActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void printerModeRunsTheTestsBesideTheExecutionPane() throws Exception {
        // tests_fragment_container exists only in the sw600dp-land layout. The spinner arrives
        // later with the tests fragment, hence the wait.
        assertNotNull(activity.findViewById(R.id.tests_fragment_container));
        phone.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.spinnerTests) != null;
            }
        }, 10);
        pick(0, 1);
        phone.until(completed(), 20);
        assertTrue(phone.dialogs.toString(), phone.shown("Display page count: 1234"));
        // The category list is still shown after the run, because in printer mode the execution
        // screen goes into its own container beside the list.
        assertNotNull(activity.findViewById(R.id.listview_categories));
    }
}
