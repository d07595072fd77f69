package com.hp.eyrieapp.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Works out the printer's address from the phone's Wi-Fi connection.
 */
public class WifiAddressFinder {

    /** The raw printing port that every task connects to. */
    private static final int printerPort = 9100;
    private static final int probeTimeout = 300;

    /**
     * The printer's own Wi-Fi Direct network has the printer as its gateway. Returns "" when the
     * network reports no gateway.
     */
    public static String getPrinterIp(WifiInfo wifiInfo, BaseDrawerActivity activity) throws WifiException {
        DhcpInfo dhcp = connectedDhcp(wifiInfo, activity);
        return dhcp.gateway == 0 ? "" : toDotted(dhcp.gateway);
    }

    /**
     * The printer shares the phone's network: every other host of the subnet is probed on the
     * printing port, several at a time, and the first in address order that accepts the
     * connection is the printer. Returns "" when no host answers.
     */
    public static String findPrinterIpByPing(WifiInfo wifiInfo, BaseDrawerActivity activity) throws WifiException {
        DhcpInfo dhcp = connectedDhcp(wifiInfo, activity);
        int own = Integer.reverseBytes(dhcp.ipAddress);
        int mask = Integer.reverseBytes(dhcp.netmask);
        int network = own & mask;
        int broadcast = network | ~mask;
        List<String> addresses = new ArrayList<>();
        List<Future<Boolean>> answers = new ArrayList<>();
        ExecutorService probes = Executors.newFixedThreadPool(32);
        try {
            for (int host = network + 1; host != broadcast && host != network; host++) {
                if (host == own) continue;
                final String address = toDotted(Integer.reverseBytes(host));
                addresses.add(address);
                answers.add(probes.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        try (Socket socket = new Socket()) {
                            socket.connect(new InetSocketAddress(address, printerPort), probeTimeout);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }));
            }
            for (int i = 0; i < answers.size(); i++) {
                if (answers.get(i).get()) return addresses.get(i);
            }
        } catch (Exception e) {
            // an interrupted search finds nothing
        } finally {
            probes.shutdownNow();
        }
        return "";
    }

    private static DhcpInfo connectedDhcp(WifiInfo wifiInfo, BaseDrawerActivity activity) throws WifiException {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (!wifiManager.isWifiEnabled() || wifiInfo.getIpAddress() == 0 || dhcp == null || dhcp.ipAddress == 0) {
            throw new WifiException("WIFI", ResourceStrings.getString2(R.string.wifi_not_connected));
        }
        return dhcp;
    }

    /** DhcpInfo keeps the first octet in the lowest byte. */
    private static String toDotted(int address) {
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >>> 24) & 0xff);
    }
}
