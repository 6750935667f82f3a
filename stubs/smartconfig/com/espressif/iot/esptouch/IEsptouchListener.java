// Small stand-in replacement for the ESPTouch library's IEsptouchListener, not the library.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
