/*
 * Holds two static utilities: hex encoding of byte arrays, and a check for an active, connected
 * network.
 */
package com.bravizo.effeecc.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Helpers {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Uppercase hex, two digits per byte, no separators: {0x0A, 0xFF} gives "0AFF".
     */
    public static String byteArrayToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift keeps the sign, so the mask is needed: byte 0xFF is -1, -1 >> 4 is still
            // -1, and & 0x0F gives 15, the index of 'F'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give false.
        NetworkInfo netInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return netInfo != null && netInfo.isConnected();
    }
}
