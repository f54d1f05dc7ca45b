package com.welnetix.maphorizons.share;

import java.util.ArrayList;
import java.util.List;

/** Pure byte-budget decisions for the server's section sharing. */
public final class ShareMath {
	private ShareMath() {
	}

	/** Sections too large to send, leaving 64 bytes of headroom, are refused as missing. */
	public static byte[] fitOrMissing(byte[] data, int maxBytes) {
		// With maxBytes 491,520, anything over 491,456 bytes becomes empty.
		return data.length > maxBytes - 64 ? new byte[0] : data;
	}

	/**
	 * Splits a batch (per-section byte sizes, in order) into packets so no packet exceeds
	 * {@code max}. Returns the end index of each packet; a single oversized section goes out alone.
	 */
	public static List<Integer> splitBySize(int[] sizes, int max) {
		List<Integer> ends = new ArrayList<>();
		long sum = 0;
		for (int i = 0; i < sizes.length; i++) {
			// Checking sum > 0 means an oversized first section starts its own packet instead of
			// leaving an empty one. Sizes [300, 300, 100] with max 500 give [1, 3].
			if (sum > 0 && sum + sizes[i] > max) {
				ends.add(i);
				sum = 0;
			}
			sum += sizes[i];
		}
		if (sizes.length > 0) {
			ends.add(sizes.length);
		}
		return ends;
	}
}
