/*
 * Keeps a fixed set of public DNS server addresses and adds a host route for each one to a
 * VpnService.Builder, so traffic to those resolvers is sent into the VPN interface. The map value
 * tells whether an address is IPv6, which picks the route's prefix length. Routes must be added
 * before the builder establishes the interface.
 */
package com.welvito.androidfilter.util;

import android.net.VpnService;

import java.util.HashMap;
import java.util.Map;

public class PublicDNSServers {
    //Well known public DNS servers.
    private static final Map<String,Boolean> knownPublicDNSServers = new HashMap<>();

    static {
        //here are the public DNS servers that will be routed to this VPN.
        //IPv4 servers
        knownPublicDNSServers.put("8.8.8.8",false);
        knownPublicDNSServers.put("8.8.4.4",false);
        knownPublicDNSServers.put("1.1.1.1",false);
        knownPublicDNSServers.put("1.0.0.1",false);
        knownPublicDNSServers.put("9.9.9.9",false);
        knownPublicDNSServers.put("149.112.112.112",false);
        knownPublicDNSServers.put("198.101.242.72",false);
        knownPublicDNSServers.put("23.253.163.53",false);
        knownPublicDNSServers.put("209.244.0.3",false);
        knownPublicDNSServers.put("209.244.0.4",false);
        knownPublicDNSServers.put("64.6.64.6",false);
        knownPublicDNSServers.put("64.6.65.6",false);
        knownPublicDNSServers.put("208.67.222.222",false);
        knownPublicDNSServers.put("208.67.220.220",false);
        knownPublicDNSServers.put("37.235.1.174",false);
        knownPublicDNSServers.put("37.235.1.177",false);
        knownPublicDNSServers.put("185.228.168.9",false);
        knownPublicDNSServers.put("185.228.169.9",false);
        knownPublicDNSServers.put("195.46.39.39",false);
        knownPublicDNSServers.put("195.46.39.40",false);
        knownPublicDNSServers.put("84.200.69.80",false);
        knownPublicDNSServers.put("84.200.70.40",false);
        knownPublicDNSServers.put("8.26.56.26",false);
        knownPublicDNSServers.put("8.20.247.20",false);
    }

    public static void configureRoutesForVPN(VpnService.Builder builder){
        for(Map.Entry<String,Boolean> publicServer : knownPublicDNSServers.entrySet())
            builder.addRoute(publicServer.getKey(), publicServer.getValue()? 128 : 32); //for IPv6 (boolean true) 128, for IPv4 (false) 32
    }
}
