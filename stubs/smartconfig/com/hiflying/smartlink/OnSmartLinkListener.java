// Small stand-in replacement for the HF SmartLink library's OnSmartLinkListener, not the library.
package com.hiflying.smartlink;

public interface OnSmartLinkListener {
    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
