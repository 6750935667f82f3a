// Small stand-in replacement for the ESPTouch library's IEsptouchTask, not the library.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    List<IEsptouchResult> executeForResults(int expectResultCount);

    void interrupt();
}
