/*
 * Gathers the IPv4 and IPv6 address and prefix length of one connected network into a value object
 * with four final fields. The static factory walks every network the ConnectivityManager reports,
 * stops at the first connected one, and keeps one address of each family from its link addresses.
 * toString only formats the four fields.
 */
package com.welvito.androidfilter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class InterfaceAddress {
    private final String ipv6Address;
    private final String ipv4Address;
    private final int ipv4Prefix;
    private final int ipv6Prefix;

    public InterfaceAddress(String ipv6Address, String ipv4Address, int ipv4Prefix, int ipv6Prefix) {
        this.ipv6Address = ipv6Address;
        this.ipv4Address = ipv4Address;
        this.ipv4Prefix = ipv4Prefix;
        this.ipv6Prefix = ipv6Prefix;
    }

    /**
     * This method queries the first connected network for its IPv4 and IPv6 addresses and prefix lengths.
     * @param context Context from the calling activity.
     * @return The addresses associated with the first connected network.
     */
    public static InterfaceAddress getAddressOfCurrentNetwork(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String ipv6Address = null;
        String ipv4Address = null;
        // A prefix of -1 marks that no address of that family was found, since real prefix lengths
        // are never negative.
        int ipv4Prefix = -1;
        int ipv6Prefix = -1;
        LinkProperties linkProperties;
        for(Network actualAndroidNetwork : connectivityManager.getAllNetworks()){
            if(actualAndroidNetwork == null) continue;
            NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(actualAndroidNetwork);
            if (activeNetwork == null || !activeNetwork.isConnected()) continue;
            linkProperties = connectivityManager.getLinkProperties(actualAndroidNetwork);
            // This is a break, not a continue, so a connected network without link properties ends
            // the search and the defaults are returned instead of trying the next network.
            if(linkProperties == null) break;
            for(LinkAddress actualIP : linkProperties.getLinkAddresses()){
                if(actualIP == null) continue;
                InetAddress inetAddress = actualIP.getAddress();

                // When a network lists several addresses of one family, each later one overwrites
                // the earlier, so the last listed wins, for example a link-local and a global IPv6
                // address leave whichever comes second.
                if(inetAddress instanceof Inet6Address){
                        ipv6Address = inetAddress.getHostAddress();
                        ipv6Prefix = actualIP.getPrefixLength();
                }
                else if(inetAddress instanceof Inet4Address){
                        ipv4Address = inetAddress.getHostAddress();
                        ipv4Prefix = actualIP.getPrefixLength();
                }
            }
            // Only the first connected network with link properties is read; any further networks
            // are ignored.
            break;
        }
        /*
        If no connected network with link properties was found,
        the addresses stay null and the prefixes stay -1.
         */
        return new InterfaceAddress(ipv6Address,ipv4Address, ipv4Prefix, ipv6Prefix);
    }

    @Override
    public String toString() {
        return "InterfaceAddress{" +
                "ipv6Address='" + ipv6Address + '\'' +
                ", ipv4Address='" + ipv4Address + '\'' +
                ", ipv4Prefix=" + ipv4Prefix +
                ", ipv6Prefix=" + ipv6Prefix +
                '}';
    }
}
