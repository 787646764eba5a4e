/*
 * Walks every network interface and returns true at the first one that is up, is not loopback and
 * has an address. No interfaces, or a SocketException while listing them or asking isUp, gives
 * false.
 */
package com.mivorio.dev459376.app855359;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether the device has a network: an interface other than loopback
 * that is up and has an address.
 */
public final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    public static boolean isAvailable()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which ends the
            // loop.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
