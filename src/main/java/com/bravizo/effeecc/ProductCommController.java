/*
 * Runs a TcpClient against one IP address on its own thread. Each received message is handed back
 * to the thread that built the controller, where the listener gets its source address, application
 * id and payload. The controller must be built on a thread with a Looper, because its Handler
 * binds to that thread. The connection starts straight from the constructor, and sendMessage and
 * stopClient only act while the client is running.
 */
package com.bravizo.effeecc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ProductCommController {

    IncomingHandler cHandler;
    public TcpClient mTcpClient;
    String ipAddr;

    private OnTcpInteractionListener mListener;

    public ProductCommController(OnTcpInteractionListener listener, String sIPAddr) {
        ipAddr = sIPAddr;
        mListener = listener;
        cHandler = new IncomingHandler(this);

        // connect to the server
        new Thread(new ConnectThread()).start();

    }

    public interface OnTcpInteractionListener {
        void onIncomingMessage(ProductCommController pCC, int srcAddr,int applId, byte[] mepPayload);
    }

    /**
     * Holds the controller weakly so queued messages do not keep it alive. Once it is collected,
     * incoming messages are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<ProductCommController> mService;

        IncomingHandler(ProductCommController service) {
            mService = new WeakReference<ProductCommController>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            ProductCommController service = mService.get();
            if (service != null) {
                // Runs on the controller's thread. The application id travels in msg.what and the
                // source address in msg.arg1.
                service.newMepMessage(msg.arg1, msg.what, msg.getData().getByteArray("mep_payload"));
            }
        }
    }

    public class ConnectThread implements Runnable {
        public void run() {
            mTcpClient = new TcpClient(ipAddr, new TcpClient.OnMessageReceived() {
                @Override
                // here the messageReceived method is implemented
                public void messageReceived(byte srcAddr, byte applId, byte[] mepPayload) {
                    // forward the message to the handler thread
                    Message msg;

                    msg = cHandler.obtainMessage();
                    // Masking turns the signed bytes into 0..255, so a byte of -1 arrives as 255.
                    msg.what = (applId & 0xFF);
                    msg.arg1 = (srcAddr & 0xFF);

                    Bundle bundle = new Bundle();
                    bundle.putByteArray("mep_payload", mepPayload);
                    msg.setData(bundle);

                    cHandler.sendMessage(msg);
                }
            });
            try {
                // Blocks until the client stops. Afterwards mTcpClient is cleared, which turns
                // sends and stops into no-ops and makes newMepMessage drop late messages.
                mTcpClient.run();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            mTcpClient = null;

        }

    }

    public void stopClient() {
        // The field is copied first because the connect thread may clear it between the check and
        // the call.
        TcpClient client = mTcpClient;
        if (client != null) {
            client.stopClient();
        }
    }

    public void sendMessage(int applId, int destAddress, byte[] data) {
        TcpClient client = mTcpClient;
        if (client != null) {
            client.sendMessage(applId,destAddress, data);
        }
    }

    public void newMepMessage(int srcAddr, int applId, byte[] mepPayload) {

        if (mTcpClient == null)
            return;

        if (mListener != null) {
            mListener.onIncomingMessage(this, srcAddr, applId, mepPayload);
        }
    }

}
