// Small stand-in replacement for the ESPTouch library's EsptouchTask, not the library.
package com.espressif.iot.esptouch;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Sends "ESPTOUCH\n<ssid>\n<bssid>\n<password>" to UDP port 47001 of the Wi-Fi broadcast address
 * every 500 ms and succeeds on an answer starting with "ESPTOUCH-OK", fails after 6 s.
 */
public class EsptouchTask implements IEsptouchTask {
    private static final int PORT = 47001;
    private static final long TIME_LIMIT = 6000;

    private final String ssid;
    private final String bssid;
    private final String password;
    private final Context context;
    private IEsptouchListener listener;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public EsptouchTask(String ssid, String bssid, String password, Context context) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
        this.context = context;
    }

    // Requests always go to the broadcast address here.
    @Override
    public void setPackageBroadcast(boolean broadcast) {
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectResultCount) {
        boolean suc = false;
        try (DatagramSocket sock = new DatagramSocket()) {
            socket = sock;
            if (interrupted) sock.close();
            sock.setBroadcast(true);
            byte[] request = ("ESPTOUCH\n" + ssid + "\n" + bssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
            DatagramPacket out = new DatagramPacket(request, request.length, broadcastAddress(), PORT);
            byte[] buf = new byte[256];
            long deadline = System.currentTimeMillis() + TIME_LIMIT;
            long nextSend = 0;
            sock.setSoTimeout(100);
            while (!suc && !interrupted && System.currentTimeMillis() < deadline) {
                if (System.currentTimeMillis() >= nextSend) {
                    sock.send(out);
                    nextSend = System.currentTimeMillis() + 500;
                }
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(in);
                    suc = new String(buf, 0, in.getLength(), StandardCharsets.UTF_8).startsWith("ESPTOUCH-OK");
                } catch (SocketTimeoutException e) {
                    // send again when due
                }
            }
        } catch (IOException e) {
            // closed by interrupt() or no network
        }
        Result result = new Result(suc && !interrupted, interrupted);
        if (result.suc && listener != null) listener.onEsptouchResultAdded(result);
        return Collections.singletonList(result);
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket sock = socket;
        if (sock != null) sock.close();
    }

    private InetAddress broadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    private static class Result implements IEsptouchResult {
        final boolean suc;
        final boolean cancelled;

        Result(boolean suc, boolean cancelled) {
            this.suc = suc;
            this.cancelled = cancelled;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
