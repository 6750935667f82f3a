// Plain stand-in for a sauna/hammam controller (a device) on the LAN, not a rebuild: UDP discovery on
// 48899, the CCP command link on TCP 8899 and two small smart-config listeners (UDP 47001, 47002).
// Usage: java stubs/controller/ControllerStandIn.java <loopbackAddress> <serial8> <productCode>
//        [--no-esptouch] [--no-smartlink]

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ControllerStandIn {
    static final int DISCOVERY_PORT = 48899;
    static final int CCP_PORT = 8899;
    static final int ESPTOUCH_PORT = 47001;
    static final int SMARTLINK_PORT = 47002;

    static final int STX = 0xF7;
    static final int ETX = 0xFB;
    static final int ESC = 0xFE;
    static final int MY_ADDR = 0x00;

    static final String VERSION = "010203";
    static final String HW_VERSION = "01";

    static InetAddress address;
    static String ip;
    static String mac;
    static String serial;
    static int productCode;
    static boolean answerEsptouch = true;
    static boolean answerSmartlink = true;

    // 25-byte GET_STATE layout, guarded by the class lock
    static final byte[] state = new byte[25];
    static final byte[] clock = new byte[6];

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !args[1].matches("[0-9A-Fa-f]{8}")) {
            System.err.println("usage: ControllerStandIn <loopbackAddress> <serial8 hex> <productCode>"
                    + " [--no-esptouch] [--no-smartlink]");
            System.exit(2);
        }
        address = InetAddress.getByName(args[0]);
        ip = address.getHostAddress();
        serial = args[1].toUpperCase();
        productCode = Integer.parseInt(args[2]);
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("--no-esptouch")) answerEsptouch = false;
            else if (args[i].equals("--no-smartlink")) answerSmartlink = false;
        }
        StringBuilder m = new StringBuilder("0200");
        for (byte b : address.getAddress()) m.append(String.format("%02X", b & 0xFF));
        mac = m.toString();

        state[1] = 40;      // hammam temperature
        state[7] = 70;      // sauna temperature
        state[14] = 88;     // hammam vapour setpoint
        state[15] = 58;     // hammam fan setpoint
        state[16] = 80;     // sauna setpoint
        state[17] = 1;      // hammam cromo loop
        state[18] = 1;      // sauna cromo loop

        DatagramSocket discovery = udpSocket(DISCOVERY_PORT);
        DatagramSocket esptouch = udpSocket(ESPTOUCH_PORT);
        DatagramSocket smartlink = udpSocket(SMARTLINK_PORT);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, CCP_PORT));

        startThread(() -> serveUdp(discovery, "discovery"));
        startThread(() -> serveUdp(esptouch, "esptouch"));
        startThread(() -> serveUdp(smartlink, "smartlink"));
        print("ControllerStandIn ready on " + ip);

        while (true) {
            Socket client = server.accept();
            startThread(() -> serveCcp(client));
        }
    }

    static DatagramSocket udpSocket(int port) throws IOException {
        DatagramSocket sock = new DatagramSocket(null);
        sock.setReuseAddress(true);
        sock.bind(new InetSocketAddress(address, port));
        return sock;
    }

    static void startThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ----- UDP: discovery and smart config -----

    static void serveUdp(DatagramSocket sock, String kind) {
        byte[] buf = new byte[1024];
        String lastSeen = null;
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                String msg = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
                SocketAddress from = p.getSocketAddress();
                String reply = null;
                if (kind.equals("discovery")) {
                    if (msg.equals("HF-A11ASSISTHREAD")) {
                        print("discovery from " + from);
                        String word = String.format("%04X", (1 << 10) | (productCode & 0x3FF));
                        reply = ip + "," + mac + "," + serial + VERSION + word + HW_VERSION;
                    }
                } else {
                    // smart-config request: "<KIND>\n<ssid>\n<bssid>\n<password>" (esptouch) or
                    // "<KIND>\n<ssid>\n<password>" (smartlink); answer "<KIND>-OK\n<mac>\n<ip>"
                    String[] f = msg.split("\n", -1);
                    boolean esp = kind.equals("esptouch");
                    if (f.length != (esp ? 4 : 3) || !f[0].equals(kind.toUpperCase())) continue;
                    boolean answer = esp ? answerEsptouch : answerSmartlink;
                    // requests are resent; print once per sender and content
                    String seen = from + "\n" + msg;
                    if (!seen.equals(lastSeen)) {
                        lastSeen = seen;
                        String line = esp
                                ? "esptouch ssid=" + f[1] + " bssid=" + f[2] + " password=" + f[3]
                                : "smartlink ssid=" + f[1] + " password=" + f[2];
                        print(line + (answer ? "" : " (unanswered)"));
                    }
                    if (answer) reply = kind.toUpperCase() + "-OK\n" + mac + "\n" + ip;
                }
                if (reply != null) {
                    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                    sock.send(new DatagramPacket(out, out.length, from));
                }
            } catch (IOException e) {
                print(kind + " error " + e);
            }
        }
    }

    // ----- TCP: CCP frames -----

    static void serveCcp(Socket client) {
        print("connected " + client.getRemoteSocketAddress());
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int phase = 0;      // 0 idle, 1 body, 2 escaped byte, 3 checksum
            int c;
            while ((c = in.read()) >= 0) {
                if (phase == 0) {
                    if (c == STX) {
                        body.reset();
                        phase = 1;
                    }
                } else if (phase == 1 && c == STX) {
                    body.reset();
                } else if (phase == 1 && c == ESC) {
                    phase = 2;
                } else if (phase == 1 && c == ETX) {
                    phase = 3;
                } else if (phase == 1 || phase == 2) {
                    body.write(c);
                    phase = 1;
                } else {
                    phase = 0;
                    byte[] b = body.toByteArray();
                    int sum = 0;
                    for (byte x : b) sum += x & 0xFF;
                    if ((sum & 0xFF) != c) {
                        print("bad checksum " + hex(b) + " got " + String.format("%02x", c));
                    } else if (b.length < 3) {
                        print("short frame " + hex(b));
                    } else if ((b[1] & 0xFF) == MY_ADDR || (b[1] & 0xFF) == 0x80) {
                        int cmd = b[2] & 0xFF;
                        byte[] reply = handle(cmd, Arrays.copyOfRange(b, 3, b.length));
                        out.write(frame(b[0] & 0xFF, cmd, reply));
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            print("connection error " + e);
        }
        print("disconnected " + client.getRemoteSocketAddress());
    }

    // Body [source, destination, command, data...]; everything after STX up to ETX is escaped,
    // the checksum byte after ETX is not.
    static byte[] frame(int dest, int cmd, byte[] data) {
        byte[] b = new byte[3 + data.length];
        b[0] = (byte) MY_ADDR;
        b[1] = (byte) dest;
        b[2] = (byte) cmd;
        System.arraycopy(data, 0, b, 3, data.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        int sum = 0;
        for (byte x : b) {
            int v = x & 0xFF;
            if (v == STX || v == ETX || v == ESC) out.write(ESC);
            out.write(v);
            sum += v;
        }
        out.write(ETX);
        out.write(sum & 0xFF);
        return out.toByteArray();
    }

    static byte[] handle(int cmd, byte[] d) {
        print("cmd " + cmd + (d.length > 0 ? " " + hex(d) : ""));
        byte[] ok = {0};
        synchronized (ControllerStandIn.class) {
            switch (cmd) {
                case 40:
                    return state.clone();
                case 114:
                    // version 1.2 build 3 (as VERSION), serial, type, system flags
                    byte[] id = {1, 2, 0, 3, 0, 0, 0, 0, (byte) productCode, 0};
                    for (int i = 0; i < 4; i++) {
                        id[4 + i] = (byte) Integer.parseInt(serial.substring(i * 2, i * 2 + 2), 16);
                    }
                    return id;
                case 55:
                case 54:
                    if (d.length >= 2) switchFunction(d[0] & 0xFF, d[1] & 0xFF, cmd == 55);
                    return ok;
                case 16:
                    if (d.length >= 3) {
                        int domain = d[1] & 0xFF;
                        if (domain == 0xFF) state[14] = d[2];
                        else if (domain == 0xFD) state[15] = d[2];
                        print("setpoint " + hex(Arrays.copyOf(d, 3)));
                    }
                    return ok;
                case 59:
                    if (d.length >= 2) {
                        int group = d[0] & 0xFF;
                        if (group == 0xFE) state[17] = d[1];
                        else if (group == 0xFD) state[18] = d[1];
                        print("scene " + String.format("%02x", group) + " " + (d[1] & 0xFF));
                    }
                    return ok;
                case 57:
                    if (d.length >= 6) {
                        System.arraycopy(d, 0, clock, 0, 6);
                        StringBuilder t = new StringBuilder("time");
                        for (int i = 0; i < 6; i++) t.append(' ').append(clock[i] & 0xFF);
                        print(t.toString());
                    }
                    return ok;
                default:
                    return ok;
            }
        }
    }

    // {domain, target} as the app's on/off table; sets the bit of byte 0 (hammam) or 5 (sauna)
    static void switchFunction(int domain, int target, boolean on) {
        int index = domain == 0xFE ? 0 : domain == 0xFD ? 5 : -1;
        int bit = 0;
        if (index == 0) {
            switch (target) {
                case 0xF6: bit = 0x01; break;   // panel
                case 0xFF: bit = 0x02; break;   // steam
                case 0xFC: bit = 0x08; break;   // light
                case 0xFD: bit = 0x10; break;   // warm (fan)
                case 0xFB: bit = 0x20; break;   // cromo
                case 0xEB: bit = 0x40; break;   // mood
            }
        } else if (index == 5) {
            switch (target) {
                case 0xFE: bit = 0x01; break;   // sauna
                case 0xFC: bit = 0x02; break;   // light
                case 0xFB: bit = 0x04; break;   // cromo
                case 0xEB: bit = 0x10; break;   // mood
                case 0xEA: bit = 0x20; break;   // IR
                case 0xF6: bit = 0x40; break;   // panel
            }
        }
        if (bit == 0) {
            print("unknown function " + String.format("%02x %02x", domain, target));
            return;
        }
        state[index] = (byte) (on ? state[index] | bit : state[index] & ~bit);
        print((on ? "on " : "off ") + String.format("%02x %02x", domain, target));
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(s.length() > 0 ? " " : "").append(String.format("%02x", x & 0xFF));
        return s.toString();
    }
}
