package standin;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN, not part of the app: a printer on the network, listening on port 9100 of a loopback
 * address of this machine. A connection carries either UDW commands (ESC%P...;udw.quit;), which
 * it answers from its own state, each reply ending with ';', or a print job, which it keeps.
 * wifiTo() makes the phone's Wi-Fi report a network on which this printer is the gateway.
 */
public class NetworkPrinter {

    /** Where the printer listens, and the phone's own address on the same network. */
    public static final String printerAddress = "127.0.0.2";
    public static final String phoneAddress = "127.0.0.3";

    private static ServerSocket server;
    private static volatile NetworkPrinter running;

    public String firmwareRevision = "FDP1CP1416AR";
    public int pageCount = 1234;
    public int ltvg = 5678;
    public String modelNumber = "6GW62F";
    public String serialNumber = "SN00000001";
    public int faxTests = 0;
    /** Every print job received, whole. */
    public final List<byte[]> jobs = Collections.synchronizedList(new ArrayList<byte[]>());

    /** A printer in its first state, answering on the port that the first call opened. */
    public static synchronized NetworkPrinter start() throws Exception {
        running = new NetworkPrinter();
        if (server == null) {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(printerAddress), 9100));
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = server.accept();
                            final NetworkPrinter printer = running;
                            Thread connection = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    printer.serve(socket);
                                }
                            });
                            connection.setDaemon(true);
                            connection.start();
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
        return running;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            boolean answered = false;
            while ((n = in.read(buffer)) != -1) {
                received.write(buffer, 0, n);
                String text = received.toString("ISO-8859-1");
                if (!answered && text.startsWith("\u001b%P") && text.contains("udw.quit;")) {
                    out.write(answer(text.substring(3)).getBytes("ISO-8859-1"));
                    out.flush();
                    answered = true;
                }
            }
            if (!received.toString("ISO-8859-1").startsWith("\u001b%P") && received.size() > 0) {
                jobs.add(received.toByteArray());
            }
        } catch (Exception e) {
            // the phone closed the connection
        }
    }

    private synchronized String answer(String commands) {
        StringBuilder reply = new StringBuilder();
        for (String command : commands.split(";")) {
            String c = command.trim();
            if (c.equals("udw.get_fw_rev")) reply.append(firmwareRevision).append(";");
            else if (c.equals("ds2.get 65565")) reply.append(pageCount).append(";");
            else if (c.equals("ds2.get 65716")) reply.append(ltvg).append(";");
            else if (c.equals("ds2.get_rec_array_string 67040 0")) reply.append(modelNumber).append(";");
            else if (c.equals("ds2.get_rec_array_string 66038 0")) reply.append(serialNumber).append(";");
            else if (c.equals("jm_fax.fax_test")) faxTests++;
        }
        return reply.toString();
    }

    /** The phone's Wi-Fi: connected, at phoneAddress, with this printer as gateway (/24). */
    public static void wifiTo() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneAddress));
        shadowOf(info).setSSID("DIRECT-stand-in");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = littleEndian(phoneAddress);
        dhcp.gateway = littleEndian(printerAddress);
        dhcp.netmask = littleEndian("255.255.255.0");
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private static int littleEndian(String dotted) throws Exception {
        byte[] b = InetAddress.getByName(dotted).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
