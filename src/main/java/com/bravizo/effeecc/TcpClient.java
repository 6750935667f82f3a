/*
 * Keeps a TCP link to a server on port 8899, building outgoing frames and decoding incoming bytes
 * through the CcpProtocol base class. run() blocks: it connects, reads in a loop and feeds each
 * byte to ProtocolParser, handing every completed message to the OnMessageReceived listener. After
 * a lost link or failed attempt it waits 3 seconds and tries again, until stopClient() clears
 * mRun. The send methods write through the buffered stream that run() sets up, so nothing is sent
 * before the first connection.
 */
package com.bravizo.effeecc;

import com.bravizo.effeecc.helper.DebugLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class TcpClient extends CcpProtocol

{
    public static final int SERVERPORT = 8899;

    private String serverIP;
    private OnMessageReceived mMessageListener = null;
    /**
     * Volatile so that a write from another thread, such as the one in stopClient(), is seen by
     * the loops in run().
     */
    private volatile boolean mRun = false;

    OutputStream mOutputStream;
    BufferedOutputStream mBufferedOutputStream;
    InputStream mInputStream;

    byte[] locRxBuff = new byte[512];

    /**
     * Set once a socket is open, and cleared on end of stream or when the connection is torn down;
     * read through getConnected().
     */
    boolean connected = false;

    public TcpClient(String ip, OnMessageReceived listener) {

        serverIP = ip;
        mMessageListener = listener;
    }

    public boolean getConnected(){
        return connected;
    }

    public void sendMessage(int ApplId, int DestAddress, byte[] nBuffer) {
        if (mBufferedOutputStream != null) {
            // ProtocolMsgSend builds the outgoing frame in ccpTxBuf from the addresses,
            // application id and payload, and returns its length, so only that many bytes are
            // written.
            int len = ProtocolMsgSend(address, DestAddress, ApplId, nBuffer, nBuffer.length);

            try {
                mBufferedOutputStream.write(ccpTxBuf, 0, len);
                // Flushing pushes the frame out at once. After stopClient() the stream is closed,
                // so this fails with an IOException that is only printed.
                mBufferedOutputStream.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendApplAck(int DestAddress, int ApplId) {
        if (mBufferedOutputStream != null) {
            // The acknowledgement is a one-byte payload holding CCP_APP_ACK, addressed with the
            // given application id.
            byte[] b = { (byte) CCP_APP_ACK };
            int len = ProtocolMsgSend(address, DestAddress, ApplId, b, 1);

            try {
                mBufferedOutputStream.write(ccpTxBuf, 0, len);
                mBufferedOutputStream.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendApplNack(int DestAddress, int ApplId) {
        if (mBufferedOutputStream != null) {
            // Same as sendApplAck, with CCP_APP_NACK as the single payload byte.
            byte[] b = { (byte) CCP_APP_NACK };
            int len = ProtocolMsgSend(address, DestAddress, ApplId, b, 1);

            try {
                mBufferedOutputStream.write(ccpTxBuf, 0, len);
                mBufferedOutputStream.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing a socket stream closes the socket, so the blocking read in run() fails; with mRun
     * already false the loop then ends.
     */
    public void stopClient() {
        mRun = false;
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }

            if (mOutputStream != null) {
                mOutputStream.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run() throws InterruptedException {

        // Set here, so a stopClient() issued before run() starts does not keep the loop from
        // running.
        mRun = true;

        while (mRun) {
            try {
                // Resolved on every attempt, so a host name works as well as an address string; a
                // failure lands in the outer catch and leads to a retry.
                InetAddress serverAddr = InetAddress.getByName(serverIP);

                DebugLog.d("TCP Client", "C: Connecting...");

                //create a socket to make the connection with the server
                Socket socket = new Socket(serverAddr, SERVERPORT);
                if (socket.isConnected()) {
                    connected = true;
                    try {
                        //stream used to send messages to the server
                        mOutputStream = socket.getOutputStream();
                        mBufferedOutputStream = new BufferedOutputStream(mOutputStream);

                        //receives the message which the server sends back
                        mInputStream = socket.getInputStream();

                        int n;
                        DebugLog.d("TCP Client", "C: Done.");

                        //in this while the client listens for the messages sent by the server
                        while (mRun) {
                            // Blocks until data arrives; -1 means the server closed the stream.
                            n = mInputStream.read(locRxBuff, 0, locRxBuff.length);
                            if (n > 0) {
                                // With no listener, received bytes are dropped without being
                                // parsed.
                                if (mMessageListener != null) {
                                    for (int i = 0; i < n; i++) {
                                        // A positive return means a full message sits in the
                                        // lastCcp fields, which are passed on before any further
                                        // byte is parsed.
                                        if (ProtocolParser(locRxBuff[i]) > 0) {
                                            mMessageListener.messageReceived(lastCcpSrcAddr, lastCcpAttrIn, lastCcpDataIn);
                                        }
                                    }
                                }
                            }
                            else if (n < 0) {
                                connected = false;
                                break;
                            }
                        }
                    }
                    catch(Exception e) {
                        DebugLog.e("TCP", "S: Error", e);
                    }
                    finally {
                        connected = false;

                        //the socket must be closed. It is not possible to reconnect to this socket
                        // after it is closed, which means a new socket instance has to be created.
                        mInputStream.close();
                        mOutputStream.close();
                        socket.close();
                    }
                }
            }
            catch(Exception e) {
                DebugLog.e("TCP", "C: Error", e);
            }

            // The pause follows both a lost link and a failed attempt; after stopClient() the loop
            // exits at once. An interrupt during the sleep ends run() with InterruptedException.
            if (mRun) {
                //try to reconnect after 3 seconds
                Thread.sleep(3000);
            }
        }

        DebugLog.d("Effe ECC", "Exit TCP Client thread.");
    }

    //Callback invoked for every complete protocol message received from the server
    public interface OnMessageReceived {
        void messageReceived(byte srcAddr, byte applId, byte[] message);
    }

    /**
     * Walks every interface and returns the text form of the first non-loopback address, or null
     * if there is none or listing fails.
     */
    private String getLocalIpAddress() {

        try {
            for (Enumeration<NetworkInterface> mEnumeration = NetworkInterface.getNetworkInterfaces(); mEnumeration.hasMoreElements(); ) {
                NetworkInterface intf = mEnumeration.nextElement();
                for (Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses(); enumIPAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIPAddr.nextElement();
                    // return the first address that is not a loopback address
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex) {
            DebugLog.e("ServerActivity", ex.toString());
        }
        return null;
    }
}
