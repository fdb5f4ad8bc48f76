package com.zenmeria.l2cache.serverid;

/**
 * serverid
 * */
public class ServerId {
	/**
	 * Process-wide and unsynchronized. Reads 0 until set() is first called.
	 */
	private static int id;

	public static int get() {
		return id;
	}

	public static int set(Integer id) {
		ServerId.id = id;
		return id;
	}
}
