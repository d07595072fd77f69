/*
 * Emulates a USB printer for Robolectric. attach() registers a device with a print interface and
 * an IPP-over-USB interface. The Connection shadow sends each bulk transfer to the attached
 * instance, which keeps print data and answers HTTP requests from its own fields.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN, not part of the app: a USB printer for Robolectric, which has no USB device. It
 * has a print interface (endpoints 0x01/0x81), which keeps every byte it receives, and an
 * IPP-over-USB interface (0x02/0x82), which answers HTTP requests for its /DevMgmt documents
 * from its own state. Give Connection to Robolectric's shadows and call attach().
 */
public class UsbPrinter {

    /** The printer that the connections of this process talk to. */
    public static UsbPrinter attached;

    public String productNumber = "6GW62F";
    public String makeAndModel = "Stand-in LaserJet M209dw";
    public String firmwareDate = "20240115";
    public String dccRevision = "DCC_0102";
    public String modelNumber = "6GW62F";
    public String serialNumber = "SN00000001";
    public String ecosystemType = "Standard";
    public String deviceLanguage = "en";
    public String pin = "12345678";
    public String auditMode = "1";
    public int auditCounter = 5;
    public int monochromeImpressions = 1234;
    public String controlPanelRevision = "CP_0200";
    public String tonerGaugeRevision = "TG_0300";
    public String display = "Ready";
    /** The 17 fields of SCANNER-SCANLINE-STATISTICS: red max/min at 0/2, blue 7/9, green 14/16. */
    public int[] scanlineStatistics = {200, 0, 90, 0, 0, 0, 0, 210, 0, 95, 0, 0, 0, 0, 205, 0, 92};

    /** How many of its interfaces the phone holds claimed. */
    public int claimedInterfaces = 0;
    /** What the print interface received. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** Each HTTP request the IPP-over-USB interface answered, as received. */
    public final java.util.List<String> requests = new java.util.ArrayList<>();
    private final ByteArrayOutputStream pendingRequest = new ByteArrayOutputStream();
    private byte[] reply = new byte[0];
    private int replyRead = 0;

