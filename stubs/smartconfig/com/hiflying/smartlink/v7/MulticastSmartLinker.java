// Small stand-in replacement for the HF SmartLink library's MulticastSmartLinker, not the library.
package com.hiflying.smartlink.v7;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Sends "SMARTLINK\n<ssid>\n<password>" to UDP port 47002 of the Wi-Fi broadcast address every
 * 500 ms on its own thread, until an answer "SMARTLINK-OK\n<mac>\n<ip>" or the timeout. Listener
 * calls and the timeout run on the main thread.
 */
public class MulticastSmartLinker implements ISmartLinker {
    private static final int PORT = 47002;
    private static MulticastSmartLinker instance;

    private OnSmartLinkListener listener;
    private int timeoutPeriod = 60000;
    private Handler handler;
    // set while running; touched on the main thread only
    private DatagramSocket socket;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stop();
            if (listener != null) listener.onTimeOut();
        }
    };

    public static synchronized MulticastSmartLinker getInstance() {
        if (instance == null) instance = new MulticastSmartLinker();
        return instance;
    }

    @Override
    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTimeoutPeriod(int timeoutPeriod) {
        this.timeoutPeriod = timeoutPeriod;
    }

    @Override
    public void start(Context context, String password, String ssid) throws Exception {
        stop();
        byte[] request = ("SMARTLINK\n" + ssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
        final DatagramPacket out = new DatagramPacket(request, request.length, broadcastAddress(context), PORT);
        final DatagramSocket sock = new DatagramSocket();
        sock.setBroadcast(true);
        socket = sock;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeout, timeoutPeriod);
        final long deadline = System.currentTimeMillis() + timeoutPeriod;
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(sock, out, deadline);
            }
        }).start();
    }

    private void send(final DatagramSocket sock, DatagramPacket out, long deadline) {
        byte[] buf = new byte[256];
        try {
            sock.setSoTimeout(500);
            while (System.currentTimeMillis() < deadline) {
                sock.send(out);
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String[] f = new String(buf, 0, in.getLength(), StandardCharsets.UTF_8).split("\n");
                if (f.length == 3 && f[0].equals("SMARTLINK-OK")) {
                    final SmartLinkedModule module = new SmartLinkedModule(f[1], f[2]);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            linked(sock, module);
                        }
                    });
                    return;
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void linked(DatagramSocket sock, SmartLinkedModule module) {
        if (socket != sock) return;
        stop();
        if (listener != null) {
            listener.onLinked(module);
            listener.onCompleted();
        }
    }

    @Override
    public boolean isSmartLinking() {
        return socket != null;
    }

    @Override
    public void stop() {
        if (handler != null) handler.removeCallbacks(timeout);
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static InetAddress broadcastAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
}
