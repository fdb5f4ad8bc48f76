/*
 * Starts from the string length, rotates left 4 bits and XORs in each char, then masks; "a" with
 * cap 64 gives (16 ^ 97) & 63 = 49.
 */
package com.zenmeria.l2cache.bloomfilter.hash;

import com.zenmeria.l2cache.bloomfilter.Hash;

public class RotatingHash implements Hash {
	
	private final long cap;
	
	public RotatingHash(long cap) {
		this.cap = cap;
	}
	

	@Override
	public long hash(String value) {
		long hash = value.length();
		
		for (int i = 0; i < value.length(); i++)
			hash = Long.rotateLeft(hash, 4) ^ value.charAt(i);

		return (hash & (cap - 1));
	}

}