    /** Plugs a new stand-in printer into the phone, with the permission to use it. */
    public static UsbPrinter attach() {
        attached = new UsbPrinter();
        UsbInterface print = new UsbInterface(0, 0, "print", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        print.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbInterface ipp = new UsbInterface(1, 0, "ipp-usb", UsbConstants.USB_CLASS_PRINTER, 1, 4);
        ipp.setEndpoints(new Parcelable[]{new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{print, ipp});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x03f0, 0x2b17, 0, 0, 0,
                "Stand-in", attached.makeAndModel, "1.0", new UsbConfiguration[]{configuration},
                attached.serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return attached.serialNumber;
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return attached;
    }

    synchronized int receive(UsbEndpoint endpoint, byte[] data, int length) {
        if ((endpoint.getAddress() & 0x0f) == 1) printed.write(data, 0, length);
        else pendingRequest.write(data, 0, length);
        return length;
    }

    /** Answers what arrived since the last read; -1, as a timed-out read, when nothing is left. */
    synchronized int answer(UsbEndpoint endpoint, byte[] data, int length) {
        if ((endpoint.getAddress() & 0x0f) == 1) return -1;
        if (pendingRequest.size() > 0) {
            String request = pendingRequest.toString();
            pendingRequest.reset();
            requests.add(request);
            reply = handle(request).getBytes();
            replyRead = 0;
        }
        if (replyRead >= reply.length) return -1;
        int n = Math.min(length, reply.length - replyRead);
        System.arraycopy(reply, replyRead, data, 0, n);
        replyRead += n;
        return n;
    }

    private String handle(String request) {
        String path = request.substring(request.indexOf(' ') + 1, Math.max(request.indexOf(" HTTP/"), request.indexOf(' ') + 1));
        if (request.startsWith("GET ")) {
            String body = document(path);
            return body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n" : ok(body);
        }
        if (!request.startsWith("PUT ")) return "HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n";
        boolean manufacturing = path.endsWith("/SecureMfgDyn.xml") || path.endsWith("/ManufacturingConfigDyn.xml");
        if (manufacturing && !authorized(request)) return "HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n";
        String value;
        if (path.endsWith("/ManufacturingConfigDyn.xml") && (value = tag(request, "dd:SerialNumber")) != null) {
            serialNumber = value;
        }
        if (path.endsWith("/SecureMfgDyn.xml") && request.contains("<mcdyn:ID>80000012</mcdyn:ID>")
                && (value = tag(request, "mcdyn:ValueString")) != null) {
            pin = value;
        }
        if (path.endsWith("/ProductConfigDyn.xml") && (value = tag(request, "dd:DeviceLanguage")) != null) {
            deviceLanguage = value;
        }
        return ok("");
    }

    private boolean authorized(String request) {
        String credentials = Base64.encodeToString((":MFG_PASSWORD_PLACEHOLDER" + modelNumber).getBytes(), Base64.NO_WRAP);
        return request.contains("Authorization: Basic " + credentials + "\r\n");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String ok(String body) {
        return "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.getBytes().length + "\r\n\r\n" + body;
    }

    private String document(String path) {
        switch (path) {
            case "/DevMgmt/ProductConfigDyn.xml":
                return "<?xml version=\"1.0\"?><prdcfgdyn2:ProductConfigDyn><prdcfgdyn:ProductInformation>"
                        + "<dd:ProductNumber>" + productNumber + "</dd:ProductNumber>"
                        + "<dd:MakeAndModel>" + makeAndModel + "</dd:MakeAndModel>"
                        + "<dd:Version><dd:Revision>1</dd:Revision><dd:Date>" + firmwareDate + "</dd:Date></dd:Version>"
                        + "<dd:ModelNumber>" + dccRevision + "</dd:ModelNumber>"
                        + "<dd:ModelNumber>" + modelNumber + "</dd:ModelNumber>"
                        + "<dd:SerialNumber>" + serialNumber + "</dd:SerialNumber>"
                        + "<prdcfgdyn:DigitalEcosystemType>" + ecosystemType + "</prdcfgdyn:DigitalEcosystemType>"
                        + "</prdcfgdyn:ProductInformation><prdcfgdyn2:ProductSettings><prdcfgdyn:ProductLanguage>"
                        + "<dd:DeviceLanguage>" + deviceLanguage + "</dd:DeviceLanguage>"
                        + "</prdcfgdyn:ProductLanguage></prdcfgdyn2:ProductSettings></prdcfgdyn2:ProductConfigDyn>";
            case "/DevMgmt/SecureMfgDyn.xml":
                return "<?xml version=\"1.0\"?><smfgdyn:SecureMfgDyn>"
                        + support("15", pin) + support("22", auditMode) + support("23", "0")
                        + support("24", String.valueOf(auditCounter)) + "</smfgdyn:SecureMfgDyn>";
            case "/DevMgmt/ManufacturingConfigDyn.xml":
                return "<?xml version=\"1.0\"?><mcdyn:ManufacturingConfigDyn><mcdyn:Counters>"
                        + "<dd:MonochromeImpressions>" + monochromeImpressions + "</dd:MonochromeImpressions></mcdyn:Counters>"
                        + "<mcdyn:ControlPanelCodeVersion>" + controlPanelRevision + "</mcdyn:ControlPanelCodeVersion>"
                        + "<mcdyn:ControlPanelCodeVersion>" + tonerGaugeRevision + "</mcdyn:ControlPanelCodeVersion>"
                        + "<mcdyn:ControlPanelDisplayString>" + display + "</mcdyn:ControlPanelDisplayString>"
                        + "</mcdyn:ManufacturingConfigDyn>";
            case "/DevMgmt/CIMation.xml":
                StringBuilder fields = new StringBuilder();
                for (int i = 0; i < scanlineStatistics.length; i++) {
                    fields.append(i == 0 ? "" : ";").append(scanlineStatistics[i]);
                }
                return "<?xml version=\"1.0\"?><cim:CIMation><cim:SCANNER-SCANLINE-STATISTICS>" + fields
                        + "</cim:SCANNER-SCANLINE-STATISTICS></cim:CIMation>";
            default:
                return null;
        }
    }

    private static String support(String id, String value) {
        return "<mcdyn:MfgSupport><mcdyn:ID>" + id + "</mcdyn:ID><mcdyn:ValueString>" + value
                + "</mcdyn:ValueString></mcdyn:MfgSupport>";
    }

    /** The phone's connection to the attached printer. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {

        /**
         * The force argument and the interface passed in are ignored here: the claim succeeds
         * whenever a printer is attached. On Android, force may disconnect a kernel driver, and
         * the claim can fail for other reasons.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            if (attached != null) attached.claimedInterfaces++;
            return attached != null;
        }

        /**
         * This always returns true, even with no printer attached or an interface never claimed,
         * and only lowers the counter. On Android, the result reports whether the release
         * succeeded.
         */
        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            if (attached != null) attached.claimedInterfaces--;
            return true;
        }

        /**
         * This stub's close does nothing. On Android, close releases the connection's system
         * resources.
         */
        @Implementation
        protected void close() {
        }

        /**
         * The timeout is ignored in this stub. An inbound read with nothing ready returns -1 at
         * once instead of waiting, and an outbound write always reports its full length as sent.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (attached == null) return -1;
            return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                    ? attached.receive(endpoint, buffer, length) : attached.answer(endpoint, buffer, length);
        }
    }
}
