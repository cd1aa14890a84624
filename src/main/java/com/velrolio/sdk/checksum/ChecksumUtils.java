/*
 * Computes a CRC-32 checksum of everything an input stream yields, reading one byte at a time
 * until end of stream, and returns it as a long.
 */
package com.velrolio.sdk.checksum;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class ChecksumUtils {

    public static long computeCrc32(InputStream fileStream) throws IOException {
        CRC32 crc32 = new CRC32();

        int b;
        while ((b = fileStream.read()) != -1) {
            crc32.update(b);
        }

        return crc32.getValue();
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
