package com.hp.eyrieapp.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.eyrieapp.UsbTestTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The USB connection to a printer. Mode 1 is the printer's print interface, which takes print
 * files; mode 2 is its IPP-over-USB interface, which carries HTTP requests for the /DevMgmt
 * documents.
 */
public class PrinterChannel {

    public static final String ACTION_USB_PERMISSION = "com.hp.eyrieapp.USB_PERMISSION";
    /** Interface protocol of a printer-class interface that speaks IPP over USB. */
    private static final int ippOverUsbProtocol = 4;
    private static final int timeout = 1000;

    private BaseDrawerActivity activity;
    private String testName;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface claimed;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    /** The mode last set, 0 while no interface is claimed. */
    private int mode = 0;
    private boolean suspended = false;

    public PrinterChannel(BaseDrawerActivity activity, String testName) {
        this.activity = activity;
        this.testName = testName;
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens the first attached printer that the app may use, in the given mode. A printer that
     * still lacks the user's permission is asked for it and passed over.
     */
    public boolean findConnectedPrinter(int mode) throws IOException {
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (findInterface(candidate, 1) == null) continue;
            if (!usbManager.hasPermission(candidate)) {
                usbManager.requestPermission(candidate, PendingIntent.getBroadcast(activity, 0,
                        new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
                continue;
            }
            connection = usbManager.openDevice(candidate);
            if (connection == null) continue;
            device = candidate;
            setMode(mode, true);
            return true;
        }
        return false;
    }

    /**
     * Claims the interface of the mode and takes its bulk endpoints. force is handed to
     * claimInterface.
     */
    public void setMode(int mode, boolean force) throws IOException {
        UsbInterface intf = findInterface(device, mode);
        if (intf == null) throw new IOException("The printer has no interface for mode " + mode);
        if (claimed != null) connection.releaseInterface(claimed);
        claimed = null;
        if (!connection.claimInterface(intf, force)) throw new IOException("USB interface not claimed");
        claimed = intf;
        this.mode = mode;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = endpoint;
            else endpointOut = endpoint;
        }
    }

    private static UsbInterface findInterface(UsbDevice device, int mode) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
            if ((intf.getInterfaceProtocol() == ippOverUsbProtocol) == (mode == 2)) return intf;
        }
        return null;
    }

    public void send(byte[] data) throws IOException {
        int sent = 0;
        while (sent < data.length) {
            byte[] chunk = Arrays.copyOfRange(data, sent, Math.min(data.length, sent + 16384));
            int n = connection.bulkTransfer(endpointOut, chunk, chunk.length, timeout);
            if (n < 0) throw new IOException("USB write failed");
            sent += n;
        }
    }

    /**
     * Sends the request, waits waitTime ms, then reads the reply until the printer has no more.
     */
    public String request(byte[] data, int waitTime) throws IOException, InterruptedException {
        send(data);
        if (waitTime > 0) Thread.sleep(waitTime);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = connection.bulkTransfer(endpointIn, buffer, buffer.length, timeout)) > 0) {
            reply.write(buffer, 0, n);
        }
        return reply.toString();
    }

    public void runTest() {
        new UsbTestTask(activity, this).execute(testName);
    }

    public void close() {
        if (connection == null) return;
        if (claimed != null) connection.releaseInterface(claimed);
        connection.close();
        connection = null;
        claimed = null;
        mode = 0;
    }

    /** The screen stops: the connection is closed, and the mode kept for start. */
    public void stop() {
        int kept = mode;
        suspended = connection != null;
        close();
        mode = kept;
    }

    /** The screen starts again: a connection that stop closed is opened in its mode. */
    public void start() {
        if (!suspended) return;
        suspended = false;
        try {
            connection = usbManager.openDevice(device);
            setMode(mode, true);
        } catch (Exception e) {
            activity.appendLog("EXCEPTION: " + e.getMessage() + " ; In method: PrinterChannel.start()\n");
        }
    }
}
