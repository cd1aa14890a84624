/*
 * Checks IpRange.rangeToCidrs, which splits an inclusive IPv4 range into CIDR blocks. Short ranges
 * are compared with exact lists, and one wide range is checked by walking its blocks to prove they
 * cover it end to end.
 */
package com.bravetro.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class IpRangeTest {
	private static long toLong(String ip) {
		long value = 0;
		for (String part : ip.split("\\.")) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	@Test
	public void blocksAreTheFewestAlignedOnes() {
		assertEquals(Arrays.asList("10.0.0.1/32", "10.0.0.2/31", "10.0.0.4/31", "10.0.0.6/32"),
				IpRange.rangeToCidrs("10.0.0.1", "10.0.0.6"));
		assertEquals(Arrays.asList("0.0.0.0/5", "8.0.0.0/7", "10.0.0.0/31"),
				IpRange.rangeToCidrs("0.0.0.0", "10.0.0.1"));
		assertEquals(Arrays.asList("0.0.0.0/0"), IpRange.rangeToCidrs("0.0.0.0", "255.255.255.255"));
		assertEquals(Arrays.asList("192.168.1.7/32"), IpRange.rangeToCidrs("192.168.1.7", "192.168.1.7"));
	}

	@Test
	public void upperRangeOfTheInternetLockIsCoveredWithoutGapOrOverlap() {
		// NullVPNService routes "x.y.z.254" to the top of the address space around a local subnet.
		List<String> blocks = IpRange.rangeToCidrs("192.168.1.254", "255.255.255.255");
		long next = toLong("192.168.1.254");
		for (String block : blocks) {
			String[] parts = block.split("/");
			assertEquals(block, next, toLong(parts[0]));
			// A block with prefix p covers 2^(32−p) addresses, so next becomes where the following
			// block must start; a /31 adds 2.
			next += 1L << (32 - Integer.parseInt(parts[1]));
		}
		assertEquals(1L << 32, next);
		assertEquals("192.168.1.254/31", blocks.get(0));
		assertEquals("224.0.0.0/3", blocks.get(blocks.size() - 1));
	}
}
