/*
 * Checks, each test standing alone, the helpers the app's jobs depend on. These cover tag
 * extraction and ID lookup in printer XML, the Basic auth header, and command replies over a
 * socket. They also cover the catalog's test lists per category, progress routing into the
 * activity, drawer positions, log trimming, Wi-Fi address lookup and the USB channel. Private
 * methods are reached by reflection. A local ServerSocket thread answers for the printer in the
 * command-reply checks.
 */
package com.hp.eyrieapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hp.eyrieapp.CommandIds.TagExtractor;
import com.hp.eyrieapp.HttpUtil.Base64AuthEncoder;
import com.hp.eyrieapp.eyrieapp.AppMainEntryPointActivity;
import com.hp.eyrieapp.eyrieapp.AppTestActivity;
import com.hp.eyrieapp.eyrieapp.EyrieTestCatalog;
import com.hp.eyrieapp.eyrieapp.UsbTestTask;
import com.hp.eyrieapp.usb.PrinterChannel;
import com.hp.eyrieapp.util.logging.QuorraTestLogView;
import com.hp.eyrieapp.wifi.WifiAddressFinder;
import com.hp.eyrieapp.wifi.WifiException;
import com.hp.quorra.eyrieapp.unsecure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import standin.NetworkPrinter;
import standin.UsbPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void tagValuesAreReadByOccurrenceAndIdsWalkTheirValues() throws Exception {
        // Occurrence 2 gives the second model number, a missing third occurrence gives "", and an
        // unclosed last tag yields the text to the end.
        String xml = "<a><dd:ModelNumber>DCC_1</dd:ModelNumber><dd:ModelNumber>6GW62F</dd:ModelNumber><x>tail";
        assertEquals("DCC_1", TagExtractor.extractTagValue(xml, "<dd:ModelNumber>", 1));
        assertEquals("6GW62F", TagExtractor.extractTagValue(xml, "<dd:ModelNumber>", 2));
        assertEquals("", TagExtractor.extractTagValue(xml, "<dd:ModelNumber>", 3));
        assertEquals("tail", TagExtractor.extractTagValue(xml, "<x>", 1));
        // findValueById is private and static, so it is invoked with a null receiver after
        // setAccessible.
        Method findValueById = UsbTestTask.class.getDeclaredMethod("findValueById", String.class, String.class);
        findValueById.setAccessible(true);
        String ids = "<mcdyn:ID>15</mcdyn:ID><mcdyn:ValueString>1111</mcdyn:ValueString>"
                + "<mcdyn:ID>24</mcdyn:ID><mcdyn:ValueString>7</mcdyn:ValueString>";
        // Each ID is paired with the ValueString after it: "24" gives "7", "15" gives "1111", and
        // an absent ID gives "not found".
        assertEquals("7", findValueById.invoke(null, ids, "24"));
        assertEquals("1111", findValueById.invoke(null, ids, "15"));
        assertEquals("not found", findValueById.invoke(null, ids, "22"));
    }

    @Test
    public void basicAuthHeaderCarriesTheSecondModelNumber() {
        String response = "<dd:ModelNumber>DCC_1</dd:ModelNumber><dd:ModelNumber>6GW62F</dd:ModelNumber>";
        // The expected header is the Base64 of the fixed prefix followed by the second
        // ModelNumber, "6GW62F", not the first.
        String expected = "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString(":MFG_PASSWORD_PLACEHOLDER6GW62F".getBytes());
        assertEquals(expected, Base64AuthEncoder.basicAuthHeader(response));
        assertEquals("\r\n", Base64AuthEncoder.crlf);
    }

    /**
     * Sends one command through StartupHelper.sendCommand over a loopback socket and returns the
     * parsed reply; the server thread reads the request once and writes back answer.
     */
    private static String reply(final byte[] answer) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 covers the single connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread printer = new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getInputStream().read(new byte[64]);
                OutputStream out = s.getOutputStream();
                out.write(answer);
                out.flush();
            } catch (Exception e) {
                // the test fails on its own
            }
        });
        printer.start();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            // The server reads the command but does not check it, so the reply depends on answer
            // alone.
            return new StartupHelper().sendCommand(new AppTask(), socket, "\u001b%Pudw.get_fw_rev;udw.quit;", 0);
        } finally {
            // Joining before close keeps the server open until the thread has written its reply
            // and closed its socket.
            printer.join();
            server.close();
        }
    }

    @Test
    public void commandRepliesEndAtTheSemicolonOrTheStreamAndFailuresCarryTheCommand() throws Exception {
        // The reply is read up to the first semicolon or the end of the stream, with spaces
        // removed: "OK ;next;" gives "OK" and "REV 12" gives "REV12".
        assertEquals("OK", reply("OK ;next;".getBytes()));
        assertEquals("REV12", reply("REV 12".getBytes()));
        AppTask task = new AppTask();
        // Sending on a closed socket fails, which sendCommand reports as a DetailedException with
        // the command as detail, after logging an EXCEPTION line on the task.
        Socket closed = new Socket();
        closed.close();
        try {
            new StartupHelper().sendCommand(task, closed, "\u001b%Pds2.get 65565;udw.quit;", 0);
            fail();
        } catch (DetailedException e) {
            assertEquals("Error sending the command", e.getCode());
            assertEquals("\u001b%Pds2.get 65565;udw.quit;", e.getDetail());
            assertTrue(task.log.startsWith("EXCEPTION: "));
        }
    }

    @Test
    public void testListsFollowTheCategoryNames() {
        EyrieTestCatalog catalog = new EyrieTestCatalog();
        // Index -1 falls back to the USB list, the same as index 0.
        assertEquals(Arrays.asList(catalog.usbTests), catalog.getTestList(-1));
        assertEquals(Arrays.asList(catalog.usbTests), catalog.getTestList(0));
        assertEquals(Arrays.asList(catalog.ethernetTests), catalog.getTestList(1));
        assertEquals(Arrays.asList(catalog.wifiTests), catalog.getTestList(2));
        // The lists follow the names in interfaceNames, not fixed positions: once the names
        // change, index 0 gives the fax tests and an unknown name gives null.
        catalog.interfaceNames = new String[]{catalog.faxLabel, catalog.variableLabel, "Unknown"};
        assertEquals(Arrays.asList(catalog.faxTests), catalog.getTestList(0));
        assertEquals(Arrays.asList(catalog.variableTests), catalog.getTestList(1));
        assertNull(catalog.getTestList(2));
        try {
            catalog.getTestList(3);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
            // no bounds check beyond -1
        }
    }

    @Test
    public void progressValuesAreRoutedToProgressOrTheRightDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppTestActivity.class).putExtra("test", "t").putExtra("category", "c");
        AppTestActivity activity = Robolectric.buildActivity(AppTestActivity.class, intent).setup().get();
        AppTask task = new AppTask();
        // listener is static, so this activity receives the updates of every AppTask.
        AppTask.listener = activity;
        // A single numeric value sets both the bar and the percentage text: "42" gives 42 and "42%
        // ".
        task.onProgressUpdate("42");
        assertEquals(42, ((android.widget.ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("42% ", ((TextView) activity.findViewById(R.id.percentageExecuted)).getText().toString());
        // With "pop-up", the second value "2" counts the list items that follow, so "Letter" and
        // "A4" are shown and "ignored" is not.
        task.onProgressUpdate("Paper", "2", "pop-up", "Letter", "A4", "ignored");
        assertEquals(Arrays.asList("Letter", "A4"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // With "edit", the second value fills the edit box and the fourth sets its length filter,
        // here 8.
        task.onProgressUpdate("PIN", "1234", "edit", "8");
        EditText edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("1234", edit.getText().toString());
        assertEquals(8, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());
        // "info" renders the message as HTML, so "<b>bold</b>" shows as "bold"; with no type the
        // message below stays literal.
        task.onProgressUpdate("Info", "<b>bold</b>", "info");
        assertEquals("bold", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        task.onProgressUpdate("Warning", "<b>plain</b>");
        assertEquals("<b>plain</b>", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // After cancel, updates are dropped: the latest dialog is still last and the bar stays at
        // 42.
        task.cancel(true);
        task.onProgressUpdate("Late", "message");
        task.onProgressUpdate("100");
        assertTrue(last == ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(42, ((android.widget.ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void drawerPositionsSkipTheHeaderAndTheDivider() {
        AppMainEntryPointActivity activity = Robolectric.buildActivity(AppMainEntryPointActivity.class).setup().get();
        // Seven rows plus a header title and icon; null drawables are enough for the text checks.
        NavigationAdapter adapter = new NavigationAdapter(activity, new java.util.ArrayList<>(Arrays.asList("a", "b", "c", "d", "e", "f", "g")),
                new java.util.ArrayList<>(java.util.Collections.nCopies(7, (android.graphics.drawable.Drawable) null)), "App", R.drawable.navigation_icon);
        // The count 9 is the seven rows plus a header at position 0 and a divider at position 5,
        // each with its own view type.
        assertEquals(9, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(5));
        FrameLayout parent = new FrameLayout(activity);
        // Rows sit at 1 to 4 for "a" to "d" and at 6 to 8 for "e" to "g", so the list index is the
        // position minus one before the divider and minus two after it.
        for (int position : new int[]{1, 4, 6, 8}) {
            assertEquals(1, adapter.getItemViewType(position));
            NavigationAdapter.NavigationViewHolder holder = adapter.onCreateViewHolder(parent, 1);
            adapter.onBindViewHolder(holder, position);
            assertEquals(position < 5 ? "abcd".substring(position - 1, position) : "efg".substring(position - 6, position - 5),
                    holder.rowText.getText().toString());
        }
    }

    @Test
    public void theLogKeepsTheLinesThatFit() {
        // Before layout the view has no height, so appendLine keeps only the newest line.
        QuorraTestLogView log = new QuorraTestLogView(RuntimeEnvironment.getApplication());
        log.setLayoutParams(new FrameLayout.LayoutParams(400, 0));
        log.appendLine("only");
        log.appendLine("last");
        assertEquals("last", log.getText().toString());
        int height = log.getLineHeight() * 10;
        log.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        log.layout(0, 0, 400, height);
        for (int i = 1; i <= 30; i++) log.appendLine("line " + i);
        String[] lines = log.getText().toString().split("\n");
        assertEquals(10, lines.length);
        assertEquals("line 30", lines[9]);
    }

    @Test
    public void printerAddressNeedsWifiAndLeavesThePhoneOut() throws Exception {
        // start and wifiTo set up the Wi-Fi connection that both address lookups read.
        NetworkPrinter.start();
        NetworkPrinter.wifiTo();
        AppMainEntryPointActivity activity = Robolectric.buildActivity(AppMainEntryPointActivity.class).setup().get();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertEquals(NetworkPrinter.printerAddress, WifiAddressFinder.getPrinterIp(wifi.getConnectionInfo(), activity));
        assertEquals(NetworkPrinter.printerAddress, WifiAddressFinder.findPrinterIpByPing(wifi.getConnectionInfo(), activity));
        // Giving the phone the gateway's address makes findPrinterIpByPing return "", so the
        // phone's own address is not reported as the printer.
        android.net.DhcpInfo printerIsThePhone = wifi.getDhcpInfo();
        printerIsThePhone.ipAddress = printerIsThePhone.gateway;
        shadowOf(wifi).setDhcpInfo(printerIsThePhone);
        assertEquals("", WifiAddressFinder.findPrinterIpByPing(wifi.getConnectionInfo(), activity));
        // With Wi-Fi off, getPrinterIp throws a WifiException whose detail says Wi-Fi is not
        // connected.
        wifi.setWifiEnabled(false);
        try {
            WifiAddressFinder.getPrinterIp(wifi.getConnectionInfo(), activity);
            fail();
        } catch (WifiException e) {
            assertEquals("Wi-Fi is not connected.", e.getDetail());
        }
    }

    @Test
    public void printerChannelModesPickTheirInterfaceAndFollowTheScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppMainEntryPointActivity activity = Robolectric.buildActivity(AppMainEntryPointActivity.class).setup().get();
        // A channel checked before any printer is attached finds none.
        PrinterChannel none = new PrinterChannel(activity, "t");
        assertFalse(none.findConnectedPrinter(1));
        UsbPrinter printer = UsbPrinter.attach();
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Revoking this package's USB permission makes the search fail even with a printer
        // attached.
        shadowOf(manager).revokePermission(manager.getDeviceList().values().iterator().next(), activity.getPackageName());
        assertFalse(none.findConnectedPrinter(1));
        // Attaching again gives a device the app may use, and a new channel finds it.
        printer = UsbPrinter.attach();
        PrinterChannel channel = new PrinterChannel(activity, "t");
        assertTrue(channel.findConnectedPrinter(1));
        channel.send("print job".getBytes());
        assertEquals("print job", printer.printed.toString());
        // An empty request returns an empty reply.
        assertEquals("", channel.request(new byte[0], 0));
        // A 40000-character model name makes the HTTP reply far longer than the ones before, and
        // the assert below needs all of it.
        char[] longName = new char[40000];
        Arrays.fill(longName, 'M');
        printer.makeAndModel = new String(longName);
        // After mode 2 and a restart, the HTTP request gets an HTTP reply while printed keeps only
        // the earlier job, so the request did not travel as print data.
        channel.setMode(2, true);
        channel.stop();
        channel.start();
        String reply = channel.request("GET /DevMgmt/ProductConfigDyn.xml HTTP/1.1\r\n\r\n".getBytes(), 0);
        assertTrue(reply.startsWith("HTTP/1.1 200 OK") && reply.contains("<dd:MakeAndModel>" + printer.makeAndModel + "</dd:MakeAndModel>"));
        assertEquals("print job", printer.printed.toString());
        channel.close();
    }
}
