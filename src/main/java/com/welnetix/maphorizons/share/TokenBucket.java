package com.welnetix.maphorizons.share;

/** Byte budget that refills over time, charged after each send. In whole bytes per second. */
public final class TokenBucket {
	private final long ratePerSecond;
	private double tokens;
	private long lastMs;

	public TokenBucket(long ratePerSecond, long nowMs) {
		this.ratePerSecond = ratePerSecond;
		// Starts full with one second of budget.
		this.tokens = ratePerSecond;
		this.lastMs = nowMs;
	}

	private void refill(long nowMs) {
		// Refill is capped at one second's worth: at 1024 per second, 500 ms adds 512.
		tokens = Math.min(ratePerSecond, tokens + (nowMs - lastMs) * ratePerSecond / 1000.0);
		lastMs = nowMs;
	}

	public boolean ready(long nowMs) {
		refill(nowMs);
		// Charges can drive tokens negative; the bucket stays closed until refill brings it above
		// zero.
		return tokens > 0;
	}

	public void charge(long bytes, long nowMs) {
		refill(nowMs);
		tokens -= bytes;
	}
}
