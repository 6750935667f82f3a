// Small stand-in replacement for the HF SmartLink library's ISmartLinker, not the library.
package com.hiflying.smartlink;

import android.content.Context;

public interface ISmartLinker {
    void setOnSmartLinkListener(OnSmartLinkListener listener);

    void setTimeoutPeriod(int timeoutPeriod);

    void start(Context context, String password, String ssid) throws Exception;

    boolean isSmartLinking();

    void stop();
}
