package com.welvito.androidfilter.activity;

import com.welvito.androidfilter.ResourceIds;

/**
 * The action the PIN guards. Each constant holds the string resource shown as the prompt label.
 */
public enum PinType {
    DEREGISTER(ResourceIds.string.pin_text_deregister),
    STOP(ResourceIds.string.pin_text_stop_filter),
    CUSTOM_DNS(ResourceIds.string.pin_text_custom_dns),
    SEND_LOGS(ResourceIds.string.pin_text_send_logs);

    final int textToShow;

    PinType(int textToShow) {
        this.textToShow = textToShow;
    }
}
