package com.zenmeria.l2cache.serverid;

/**
 * serverid
 * */
public class ServerId {
	/**
	 * Process-wide and volatile, so a new id is seen at once by every thread. Reads 0 until set()
	 * is first called.
	 */
	private static volatile int id;

	public static int get() {
		return id;
	}

	public static int set(Integer id) {
		ServerId.id = id;
		return id;
	}
}
