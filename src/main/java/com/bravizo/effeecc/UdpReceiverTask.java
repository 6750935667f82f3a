package com.bravizo.effeecc;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.bravizo.effeecc.helper.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Broadcasts a discovery request several times and collects the replies that match
 * DISCOVERY_REGEX.
 */
public class UdpReceiverTask extends AsyncTask<Integer, Void, Map<String, String>> { //the result maps each sender address to its discovery reply

    /**
     * A whole reply must be: four dot-separated numbers of 0 to 255, a comma, 12 uppercase letters
     * or digits, a comma, 20 letters or digits. Any other reply is ignored.
     */
    public static final String DISCOVERY_REGEX = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(.?)){4},[0-9A-Z]{12},[0-9A-Za-z]{20}$";
    private TaskDelegate delegate;

    Context mContext;

    //The delegate object must implement the TaskDelegate interface.
    //When the task terminates, delegate.onUDPReceiverTaskFinishGettingData(result); is called.
    //This allows the onUDPReceiverTaskFinishGettingData() method to run in the context of the delegate object once the task is complete.
    public UdpReceiverTask(Context context) {
        mContext = context;
    }

    public void setDelegate(TaskDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Map<String, String> doInBackground(Integer... ports) {
        //discovery request frame: "HF-A11ASSISTHREAD"
        byte[] discoveryRequest = { 0x48, 0x46, 0x2D, 0x41, 0x31, 0x31, 0x41, 0x53, 0x53, 0x49, 0x53, 0x54, 0x48, 0x52, 0x45, 0x41, 0x44 };

        // Only the first port is used, as the local bind port; requests always go to port 48899.
        int port = ports[0];
        Map<String, String> results = new HashMap<String, String>();
        try (DatagramSocket sock = new DatagramSocket(null)) { //unbound socket, so SO_REUSEADDR can be set before binding; closed on every way out
            sock.setReuseAddress(true); //Set this socket's SO_REUSEADDR option
            sock.bind(new InetSocketAddress(port)); //The binding operation associates the socket with the local address.
            sock.setBroadcast(true); //  Enable/disable the SO_BROADCAST option

            DatagramPacket discoveryPacket = new DatagramPacket(discoveryRequest, discoveryRequest.length, getBroadcastAddress(), 48899);

            byte[] buffer = new byte[1024];

            // The short timeout keeps receive() from blocking, so the send schedule is checked
            // about every 10 ms.
            sock.setSoTimeout(10);
            // 8 requests 200 ms apart; with nextSend 0 the first goes out at once and the task
            // returns about 1.6 s later.
            int outerTries = 8;
            long nextSend = 0;
            while (true) { //! Send discoveryRequest multiple times, listening for replies in between
                if (System.currentTimeMillis() > nextSend) {
                    if (outerTries <= 0) {
                        return results;
                    }
                    outerTries--;
                    DebugLog.d("Effe ECC", "Send UDP request");
                    sock.send(discoveryPacket); //Sends the datagram from the local port to the specified destination.
                    nextSend = System.currentTimeMillis() + 200;
                }
                try {
                    DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                    sock.receive(receivePacket);
                    int ln = receivePacket.getLength();
                    // Copies only the received length because the buffer is reused; decoded with
                    // the default charset.
                    String str = new String(Arrays.copyOf(receivePacket.getData(), ln));
                    Pattern p = Pattern.compile(DISCOVERY_REGEX);
                    if (p.matcher(str).matches()) {
                        DebugLog.d("Effe ECC", str);
                        String senderIP = receivePacket.getAddress().toString();

                        // Only the first reply from each sender is kept; replies to the repeated
                        // requests are ignored.
                        if (results.get(senderIP) == null) {
                            results.put(senderIP, str);
                        }
                    }
                } catch (SocketTimeoutException ex) {
                    DebugLog.d("Effe ECC", "UDP receive Timeout exception.");
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return results;
    }

    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    @Override
    protected void onPostExecute(Map<String, String> devices) { //The result parameter of this method is the Map<String, String> object returned from doInBackground().

        ArrayList<CLDevice> devList = new ArrayList<CLDevice>();

        if(devices !=null){

            Set<String> keys =  devices.keySet(); //Returns a Set view of the keys contained in this map.
            DebugLog.d("Effe ECC", "keys "+keys);

            Iterator<String> i = keys.iterator();

            while (i.hasNext()) {
                String key = i.next();
                DebugLog.d("Effe ECC", "key "+key);
                String reply = devices.get(key);
                DebugLog.d("Effe ECC", "value "+reply);

                devList.add(new CLDevice(reply));
            }
        }

        // Called even when the list is empty; without a delegate the result is dropped.
        if (delegate != null) {
            delegate.onUDPReceiverTaskFinishGettingData(devList);
        }
    }

    //Implemented by the caller to receive the discovered devices
    public interface TaskDelegate {

        public void onUDPReceiverTaskFinishGettingData(ArrayList<CLDevice> devList);

    }

}
