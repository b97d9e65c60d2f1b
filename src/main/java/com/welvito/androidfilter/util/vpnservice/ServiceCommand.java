package com.welvito.androidfilter.util.vpnservice;

/**
 * Commands sent to the VPN service under the "command" extra.
 */
public enum ServiceCommand {
    STOP_SERVICE,
    RESTART_SERVICE
}
