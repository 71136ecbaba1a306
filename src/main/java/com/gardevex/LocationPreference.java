/*
 * Decides whether a new location fix should replace the current one, using monotonic nanosecond
 * timestamps and a 30-second freshness limit.
 */
package com.gardevex;

public final class LocationPreference {
	private static final long MAX_AGE_NANOS = 30_000_000_000L;

	private LocationPreference() {
	}

	// A fresh candidate replaces a stale current fix; between fresh fixes GPS wins, otherwise the newer one.
	public static boolean shouldUse(boolean currentIsGps, long currentTime, boolean candidateIsGps,
			long candidateTime, long nowNanos) {
		// Candidates that are unset, from the future or older than 30 s are rejected.
		if (candidateTime <= 0 || candidateTime > nowNanos || (nowNanos - candidateTime) > MAX_AGE_NANOS) {
			return false;
		}
		if (currentTime <= 0 || (nowNanos - currentTime) > MAX_AGE_NANOS) {
			return true;
		}
		if (currentIsGps != candidateIsGps) {
			return candidateIsGps;
		}
		return candidateTime >= currentTime;
	}
}
