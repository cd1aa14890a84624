/*
 * rangeToCidrs turns both ends into 32-bit values held in longs. It then walks from the start,
 * each time taking the largest aligned block that still fits, until it passes the end. toLong and
 * toIp convert between dotted form and that value.
 */
package com.bravetro.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * IPv4 address ranges as CIDR blocks.
 */
public class IpRange {
    /**
     * The fewest "address/prefix" blocks that cover from..to, both ends included. For example
     * 10.0.0.1 to 10.0.0.6 gives 10.0.0.1/32, 10.0.0.2/31, 10.0.0.4/31 and 10.0.0.6/32.
     */
    public static List<String> rangeToCidrs(String from, String to) {
        long start = toLong(from);
        long end = toLong(to);
        List<String> blocks = new ArrayList<String>();
        // A from that lies after to gives an empty list.
        while (start <= end) {
            // The largest block that starts here on its own boundary and ends inside the range.
            int hostBits = Math.min(Long.numberOfTrailingZeros(start), 32);
            while (start + (1L << hostBits) - 1 > end) {
                hostBits--;
            }
            blocks.add(toIp(start) + "/" + (32 - hostBits));
            start += 1L << hostBits;
        }
        return blocks;
    }

    private static long toLong(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String part : parts) {
            // A non-numeric part throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    private static String toIp(long value) {
        return ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff);
    }
}
