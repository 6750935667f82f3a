// Small stand-in replacement for the ESPTouch library's IEsptouchResult, not the library.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();
}
