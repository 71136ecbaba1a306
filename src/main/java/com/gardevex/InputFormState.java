/*
 * Holds the shared state of one input form under a single lock. open starts an id; submit, cancel
 * and forgotPassword store at most one pending Result; poll hands it over once; ready and close
 * end the busy or open phase. Static helpers split field prefixes and check passwords.
 */
package com.gardevex;

public final class InputFormState {
	public static final class Result {
		public final long id; public final String value; public final boolean cancelled;
		public boolean forgotPassword = false;
		Result(long id, String v, boolean c) { this.id = id; value = v; cancelled = c; }
	}
	public static boolean isLockedField(String field) {
		return field.startsWith("dialogue:") || field.startsWith("access:");
	}

	public static String fieldType(String field) {
		return field.startsWith("dialogue:") ? field.substring(9) :
				(field.startsWith("access:") ? field.substring(7) : field);
	}

	/**
	 * Length must be 8 to 128, and the repeat must match unless the password is shown in clear; an
	 * empty result means the password passes.
	 */
	public static String passwordError(String value, String repeat, boolean visible) {
		return value.length() < 8 || value.length() > 128 ?
				"Пароль должен содержать от 8 до 128 символов." :
				(!visible && !value.equals(repeat) ? "Пароли должны совпадать." : "");
	}

	private long activeId; private boolean open; private boolean busy;
	private boolean locked; private Result pending;

	public synchronized void open(long id) { open(id, false); }
	public synchronized void open(long id, boolean lock) {
		activeId = id; open = true; busy = false; pending = null; locked = lock;
	}
	public synchronized boolean submit(long id, String v) {
		if (!open || busy || id != activeId) return false;
		busy = true; pending = new Result(id, v, false); return true;
	}
	/**
	 * Clears busy and returns true only after the pending submission has been polled.
	 */
	public synchronized boolean ready(long id) {
		if (open && id == activeId && pending == null) { busy = false; return true; }
		return false;
	}
	public synchronized void cancel(long id) {
		// Locked forms cannot be cancelled.
		if (open && id == activeId && !locked) {
			open = false; pending = new Result(id, "", true);
		}
	}
	public synchronized boolean forgotPassword(long id) {
		if (open && !busy && !locked && id == activeId) {
			open = false;
			pending = new Result(id, "", false);
			pending.forgotPassword = true;
			return true;
		}
		return false;
	}
	public synchronized Result poll() { Result r = pending; pending = null; return r; }
	public synchronized void close() { open = false; busy = false; pending = null; }
}
