// Small stand-in replacement for the HF SmartLink library's SmartLinkedModule, not the library.
package com.hiflying.smartlink;

/**
 * What the controller answered: its MAC and IP address.
 */
public class SmartLinkedModule {
    public final String mac;
    public final String ip;

    public SmartLinkedModule(String mac, String ip) {
        this.mac = mac;
        this.ip = ip;
    }
}
