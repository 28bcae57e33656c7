/*
 * Scans the device's network interfaces and returns true at the first one that is up and not
 * loopback. A null enumeration or a SocketException gives false, and isOnline answers the same as
 * isAvailable.
 */
package com.taldenix.darshanravalsongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether this device has a network interface up other than loopback.
 */
public final class NetworkCheck {

    private NetworkCheck() {
    }

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces at all.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isOnline() {
        return isAvailable();
    }
}
