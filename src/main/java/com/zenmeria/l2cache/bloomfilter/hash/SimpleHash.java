/*
 * Polynomial hash with the seed as base, masked by cap - 1; with seed 31 and cap 1024, "ab" gives
 * (31·97 + 98) & 1023 = 33.
 */
package com.zenmeria.l2cache.bloomfilter.hash;

import com.zenmeria.l2cache.bloomfilter.Hash;

public class SimpleHash implements Hash {
	
	private final long cap;
	private final int seed;
	
	public SimpleHash(long cap, int seed) {
		this.cap = cap;
		this.seed = seed;
	}
	

	@Override
	public long hash(String value) {
		long hash = 0L;
		
		for (int i = 0; i < value.length(); i++)
			hash = seed * hash + value.charAt(i);

		return (hash & (cap - 1));
	}

}
