/*
 * Walks every network interface and each of its addresses, skipping loopback ones, and returns the
 * first address whose family matches the request; if the interfaces cannot be listed, the failure
 * is logged as a warning and the empty string is returned.
 */
package tw.com.elnelio.log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /**
     * The first non-loopback address of this device, IPv4 only when useIPv4 is true, IPv6 only
     * otherwise; "" when there is none.
     */
    public static String getHostAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isIPv4 = address instanceof Inet4Address;
                    // Any address that is not an Inet4Address counts as IPv6 here.
                    if (isIPv4 == useIPv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            Logger.logWarning("getHostAddress", e.toString());
        }
        return "";
    }
}
