package com.zoho.instrument;

/**
 * Address helpers working on text and bytes only: no name lookups, which are themselves
 * instrumented, and no exceptions.
 */
public class InstrumentUtil {

    /**
     * True for an IPv4 dotted literal such as "10.0.0.1" or an IPv6 literal such as "::1".
     */
    public static boolean checkIsIP(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (host.indexOf(':') >= 0) {
            String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
            for (int i = 0; i < h.length(); i++) {
                char c = h.charAt(i);
                if (!(c == ':' || c == '.' || Character.digit(c, 16) >= 0)) {
                    return false;
                }
            }
            return true;
        }
        return parseIPv4(host) != null;
    }

    /**
     * a.b.c.d as a<<24|b<<16|c<<8|d. Anything that is not an IPv4 literal gives 0.
     */
    public static int getIpAsInteger(String ip) {
        int[] parts = parseIPv4(ip);
        if (parts == null) {
            return 0;
        }
        return (parts[0] << 24) | (parts[1] << 16) | (parts[2] << 8) | parts[3];
    }

    /**
     * 4 bytes give "a.b.c.d", 16 bytes give the eight hex groups of an IPv6 address. Other lengths
     * give null.
     */
    public static String getByteArrayAsIP(byte[] addr) {
        if (addr == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (addr.length == 4) {
            for (int i = 0; i < 4; i++) {
                if (i > 0) {
                    builder.append('.');
                }
                builder.append(addr[i] & 0xFF);
            }
            return builder.toString();
        }
        if (addr.length == 16) {
            for (int i = 0; i < 16; i += 2) {
                if (i > 0) {
                    builder.append(':');
                }
                builder.append(Integer.toHexString(((addr[i] & 0xFF) << 8) | (addr[i + 1] & 0xFF)));
            }
            return builder.toString();
        }
        return null;
    }

    private static int[] parseIPv4(String ip) {
        if (ip == null) {
            return null;
        }
        int[] parts = new int[4];
        int part = 0;
        int value = -1;
        for (int i = 0; i < ip.length(); i++) {
            char c = ip.charAt(i);
            if (c == '.') {
                if (value < 0 || part == 3) {
                    return null;
                }
                parts[part++] = value;
                value = -1;
            } else if (c >= '0' && c <= '9') {
                value = (value < 0 ? 0 : value * 10) + (c - '0');
                if (value > 255) {
                    return null;
                }
            } else {
                return null;
            }
        }
        if (value < 0 || part != 3) {
            return null;
        }
        parts[3] = value;
        return parts;
    }
}
