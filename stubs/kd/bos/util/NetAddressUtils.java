// Stand-in for the hosting platform's address helper: this instance's ip comes from the host state.
package kd.bos.util;

import kd.bos.launcher.HostState;

public class NetAddressUtils {
    public static String getLocalIpAddress() {
        String ip = HostState.object("instance").getString("ip");
        return ip == null ? "127.0.0.1" : ip;
    }

    public static boolean isPreferIPv6() {
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }
}
