/*
 * Prompts the PIN screen can show, each mapped to the string resource used as its label.
 */
package com.welvito.androidfilter.activity;

import com.welvito.androidfilter.R;

public enum PinType {
    DEREGISTER(R.string.pin_text_deregister),
    STOP(R.string.pin_text_stop_filter),
    CUSTOM_DNS(R.string.pin_text_custom_dns),
    SEND_LOGS(R.string.pin_text_send_logs);

    final int textToShow;

    PinType(int textToShow) {
        this.textToShow = textToShow;
    }
}
